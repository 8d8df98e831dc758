// Stand-in for the host platform's delete service: removes the records that pass the filters.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = Query.load(entityName, filters, null).stream().map(DynamicObject::getPkValue).toList();
        Store.delete(Meta.entity(entityName), pks);
        return pks.size();
    }
}
