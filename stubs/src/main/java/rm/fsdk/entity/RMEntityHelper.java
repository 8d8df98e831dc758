// Stand-in for the vendor framework's entity helper (report side): metadata by entity key.
package rm.fsdk.entity;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Meta;

public class RMEntityHelper {

    public static MainEntityType getEntityType(String entityName) {
        return Meta.entity(entityName);
    }
}
