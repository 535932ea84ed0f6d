// Stand-in for the platform's conversion plug-in base (kd.bos): the conversion engine gives it the target type and
// the push options before it calls afterConvert.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType tgtMainType;
    private OperateOption option;

    /** Called by the conversion engine before any event. */
    public void initialize(MainEntityType tgtMainType, OperateOption option) {
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
