// Stand-in for the host platform's query service: flat rows of the fields asked for, as plain
// objects keyed by the field names or their aliases.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        Object[] result = Query.select(entityName, selectFields, filters, orderBys);
        return plain(entityName, (String[]) result[0], (List<Object[]>) result[1]);
    }

    /** Plain objects with one property per name. */
    public static DynamicObjectCollection plain(String name, String[] names, List<Object[]> rows) {
        DynamicObjectType type = new DynamicObjectType(name);
        for (String n : names) {
            DynamicProperty p = new DynamicProperty();
            p.define(type, n, n, null, null, null, null);
            type.registerProperty(p);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] row : rows) {
            DynamicObject obj = result.addNew();
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row[i]);
            }
        }
        return result;
    }
}
