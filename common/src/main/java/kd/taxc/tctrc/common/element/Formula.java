/*
 * Holds one token of a risk expression for display. RiskCalSerivce.queryFormula creates one per
 * token with the type-taking constructors and sets code, describe and dates on element tokens. It
 * later copies value and the two flags from the stored element results.
 */
package kd.taxc.tctrc.common.element;

import java.util.Date;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 公式项：风险表达式拆开后的一项，用于结果界面逐项展示。
 * 类型 "1" 为元素（code 为元素编码），"0" 为字面量或运算符，"3" 为常数。
 * 转为 JSON 时日期写成 yyyy-MM-dd，结果界面读回时按文字解析。
 */
public class Formula {
    private String type;
    private String code;
    private String name;
    private String describe;
    /**
     * For constants value is the token text; for elements it is the stored result, or null when
     * there is none.
     */
    private String value;
    /**
     * Only the date part survives serialisation; the yyyy-MM-dd format drops the time of day.
     */
    @JSONField(format = "yyyy-MM-dd")
    private Date startDate;
    @JSONField(format = "yyyy-MM-dd")
    private Date endDate;
    /**
     * Both flags are the strings "true" or "false"; an element with no stored result gets
     * isEmptyField "true" and isDenominatorZero "false".
     */
    private String isEmptyField;
    private String isDenominatorZero;

    public Formula() {
    }

    public Formula(String type) {
        this.type = type;
    }

    public Formula(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getIsEmptyField() {
        return isEmptyField;
    }

    public void setIsEmptyField(String isEmptyField) {
        this.isEmptyField = isEmptyField;
    }

    public String getIsDenominatorZero() {
        return isDenominatorZero;
    }

    public void setIsDenominatorZero(String isDenominatorZero) {
        this.isDenominatorZero = isDenominatorZero;
    }
}
