// Stand-in for the host platform's base data field editor: the listeners called before its F7
// list opens (runner: f7 FIELD opens it).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Commandable;
import kd.bos.stub.FormView;

public class BasedataEdit extends FieldEdit implements Commandable {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The runner's "f7 FIELD": the listeners narrow the F7 list of the field's base data, then it opens. */
    public void command(String cmd, List<String> args) {
        if (!"f7".equals(cmd)) {
            throw new IllegalArgumentException("usage: f7 FIELD");
        }
        FormView formView = (FormView) view;
        String entry = formView.getDataModel().entryOf(key);
        String parentEntry = entry == null ? null : formView.getDataModel().parentEntryOf(entry);
        DynamicObjectType type = formView.getDataModel().getDataEntityType();
        type = parentEntry == null ? type : type.getEntryType(parentEntry);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId((entry == null ? type : type.getEntryType(entry)).getRefEntity(key));
        parameter.setLookUp(true);
        IDataEntityProperty property = () -> key;
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, parameter);
        for (BeforeF7SelectListener l : beforeF7SelectListeners) {
            l.beforeF7Select(evt);
        }
        formView.showForm(parameter);
    }
}
