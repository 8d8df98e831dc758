// Stand-in for the host platform's expression engine used by data set filters and computed fields.
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Expr {

    private interface Node {
        Object eval(Function<String, Object> r);
    }

    private static final Map<String, Expr> CACHE = new ConcurrentHashMap<>();
    private static final Node NULL = r -> null;
    private static final Set<Object> COMPARISONS = Set.of("=", "==", "!=", "<>", "<", "<=", ">", ">=");

    private final Node root;
    private final Set<String> names;

    private Expr(Node root, Set<String> names) {
        this.root = root;
        this.names = Collections.unmodifiableSet(names);
    }

    public static Expr parse(String text) {
        Expr e = CACHE.get(text);
        if (e == null) {
            e = new Parser(text).parseAll();
            if (CACHE.size() > 2000) {
                CACHE.clear();
            }
            CACHE.put(text, e);
        }
        return e;
    }

    public Object eval(Function<String, Object> resolver) {
        return root.eval(resolver);
    }

    public Set<String> names() {
        return names;
    }

    static boolean truth(Object v) {
        return v != null && Boolean.TRUE.equals(Values.toBoolean(v));
    }

    private static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return Values.toStr(a) + Values.toStr(b);
        }
        if (op != '/' && Values.isWhole(a) && Values.isWhole(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return op == '+' ? x + y : op == '-' ? x - y : x * y;
        }
        BigDecimal x = Values.toBigDecimal(a);
        BigDecimal y = Values.toBigDecimal(b);
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            default:
                return y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP);
        }
    }

    private static Object compare(String op, Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        int c = Values.compare(a, b);
        switch (op) {
            case "=":
            case "==":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            default:
                return c >= 0;
        }
    }

    private static final class Parser {
        private final String text;
        private final List<Object[]> tokens = new ArrayList<>(); // {kind, text, value}; kind: i n s o
        private final Set<String> names = new LinkedHashSet<>();
        private int pos;

        Parser(String text) {
            this.text = text;
            tokenize();
        }

        private void tokenize() {
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isLetter(c) || c == '_') {
                    int s = i;
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                            || text.charAt(i) == '.' && i + 1 < n
                            && (Character.isLetter(text.charAt(i + 1)) || text.charAt(i + 1) == '_'))) {
                        i++;
                    }
                    tokens.add(new Object[]{"i", text.substring(s, i), null});
                } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
                    int s = i;
                    while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                        i++;
                    }
                    String num = text.substring(s, i);
                    Object v;
                    if (num.contains(".")) {
                        v = new BigDecimal(num);
                    } else {
                        try {
                            v = Long.parseLong(num);
                        } catch (NumberFormatException e) {
                            v = new BigDecimal(num);
                        }
                    }
                    tokens.add(new Object[]{"n", num, v});
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw error("unterminated string");
                        }
                        char d = text.charAt(i++);
                        if (d == '\'') {
                            if (i < n && text.charAt(i) == '\'') {
                                sb.append('\'');
                                i++;
                            } else {
                                break;
                            }
                        } else {
                            sb.append(d);
                        }
                    }
                    tokens.add(new Object[]{"s", sb.toString(), sb.toString()});
                } else {
                    String two = i + 1 < n ? text.substring(i, i + 2) : "";
                    if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=")) {
                        tokens.add(new Object[]{"o", two, null});
                        i += 2;
                    } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                        tokens.add(new Object[]{"o", String.valueOf(c), null});
                        i++;
                    } else {
                        throw error("unexpected character '" + c + "'");
                    }
                }
            }
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("cannot parse expression [" + text + "]: " + msg);
        }

        Expr parseAll() {
            Node root = or();
            if (pos < tokens.size()) {
                throw error("unexpected '" + tokens.get(pos)[1] + "'");
            }
            return new Expr(root, names);
        }

        private Object[] peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean isKw(String kw) {
            Object[] t = peek();
            return t != null && t[0].equals("i") && ((String) t[1]).equalsIgnoreCase(kw);
        }

        private boolean acceptKw(String kw) {
            if (isKw(kw)) {
                pos++;
                return true;
            }
            return false;
        }

        private boolean isOp(String op) {
            Object[] t = peek();
            return t != null && t[0].equals("o") && t[1].equals(op);
        }

        private void expectOp(String op) {
            if (!isOp(op)) {
                throw error("expected '" + op + "'");
            }
            pos++;
        }

        private void expectKw(String kw) {
            if (!acceptKw(kw)) {
                throw error("expected '" + kw + "'");
            }
        }

        private Node or() {
            Node left = and();
            while (acceptKw("or")) {
                Node a = left;
                Node b = and();
                left = r -> truth(a.eval(r)) || truth(b.eval(r));
            }
            return left;
        }

        private Node and() {
            Node left = not();
            while (acceptKw("and")) {
                Node a = left;
                Node b = not();
                left = r -> truth(a.eval(r)) && truth(b.eval(r));
            }
            return left;
        }

        private Node not() {
            if (acceptKw("not")) {
                Node a = not();
                return r -> !truth(a.eval(r));
            }
            return comparison();
        }

        private Node comparison() {
            Node a = additive();
            Object[] t = peek();
            if (t != null && t[0].equals("o") && COMPARISONS.contains(t[1])) {
                pos++;
                String op = (String) t[1];
                Node b = additive();
                boolean eq = op.equals("=") || op.equals("==");
                boolean ne = op.equals("!=") || op.equals("<>");
                if ((eq || ne) && (a == NULL || b == NULL)) {
                    Node x = a == NULL ? b : a;
                    return r -> (x.eval(r) == null) == eq;
                }
                return r -> compare(op, a.eval(r), b.eval(r));
            }
            if (acceptKw("is")) {
                boolean neg = acceptKw("not");
                expectKw("null");
                return r -> (a.eval(r) == null) != neg;
            }
            boolean neg = false;
            if (isKw("not") && pos + 1 < tokens.size() && "in".equalsIgnoreCase((String) tokens.get(pos + 1)[1])) {
                pos++;
                neg = true;
            }
            if (acceptKw("in")) {
                expectOp("(");
                List<Node> items = new ArrayList<>();
                items.add(additive());
                while (isOp(",")) {
                    pos++;
                    items.add(additive());
                }
                expectOp(")");
                boolean negate = neg;
                return r -> {
                    Object v = a.eval(r);
                    if (v == null) {
                        return false;
                    }
                    for (Node item : items) {
                        Object w = item.eval(r);
                        if (w != null && Values.compare(v, w) == 0) {
                            return !negate;
                        }
                    }
                    return negate;
                };
            }
            if (acceptKw("like")) {
                Node b = additive();
                return r -> {
                    Object v = a.eval(r);
                    Object p = b.eval(r);
                    return v != null && p != null && Values.like(Values.toStr(v), Values.toStr(p));
                };
            }
            return a;
        }

        private Node additive() {
            Node left = multiplicative();
            while (isOp("+") || isOp("-")) {
                char op = ((String) tokens.get(pos++)[1]).charAt(0);
                Node a = left;
                Node b = multiplicative();
                left = r -> arith(op, a.eval(r), b.eval(r));
            }
            return left;
        }

        private Node multiplicative() {
            Node left = unary();
            while (isOp("*") || isOp("/")) {
                char op = ((String) tokens.get(pos++)[1]).charAt(0);
                Node a = left;
                Node b = unary();
                left = r -> arith(op, a.eval(r), b.eval(r));
            }
            return left;
        }

        private Node unary() {
            if (isOp("-")) {
                pos++;
                Node a = unary();
                return r -> {
                    Object v = a.eval(r);
                    if (v == null) {
                        return null;
                    }
                    return Values.isWhole(v) ? (Object) (-((Number) v).longValue()) : Values.toBigDecimal(v).negate();
                };
            }
            return primary();
        }

        private Node primary() {
            Object[] t = peek();
            if (t == null) {
                throw error("unexpected end");
            }
            pos++;
            String kind = (String) t[0];
            String s = (String) t[1];
            if (kind.equals("n") || kind.equals("s")) {
                Object v = t[2];
                return r -> v;
            }
            if (kind.equals("o")) {
                if (s.equals("(")) {
                    Node a = or();
                    expectOp(")");
                    return a;
                }
                throw error("unexpected '" + s + "'");
            }
            String low = s.toLowerCase();
            switch (low) {
                case "null":
                    return NULL;
                case "true":
                    return r -> Boolean.TRUE;
                case "false":
                    return r -> Boolean.FALSE;
                case "case":
                    return caseWhen();
                default:
                    break;
            }
            if (isOp("(")) {
                pos++;
                Node a = or();
                expectOp(")");
                switch (low) {
                    case "long":
                        return r -> Values.toLong(a.eval(r));
                    case "integer":
                        return r -> Values.toInteger(a.eval(r));
                    case "string":
                        return r -> Values.toStr(a.eval(r));
                    case "bigdecimal":
                        return r -> Values.toBigDecimal(a.eval(r));
                    default:
                        throw error("unknown function " + s);
                }
            }
            if (low.equals("and") || low.equals("or") || low.equals("not") || low.equals("when") || low.equals("then")
                    || low.equals("else") || low.equals("end") || low.equals("in") || low.equals("like") || low.equals("is")) {
                throw error("unexpected '" + s + "'");
            }
            names.add(s);
            return r -> r.apply(s);
        }

        private Node caseWhen() {
            List<Node[]> branches = new ArrayList<>();
            while (acceptKw("when")) {
                Node c = or();
                expectKw("then");
                branches.add(new Node[]{c, or()});
            }
            if (branches.isEmpty()) {
                throw error("expected 'when'");
            }
            Node otherwise = acceptKw("else") ? or() : NULL;
            expectKw("end");
            return r -> {
                for (Node[] b : branches) {
                    if (truth(b[0].eval(r))) {
                        return b[1].eval(r);
                    }
                }
                return otherwise.eval(r);
            };
        }
    }
}
