// Replacement for the shared library's operation service helper (kd.tmc.fbp): loads the bills and runs the
// operation through the stand-in's operation service; a failed operation throws with its messages.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public class TmcOperateServiceHelper {

    /** Runs the operation on the given bills (new bills included). */
    public static OperationResult execOperate(String opKey, String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult result = Operations.execute(entity, opKey, bills, option);
        if (!result.isSuccess()) {
            throw new KDBizException(String.join("; ", result.getMessages()));
        }
        return result;
    }

    public static OperationResult execOperate(String opKey, String entity, Object[] pkIds, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject bill = Store.get().find(entity, pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        OperationResult result = Operations.execute(entity, opKey, bills.toArray(new DynamicObject[0]), option);
        if (!result.isSuccess()) {
            throw new KDBizException(String.join("; ", result.getMessages()));
        }
        return result;
    }
}
