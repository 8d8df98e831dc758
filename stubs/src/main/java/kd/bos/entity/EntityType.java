// Stand-in for the host platform's entity type: a bill header, an entry or a sub-entry.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {

    private final JSONObject design;

    public EntityType(String name, JSONObject design) {
        super(name);
        this.design = design;
    }

    /** The entity's (or entry's) part of the metadata as the designer wrote it. */
    public JSONObject getDesign() {
        return design;
    }

    /** The fields of this entity itself, without its entries' fields. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty p : getProperties().values()) {
            if (p.isField()) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
