package kd.taxc.tctrc.common.entity.risk;

/**
 * 一条风险运行结果的得分信息及其组织、地区、行业
 */
public class RiskScoreInfoBean {
    private Long org;
    private String area;
    private String industry;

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
}
