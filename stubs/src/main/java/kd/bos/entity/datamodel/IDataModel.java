// Stand-in for the host platform's data model of a form, as the plug-ins call it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObjectType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject[] getEntryEntity(String entry, int start, int end);

    void setValue(String key, Object value, int row, int parentRow);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    int createNewEntryRow(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    void deleteEntryData(String entry);

    void deleteEntryRow(String entry, int row);

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();
}
