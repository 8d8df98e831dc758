// Stand-in for the host platform's query filter: a condition on a (dotted) field path, or an
// expression, with further conditions joined to it in place by and / or.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import kd.bos.standin.Expr;
import kd.bos.standin.Values;

/**
 * In this stub, test checks a filter in memory against values that a resolver supplies, whereas
 * the platform turns a filter into a database query.
 */
public class QFilter {

    private String property;
    private final String cp;
    private Object value;
    private final Expr expr;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.expr = null;
    }

    private QFilter(Expr expr) {
        this.cp = null;
        this.expr = expr;
    }

    /** A filter written as an expression, e.g. "rm_apply_type != 'A' and rm_if_new = true". */
    public static QFilter of(String expression) {
        return new QFilter(Expr.parse(expression));
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The condition as text, e.g. "yrpg_qty > 2 and (yrpg_qty <= '5')"; a null value reads ''. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + literal(value));
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }

    private static String literal(Object v) {
        if (v instanceof Collection || v instanceof Object[]) {
            StringJoiner items = new StringJoiner(",", "(", ")");
            (v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v)).forEach(x -> items.add(literal(x)));
            return items.toString();
        }
        Object plain = Values.plain(v);
        return plain instanceof Number || plain instanceof Boolean ? Values.toStr(plain)
                : "'" + (plain == null ? "" : Values.toStr(plain).replace("'", "''")) + "'";
    }

    /** The field paths this filter and those joined to it read. */
    public Set<String> names() {
        Set<String> names = new LinkedHashSet<>(expr != null ? expr.names() : Set.of(property));
        for (Object[] nest : nests) {
            names.addAll(((QFilter) nest[1]).names());
        }
        return names;
    }

    /** Whether a row passes, reading each field path through the resolver. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = expr != null ? Boolean.TRUE.equals(Values.toBoolean(expr.eval(resolver)))
                : compare(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object actual) {
        Object expected = Values.plain(value);
        switch (cp) {
            case "is null":
                return isNull(actual);
            case "is not null":
                return !isNull(actual);
            case "in":
                return actual != null && values().stream().anyMatch(v -> Values.eq(actual, Values.plain(v)));
            case "not in":
                return actual != null && values().stream().noneMatch(v -> Values.eq(actual, Values.plain(v)));
            case "like":
                return actual != null && Values.like(Values.toStr(actual), Values.toStr(expected));
            case "not like":
                return actual != null && !Values.like(Values.toStr(actual), Values.toStr(expected));
            case "=":
            case "==":
                return Values.eq(actual, expected);
            case "!=":
            case "<>":
                return actual != null && expected != null && !Values.eq(actual, expected);
            default:
                if (actual == null || expected == null) {
                    return false;
                }
                int c = Values.compare(actual, expected);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return value == null ? List.of() : List.of(value);
    }

    private static boolean isNull(Object v) {
        return v == null || "".equals(v.toString().trim()) || (v instanceof Number && Values.toLong(v) == 0);
    }
}
