// Stand-in engine (platform): runs an operation on bills. An operation plug-in named in the definition runs first;
// then save, submit, audit, unaudit and delete write the store; any other key just succeeds.
// A KDBizException from the plug-in fails the operation with its message. The options of the last run are kept.
package kd.bos.standin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;

public final class Operations {

    private static OperateOption lastOption;

    private Operations() {
    }

    /** The options the last operation ran with. */
    public static OperateOption lastOption() {
        return lastOption;
    }

    public static OperationResult execute(String entity, String key, DynamicObject[] data, OperateOption option) {
        lastOption = option;
        OperationResult result = new OperationResult();
        MainEntityType type = Definitions.get(entity);
        String pluginClass = type.getOperations().get(key);
        try {
            if (pluginClass != null && !pluginClass.isEmpty()) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(pluginClass).newInstance();
                plugin.setOption(option == null ? OperateOption.create() : option);
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(key, data));
            }
        } catch (KDBizException e) {
            result.addError(e.getMessage());
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation plug-in " + pluginClass, e);
        }
        for (DynamicObject bill : data) {
            String status = null;
            switch (key) {
                case "save":
                    status = bill.containsProperty("billstatus") && bill.getString("billstatus").isEmpty() ? "A" : null;
                    break;
                case "submit":
                    status = "B";
                    break;
                case "audit":
                    status = "C";
                    break;
                case "unaudit":
                    status = "A";
                    break;
                case "delete":
                    Store.get().delete(entity, bill.getPkValue());
                    result.getSuccessPkIds().add(bill.getPkValue());
                    continue;
                default:
                    result.getSuccessPkIds().add(bill.getPkValue());
                    continue;
            }
            if (status != null && bill.containsProperty("billstatus")) {
                bill.set("billstatus", status);
            }
            Store.get().save(bill);
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }
}
