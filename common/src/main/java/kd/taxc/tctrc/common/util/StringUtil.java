/*
 * String checks that treat null as empty or blank and compare two nulls as equal.
 */
package kd.taxc.tctrc.common.util;

/**
 * 字符串判断，null 安全。
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        // Whitespace is not trimmed, so " " is not empty.
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * null、空串或只含空白为 blank
     */
    public static boolean isBlank(String str) {
        // String.trim strips every character up to U+0020, control characters included.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * 两个 null 相等
     */
    public static boolean equals(String a, String b) {
        // A null and a non-null string are never equal.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
