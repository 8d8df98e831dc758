// Stand-in for the host platform's column list of an in-memory data set (kd.bos.algo).
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {

    private final String[] fieldNames;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames.clone();
        for (int i = 0; i < fieldNames.length; i++) {
            index.putIfAbsent(fieldNames[i], i);
        }
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    int size() {
        return fieldNames.length;
    }

    /** Index of a column, or -1. */
    int indexOf(String name) {
        Integer i = index.get(name);
        return i == null ? -1 : i;
    }

    /** Index of a column; an unknown name throws. */
    int fieldIndex(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("unknown field: " + name);
        }
        return i;
    }
}
