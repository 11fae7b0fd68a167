/*
 * Builds the risk run result query filter for the frequency statistics page. The risk-level
 * condition is always applied. Each constant then maps a filter-container key to a result field
 * and adds an "in" condition when that key yields ids, in declaration order.
 */
package kd.taxc.tctrc.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 风险频率统计过滤容器字段与风险运行结果字段的对应关系
 */
public enum QueryContainerEnum {
    /** 运行组织：选中的组织，未选时为有权限的组织，全部有权限时为空 */
    RUNORG("runorgsbak", "runorg"),
    /** 风险 */
    RISK("risks", "risk");

    private final String key;
    private final String field;

    QueryContainerEnum(String key, String field) {
        this.key = key;
        this.field = field;
    }

    /**
     * 风险等级在给定范围内，且每个有值的过滤字段都满足"in"条件；没有值的字段不限制
     *
     * @param valueGetter 按过滤字段标识取值
     * @param rlevelIds 风险等级id
     */
    public static QFilter getQFilter(Function<String, Object> valueGetter, List<Object> rlevelIds) {
        QFilter filter = new QFilter("rlevel", QCP.in, rlevelIds);
        for (QueryContainerEnum item : values()) {
            List<Object> ids = toIds(valueGetter.apply(item.key));
            if (!ids.isEmpty()) {
                filter.and(new QFilter(item.field, QCP.in, ids));
            }
        }
        return filter;
    }

    /**
     * 取值可为基础资料、多选基础资料行（fbasedataid）或id数组/集合
     */
    private static List<Object> toIds(Object value) {
        List<Object> ids = new ArrayList<>();
        if (value == null) {
            return ids;
        }
        // The value is first normalized to a collection: arrays and collections are taken as they
        // are, and any other single value becomes a one-item list.
        Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : Arrays.asList(value);
        for (Object item : items) {
            if (item instanceof DynamicObject) {
                // For example, a row whose fbasedataid is a base data object contributes that
                // object's primary key. A plain id in fbasedataid is used as is, and a null
                // fbasedataid falls back to the row's own key. Null items are dropped.
                Object basedata = ((DynamicObject) item).get("fbasedataid");
                item = basedata instanceof DynamicObject ? ((DynamicObject) basedata).getPkValue()
                        : basedata != null ? basedata : ((DynamicObject) item).getPkValue();
            }
            if (item != null) {
                ids.add(item);
            }
        }
        return ids;
    }
}
