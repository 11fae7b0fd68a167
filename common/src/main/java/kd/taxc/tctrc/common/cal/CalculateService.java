/*
 * Evaluates an arithmetic text by recursive descent: comparison calls sum, sum calls product,
 * product calls factor, and factor calls back into comparison for brackets and abs, which gives
 * the usual precedence. One parser object holds the text and a moving position pos. Each method
 * reads from pos and leaves it after what it consumed, and calculate requires pos to reach the
 * end, so any trailing input is an error.
 */
package kd.taxc.tctrc.common.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 表达式计算：十进制数的 + - * / ( ) 与 abs(...)，以及公式编辑器的比较运算 = <> < <= > >=（成立为1，否则为0）。
 * 除数为零时抛出 ArithmeticException，表达式有误时抛出 KDBizException。
 */
public class CalculateService {

    /** 除法保留的小数位 */
    private static final int DIVIDE_SCALE = 10;

    private final String text;
    /**
     * Zero-based index of the next unread character; error reports it one-based.
     */
    private int pos;

    private CalculateService(String text) {
        this.text = text;
    }

    public static BigDecimal calculate(String expression) {
        // A null expression is read as empty text, which then fails in factor as an unreadable
        // number at character 1.
        CalculateService parser = new CalculateService(expression == null ? "" : expression);
        BigDecimal value = parser.comparison();
        parser.skipBlank();
        if (parser.pos < parser.text.length()) {
            throw parser.error();
        }
        return value;
    }

    /**
     * At most one comparison is read, so a chain such as 1<2<3 leaves <3 unread and calculate
     * fails.
     */
    private BigDecimal comparison() {
        BigDecimal left = sum();
        skipBlank();
        // Two-character operators are tried before < > and =, so that <= is not read as < followed
        // by =.
        for (String op : new String[]{"<>", "<=", ">=", "=", "<", ">"}) {
            if (text.startsWith(op, pos)) {
                pos += op.length();
                // compareTo ignores scale, so 1.0=1 gives 1.
                int c = left.compareTo(sum());
                boolean holds = "<>".equals(op) ? c != 0 : "<=".equals(op) ? c <= 0 : ">=".equals(op) ? c >= 0
                        : "=".equals(op) ? c == 0 : "<".equals(op) ? c < 0 : c > 0;
                return holds ? BigDecimal.ONE : BigDecimal.ZERO;
            }
        }
        return left;
    }

    private BigDecimal sum() {
        BigDecimal value = product();
        while (true) {
            // Left-associative: 8-3-2 is (8-3)-2 = 3.
            if (take('+')) {
                value = value.add(product());
            } else if (take('-')) {
                value = value.subtract(product());
            } else {
                return value;
            }
        }
    }

    private BigDecimal product() {
        BigDecimal value = factor();
        while (true) {
            if (take('*')) {
                value = value.multiply(factor());
            } else if (take('/')) {
                BigDecimal divisor = factor();
                if (divisor.signum() == 0) {
                    throw new ArithmeticException(ResManager.loadKDString("除数为零。", "CalculateService_0", "taxc-tctrc-common", new Object[0]));
                }
                // Quotients keep ten decimals, rounded half up: 2/3 gives 0.6666666667.
                value = value.divide(divisor, DIVIDE_SCALE, RoundingMode.HALF_UP);
            } else {
                return value;
            }
        }
    }

    private BigDecimal factor() {
        // Unary signs bind tighter than * and /, so -2*3 is (-2)*3 and --5 is 5.
        if (take('-')) {
            return factor().negate();
        }
        if (take('+')) {
            return factor();
        }
        if (take('(')) {
            return closeParenthesis(comparison());
        }
        skipBlank();
        // abs must be followed by a bracket, with blanks allowed in between; abs (2-5) gives 3.
        if (text.startsWith("abs", pos)) {
            pos += 3;
            if (!take('(')) {
                throw error();
            }
            return closeParenthesis(comparison()).abs();
        }
        int start = pos;
        // Digits and dots are gathered and BigDecimal decides validity: 1.2.3 or an empty run
        // throws NumberFormatException, which becomes an error pointing at where the number began.
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        try {
            return new BigDecimal(text.substring(start, pos));
        } catch (NumberFormatException e) {
            pos = start;
            throw error();
        }
    }

    private BigDecimal closeParenthesis(BigDecimal value) {
        if (!take(')')) {
            throw error();
        }
        return value;
    }

    /**
     * Blanks are skipped even when c does not match, so callers can test pos right after a failed
     * take.
     */
    private boolean take(char c) {
        skipBlank();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipBlank() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private KDBizException error() {
        return new KDBizException(String.format(ResManager.loadKDString("表达式有误：%1$s（第%2$s个字符）。", "CalculateService_1", "taxc-tctrc-common", new Object[0]), text, pos + 1));
    }
}
