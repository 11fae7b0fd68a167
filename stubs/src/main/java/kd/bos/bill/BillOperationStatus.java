// Stand-in for the host platform's bill status: new, edit or view.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
