// Part of the host platform stand-in: an open bill form ("view": "kd.bos.stub.BillView") with its
// bill status (from the BillShowParameter, else new). Operations the metadata's "newentry" names
// ({OPERATION: ENTRY}) add a row to that entry; the metadata's "buttons" ({BUTTON: OPERATION}) bind
// buttons to operations, run on a click that no plug-in cancelled.
package kd.bos.stub;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The status is only kept and logged. An operation not named under newentry goes to FormView's
 * handling.
 */
public class BillView extends FormView implements IBillView {
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public BillView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getBillStatus() != null) {
            billStatus = BillOperationStatus.valueOf(((BillShowParameter) parameter).getBillStatus().name());
        }
    }

    public void setBillStatus(BillOperationStatus status) {
        this.billStatus = status;
        Host.log(parameter.getFormId() + " bill status " + status);
    }

    @Override
    public <T extends Control> T getControl(String key) {
        boolean made = controls.containsKey(key);
        T control = super.getControl(key);
        JSONObject buttons = decl.getJSONObject("buttons");
        // Only a control made by this call gets the listener. Later lookups of the same button
        // therefore add no second listener that would run its operation twice.
        if (!made && buttons != null && buttons.getString(key) != null) {
            String operation = buttons.getString(key);
            control.addClickListener(new ClickListener() {
                public void click(EventObject evt) {
                    invokeOperation(operation);
                }
            });
        }
        return control;
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        JSONObject newEntry = decl.getJSONObject("newentry");
        String entry = newEntry == null ? null : newEntry.getString(operationKey);
        if (entry == null) {
            return super.invokeOperation(operationKey);
        }
        FormOperate operate = new Donothing(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        model.createNewEntryRow(entry);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }
}
