// Stand-in for one row of the base tax module's overseas draft message: draft id, table type,
// org, period and draft purpose.
package kd.taxc.bdtaxr.common.mq.oversea;

import java.util.Date;

public class OverSeaDraftMQMessageData {
    private Long id;
    private String tableType;
    private Long org;
    private Date skssqq;
    private Date skssqz;
    private String draftpurpose;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTableType() {
        return tableType;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public String getDraftpurpose() {
        return draftpurpose;
    }

    public void setDraftpurpose(String draftpurpose) {
        this.draftpurpose = draftpurpose;
    }
}
