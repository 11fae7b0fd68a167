// Stand-in for one row of the base tax module's declaration message: the declared table type,
// org, period (yyyy-MM-dd) and declaration id.
package kd.taxc.bdtaxr.common.mq;

public class DeclareMQMessageData {
    private String tableType;
    private Long org;
    private String skssqq;
    private String skssqz;
    private String sbbid;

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

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getSbbid() {
        return sbbid;
    }

    public void setSbbid(String sbbid) {
        this.sbbid = sbbid;
    }
}
