// Stand-in for the host platform's designer metadata: reads the apps' design from
// src/main/resources/metadata/<key>.json into entity types.
package kd.bos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifierIdProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

public final class Meta {

    /** The id column of a header, an entry and a sub-entry. */
    static final String[] ID_COLUMNS = {"fid", "fentryid", "fdetailid"};

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Meta() {
    }

    public static synchronized MainEntityType entity(String key) {
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            JSONObject design = read(key);
            type = new MainEntityType(key, design);
            type.setTable(design.getString("table") != null ? design.getString("table") : key);
            build(type, design, 0);
            TYPES.put(key, type);
        }
        return type;
    }

    /** The keys of every entity and form the metadata holds. */
    public static List<String> keys() {
        URL dir = Meta.class.getClassLoader().getResource("metadata");
        TreeSet<String> keys = new TreeSet<>();
        try {
            for (String name : new File(dir.toURI()).list()) {
                if (name.endsWith(".json")) {
                    keys.add(name.substring(0, name.length() - 5));
                }
            }
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(keys);
    }

    private static JSONObject read(String key) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("元数据中没有实体 " + key);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void build(EntityType type, JSONObject design, int depth) {
        define(new DynamicProperty(), type, "id", "long", ID_COLUMNS[depth], null, null);
        if (depth > 0) {
            define(new DynamicProperty(), type, "seq", "integer", "fseq", null, null);
        }
        JSONObject fields = design.getJSONObject("fields");
        for (String name : fields == null ? new ArrayList<String>() : fields.keySet()) {
            JSONObject field = fields.getJSONObject(name);
            String kind = field.getString("type");
            String column = field.getString("column") != null ? field.getString("column") : "f" + name;
            String ref = field.getString("ref");
            if (ref == null && ("org".equals(kind) || "user".equals(kind) || "modifier".equals(kind))) {
                ref = "org".equals(kind) ? "bos_org" : "bos_user";
            }
            DynamicObjectType items = null;
            if ("mulbasedata".equals(kind)) {
                items = new DynamicObjectType(name);
                items.setTable(field.getString("table") != null ? field.getString("table") : type.getTable() + "_" + name);
                define(new DynamicProperty(), items, "id", "long", "fpkid", null, null);
                define(new DynamicProperty(), items, "fbasedataid", "basedata", "fbasedataid", ref, null);
            }
            DynamicProperty p = property(kind);
            p.define(type, name, field.getString("name"), kind, column, ref, items);
            type.registerProperty(p);
        }
        JSONObject entries = design.getJSONObject("entries");
        for (String name : entries == null ? new ArrayList<String>() : entries.keySet()) {
            JSONObject entry = entries.getJSONObject(name);
            EntryType entryType = new EntryType(name, entry);
            entryType.setTable(entry.getString("table") != null ? entry.getString("table") : name);
            build(entryType, entry, depth + 1);
            DynamicProperty p = new EntryProp();
            p.define(type, name, entry.getString("name"), "entry", null, null, entryType);
            type.registerProperty(p);
        }
    }

    private static void define(DynamicProperty p, DynamicObjectType type, String name, String kind, String column,
                               String ref, DynamicObjectType items) {
        p.define(type, name, name, kind, column, ref, items);
        type.registerProperty(p);
    }

    /**
     * Combo fields get a plain TextProp here, and decimal, integer, long and multi-base-data
     * fields get a bare DynamicProperty, unlike the platform, which gives each of these kinds its
     * own property class (ComboProp, DecimalProp, IntegerProp, LongProp, MulBasedataProp).
     */
    private static DynamicProperty property(String kind) {
        switch (kind) {
            case "text":
            case "combo":
                return new TextProp();
            case "textarea":
                return new TextAreaProp();
            case "multilang":
                return new MuliLangTextProp();
            case "billstatus":
                return new BillStatusProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateTimeProp();
            case "createdate":
                return new CreateDateProp();
            case "modifydate":
                return new ModifyDateProp();
            case "basedata":
                return new BasedataProp();
            case "org":
                return new OrgProp();
            case "user":
                return new UserProp();
            case "modifier":
                return new ModifierIdProp();
            case "decimal":
            case "integer":
            case "long":
            case "mulbasedata":
                return new DynamicProperty();
            default:
                throw new IllegalArgumentException("未知的字段类型 " + kind);
        }
    }
}
