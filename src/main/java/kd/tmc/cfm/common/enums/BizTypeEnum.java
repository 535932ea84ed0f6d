/*
 * The business (loan) type of a bill: its loantype value. The values are the same strings as
 * LoanTypeEnum's (LOAN = BANKLOAN, SL = BANKSLOAN, EC = LINKLEND, ENTRUST = ENTRUSTLOAN).
 */
package kd.tmc.cfm.common.enums;

/**
 * 业务类型
 */
public enum BizTypeEnum {
    /** 银行借款 */
    LOAN("loan"),
    /** 银团贷款 */
    SL("sl"),
    /** 对内借款 */
    EC("ec"),
    /** 委托贷款 */
    ENTRUST("entrust"),
    /** 债券发行 */
    BOND("bond");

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
