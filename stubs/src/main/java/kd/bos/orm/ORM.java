// Stand-in for the host platform's ORM entry point.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The data set's rows as plain objects, one property per column. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return QueryServiceHelper.plain("plain", names, rows);
    }
}
