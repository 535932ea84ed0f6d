/*
 * The confirm status (confirmstatus) of a loan bill that its counterparty confirms.
 */
package kd.tmc.cfm.common.enums;

/**
 * 确认状态
 */
public enum ConfirmStatusEnum {
    /** 已确认 */
    YETCONFIRM("yetconfirm");

    private final String value;

    ConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
