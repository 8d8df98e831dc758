// Stand-in for the host platform's reader of base data: reads what the objects refer to.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Loads references by reading each one through get, recursing into entry rows; the type argument
 * goes unused.
 */
public class BusinessDataReader {

    public static void loadRefence(Object[] objects, IDataEntityType type) {
        for (Object o : objects) {
            DynamicObject obj = (DynamicObject) o;
            for (DynamicProperty p : obj.getDataEntityType().getProperties().values()) {
                if (p.isRef()) {
                    obj.get(p.getName());
                } else if (p.isCollection()) {
                    loadRefence(obj.getDynamicObjectCollection(p.getName()).toArray(), p.getItemType());
                }
            }
        }
    }
}
