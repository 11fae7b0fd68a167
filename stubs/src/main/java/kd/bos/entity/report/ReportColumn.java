// Stand-in for the host platform's report column: the field it shows and whether it is hidden.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private boolean hide;

    public ReportColumn() {
    }

    public ReportColumn(String fieldKey, String caption) {
        this.fieldKey = fieldKey;
        setCaption(new LocaleString(caption));
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
