// Stand-in for the host platform's column of a list's filter panel: its field, caption and
// default values (which the first query of the list uses).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FilterColumn {
    private String fieldName;
    private LocaleString caption;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        if (value != null) {
            defaultValues.add(value);
        }
    }

    @SuppressWarnings("unchecked")
    public void setDefaultValues(List<?> values) {
        defaultValues = values == null ? new ArrayList<>() : new ArrayList<>((List<Object>) values);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
