// Stand-in for the host platform's entity property: a field, an entry or a multi-base-data field,
// with the kind, column and referenced entity the apps' metadata gives it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.standin.Values;

public class DynamicProperty implements IDataEntityProperty {

    private static final List<String> TEXT = Arrays.asList("text", "textarea", "multilang", "combo", "billstatus");
    private static final List<String> REF = Arrays.asList("basedata", "org", "user", "modifier");
    private static final List<String> DATE = Arrays.asList("date", "createdate", "modifydate");

    private String name;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private String kind;
    private String column;
    private String refEntity;
    private DynamicObjectType itemType;

    /** Called once by the metadata reader; kind is the metadata's field type, null for a plain value. */
    public void define(DynamicObjectType parent, String name, String displayName, String kind, String column,
                       String refEntity, DynamicObjectType itemType) {
        this.parent = parent;
        this.name = name;
        this.displayName = new LocaleString(displayName);
        this.kind = kind;
        this.column = column;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getKind() {
        return kind;
    }

    /** The store column of a field. */
    public String getColumn() {
        return column;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry or of a multi-base-data field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isRef() {
        return REF.contains(kind);
    }

    public boolean isCollection() {
        return itemType != null;
    }

    /** A field in the designer's sense: not the primary key, the sequence or an entry. */
    public boolean isField() {
        return kind != null && !"entry".equals(kind) && !"id".equals(name) && !"seq".equals(name);
    }

    public String sqlType() {
        if (TEXT.contains(kind)) {
            return "VARCHAR";
        }
        if (DATE.contains(kind)) {
            return "TIMESTAMP";
        }
        switch (kind) {
            case "boolean":
                return "BOOLEAN";
            case "decimal":
                return "DECIMAL(30,10)";
            case "integer":
                return "INT";
            default:
                return "BIGINT";
        }
    }

    /** The value a new object holds for this property. */
    public Object defaultValue() {
        if (kind == null || isRef() || DATE.contains(kind)) {
            return null;
        }
        if (TEXT.contains(kind)) {
            return "";
        }
        switch (kind) {
            case "boolean":
                return Boolean.FALSE;
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            default:
                return 0L;
        }
    }

    /** Converts a value to the Java type this property keeps; a base-data value stays as given. */
    public Object convert(Object v) {
        if (v == null || kind == null || isRef() || isCollection()) {
            return v;
        }
        if (TEXT.contains(kind)) {
            return Values.toStr(v);
        }
        if (DATE.contains(kind)) {
            return Values.toDate(v);
        }
        switch (kind) {
            case "boolean":
                return Values.toBoolean(v);
            case "decimal":
                return Values.toBigDecimal(v);
            case "integer":
                return Values.toInteger(v);
            default:
                return Values.toLong(v);
        }
    }
}
