/*
 * State of a planned repayment or interest settlement of an initialization bill: the inststate
 * value, and as its name the repaymentdesc text of a repayment row.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 还款状态
 */
public enum RepayStateEnum {
    /** 已还 */
    PAYED("payed", "已还");

    private final String value;
    private final String name;

    RepayStateEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, "RepayStateEnum_" + ordinal(), "tmc-cfm-common");
    }
}
