// Stand-in for the host platform's refresh operation of a form.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Refresh extends FormOperate {
    public Refresh(String operateKey) {
        super(operateKey);
    }
}
