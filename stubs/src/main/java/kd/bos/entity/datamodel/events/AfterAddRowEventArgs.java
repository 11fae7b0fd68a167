// Stand-in for the host platform's event after entry rows were added.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs extends EventObject {
    private final IDataEntityProperty entryProp;
    private final int[] rowIndexs;

    public AfterAddRowEventArgs(Object source, IDataEntityProperty entryProp, int[] rowIndexs) {
        super(source);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    /** The added rows (the source is the data model that added them). */
    public RowDataEntity[] getRowDataEntities() {
        RowDataEntity[] rows = new RowDataEntity[rowIndexs.length];
        for (int i = 0; i < rowIndexs.length; i++) {
            rows[i] = new RowDataEntity(rowIndexs[i], ((IDataModel) getSource()).getEntryRowEntity(entryProp.getName(), rowIndexs[i]));
        }
        return rows;
    }
}
