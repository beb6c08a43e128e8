// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

/**
 * A where clause of the host's queries, evaluated on store items: comparisons of a select
 * expression with a value ({@code ==, !=, <, >, <=, >=, ~= (match), ~~ (match ignoring case),
 * matchlist 'a,b' ','}), a select alone (true when it is TRUE), {@code &&}/{@code and},
 * {@code ||}/{@code or}, {@code !}/{@code not} and parentheses; the right side of {@code &&} and
 * {@code ||} is only evaluated when the left side does not decide. Values may be quoted ('..',
 * "..") or written as const'..'; an unquoted value runs up to the next and/or, parenthesis or
 * operator ({@code current == In Work}).
 */
final class Where {

    private final List<Token> tokens;
    private int pos;
    private String itemId;
    /** Set while reading a side whose value cannot change the result: it selects nothing. */
    private boolean skipping;

    private static final class Token {
        final String text;
        final boolean literal;

        Token(String text, boolean literal) {
            this.text = text;
            this.literal = literal;
        }
    }

    Where(String clause) throws MatrixException {
        this.tokens = tokenize(clause == null ? "" : clause.trim());
    }

    boolean isEmpty() {
        return tokens.isEmpty();
    }

    /** @return whether the item satisfies the clause (an empty clause is satisfied) */
    boolean test(String id) throws MatrixException {
        if (tokens.isEmpty()) {
            return true;
        }
        itemId = id;
        pos = 0;
        boolean result = or();
        if (pos < tokens.size()) {
            throw new MatrixException("Syntax error in where clause near '" + tokens.get(pos).text + "'");
        }
        return result;
    }

    // ---------------------------------------------------------------- parsing and evaluation

    private boolean or() throws MatrixException {
        boolean result = and();
        while (peekIs("||") || peekWord("or")) {
            pos++;
            boolean right = rightSide(result, false);
            result = result || right;
        }
        return result;
    }

    private boolean and() throws MatrixException {
        boolean result = unary();
        while (peekIs("&&") || peekWord("and")) {
            pos++;
            boolean right = rightSide(!result, true);
            result = result && right;
        }
        return result;
    }

    /** Reads the right side of an and (or an or); it is evaluated only when the left side did not decide. */
    private boolean rightSide(boolean decided, boolean ofAnd) throws MatrixException {
        boolean wasSkipping = skipping;
        skipping = skipping || decided;
        try {
            return ofAnd ? unary() : and();
        } finally {
            skipping = wasSkipping;
        }
    }

    private boolean unary() throws MatrixException {
        if (peekIs("!") || peekWord("not")) {
            pos++;
            return !unary();
        }
        if (peekIs("(")) {
            pos++;
            boolean result = or();
            expect(")");
            return result;
        }
        return comparison();
    }

    private boolean comparison() throws MatrixException {
        Token left = next();
        if (left.literal) {
            // a value alone: true when it says TRUE
            return "TRUE".equalsIgnoreCase(left.text);
        }
        List<String> values = skipping ? new ArrayList<String>() : Kernel.select(itemId, left.text);
        Token op = pos < tokens.size() ? tokens.get(pos) : null;
        String o = op == null || op.literal ? null : op.text.toLowerCase();
        if (o == null || !(o.equals("==") || o.equals("!=") || o.equals("<") || o.equals(">") || o.equals("<=")
                || o.equals(">=") || o.equals("~=") || o.equals("!~=") || o.equals("~~") || o.equals("!~~")
                || o.equals("match") || o.equals("smatch") || o.equals("matchlist") || o.equals("smatchlist"))) {
            for (String v : values) {
                if ("TRUE".equalsIgnoreCase(v)) {
                    return true;
                }
            }
            return false;
        }
        pos++;
        String right = next().text;
        if (values.isEmpty()) {
            values = new ArrayList<String>();
            values.add("");
        }
        if (o.equals("matchlist") || o.equals("smatchlist")) {
            String separator = pos < tokens.size() && tokens.get(pos).literal ? next().text : ",";
            for (String v : values) {
                for (String item : right.split(java.util.regex.Pattern.quote(separator))) {
                    if (o.equals("smatchlist") ? Kernel.matches(item.trim(), v)
                            : Kernel.matches(item.trim().toLowerCase(), v.toLowerCase())) {
                        return true;
                    }
                }
            }
            return false;
        }
        boolean negated = o.equals("!=") || o.equals("!~=") || o.equals("!~~");
        for (String v : values) {
            if (compare(v, o, right)) {
                return !negated;
            }
        }
        return negated;
    }

    private static boolean compare(String value, String op, String right) {
        if (op.equals("==") || op.equals("!=")) {
            if (isBoolean(value) || isBoolean(right)) {
                return value.equalsIgnoreCase(right);
            }
            Double a = number(value);
            Double b = number(right);
            if (a != null && b != null) {
                return a.doubleValue() == b.doubleValue();
            }
            return value.equals(right);
        }
        if (op.equals("~=") || op.equals("!~=") || op.equals("smatch")) {
            return Kernel.matches(right, value);
        }
        if (op.equals("~~") || op.equals("!~~") || op.equals("match")) {
            return Kernel.matches(right.toLowerCase(), value.toLowerCase());
        }
        Double a = number(value);
        Double b = number(right);
        // Values that are not both plain decimals are compared as text here, so host dates order
        // character by character (a date in month 10 sorts before one in month 9), unlike the
        // host, which compares date values as dates.
        int c = a != null && b != null ? Double.compare(a.doubleValue(), b.doubleValue()) : value.compareTo(right);
        if (op.equals("<")) {
            return c < 0;
        }
        if (op.equals(">")) {
            return c > 0;
        }
        if (op.equals("<=")) {
            return c <= 0;
        }
        return c >= 0;
    }

    private static boolean isBoolean(String s) {
        return "TRUE".equalsIgnoreCase(s) || "FALSE".equalsIgnoreCase(s);
    }

    /** @return the value of a plain decimal number (no exponent, no type suffix such as 1D), else null */
    private static Double number(String s) {
        String t = s.trim();
        return t.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)") ? Double.valueOf(t) : null;
    }

    private Token next() throws MatrixException {
        if (pos >= tokens.size()) {
            throw new MatrixException("Syntax error: where clause ends too early");
        }
        return tokens.get(pos++);
    }

    private void expect(String text) throws MatrixException {
        Token t = next();
        if (t.literal || !t.text.equals(text)) {
            throw new MatrixException("Syntax error in where clause: '" + text + "' expected, '" + t.text + "' found");
        }
    }

    private boolean peekIs(String text) {
        return pos < tokens.size() && !tokens.get(pos).literal && tokens.get(pos).text.equals(text);
    }

    private boolean peekWord(String word) {
        return pos < tokens.size() && !tokens.get(pos).literal && tokens.get(pos).text.equalsIgnoreCase(word);
    }

    // ---------------------------------------------------------------- tokens

    private static List<Token> tokenize(String s) throws MatrixException {
        List<Token> out = new ArrayList<Token>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                out.add(new Token(String.valueOf(c), false));
                i++;
            } else if (s.startsWith("&&", i) || s.startsWith("||", i)) {
                out.add(new Token(s.substring(i, i + 2), false));
                i += 2;
            } else if (s.startsWith("!~~", i) || s.startsWith("!~=", i)) {
                out.add(new Token(s.substring(i, i + 3), false));
                i += 3;
            } else if (s.startsWith("==", i) || s.startsWith("!=", i) || s.startsWith("<=", i) || s.startsWith(">=", i)
                    || s.startsWith("~=", i) || s.startsWith("~~", i)) {
                out.add(new Token(s.substring(i, i + 2), false));
                i += 2;
            } else if (c == '<' || c == '>' || c == '!') {
                out.add(new Token(String.valueOf(c), false));
                i++;
            } else if (c == '\'' || c == '"') {
                int end = s.indexOf(c, i + 1);
                if (end < 0) {
                    throw new MatrixException("Syntax error in where clause: unclosed quote");
                }
                out.add(new Token(s.substring(i + 1, end), true));
                i = end + 1;
            } else if (s.regionMatches(true, i, "const", 0, 5) && i + 5 < s.length()
                    && (s.charAt(i + 5) == '\'' || s.charAt(i + 5) == '"')) {
                i += 5;
            } else {
                int start = i;
                int depth = 0;
                while (i < s.length()) {
                    char d = s.charAt(i);
                    if (d == '[') {
                        depth++;
                    } else if (d == ']') {
                        depth--;
                    } else if (depth == 0 && (Character.isWhitespace(d) || d == '(' || d == ')' || d == '=' || d == '!'
                            || d == '<' || d == '>' || d == '~' || d == '\'' || d == '"' || s.startsWith("&&", i)
                            || s.startsWith("||", i))) {
                        break;
                    }
                    i++;
                }
                if (i == start) {
                    throw new MatrixException("Syntax error in where clause near '" + s.substring(i) + "'");
                }
                // after an operator a bare word is a value, not a select; the words that follow it
                // up to the next and/or, parenthesis, quote or operator belong to the value
                boolean afterOperator = !out.isEmpty() && !out.get(out.size() - 1).literal
                        && isOperator(out.get(out.size() - 1).text);
                while (afterOperator) {
                    int next = i;
                    while (next < s.length() && Character.isWhitespace(s.charAt(next))) {
                        next++;
                    }
                    int end = next;
                    while (end < s.length() && !Character.isWhitespace(s.charAt(end)) && "()'\"=!<>~".indexOf(s.charAt(end)) < 0
                            && !s.startsWith("&&", end) && !s.startsWith("||", end)) {
                        end++;
                    }
                    String following = s.substring(next, end);
                    if (end == next || following.equalsIgnoreCase("and") || following.equalsIgnoreCase("or")
                            || end < s.length() && "=!<>~".indexOf(s.charAt(end)) >= 0) {
                        break;
                    }
                    i = end;
                }
                out.add(new Token(s.substring(start, i), afterOperator));
            }
        }
        return out;
    }

    private static boolean isOperator(String t) {
        String o = t.toLowerCase();
        return o.equals("==") || o.equals("!=") || o.equals("<") || o.equals(">") || o.equals("<=") || o.equals(">=")
                || o.equals("~=") || o.equals("!~=") || o.equals("~~") || o.equals("!~~") || o.equals("match")
                || o.equals("smatch") || o.equals("matchlist") || o.equals("smatchlist");
    }
}
