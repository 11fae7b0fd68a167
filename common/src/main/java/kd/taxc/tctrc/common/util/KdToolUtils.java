/*
 * Converts text IDs to Long values, and wraps a list of primary keys as a collection for linked
 * list queries.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.LinkQueryPkIdCollection;

/**
 * 平台对象转换工具
 */
public class KdToolUtils {

    /**
     * 文本id数组转为Long列表，空项跳过
     */
    public static List<Long> stringToLong(String[] ids) {
        List<Long> list = new ArrayList<>(ids.length);
        for (String id : ids) {
            if (StringUtil.isNotBlank(id)) {
                // Each item is trimmed before parsing. Text that is not a whole number throws
                // NumberFormatException, which ends the conversion.
                list.add(Long.parseLong(id.trim()));
            }
        }
        return list;
    }

    /**
     * 主键列表转为列表联查的主键集合
     */
    public static LinkQueryPkIdCollection listToLinkQueryPkidColl(List<Long> pkids) {
        LinkQueryPkIdCollection collection = new LinkQueryPkIdCollection();
        // Keys are added in the same order as the list.
        collection.addAll(pkids);
        return collection;
    }
}
