// Stand-in for the host platform's group-by builder of an in-memory data set (kd.bos.algo).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Values;

public class GroupbyDataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private final String[] fields;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] fields) {
        this.meta = meta;
        this.rows = rows;
        this.fields = fields.clone();
        DataSet.indexes(meta, fields);
    }

    public GroupbyDataSet sum(String field) {
        meta.fieldIndex(field);
        sums.add(field);
        return this;
    }

    public DataSet finish() {
        int[] idx = DataSet.indexes(meta, fields);
        int[] sumIdx = DataSet.indexes(meta, sums.toArray(new String[0]));
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            Object[] out = groups.computeIfAbsent(DataSet.key(row, idx), k -> {
                Object[] r = new Object[idx.length + sumIdx.length];
                for (int i = 0; i < idx.length; i++) {
                    r[i] = row[idx[i]];
                }
                return r;
            });
            for (int j = 0; j < sumIdx.length; j++) {
                out[idx.length + j] = add(out[idx.length + j], row[sumIdx[j]]);
            }
        }
        String[] names = new String[idx.length + sumIdx.length];
        for (int i = 0; i < idx.length; i++) {
            names[i] = fields[i].trim();
        }
        for (int j = 0; j < sumIdx.length; j++) {
            names[idx.length + j] = sums.get(j);
        }
        return new DataSet(new RowMeta(names), new ArrayList<>(groups.values()));
    }

    /** Adds a value to a running sum; nulls are skipped, whole numbers stay Long. */
    private static Object add(Object total, Object v) {
        if (v == null) {
            return total;
        }
        boolean whole = Values.isWhole(v);
        if (total == null) {
            return whole ? (Object) ((Number) v).longValue() : Values.toBigDecimal(v);
        }
        if (whole && total instanceof Long) {
            return (Long) total + ((Number) v).longValue();
        }
        return Values.toBigDecimal(total).add(Values.toBigDecimal(v));
    }
}
