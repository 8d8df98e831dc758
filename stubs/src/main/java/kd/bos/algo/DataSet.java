// Stand-in for the host platform's in-memory data set (kd.bos.algo).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.standin.Expr;
import kd.bos.standin.Values;

public class DataSet implements Iterable<Row>, Iterator<Row> {

    private static final Pattern AS_ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([\\p{L}_][\\p{L}\\p{N}_.]*)$");
    private static final Pattern BARE_ALIAS = Pattern.compile("(?s)^(.*\\S)\\s+([\\p{L}_][\\p{L}\\p{N}_.]*)$");

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean isEmpty() {
        return pos >= rows.size();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    public void close() {
        pos = rows.size();
    }

    public DataSet copy() {
        return new DataSet(meta, rest());
    }

    public DataSet filter(String expr) {
        Function<Object[], Object> f = compile(expr, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            if (Boolean.TRUE.equals(Values.toBoolean(f.apply(row)))) {
                out.add(row);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet addField(String expr, String alias) {
        Function<Object[], Object> f = compile(expr, meta);
        String[] names = Arrays.copyOf(meta.getFieldNames(), meta.size() + 1);
        names[meta.size()] = alias;
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] r = Arrays.copyOf(row, row.length + 1);
            r[row.length] = f.apply(row);
            out.add(r);
        }
        return new DataSet(new RowMeta(names), out);
    }

    public DataSet updateField(String field, String expr) {
        int i = meta.fieldIndex(field);
        Matcher m = AS_ALIAS.matcher(expr.trim());
        Function<Object[], Object> f = compile(m.matches() ? m.group(1) : expr, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] r = row.clone();
            r[i] = f.apply(row);
            out.add(r);
        }
        return new DataSet(meta, out);
    }

    public DataSet select(String fields) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < fields.length(); i++) {
            char c = fields.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(fields.substring(start, i));
                start = i + 1;
            }
        }
        items.add(fields.substring(start));
        return select(items.toArray(new String[0]));
    }

    public DataSet select(String[] fields) {
        String[] names = new String[fields.length];
        List<Function<Object[], Object>> fs = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            String[] item = splitAlias(fields[i]);
            names[i] = item[1];
            fs.add(compile(item[0], meta));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] r = new Object[fs.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = fs.get(i).apply(row);
            }
            out.add(r);
        }
        return new DataSet(new RowMeta(names), out);
    }

    public DataSet removeFields(String... fields) {
        Set<String> drop = new HashSet<>();
        for (String f : fields) {
            meta.fieldIndex(f);
            drop.add(f);
        }
        List<String> keep = new ArrayList<>();
        for (String name : meta.getFieldNames()) {
            if (!drop.contains(name)) {
                keep.add(name);
            }
        }
        return project(keep.toArray(new String[0]));
    }

    public DataSet addNullField(String... fields) {
        String[] names = Arrays.copyOf(meta.getFieldNames(), meta.size() + fields.length);
        System.arraycopy(fields, 0, names, meta.size(), fields.length);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            out.add(Arrays.copyOf(row, names.length));
        }
        return new DataSet(new RowMeta(names), out);
    }

    public DataSet union(DataSet other) {
        String[] names = meta.getFieldNames();
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            idx[i] = other.meta.indexOf(names[i]);
        }
        List<Object[]> out = new ArrayList<>(rest());
        for (Object[] row : other.rest()) {
            Object[] r = new Object[names.length];
            for (int i = 0; i < r.length; i++) {
                r[i] = idx[i] < 0 ? null : row[idx[i]];
            }
            out.add(r);
        }
        return new DataSet(meta, out);
    }

    public DataSet distinct() {
        int[] all = new int[meta.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            if (seen.add(key(row, all))) {
                out.add(row);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet top(int n) {
        List<Object[]> rest = rest();
        return new DataSet(meta, rest.subList(0, Math.min(Math.max(n, 0), rest.size())));
    }

    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            int i = meta.fieldIndex(parts[0]);
            cmp = cmp.thenComparing((a, b) -> {
                if (a[i] == null || b[i] == null) {
                    return a[i] == null ? (b[i] == null ? 0 : -1) : 1;
                }
                int c = Values.compare(a[i], b[i]);
                return desc ? -c : c;
            });
        }
        List<Object[]> out = new ArrayList<>(rest());
        out.sort(cmp);
        return new DataSet(meta, out);
    }

    public DataSet[] splitByGroup(String[] fields) {
        int[] idx = indexes(meta, fields);
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rest()) {
            groups.computeIfAbsent(key(row, idx), k -> new ArrayList<>()).add(row);
        }
        List<DataSet> out = new ArrayList<>();
        for (List<Object[]> g : groups.values()) {
            out.add(new DataSet(meta, g));
        }
        return out.toArray(new DataSet[0]);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(meta, rest(), fields);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    /** The rows not yet consumed, as a snapshot. */
    List<Object[]> rest() {
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    private DataSet project(String[] names) {
        int[] idx = indexes(meta, names);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] r = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                r[i] = row[idx[i]];
            }
            out.add(r);
        }
        return new DataSet(new RowMeta(names), out);
    }

    static int[] indexes(RowMeta meta, String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = meta.fieldIndex(fields[i].trim());
        }
        return idx;
    }

    static List<Object> key(Object[] row, int[] idx) {
        List<Object> key = new ArrayList<>(idx.length);
        for (int i : idx) {
            key.add(Values.key(row[i]));
        }
        return key;
    }

    /** Splits a select item into {expression, output name}: "expr", "expr as alias" or "expr alias". */
    static String[] splitAlias(String item) {
        String s = item.trim();
        Matcher m = AS_ALIAS.matcher(s);
        if (m.matches()) {
            return new String[]{m.group(1).trim(), m.group(2)};
        }
        try {
            Expr.parse(s);
            return new String[]{s, s};
        } catch (IllegalArgumentException e) {
            m = BARE_ALIAS.matcher(s);
            if (m.matches()) {
                return new String[]{m.group(1).trim(), m.group(2)};
            }
            throw e;
        }
    }

    private static Function<Object[], Object> compile(String text, RowMeta meta) {
        Expr e = Expr.parse(text.trim());
        Map<String, Integer> idx = new HashMap<>();
        for (String name : e.names()) {
            idx.put(name, meta.fieldIndex(name));
        }
        return row -> e.eval(name -> row[idx.get(name)]);
    }
}
