/*
 * Mutable bean for one risk frequency card or row: identifiers, number, title, type, tax type,
 * label, description, a total, per-level counts, high, mid and low totals, and the list of
 * summarized result ids. Every count is held as a String, so callers must parse it before doing
 * arithmetic, and every field is null until set. No setter checks or derives anything, so the bean
 * does not keep risktotal, the per-level counts and the high, mid and low totals consistent with
 * each other; whoever fills the bean must do that.
 */
package kd.taxc.tctrc.common.entity.risk;

import java.util.List;

/**
 * 风险频率统计卡片/行信息：各风险等级次数（risklevel0..9按风险等级表顺序，反射赋值）与汇总的结果id
 */
public class RiskResultCardInfoBean {
    private String cardpkid;
    private String rowpkid;
    private String number;
    private String title;
    private String type;
    private String risktotal;
    /**
     * Since the level counts are assigned by reflection, as the class comment says, the names
     * risklevel0 to risklevel9 and their setters must keep this form, and at most ten levels can
     * be held.
     */
    private String risklevel0;
    private String risklevel1;
    private String risklevel2;
    private String risklevel3;
    private String risklevel4;
    private String risklevel5;
    private String risklevel6;
    private String risklevel7;
    private String risklevel8;
    private String risklevel9;
    /**
     * Separate from the per-level counts and from risktotal; nothing in this class sums or checks
     * them.
     */
    private String highrisktotal;
    private String midrisktotal;
    private String lowrisktotal;
    private String taxtype;
    private String label;
    private String riskdesc;
    private List<String> pkids;

    public String getCardpkid() {
        return cardpkid;
    }

    public void setCardpkid(String cardpkid) {
        this.cardpkid = cardpkid;
    }

    public String getRowpkid() {
        return rowpkid;
    }

    public void setRowpkid(String rowpkid) {
        this.rowpkid = rowpkid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRisktotal() {
        return risktotal;
    }

    public void setRisktotal(String risktotal) {
        this.risktotal = risktotal;
    }

    public String getRisklevel0() {
        return risklevel0;
    }

    public void setRisklevel0(String risklevel0) {
        this.risklevel0 = risklevel0;
    }

    public String getRisklevel1() {
        return risklevel1;
    }

    public void setRisklevel1(String risklevel1) {
        this.risklevel1 = risklevel1;
    }

    public String getRisklevel2() {
        return risklevel2;
    }

    public void setRisklevel2(String risklevel2) {
        this.risklevel2 = risklevel2;
    }

    public String getRisklevel3() {
        return risklevel3;
    }

    public void setRisklevel3(String risklevel3) {
        this.risklevel3 = risklevel3;
    }

    public String getRisklevel4() {
        return risklevel4;
    }

    public void setRisklevel4(String risklevel4) {
        this.risklevel4 = risklevel4;
    }

    public String getRisklevel5() {
        return risklevel5;
    }

    public void setRisklevel5(String risklevel5) {
        this.risklevel5 = risklevel5;
    }

    public String getRisklevel6() {
        return risklevel6;
    }

    public void setRisklevel6(String risklevel6) {
        this.risklevel6 = risklevel6;
    }

    public String getRisklevel7() {
        return risklevel7;
    }

    public void setRisklevel7(String risklevel7) {
        this.risklevel7 = risklevel7;
    }

    public String getRisklevel8() {
        return risklevel8;
    }

    public void setRisklevel8(String risklevel8) {
        this.risklevel8 = risklevel8;
    }

    public String getRisklevel9() {
        return risklevel9;
    }

    public void setRisklevel9(String risklevel9) {
        this.risklevel9 = risklevel9;
    }

    public String getHighrisktotal() {
        return highrisktotal;
    }

    public void setHighrisktotal(String highrisktotal) {
        this.highrisktotal = highrisktotal;
    }

    public String getMidrisktotal() {
        return midrisktotal;
    }

    public void setMidrisktotal(String midrisktotal) {
        this.midrisktotal = midrisktotal;
    }

    public String getLowrisktotal() {
        return lowrisktotal;
    }

    public void setLowrisktotal(String lowrisktotal) {
        this.lowrisktotal = lowrisktotal;
    }

    public String getTaxtype() {
        return taxtype;
    }

    public void setTaxtype(String taxtype) {
        this.taxtype = taxtype;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getRiskdesc() {
        return riskdesc;
    }

    public void setRiskdesc(String riskdesc) {
        this.riskdesc = riskdesc;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in the bean; it is
     * null until set.
     */
    public List<String> getPkids() {
        return pkids;
    }

    /**
     * Stores the given reference without copying, so later changes to the caller's list also
     * change the bean.
     */
    public void setPkids(List<String> pkids) {
        this.pkids = pkids;
    }
}
