/*
 * Messages of the module's form plug-ins, by resource id.
 */
package kd.tmc.cfm.formplugin.resource;

import kd.bos.dataentity.resource.ResManager;

public enum CfmFormResourceEnum {
    InitBillEdit_7("已还款的还款计划不能删除。");

    private final String text;

    CfmFormResourceEnum(String text) {
        this.text = text;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, name(), "tmc-cfm-formplugin");
    }
}
