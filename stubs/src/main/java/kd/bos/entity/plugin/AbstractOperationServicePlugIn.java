// Stand-in for the platform's operation plug-in base (kd.bos): an operation named in a form definition runs
// its plug-in inside the operation, with the bills and the option variables the caller handed over.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
