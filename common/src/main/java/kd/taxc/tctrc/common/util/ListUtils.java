/*
 * Splits comma-separated text into a list that can be changed.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 列表工具
 */
public class ListUtils {

    /**
     * 逗号分隔的文本转为列表，保留空项（如 "a,,b" 得到 a、空、b）；空文本返回null
     */
    public static List<String> stringToList(String str) {
        if (StringUtil.isEmpty(str)) {
            return null;
        }
        // A limit of -1 keeps trailing empty items, so "a,b," gives a, b and "". Wrapping the
        // result in an ArrayList lets callers add and remove items.
        return new ArrayList<>(Arrays.asList(str.split(",", -1)));
    }
}
