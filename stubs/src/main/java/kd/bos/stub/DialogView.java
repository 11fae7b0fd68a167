// Part of the host platform stand-in: an open dialog whose plug-in is not in this project
// ("view": "kd.bos.stub.DialogView"). Its OK is the runner's "return k=v...": the dialog returns the
// values typed as its entity's fields declare them (int, long, decimal...), or, where the
// declaration names a field in "returns", that field's value alone.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;

public class DialogView extends FormView {
    public DialogView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    @Override
    public void returnDataToParent(Object data) {
        if (data instanceof Map) {
            DynamicObjectType type = model.getDataEntityType();
            Map<String, Object> typed = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                String key = String.valueOf(e.getKey());
                typed.put(key, Values.convert(e.getValue(), type.getFieldKind(key)));
            }
            String returns = decl.getString("returns");
            data = returns == null ? typed : typed.get(returns);
        }
        super.returnDataToParent(data);
    }
}
