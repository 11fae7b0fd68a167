// Stand-in for the host platform's plug-in base of a base-data edit form (a bill plug-in).
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
