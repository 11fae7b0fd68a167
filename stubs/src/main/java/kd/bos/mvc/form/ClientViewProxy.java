// Stand-in for the host platform's client proxy of one form view (IFormView.getService): a call of
// a control's client method is kept in that control's printable state, other client actions go to
// the host's log.
package kd.bos.mvc.form;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.stub.Host;

public class ClientViewProxy implements IClientViewProxy {
    private final IFormView view;

    public ClientViewProxy(IFormView view) {
        this.view = view;
    }

    public void addAction(String action, Object param) {
        Host.log(view.getFormShowParameter().getFormId() + " client action " + action + " " + param);
    }

    /** A control's client method, e.g. setCustomProperties(row, properties): kept as "method[row]". */
    public void invokeControlMethod(String key, String method, Object... args) {
        String name = args.length > 1 ? method + Arrays.toString(Arrays.copyOf(args, args.length - 1)) : method;
        view.getControl(key).getState().put(name, args.length == 0 ? null : args[args.length - 1]);
    }
}
