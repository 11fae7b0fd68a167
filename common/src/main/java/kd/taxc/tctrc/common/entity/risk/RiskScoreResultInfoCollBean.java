/*
 * Mutable tally of risk results for one area or one industry. It has the same ten paired count and
 * id-list slots as the per-organization bean, plus the list of organizations that fed it. Area and
 * industry are both present, so a tally for one dimension may leave the other null. The bean does
 * no aggregation itself: counts, ids and the organization list are set independently, and nothing
 * here keeps them consistent.
 */
package kd.taxc.tctrc.common.entity.risk;

import java.util.List;

/**
 * 一个地区或行业的风险得分汇总：各风险等级次数与结果id（逗号分隔），第10列为无风险
 */
public class RiskScoreResultInfoCollBean {
    private String area;
    private String industry;
    /**
     * Stored as text, as in the per-organization bean, so numeric comparison of scores requires
     * parsing, and a null means unset.
     */
    private String riskscore;
    /**
     * The setter stores the caller's list reference itself, so later changes the caller makes to
     * that list show up here. A null list makes any iteration over getOrgidList throw.
     */
    private List<Long> orgidList;
    /**
     * Boxed counts read null until set; add them up only after every slot has a value, or unboxing
     * fails with NullPointerException.
     */
    private Integer risktotal0;
    private Integer risktotal1;
    private Integer risktotal2;
    private Integer risktotal3;
    private Integer risktotal4;
    private Integer risktotal5;
    private Integer risktotal6;
    private Integer risktotal7;
    private Integer risktotal8;
    /**
     * Spelled norisktotal9 with a lower-case r, so its getter and setter names differ from
     * getNoRisktotal9 in the per-organization bean. Code that copies between the two beans by
     * property name has to map this slot explicitly.
     */
    private Integer norisktotal9;
    /**
     * idsN lists the result ids counted in risktotalN, and noids lists those counted in
     * norisktotal9. Unset slots are null, not empty strings.
     */
    private String ids0;
    private String ids1;
    private String ids2;
    private String ids3;
    private String ids4;
    private String ids5;
    private String ids6;
    private String ids7;
    private String ids8;
    private String noids;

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

    public String getRiskscore() {
        return riskscore;
    }

    public void setRiskscore(String riskscore) {
        this.riskscore = riskscore;
    }

    public List<Long> getOrgidList() {
        return orgidList;
    }

    public void setOrgidList(List<Long> orgidList) {
        this.orgidList = orgidList;
    }

    public Integer getRisktotal0() {
        return risktotal0;
    }

    public void setRisktotal0(Integer risktotal0) {
        this.risktotal0 = risktotal0;
    }

    public Integer getRisktotal1() {
        return risktotal1;
    }

    public void setRisktotal1(Integer risktotal1) {
        this.risktotal1 = risktotal1;
    }

    public Integer getRisktotal2() {
        return risktotal2;
    }

    public void setRisktotal2(Integer risktotal2) {
        this.risktotal2 = risktotal2;
    }

    public Integer getRisktotal3() {
        return risktotal3;
    }

    public void setRisktotal3(Integer risktotal3) {
        this.risktotal3 = risktotal3;
    }

    public Integer getRisktotal4() {
        return risktotal4;
    }

    public void setRisktotal4(Integer risktotal4) {
        this.risktotal4 = risktotal4;
    }

    public Integer getRisktotal5() {
        return risktotal5;
    }

    public void setRisktotal5(Integer risktotal5) {
        this.risktotal5 = risktotal5;
    }

    public Integer getRisktotal6() {
        return risktotal6;
    }

    public void setRisktotal6(Integer risktotal6) {
        this.risktotal6 = risktotal6;
    }

    public Integer getRisktotal7() {
        return risktotal7;
    }

    public void setRisktotal7(Integer risktotal7) {
        this.risktotal7 = risktotal7;
    }

    public Integer getRisktotal8() {
        return risktotal8;
    }

    public void setRisktotal8(Integer risktotal8) {
        this.risktotal8 = risktotal8;
    }

    public Integer getNorisktotal9() {
        return norisktotal9;
    }

    public void setNorisktotal9(Integer norisktotal9) {
        this.norisktotal9 = norisktotal9;
    }

    public String getIds0() {
        return ids0;
    }

    public void setIds0(String ids0) {
        this.ids0 = ids0;
    }

    public String getIds1() {
        return ids1;
    }

    public void setIds1(String ids1) {
        this.ids1 = ids1;
    }

    public String getIds2() {
        return ids2;
    }

    public void setIds2(String ids2) {
        this.ids2 = ids2;
    }

    public String getIds3() {
        return ids3;
    }

    public void setIds3(String ids3) {
        this.ids3 = ids3;
    }

    public String getIds4() {
        return ids4;
    }

    public void setIds4(String ids4) {
        this.ids4 = ids4;
    }

    public String getIds5() {
        return ids5;
    }

    public void setIds5(String ids5) {
        this.ids5 = ids5;
    }

    public String getIds6() {
        return ids6;
    }

    public void setIds6(String ids6) {
        this.ids6 = ids6;
    }

    public String getIds7() {
        return ids7;
    }

    public void setIds7(String ids7) {
        this.ids7 = ids7;
    }

    public String getIds8() {
        return ids8;
    }

    public void setIds8(String ids8) {
        this.ids8 = ids8;
    }

    public String getNoids() {
        return noids;
    }

    public void setNoids(String noids) {
        this.noids = noids;
    }
}
