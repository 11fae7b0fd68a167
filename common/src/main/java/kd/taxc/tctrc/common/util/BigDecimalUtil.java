/*
 * Each operation first turns both operands into BigDecimal through toBigDecimal and then uses
 * plain BigDecimal arithmetic. The scaled variants round HALF_UP after the operation, and divide
 * rounds during it.
 */
package kd.taxc.tctrc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值运算：参数可以是数字或数字字符串，null、空串和非数字（如 "null"）按 0 计；四舍五入；除数为 0 时结果为 0。
 */
public class BigDecimalUtil {

    public static BigDecimal toBigDecimal(Object obj) {
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj == null) {
            return BigDecimal.ZERO;
        }
        // toString lets Integer, Long, Double and numeric strings through. A Double is parsed from
        // its decimal text, so 0.1 gives 0.1.
        String str = obj.toString().trim();
        try {
            return str.isEmpty() ? BigDecimal.ZERO : new BigDecimal(str);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static BigDecimal setScale(Object obj, int scale) {
        return toBigDecimal(obj).setScale(scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal addObject(Object a, Object b) {
        // Unscaled add and subtract keep the larger operand scale: 1.5 + 2 gives 3.5.
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    public static BigDecimal subtractObject(Object a, Object b, int scale) {
        return setScale(subtractObject(a, b), scale);
    }

    public static BigDecimal multiplyObject(Object a, Object b, int scale) {
        return setScale(toBigDecimal(a).multiply(toBigDecimal(b)), scale);
    }

    public static BigDecimal divideObject(Object a, Object b, int scale) {
        BigDecimal divisor = toBigDecimal(b);
        if (divisor.signum() == 0) {
            // A zero divisor yields zero at the requested scale. For example, divideObject(5, "0",
            // 2) gives 0.00.
            return BigDecimal.ZERO.setScale(scale);
        }
        // Rounding happens within the division. For example, 2 / 3 at scale 2 gives 0.67.
        return toBigDecimal(a).divide(divisor, scale, RoundingMode.HALF_UP);
    }
}
