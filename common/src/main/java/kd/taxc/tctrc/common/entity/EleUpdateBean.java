/*
 * Immutable request holding a table type, an org id, period start and end strings, a main data id
 * and a draft purpose. All six fields are set once in the constructor and only have getters.
 */
package kd.taxc.tctrc.common.entity;

import java.util.Objects;

/**
 * 要素自动更新请求：一条申报、缴款或境外底稿消息对应的表类型、组织与所属期
 */
public class EleUpdateBean {
    private final String tableType;
    private final Long org;
    private final String skssqq;
    private final String skssqz;
    private final String maindataid;
    private final String draftpurpose;

    public EleUpdateBean(String tableType, Long org, String skssqq, String skssqz, String maindataid, String draftpurpose) {
        this.tableType = tableType;
        this.org = org;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.maindataid = maindataid;
        this.draftpurpose = draftpurpose;
    }

    public String getTableType() {
        return tableType;
    }

    public Long getOrg() {
        return org;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public String getMaindataid() {
        return maindataid;
    }

    public String getDraftpurpose() {
        return draftpurpose;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means an instance never equals a subclass instance, even when
        // every field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EleUpdateBean that = (EleUpdateBean) o;
        // Every field, nulls included, must match for two requests to be equal, so requests
        // differing only in draft purpose stay distinct.
        return Objects.equals(tableType, that.tableType) && Objects.equals(org, that.org)
                && Objects.equals(skssqq, that.skssqq) && Objects.equals(skssqz, that.skssqz)
                && Objects.equals(maindataid, that.maindataid) && Objects.equals(draftpurpose, that.draftpurpose);
    }

    @Override
    public int hashCode() {
        // The hash uses the same six fields as equals, so equal requests collapse into one entry
        // in a HashSet or HashMap.
        return Objects.hash(tableType, org, skssqq, skssqz, maindataid, draftpurpose);
    }
}
