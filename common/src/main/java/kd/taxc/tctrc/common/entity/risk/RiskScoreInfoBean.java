/*
 * Mutable holder for one risk run result's score, together with the organization, area and
 * industry it belongs to, so one result can be grouped by any of those three dimensions. Every
 * field is a boxed reference that stays null until its setter is called. No setter checks or
 * converts its input.
 */
package kd.taxc.tctrc.common.entity.risk;

import java.math.BigDecimal;

/**
 * 一条风险运行结果的得分信息及其组织、地区、行业
 */
public class RiskScoreInfoBean {
    private Long org;
    private String area;
    private String industry;

    /** 运行结果id */
    private Long id;

    /** 风险等级id */
    private Long rlevel;

    /** 按分析方案占比折算后的得分 */
    private BigDecimal riskscore;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRlevel() {
        return rlevel;
    }

    public void setRlevel(Long rlevel) {
        this.rlevel = rlevel;
    }

    public BigDecimal getRiskscore() {
        return riskscore;
    }

    public void setRiskscore(BigDecimal riskscore) {
        this.riskscore = riskscore;
    }
}
