// Stand-in for the host platform's bill form plug-in base (a bill form is opened with a
// BillShowParameter; its view is kd.bos.stub.BillView).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
