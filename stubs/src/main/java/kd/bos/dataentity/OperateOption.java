// Stand-in for the host platform's operation options passed to an operation (the stand-in reads none).
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
