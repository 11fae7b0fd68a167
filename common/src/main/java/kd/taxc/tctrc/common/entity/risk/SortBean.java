/*
 * Groups risk run result rows under a key, with fields fixed at construction, though the row list
 * is the caller's own object. The size is passed in rather than read from the list, so nothing
 * ties it to value.size().
 */
package kd.taxc.tctrc.common.entity.risk;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一组风险运行结果：分组id、组内行与行数，按行数排序卡片
 */
public class SortBean {
    private final String key;
    private final List<DynamicObject> value;
    private final Integer size;

    public SortBean(String key, List<DynamicObject> value, Integer size) {
        this.key = key;
        this.value = value;
        this.size = size;
    }

    public String getKey() {
        return key;
    }

    public List<DynamicObject> getValue() {
        return value;
    }

    public Integer getSize() {
        return size;
    }
}
