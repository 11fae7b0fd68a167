// Stand-in for the host platform's list column (base of the typed columns).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private LocaleString caption;
    private LocaleString width;
    private ListColumnContext context;
    private boolean columnOrderAndFilter = true;
    private Object userConfigColumnSettings;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setContext(ListColumnContext context) {
        this.context = context;
    }

    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }

    public void setUserConfigColumnSettings(Object settings) {
        this.userConfigColumnSettings = settings;
    }

    /** The text a cell of this column shows for a value. */
    public String format(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
