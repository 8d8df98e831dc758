// Stand-in for the host platform's data object: the values of one bill, entry row or base-data
// record, by property name, with typed getters and dotted paths through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

/**
 * Keeps values in a map, first filled with each property's default or an empty collection for an
 * entry. get follows a dotted path through referenced objects and gives null where a step isn't an
 * object. It also turns a stored reference id into the object Store finds and caches it; an id of
 * zero or an id Store doesn't find gives null. The numeric and boolean getters give 0, zero or
 * false for a null value.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties().values()) {
            values.put(p.getName(), p.isCollection() ? new DynamicObjectCollection(p.getItemType(), this)
                    : p.defaultValue());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /** The value of a property, a base-data object for a reference, or the end of a dotted path. */
    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot < 0) {
                throw new IllegalArgumentException("实体 " + type.getName() + " 没有属性 " + name);
            }
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        Object v = values.get(name);
        if (p.isRef() && v != null && !(v instanceof DynamicObject)) {
            DynamicObject ref = Values.toLong(v) == 0 ? null : Store.find(p.getRefEntity(), v);
            if (ref != null) {
                values.put(name, ref);
            }
            return ref;
        }
        return v;
    }

    /** The stored value: a reference gives the referenced id, not the object. */
    public Object getRaw(String name) {
        return Values.plain(values.get(name));
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("实体 " + type.getName() + " 没有属性 " + name);
        }
        if (p.isRef() && value != null && !(value instanceof DynamicObject)) {
            value = Values.toLong(value);
        }
        values.put(name, p.convert(value));
    }

    public String getString(String name) {
        return Values.toStr(Values.plain(get(name)));
    }

    public long getLong(String name) {
        Long v = Values.toLong(Values.plain(get(name)));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Integer v = Values.toInteger(Values.plain(get(name)));
        return v == null ? 0 : v;
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toBigDecimal(Values.plain(get(name)));
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean getBoolean(String name) {
        Boolean v = Values.toBoolean(Values.plain(get(name)));
        return v != null && v;
    }

    public Date getDate(String name) {
        return Values.toDate(Values.plain(get(name)));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
