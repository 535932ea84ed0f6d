/*
 * The loan type of a contract or loan bill: its loantype value. The values are the same strings
 * as BizTypeEnum's (BANKLOAN "loan", BANKSLOAN = SL "sl", BOND "bond").
 */
package kd.tmc.cfm.common.enums;

/**
 * 借款类型
 */
public enum LoanTypeEnum {
    /** 银行借款 */
    BANKLOAN("loan"),
    /** 银团贷款 */
    BANKSLOAN("sl"),
    /** 债券发行 */
    BOND("bond"),
    /** 对内借款 */
    LINKLEND("ec"),
    /** 委托贷款 */
    ENTRUSTLOAN("entrust");

    private final String value;

    LoanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Whether the loan type is a bank loan. */
    public static boolean isBankLoan(String value) {
        return BANKLOAN.value.equals(value);
    }

    /** Whether the loan type is a bank syndicate loan. */
    public static boolean isBanksLoan(String value) {
        return BANKSLOAN.value.equals(value);
    }

    /** Whether the loan type is a bond issue. */
    public static boolean isBond(String value) {
        return BOND.value.equals(value);
    }
}
