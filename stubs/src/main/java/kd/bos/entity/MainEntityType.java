// Stand-in for the host platform's main entity type, read from the apps' metadata: the header
// with its entries and sub-entries, and the design the host reads (code rule, registrations).
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, JSONObject design) {
        super(name, design);
    }

    /** Every field of the header, its entries and sub-entries, by field key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            fields.putAll(entity.getFields());
        }
        return fields;
    }

    /** The header and every entry and sub-entry, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collect(this, entities);
        return entities;
    }

    private static void collect(EntityType entity, Map<String, EntityType> entities) {
        entities.put(entity.getName(), entity);
        for (DynamicProperty p : entity.getProperties().values()) {
            if ("entry".equals(p.getKind())) {
                collect((EntityType) p.getItemType(), entities);
            }
        }
    }
}
