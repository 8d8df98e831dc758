// Stand-in for the host platform's data object type: a named set of properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private String table;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public void registerProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** The store table of this entity, entry or multi-base-data field. */
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
