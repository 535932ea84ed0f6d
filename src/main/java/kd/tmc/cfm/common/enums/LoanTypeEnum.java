/*
 * The loan type of a contract or loan bill: its loantype value. The values are the same strings
 * as BizTypeEnum's.
 */
package kd.tmc.cfm.common.enums;

/**
 * 借款类型
 */
public enum LoanTypeEnum {
    /** 债券发行 */
    BOND("bond");

    private final String value;

    LoanTypeEnum(String value) {
        this.value = value;
    }

    /** Whether the loan type is a bond issue. */
    public static boolean isBond(String value) {
        return BOND.value.equals(value);
    }
}
