// Stand-in for the host platform's database: one in-memory H2 database holding a table per entity
// header, entry, sub-entry and multi-base-data field, made from the apps' metadata.
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public final class Store {

    private static final AtomicLong IDS = new AtomicLong();
    private static Connection connection;
    private static int txDepth;
    private static boolean txRollback;

    private Store() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            reset();
        }
        return connection;
    }

    /** Empties the store and makes its tables afresh. */
    public static synchronized void reset() {
        IDS.set(100000000000L);
        txDepth = 0;
        txRollback = false;
        try (Statement st = connection().createStatement()) {
            connection.setAutoCommit(true);
            st.execute("DROP ALL OBJECTS");
            st.execute("CREATE TABLE t_standin_coderule (fentity VARCHAR PRIMARY KEY, fseq BIGINT)");
            for (String key : Meta.keys()) {
                if (Meta.entity(key).getDesign().containsKey("fields")) {
                    createTables(st, Meta.entity(key));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createTables(Statement st, DynamicObjectType type) throws SQLException {
        if (st.getConnection().getMetaData().getTables(null, null, type.getTable().toUpperCase(), null).next()) {
            throw new IllegalStateException("元数据中的表 " + type.getTable() + " 重复，请为 " + type.getName() + " 指定 table");
        }
        StringJoiner columns = new StringJoiner(", ");
        for (DynamicProperty p : type.getProperties().values()) {
            if (!p.isCollection()) {
                columns.add(p.getColumn() + " " + p.sqlType() + ("id".equals(p.getName()) ? " PRIMARY KEY" : ""));
            }
        }
        String link = parentColumn(type);
        if (link != null) {
            columns.add(link + " BIGINT");
        }
        st.execute("CREATE TABLE " + type.getTable() + " (" + columns + ")");
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.isCollection()) {
                createTables(st, p.getItemType());
            }
        }
    }

    /** The column of an entry, sub-entry or multi-base-data row that holds its owner's id. */
    private static String parentColumn(DynamicObjectType type) {
        String id = type.getProperty("id").getColumn();
        return "fid".equals(id) ? null : "fentryid".equals(id) ? "fid" : "fdetailid".equals(id) ? "fentryid" : "fid";
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Writes a bill (or base-data record) with its entries, replacing what the store held for it. */
    public static void save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        assignIds(obj);
        Object pk = obj.getPkValue();
        deleteRows(type, Collections.singletonList(pk));
        insert(obj, null);
    }

    /** Gives a new id to the record and to each of its rows that has none. */
    public static void assignIds(DynamicObject obj) {
        if (obj.getPkValue() == null || Values.toLong(obj.getPkValue()) == 0) {
            obj.set("id", nextId());
        }
        for (DynamicProperty p : obj.getDataEntityType().getProperties().values()) {
            if (p.isCollection()) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                }
            }
        }
    }

    private static void insert(DynamicObject obj, Object ownerId) {
        DynamicObjectType type = obj.getDataEntityType();
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.isCollection()) {
                continue;
            }
            columns.add(p.getColumn());
            Object v = obj.getRaw(p.getName());
            params.add(p.isRef() && v == null ? Long.valueOf(0) : v);
        }
        if (ownerId != null) {
            columns.add(parentColumn(type));
            params.add(ownerId);
        }
        StringJoiner marks = new StringJoiner(",");
        columns.forEach(c -> marks.add("?"));
        execute("INSERT INTO " + type.getTable() + " (" + String.join(",", columns) + ") VALUES (" + marks + ")",
                params.toArray());
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.isCollection()) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    insert(row, obj.getPkValue());
                }
            }
        }
    }

    /** Deletes bills (or base-data records) by id, with their entries. */
    public static void delete(MainEntityType type, Collection<?> pks) {
        deleteRows(type, pks);
    }

    private static void deleteRows(DynamicObjectType type, Collection<?> ids) {
        if (ids.isEmpty()) {
            return;
        }
        String in = marks(ids.size());
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.isCollection()) {
                DynamicObjectType items = p.getItemType();
                String link = parentColumn(items);
                List<Object> childIds = new ArrayList<>();
                for (Object[] row : rows("SELECT " + items.getProperty("id").getColumn() + " FROM "
                        + items.getTable() + " WHERE " + link + " IN (" + in + ")", ids.toArray())) {
                    childIds.add(row[0]);
                }
                deleteRows(items, childIds);
            }
        }
        execute("DELETE FROM " + type.getTable() + " WHERE " + type.getProperty("id").getColumn() + " IN (" + in + ")",
                ids.toArray());
    }

    /** One record by id, with its entries; null when the store has none. */
    public static DynamicObject find(String entity, Object pk) {
        List<DynamicObject> found = load(Meta.entity(entity), "fid = ?", pk);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every record of an entity, with its entries, by id. */
    public static List<DynamicObject> loadAll(MainEntityType type) {
        return load(type, null);
    }

    private static List<DynamicObject> load(MainEntityType type, String where, Object... params) {
        List<DynamicObject> headers = new ArrayList<>(read(type, "SELECT * FROM " + type.getTable()
                + (where == null ? "" : " WHERE " + where) + " ORDER BY fid", params).keySet());
        fill(type, headers);
        return headers;
    }

    private static void fill(DynamicObjectType type, List<DynamicObject> owners) {
        if (owners.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        owners.forEach(o -> byId.put(o.getPkValue(), o));
        for (DynamicProperty p : type.getProperties().values()) {
            if (!p.isCollection()) {
                continue;
            }
            DynamicObjectType items = p.getItemType();
            String link = parentColumn(items);
            String order = items.getProperty("seq") != null ? "fseq, " : "";
            String sql = "SELECT * FROM " + items.getTable() + " WHERE " + link + " IN (" + marks(byId.size())
                    + ") ORDER BY " + order + items.getProperty("id").getColumn();
            List<DynamicObject> children = new ArrayList<>();
            for (Map.Entry<DynamicObject, Object> child : read(items, sql, byId.keySet().toArray()).entrySet()) {
                byId.get(child.getValue()).getDynamicObjectCollection(p.getName()).add(child.getKey());
                children.add(child.getKey());
            }
            fill(items, children);
        }
    }

    /** Rows of one table as objects, each mapped to its owner's id (null for a header). */
    private static Map<DynamicObject, Object> read(DynamicObjectType type, String sql, Object... params) {
        Map<DynamicObject, Object> result = new LinkedHashMap<>();
        String link = parentColumn(type);
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject obj = new DynamicObject(type);
                for (DynamicProperty p : type.getProperties().values()) {
                    if (!p.isCollection()) {
                        Object v = rs.getObject(p.getColumn());
                        obj.set(p.getName(), v == null && !p.isRef() ? p.defaultValue() : v);
                    }
                }
                result.put(obj, link == null ? null : rs.getObject(link));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return result;
    }

    /** Runs one statement of SQL with its parameters; returns the count of rows it changed. */
    public static int execute(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** Runs a query of SQL with its parameters; returns its rows. */
    public static List<Object[]> rows(String sql, Object... params) {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return rows;
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
        }
        return ps;
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    /** Starts or joins the thread's transaction. */
    public static synchronized void begin() {
        try {
            if (txDepth++ == 0) {
                connection().setAutoCommit(false);
                txRollback = false;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void markRollback() {
        txRollback = true;
    }

    /** Leaves the transaction; the outermost end commits it, or rolls it back when one was asked. */
    public static synchronized void end() {
        if (txDepth == 0 || --txDepth > 0) {
            return;
        }
        try {
            if (txRollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next number of an entity's code rule: its prefix and a running sequence kept in the store. */
    public static synchronized String nextNumber(String entity, String prefix) {
        if (execute("UPDATE t_standin_coderule SET fseq = fseq + 1 WHERE fentity = ?", entity) == 0) {
            execute("INSERT INTO t_standin_coderule (fentity, fseq) VALUES (?, 1)", entity);
        }
        Object seq = rows("SELECT fseq FROM t_standin_coderule WHERE fentity = ?", entity).get(0)[0];
        return prefix + String.format("%06d", Values.toLong(seq));
    }
}
