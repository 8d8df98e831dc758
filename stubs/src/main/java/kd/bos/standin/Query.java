// Stand-in for the host platform's query engine: reads an entity's records from the store, gives
// one flat row per entry (and sub-entry, multi-base-data) row that the fields and filters name,
// keeps the rows every filter passes, and reads dotted field paths through entries and references.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Query {

    private final MainEntityType type;
    /** Every property of the header and its entries by key, the header's first. */
    private final Map<String, DynamicProperty> properties = new HashMap<>();
    /** The entry property that holds each entry type. */
    private final Map<DynamicObjectType, DynamicProperty> entryOf = new HashMap<>();
    /** The entries and multi-base-data fields the query must give a row per row of. */
    private final Set<DynamicProperty> spread = new LinkedHashSet<>();

    private Query(String entity) {
        type = Meta.entity(entity);
        for (EntityType entity2 : type.getAllEntities().values()) {
            for (DynamicProperty p : entity2.getProperties().values()) {
                properties.putIfAbsent(p.getName(), p);
                if ("entry".equals(p.getKind())) {
                    entryOf.put(p.getItemType(), p);
                }
            }
        }
    }

    /** One flat row: a record and the entry rows it stands on. */
    private record Hit(DynamicObject header, Map<DynamicProperty, DynamicObject> ctx) {
    }

    /** The names and rows of a query: fields are "path", "path as alias" or "path alias". */
    public static Object[] select(String entity, String fields, QFilter[] filters, String orderBy) {
        Query q = new Query(entity);
        List<String[]> items = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] words = field.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                items.add(new String[]{words[0], words[words.length - 1]});
                q.need(words[0]);
            }
        }
        List<Hit> hits = new ArrayList<>();
        for (DynamicObject header : q.records(filters, orderBy)) {
            q.contexts(header, filters).forEach(ctx -> hits.add(new Hit(header, ctx)));
        }
        q.sort(hits, orderBy);
        List<Object[]> rows = new ArrayList<>();
        for (Hit hit : hits) {
            rows.add(items.stream().map(item -> q.resolve(hit.header(), hit.ctx(), item[0])).toArray());
        }
        return new Object[]{items.stream().map(item -> item[1]).toArray(String[]::new), rows};
    }

    /** The records with at least one row that every filter passes. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        Query q = new Query(entity);
        List<Hit> hits = new ArrayList<>();
        for (DynamicObject header : q.records(filters, orderBy)) {
            if (!q.contexts(header, filters).isEmpty()) {
                hits.add(new Hit(header, Map.of()));
            }
        }
        q.sort(hits, orderBy);
        return hits.stream().map(Hit::header).toList();
    }

    private List<DynamicObject> records(QFilter[] filters, String orderBy) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.names().forEach(this::need);
            }
        }
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                if (!item.isBlank()) {
                    need(item.trim().split("\\s+")[0]);
                }
            }
        }
        return Store.loadAll(type);
    }

    /** Notes the entries a path runs through. */
    private void need(String path) {
        String[] segs = path.split("\\.");
        DynamicProperty p = properties.get(segs[0]);
        if (p == null) {
            return;
        }
        for (DynamicObjectType owner = p.getParent(); entryOf.containsKey(owner);
             owner = entryOf.get(owner).getParent()) {
            spread.add(entryOf.get(owner));
        }
        DynamicObjectType cur = p.getParent();
        for (String seg : segs) {
            p = cur == null ? null : cur.getProperty(seg);
            if (p == null || p.isRef()) {
                return;
            }
            if (p.isCollection()) {
                spread.add(p);
                cur = p.getItemType();
            }
        }
    }

    /** The flat rows of one record that pass every filter. */
    private List<Map<DynamicProperty, DynamicObject>> contexts(DynamicObject header, QFilter[] filters) {
        List<Map<DynamicProperty, DynamicObject>> result = new ArrayList<>();
        for (Map<DynamicProperty, DynamicObject> ctx : spread(header)) {
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass = pass && (filter == null || filter.test(path -> resolve(header, ctx, path)));
            }
            if (pass) {
                result.add(ctx);
            }
        }
        return result;
    }

    private List<Map<DynamicProperty, DynamicObject>> spread(DynamicObject owner) {
        List<Map<DynamicProperty, DynamicObject>> result = new ArrayList<>();
        result.add(new LinkedHashMap<>());
        for (DynamicProperty p : owner.getDataEntityType().getProperties().values()) {
            if (!spread.contains(p)) {
                continue;
            }
            List<DynamicObject> items = new ArrayList<>(owner.getDynamicObjectCollection(p.getName()));
            if (items.isEmpty()) {
                items.add(null);
            }
            List<Map<DynamicProperty, DynamicObject>> next = new ArrayList<>();
            for (Map<DynamicProperty, DynamicObject> ctx : result) {
                for (DynamicObject item : items) {
                    for (Map<DynamicProperty, DynamicObject> sub : item == null ? List.of(new LinkedHashMap<DynamicProperty, DynamicObject>())
                            : spread(item)) {
                        Map<DynamicProperty, DynamicObject> m = new LinkedHashMap<>(ctx);
                        m.put(p, item);
                        m.putAll(sub);
                        next.add(m);
                    }
                }
            }
            result = next;
        }
        return result;
    }

    /** The value of a path in one flat row; a reference at the end of a path gives its id. */
    private Object resolve(DynamicObject header, Map<DynamicProperty, DynamicObject> ctx, String path) {
        String[] segs = path.split("\\.");
        DynamicProperty first = properties.get(segs[0]);
        if (first == null) {
            throw new IllegalArgumentException("实体 " + type.getName() + " 没有字段 " + path);
        }
        DynamicObject cur = first.getParent() == type ? header : ctx.get(entryOf.get(first.getParent()));
        for (int i = 0; i < segs.length; i++) {
            if (cur == null) {
                return null;
            }
            DynamicProperty p = cur.getDataEntityType().getProperty(segs[i]);
            if (p == null) {
                throw new IllegalArgumentException("实体 " + cur.getDataEntityType().getName() + " 没有字段 " + segs[i]);
            }
            boolean last = i == segs.length - 1;
            if (p.isCollection()) {
                cur = ctx.get(p);
                if (last) {
                    return cur == null ? null : cur.getPkValue();
                }
            } else if (last) {
                return cur.getRaw(segs[i]);
            } else if (p.isRef()) {
                cur = cur.getDynamicObject(segs[i]);
            } else {
                throw new IllegalArgumentException("字段 " + segs[i] + " 不是基础资料，不能取 " + path);
            }
        }
        return null;
    }

    private void sort(List<Hit> hits, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<Hit> order = null;
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Hit> c = (a, b) -> {
                Object x = resolve(a.header(), a.ctx(), words[0]);
                Object y = resolve(b.header(), b.ctx(), words[0]);
                int r = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Values.compare(x, y);
                return desc ? -r : r;
            };
            order = order == null ? c : order.thenComparing(c);
        }
        hits.sort(order);
    }
}
