// Part of the host platform stand-in: the data model of one open form. The data object is of the
// form's entity type; a field declared in an entry of the metadata is read and written on that
// entry's rows; changes outside beginInit/endInit are reported to the plug-ins.
package kd.bos.stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataModel implements IDataModel {
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    public DataModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.data = new DynamicObject(type);
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }

    /** The entry that declares a field, or null for a header field. */
    public String entryOf(String field) {
        DynamicObjectType type = data.getDynamicObjectType();
        if (type.getFields().containsKey(field)) {
            return null;
        }
        for (Map.Entry<String, DynamicObjectType> e : type.getEntries().entrySet()) {
            if (e.getValue().getFields().containsKey(field)) {
                return e.getKey();
            }
            for (Map.Entry<String, DynamicObjectType> sub : e.getValue().getEntries().entrySet()) {
                if (sub.getValue().getFields().containsKey(field)) {
                    return sub.getKey();
                }
            }
        }
        return null;
    }

    /** The entry whose rows hold a sub-entry (whose rows are those of that entry's current row), or null. */
    public String parentEntryOf(String entry) {
        for (Map.Entry<String, DynamicObjectType> e : data.getDynamicObjectType().getEntries().entrySet()) {
            if (e.getValue().getEntries().containsKey(entry)) {
                return e.getKey();
            }
        }
        return null;
    }

    private DynamicObject holder(String field, int row) {
        String entry = entryOf(field);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        Object value = holder == null ? null : holder.get(key);
        if (value == null && holder != null && "text".equals(holder.getDynamicObjectType().getFieldKind(key))) {
            // a form's text field holds "" when empty, as in the host
            return "";
        }
        return value;
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            return;
        }
        Object old = holder.get(key);
        holder.set(key, value);
        dataChanged = true;
        if (initDepth == 0 && !java.util.Objects.equals(old, value)) {
            view.firePropertyChanged(changed(key, row, holder, old, holder.get(key)));
        }
    }

    /** The user's edit of a field: the host raises beforePropertyChanged with the new value (a list as an array), then sets it. */
    public void userSetValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder != null) {
            PropertyChangedArgs args = changed(key, row, holder, holder.get(key), value instanceof List ? ((List<?>) value).toArray() : value);
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.beforePropertyChanged(args);
            }
        }
        setValue(key, value, row);
    }

    private PropertyChangedArgs changed(String key, int row, DynamicObject holder, Object old, Object value) {
        String entry = entryOf(key);
        int index = entry == null ? 0 : (row < 0 ? getEntryCurrentRowIndex(entry) : row);
        IDataEntityProperty property = () -> key;
        return new PropertyChangedArgs(this, property, new ChangeData[] {new ChangeData(index, holder, old, value)});
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObjectType getDataEntityType() {
        return data.getDynamicObjectType();
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        String parentEntry = parentEntryOf(entry);
        if (parentEntry != null) {
            DynamicObject parentRow = getEntryRowEntity(parentEntry, getEntryCurrentRowIndex(parentEntry));
            return parentRow == null ? new DynamicObjectCollection(null, null) : parentRow.getDynamicObjectCollection(entry);
        }
        return data.getDynamicObjectCollection(entry);
    }

    /** The rows from start (included) to end (excluded) of an entry. */
    public DynamicObject[] getEntryEntity(String entry, int start, int end) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rows.subList(Math.min(start, rows.size()), Math.min(end, rows.size())).toArray(new DynamicObject[0]);
    }

    /** Sets a field of a sub-entry row under the given row of its parent entry. */
    public void setValue(String key, Object value, int row, int parentRow) {
        String entry = entryOf(key);
        String parentEntry = entry == null ? null : parentEntryOf(entry);
        if (parentEntry != null) {
            setEntryCurrentRowIndex(parentEntry, parentRow);
        }
        setValue(key, value, row);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry);
        int count = getEntryRowCount(entry);
        return row != null && row < count ? row : (count > 0 ? 0 : -1);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    public int createNewEntryRow(String entry) {
        DynamicObject added = getEntryEntity(entry).addNew();
        if ("long".equals(added.getDynamicObjectType().getFieldKind("id"))) {
            // where an entry declares its id, a new row has id 0 until it is saved, as in the host
            added.set("id", 0L);
        }
        int row = getEntryRowCount(entry) - 1;
        currentRows.put(entry, row);
        dataChanged = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(this, () -> entry, new int[] {row});
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.afterAddRow(args);
        }
        return row;
    }

    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
    }

    /**
     * No event reaches the plug-ins here; the platform raises afterDeleteRow for a row it removes.
     */
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
    }

    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
