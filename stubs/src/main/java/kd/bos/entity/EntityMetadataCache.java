// Stand-in for the host platform's metadata cache: entity types read from the apps' metadata.
package kd.bos.entity;

import kd.bos.standin.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.entity(entityName);
    }
}
