// Stand-in for the vendor framework's data set query: the host's query as an in-memory data set.
package cn.romens.cloud.xdepot.algo;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class RMAlgoQuery {

    @SuppressWarnings("unchecked")
    public static DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        Object[] result = Query.select(entityName, selectFields, filters, orderBy);
        return new DataSet(new RowMeta((String[]) result[0]), (List<Object[]>) result[1]);
    }
}
