// Stand-in for the host platform's SQL access: runs the given SQL on the store, inside the
// thread's transaction when there is one.
package kd.bos.db;

import java.util.List;

import kd.bos.standin.Store;

public class DB {

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Store.execute(sql, params.get(i));
        }
        return counts;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Store.execute(sql, params);
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
