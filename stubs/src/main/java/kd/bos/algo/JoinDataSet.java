// Stand-in for the host platform's join builder of an in-memory data set (kd.bos.algo).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {

    private final RowMeta leftMeta;
    private final List<Object[]> leftRows;
    private final RowMeta rightMeta;
    private final List<Object[]> rightRows;
    private final boolean keepLeft;
    private final List<String> leftOn = new ArrayList<>();
    private final List<String> rightOn = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, boolean keepLeft) {
        this.leftMeta = left.getRowMeta();
        this.leftRows = left.rest();
        this.rightMeta = right.getRowMeta();
        this.rightRows = right.rest();
        this.keepLeft = keepLeft;
    }

    public JoinDataSet on(String leftField, String rightField) {
        leftMeta.fieldIndex(leftField);
        rightMeta.fieldIndex(rightField);
        leftOn.add(leftField);
        rightOn.add(rightField);
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields.clone();
        this.rightFields = rightFields.clone();
        return this;
    }

    public DataSet finish() {
        if (leftFields == null) {
            throw new IllegalStateException("join needs select(...) before finish()");
        }
        int[] li = DataSet.indexes(leftMeta, leftFields);
        int[] ri = new int[rightFields.length];
        String[] names = new String[li.length + ri.length];
        for (int i = 0; i < li.length; i++) {
            names[i] = leftFields[i].trim();
        }
        for (int j = 0; j < ri.length; j++) {
            String[] item = DataSet.splitAlias(rightFields[j]);
            ri[j] = rightMeta.fieldIndex(item[0]);
            names[li.length + j] = item[1];
        }
        int[] lk = DataSet.indexes(leftMeta, leftOn.toArray(new String[0]));
        int[] rk = DataSet.indexes(rightMeta, rightOn.toArray(new String[0]));
        Map<List<Object>, List<Object[]>> byKey = new HashMap<>();
        for (Object[] row : rightRows) {
            List<Object> key = DataSet.key(row, rk);
            if (!key.contains(null)) {
                byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : leftRows) {
            List<Object[]> matches = byKey.getOrDefault(DataSet.key(row, lk), Collections.emptyList());
            if (matches.isEmpty() && keepLeft) {
                matches = Collections.singletonList(null);
            }
            for (Object[] match : matches) {
                Object[] r = new Object[names.length];
                for (int i = 0; i < li.length; i++) {
                    r[i] = row[li[i]];
                }
                for (int j = 0; j < ri.length; j++) {
                    r[li.length + j] = match == null ? null : match[ri[j]];
                }
                out.add(r);
            }
        }
        return new DataSet(new RowMeta(names), out);
    }
}
