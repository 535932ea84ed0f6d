/*
 * The business (loan) type of a bill: its loantype value. The values are the same strings as
 * LoanTypeEnum's (SL = BANKSLOAN).
 */
package kd.tmc.cfm.common.enums;

/**
 * 业务类型
 */
public enum BizTypeEnum {
    /** 银团贷款 */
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
