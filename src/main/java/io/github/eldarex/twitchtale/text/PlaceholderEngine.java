/*
 * Expands {random:A-B} and {math:EXPR} or {expr:EXPR} placeholders in a string. expand replaces
 * random ranges first, so a random value inside a math payload is already a number when the math
 * pass runs; that pass tokenizes each payload, rewrites unary signs, reorders the tokens into
 * reverse Polish order with the shunting-yard algorithm and evaluates them on a stack of doubles.
 * Any failure in that chain throws, and the placeholder is then left as written. Results print as
 * whole numbers when within 1e-9 of an integer, otherwise as trimmed decimals.
 */
package io.github.eldarex.twitchtale.text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public final class PlaceholderEngine {

    private PlaceholderEngine() {}

    /**
     * Supports:
     *  - {math:EXPR}   (alias: {expr:EXPR})
     *  - {random:min-max}
     *
     * Notes:
     *  - "random" is supported here.
     *  - Inner placeholders inside math/expr are expanded first, so things like {random:1-5} work inside math.
     */

    // Random: {random:A-B}
    private static final Pattern RANDOM_RANGE =
            Pattern.compile("\\{random\\s*:\\s*([-+]?\\d+)\\s*-\\s*([-+]?\\d+)\\s*}", Pattern.CASE_INSENSITIVE);

    // Math/expr: {math:EXPR} or {expr:EXPR}
    private static final Pattern MATH_EXPR =
            Pattern.compile("\\{\\s*(?:math|expr)\\s*:\\s*([^}]*)}", Pattern.CASE_INSENSITIVE);

    // Safety limits to prevent runaway replacement loops on adversarial inputs
    private static final int MAX_REPLACEMENTS_PER_CALL = 200;

    /**
     * Main entry point: expands supported placeholders in the input.
     * Returns the expanded string (or same string if no placeholders found).
     */
    public static String expand(String input) {
        // Null and empty input are returned as they are.
        if (input == null || input.isEmpty()) return input;

        String out = input;

        // Order matters a little: do random first (math often references {random:...})
        out = expandRandomRanges(out);
        // Example: {math:{random:1-6}*2} first becomes something like {math:4*2}, and this step
        // turns that into 8.
        out = expandMathExpressions(out);

        return out;
    }

    // ------------------------------------------------------------------------
    // RANDOM RANGE
    // ------------------------------------------------------------------------
    private static String expandRandomRanges(String input) {
        Matcher m = RANDOM_RANGE.matcher(input);
        StringBuilder sb = new StringBuilder(input.length());
        int replacements = 0;

        // The counter is checked after find, so once 200 ranges are replaced, the 201st match and
        // everything after it are copied unchanged by appendTail.
        while (m.find() && (++replacements <= MAX_REPLACEMENTS_PER_CALL)) {
            int a = parseIntSafe(m.group(1));
            int b = parseIntSafe(m.group(2));
            // Bounds may come in either order: {random:6-1} draws from 1 to 6, and {random:-5--2}
            // from -5 to -2.
            int min = Math.min(a, b);
            int max = Math.max(a, b);

            int value = nextIntInclusive(min, max);
            // quoteReplacement makes appendReplacement insert the text literally instead of
            // interpreting $ and backslash.
            m.appendReplacement(sb, Matcher.quoteReplacement(Integer.toString(value)));
        }

        m.appendTail(sb);
        return sb.toString();
    }

    private static String expandMathExpressions(String input) {
        String out = input;

        // Repeat a few times to allow nested placeholders to be discovered after replacement
        for (int passes = 0; passes++ < 8; ) {
            Matcher m = MATH_EXPR.matcher(out);
            if (!m.find()) break;
            // The find above only tests whether any match exists; reset rewinds the matcher so the
            // replacement loop starts again from the first match.
            m.reset();

            StringBuilder sb = new StringBuilder(out.length());
            int replacements = 0;
            boolean replacedAny = false;

            // Same 200-match cap as the random pass; matches past it stay in the tail untouched.
            while (m.find() && (++replacements <= MAX_REPLACEMENTS_PER_CALL)) {
                String expr = m.group(1);
                if (expr == null) expr = "";
                expr = expr.trim();

                // Allow inner placeholders like {random:1-6}
                String expandedPayload = expandInnerPlaceholders(expr);

                // A failed expression is copied through as written and does not set replacedAny,
                // so it alone never starts another pass.
                String computed;
                try {
                    // Any exception from tokenizing, parsing or evaluating, such as an unknown
                    // function or a stray character, lands in the catch below.
                    double val = evaluateExpression(expandedPayload);
                    computed = formatNumber(val);
                    replacedAny = true;
                } catch (Exception ignored) {
                    // If invalid, leave placeholder unchanged
                    computed = m.group();
                }

                m.appendReplacement(sb, Matcher.quoteReplacement(computed));
            }

            m.appendTail(sb);
            out = sb.toString();

            // If nothing replaced in a pass, stop early
            if (!replacedAny) break;
        }

        return out;
    }

    private static String expandInnerPlaceholders(String exprPayload) {
        if (exprPayload == null || exprPayload.isEmpty()) return exprPayload;
        // Hands the payload to expand, which applies the random and math passes to it before
        // evaluation.
        return expand(exprPayload);
    }

    // ------------------------------------------------------------------------
    // EXPRESSION EVALUATION (safe, no external deps)
    // ------------------------------------------------------------------------

    private enum TokType { NUMBER, OP, LPAREN, RPAREN, COMMA, IDENT }

    /**
     * Pairs a token kind with its exact source text; toString is what appears in evalRpn's
     * bad-token message.
     */
    private record Tok(TokType type, String text) {
        @Override
        @NotNull
        public String toString() {
            return type + "(" + text + ")";
        }
    }

    private static double evaluateExpression(String expr) {
        // Null or blank payloads, such as {math:}, evaluate to 0 instead of failing.
        if (expr == null) return 0.0;
        String s = expr.trim();
        if (s.isEmpty()) return 0.0;

        // Each stage throws IllegalArgumentException on bad input, so any failure aborts the whole
        // payload.
        List<Tok> tokens = tokenizeExpr(s);
        List<Tok> rpn = shuntingYard(tokens);
        return evalRpn(rpn);
    }

    private static List<Tok> tokenizeExpr(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0;

        while (i < s.length()) {
            char c = s.charAt(i);

            // whitespace
            if (Character.isWhitespace(c)) { i++; continue; }

            // symbols
            if (c == '(') { out.add(new Tok(TokType.LPAREN, "(")); i++; continue; }
            if (c == ')') { out.add(new Tok(TokType.RPAREN, ")")); i++; continue; }
            if (c == ',') { out.add(new Tok(TokType.COMMA, ",")); i++; continue; }

            // operators
            if ("+-*/%^".indexOf(c) >= 0) {
                // Every operator is a single character; + and - are later reclassified as unary
                // where their position requires it.
                out.add(new Tok(TokType.OP, String.valueOf(c)));
                i++;
                continue;
            }

            // number
            if (Character.isDigit(c) || c == '.') {
                // Digits with at most one dot, and a leading dot is allowed, so .5 reads as 0.5.
                // There is no exponent syntax: 2e3 becomes 2 followed by the identifier e3, which
                // later fails as unknown.
                int start = i;
                boolean dot = (c == '.');
                i++;
                while (i < s.length()) {
                    char d = s.charAt(i);
                    if (Character.isDigit(d)) { i++; continue; }
                    if (d == '.' && !dot) { dot = true; i++; continue; }
                    break;
                }
                out.add(new Tok(TokType.NUMBER, s.substring(start, i)));
                continue;
            }

            // identifier or function name
            if (Character.isLetter(c) || c == '_') {
                // Letters, digits and underscores after a leading letter or underscore;
                // shuntingYard later decides from the next token whether this names a function or
                // a constant.
                int start = i;
                i++;
                while (i < s.length()) {
                    char d = s.charAt(i);
                    if (Character.isLetterOrDigit(d) || d == '_') { i++; continue; }
                    break;
                }
                out.add(new Tok(TokType.IDENT, s.substring(start, i)));
                continue;
            }

            // Any other character, such as { or $, fails the whole payload, leaving the
            // placeholder as written.
            throw new IllegalArgumentException("Bad character in expression: '" + c + "'");
        }

        // Handle unary minus/plus by converting them into binary operations:
        // "-x" becomes "0 u- x", "+x" becomes "0 u+ x", where u- and u+ bind tighter than * and /
        return normalizeUnary(out);
    }

    private static List<Tok> normalizeUnary(List<Tok> in) {
        // The spare capacity covers the extra 0 tokens inserted before unary signs.
        List<Tok> out = new ArrayList<>(in.size() + 4);
        Tok prev = null;

        for (Tok t : in) {
            // Unary + or - if it's at start, after operator, after '(' or ','
            if (t.type == TokType.OP && ("+".equals(t.text) || "-".equals(t.text))) {
                // After a NUMBER, IDENT or ')', + and - stay binary. Example: "-3^2" becomes
                // "0 u- 3^2", which is -9, and "2*-3" becomes "2 * (0 u- 3)", which is -6.
                boolean unary = (prev == null)
                        || (prev.type == TokType.OP)
                        || (prev.type == TokType.LPAREN)
                        || (prev.type == TokType.COMMA);

                if (unary) {
                    // insert "0"
                    out.add(new Tok(TokType.NUMBER, "0"));
                    // Renaming to u+ or u- gives the sign precedence 4 and right associativity,
                    // while evalRpn still computes 0 + x or 0 - x. Example: --3 becomes 0 u- 0 u-
                    // 3, RPN 0 0 3 u- u-, which is 3.
                    t = new Tok(TokType.OP, "u" + t.text);
                }
            }
            out.add(t);
            prev = t;
        }

        return out;
    }

    private static int precedence(String op) {
        return switch (op) {
            // Right-associative: 2^3^2 is 2^9 = 512. A unary sign is right-associative too and
            // binds as tightly as ^, so "2^-2" is 2^(0 u- 2) and "-3^2" is 0 u- (3^2).
            case "^", "u-", "u+" -> 4;      // right-assoc
            case "*", "/", "%" -> 3;
            case "+", "-" -> 2;
            // Only reached for text that is not an operator; the tokenizer and normalizeUnary emit
            // only the listed symbols as OP tokens.
            default -> 0;
        };
    }

    private static boolean rightAssociative(String op) {
        // Covers ^ and both unary signs, which are the only operators starting with u.
        return "^".equals(op) || op.startsWith("u");
    }

    private static List<Tok> shuntingYard(List<Tok> tokens) {
        List<Tok> output = new ArrayList<>();
        Deque<Tok> stack = new ArrayDeque<>();

        // Tokens are read once, left to right; numbers go straight to output, while operators,
        // open parentheses and function names wait on the stack.
        for (int i = 0; i < tokens.size(); i++) {
            Tok t = tokens.get(i);

            switch (t.type) {
                case NUMBER -> output.add(t);

                case IDENT -> {
                    // Function if followed by '(' , else treat as constant variable (like pi)
                    boolean isFunc = (i + 1 < tokens.size()) && tokens.get(i + 1).type == TokType.LPAREN;
                    if (isFunc) {
                        stack.push(t);
                    } else {
                        // constants like pi, e
                        double v = constantValue(t.text);
                        // Constants go out as NUMBER tokens holding Double.toString text, which
                        // parseDoubleStrict reads back to the same double.
                        output.add(new Tok(TokType.NUMBER, Double.toString(v)));
                    }
                }

                case COMMA -> {
                    // pop until LPAREN
                    while (!stack.isEmpty() && stack.peek().type != TokType.LPAREN) {
                        output.add(stack.pop());
                    }
                    if (stack.isEmpty()) {
                        throw new IllegalArgumentException("Misplaced comma");
                    }
                }

                case OP -> {
                    // Only OP tokens are popped here; an open parenthesis or a pending function
                    // name stops the loop.
                    while (!stack.isEmpty() && stack.peek().type == TokType.OP) {
                        Tok top = stack.peek();
                        int p1 = precedence(t.text);
                        int p2 = precedence(top.text);

                        // Left-associative operators pop on equal precedence and right-associative
                        // ones do not. Example: 8-3-2 gives RPN 8 3 - 2 -, which is 3, while 2^3^2
                        // keeps both ^ on the stack so 3^2 is evaluated first.
                        boolean pop = rightAssociative(t.text) ? (p1 < p2) : (p1 <= p2);
                        if (pop) output.add(stack.pop());
                        else break;
                    }
                    stack.push(t);
                }

                case LPAREN -> stack.push(t);

                case RPAREN -> {
                    while (!stack.isEmpty() && stack.peek().type != TokType.LPAREN) {
                        output.add(stack.pop());
                    }
                    // A closing parenthesis with no open one on the stack, as in 1)+2, throws.
                    if (stack.isEmpty()) throw new IllegalArgumentException("Mismatched parentheses");
                    stack.pop(); // pop LPAREN

                    // If function at top, pop to output
                    if (!stack.isEmpty() && stack.peek().type == TokType.IDENT) {
                        // The function name follows its arguments in RPN, so max(1,2) becomes 1 2
                        // max.
                        output.add(stack.pop());
                    }
                }
            }
        }

        // Leftover operators drain in stack order; an unclosed parenthesis ends up here and
        // throws.
        while (!stack.isEmpty()) {
            Tok t = stack.pop();
            if (t.type == TokType.LPAREN || t.type == TokType.RPAREN) {
                throw new IllegalArgumentException("Mismatched parentheses");
            }
            output.add(t);
        }

        return output;
    }

    private static double evalRpn(List<Tok> rpn) {
        Deque<Double> st = new ArrayDeque<>();

        for (Tok t : rpn) {
            switch (t.type) {
                case NUMBER -> st.push(parseDoubleStrict(t.text));

                case OP -> {
                    // b is popped first because RPN pushes the right operand last; for u+ and u-
                    // the value a is the inserted 0.
                    double b = pop(st);
                    double a = pop(st);
                    double r = switch (t.text) {
                        case "+", "u+" -> a + b;
                        case "-", "u-" -> a - b;
                        case "*" -> a * b;
                        // Division or remainder by zero yields 0 rather than Infinity or NaN, so
                        // {math:5/0} prints 0.
                        case "/" -> (b == 0.0 ? 0.0 : a / b);
                        case "%" -> (b == 0.0 ? 0.0 : a % b);
                        // Math.pow can still give NaN, as in (-8)^0.5, which formatNumber prints
                        // as 0.
                        case "^" -> Math.pow(a, b);
                        default -> throw new IllegalArgumentException("Unknown operator: " + t.text);
                    };
                    st.push(r);
                }

                case IDENT -> {
                    // function evaluation
                    String fn = t.text.toLowerCase(Locale.ROOT);

                    // Each case pops exactly the number of values it uses, and popping an empty
                    // stack throws Stack underflow.
                    switch (fn) {
                        case "min" -> {
                            double b = pop(st);
                            double a = pop(st);
                            st.push(Math.min(a, b));
                        }
                        case "max" -> {
                            double b = pop(st);
                            double a = pop(st);
                            st.push(Math.max(a, b));
                        }
                        case "abs" -> {
                            double a = pop(st);
                            st.push(Math.abs(a));
                        }
                        case "floor" -> {
                            double a = pop(st);
                            st.push(Math.floor(a));
                        }
                        case "ceil" -> {
                            double a = pop(st);
                            st.push(Math.ceil(a));
                        }
                        case "round" -> {
                            double a = pop(st);
                            // Math.round rounds halves upward, so round(2.5) is 3 and round(-2.5)
                            // is -2.
                            st.push((double) Math.round(a));
                        }
                        case "int", "trunc" -> {
                            double a = pop(st);
                            // Casting to long truncates toward zero: int(-2.7) is -2, while
                            // floor(-2.7) is -3.
                            st.push((double) (long) a);
                        }
                        case "clamp" -> {
                            // clamp(x, lo, hi)
                            double hi = pop(st);
                            double lo = pop(st);
                            double x  = pop(st);
                            // Swapped bounds are reordered, so clamp(15, 10, 0) gives 10, the same
                            // as clamp(15, 0, 10).
                            if (lo > hi) { double tmp = lo; lo = hi; hi = tmp; }
                            st.push(Math.max(lo, Math.min(hi, x)));
                        }

                        default -> throw new IllegalArgumentException("Unknown function: " + fn);
                    }
                }

                default -> throw new IllegalArgumentException("Bad token in RPN: " + t);
            }
        }

        // Only the top value is returned and any values beneath it are discarded, so the payload
        // "1 2" evaluates to 2.
        if (st.isEmpty()) return 0.0;
        return st.pop();
    }

    private static double constantValue(String ident) {
        if (ident == null) return 0.0;
        // Case-insensitive, so PI and E also resolve.
        String k = ident.trim().toLowerCase(Locale.ROOT);

        return switch (k) {
            case "pi" -> Math.PI;
            case "e"  -> Math.E;
            default   -> throw new IllegalArgumentException("Unknown identifier: " + ident);
        };
    }

    private static double parseDoubleStrict(String s) {
        if (s == null) return 0.0;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            // Reached for a lone dot, since the tokenizer emits "." as a NUMBER token.
            throw new IllegalArgumentException("Bad number: " + s, e);
        }
    }

    private static double pop(Deque<Double> st) {
        // pollFirst returns null on an empty deque, which is turned into a Stack underflow
        // IllegalArgumentException for the caller's catch.
        Double v = st.pollFirst();
        if (v == null) throw new IllegalArgumentException("Stack underflow");
        return v;
    }

    private static String formatNumber(double v) {
        // NaN and infinities print as 0.
        if (!Double.isFinite(v)) return "0";

        // If it's (almost) integer, print without decimals to avoid "4.0000000001" or "3.0".
        double r = Math.rint(v);
        // Example: 2.9999999999 is 1e-10 from 3 and prints as 3, while 3.5 is not near an integer
        // and falls through to the decimal branch.
        if (Math.abs(v - r) < 1e-9) {
            // Prevent silly huge outputs
            if (r >= (double) Long.MAX_VALUE) return Long.toString(Long.MAX_VALUE);
            if (r <= (double) Long.MIN_VALUE) return Long.toString(Long.MIN_VALUE);
            return Long.toString((long) r);
        }

        // Otherwise show decimal but trim
        BigDecimal bd = BigDecimal.valueOf(v).stripTrailingZeros();
        // Example: 1/3 has 16 decimal places and is rounded half-up to 0.3333333333, and 0.1*3,
        // which is 0.30000000000000004, becomes 0.3; 7/2 stays 3.5.
        if (bd.scale() > 10) bd = bd.setScale(10, RoundingMode.HALF_UP).stripTrailingZeros();
        // toPlainString avoids exponent notation, so 0.0000001 is not printed as 1E-7.
        return bd.toPlainString();
    }

    private static int parseIntSafe(String s) {
        if (s == null) return 0;
        // Text that does not fit in an int, such as 99999999999, becomes 0 instead of failing, so
        // {random:0-99999999999} always yields 0.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static int nextIntInclusive(int min, int max) {
        if (min == max) return min;
        // max + 1 would overflow to Integer.MIN_VALUE, so the exclusive bound is computed as a
        // long; the drawn value still fits in an int because it is at most max.
        if (max == Integer.MAX_VALUE) {
            long r = ThreadLocalRandom.current().nextLong(min, (long) max + 1);
            return (int) r;
        }
        // The upper bound of nextInt is exclusive, so {random:1-6} calls nextInt(1, 7).
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}
