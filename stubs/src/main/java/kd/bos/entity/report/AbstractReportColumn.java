// Stand-in for the host platform's report column base: its caption.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class AbstractReportColumn {
    private LocaleString caption;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
