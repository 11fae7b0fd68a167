/*
 * Carries one element result as plain strings, set and read through its accessors, with no logic
 * of its own.
 */
package kd.taxc.tctrc.common.element;

/**
 * 元素结果（tdm_element_result）的一行。ElementSqlService.queryElementValue 按字段名（不区分大小写）
 * 反射调用 setter 填值，所以只声明与结果字段同名的字符串字段。
 */
public class Element {
    /**
     * Every field is a String, including the period bounds and the empty flag, so callers parse
     * dates and compare flags as text such as "true".
     */
    private String id;
    private String name;
    private String startData;
    private String endData;
    private String value;
    private String isEmptyField;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStartData() {
        return startData;
    }

    public void setStartData(String startData) {
        this.startData = startData;
    }

    public String getEndData() {
        return endData;
    }

    public void setEndData(String endData) {
        this.endData = endData;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getIsEmptyField() {
        return isEmptyField;
    }

    public void setIsEmptyField(String isEmptyField) {
        this.isEmptyField = isEmptyField;
    }
}
