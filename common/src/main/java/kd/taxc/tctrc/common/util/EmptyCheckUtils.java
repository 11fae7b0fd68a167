/*
 * Checks emptiness for any object. Strings, LocaleString values, collections, maps and arrays are
 * judged by their content, and anything else is empty only when it is null.
 */
package kd.taxc.tctrc.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 判空：null、空字符串、文本为空的多语言值、空集合、空 Map、空数组为空；其他对象（含 DynamicObject、数字 0）非 null 即不空。
 */
public class EmptyCheckUtils {

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Length is checked without trimming, so " " is not empty.
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof LocaleString) {
            // A LocaleString is judged by its value for the current locale, checked again through
            // this same method.
            return isEmpty(((LocaleString) obj).getLocaleValue());
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Reflection covers arrays of any component type, primitives included.
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
