/*
 * Loan types of contracts and loan bills (field loantype). The values are the same strings as
 * BizTypeEnum's: bank loan "loan", bank-syndicate loan "sl", bond "bond".
 */
package kd.tmc.cfm.common.enums;

/**
 * 借款类型
 */
public enum LoanTypeEnum {
    BANKLOAN("loan"), BANKSLOAN("sl"), BOND("bond");

    private final String value;

    LoanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isBankLoan(String value) {
        return BANKLOAN.value.equals(value);
    }

    /** 银团贷款 */
    public static boolean isBanksLoan(String value) {
        return BANKSLOAN.value.equals(value);
    }

    public static boolean isBond(String value) {
        return BOND.value.equals(value);
    }
}
