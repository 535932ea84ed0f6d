/*
 * Business types, held in the same loantype field as LoanTypeEnum and with the same strings:
 * syndicated loan "sl".
 */
package kd.tmc.cfm.common.enums;

/**
 * 业务类型
 */
public enum BizTypeEnum {
    SL("sl");

    private final String value;

    BizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 是否银团 */
    public static boolean isSL(String value) {
        return SL.value.equals(value);
    }
}
