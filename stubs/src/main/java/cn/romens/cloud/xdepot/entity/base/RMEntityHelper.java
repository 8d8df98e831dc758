// Stand-in for the vendor framework's entity helper: metadata and whole records by id.
package cn.romens.cloud.xdepot.entity.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class RMEntityHelper {

    public static MainEntityType getEntityType(String entityName) {
        return Meta.entity(entityName);
    }

    public static DynamicObject loadSingle(String entityName, Object pk) {
        return Store.find(entityName, pk);
    }

    public static DynamicObject[] load(String entityName, Object[] pks) {
        return BusinessDataServiceHelper.load(pks, Meta.entity(entityName));
    }
}
