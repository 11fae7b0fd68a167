// Stand-in for the host platform's operation service: runs a named operation on stored objects
// ("save" and "delete" change the in-memory store; any other operation, such as "export", is
// recorded in the host log with the rows it was given).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : objects == null ? new DynamicObject[0] : objects) {
            if ("save".equals(operationKey)) {
                Store.get().save(obj);
            } else if ("delete".equals(operationKey)) {
                Store.get().delete(entity, obj.getPkValue());
            }
            ids.add(obj.getPkValue());
        }
        // Every object succeeds here; the platform's operation can reject objects that fail
        // validation.
        result.getSuccessPkIds().addAll(ids);
        Host.log(operationKey + " " + entity + " " + ids);
        return result;
    }
}
