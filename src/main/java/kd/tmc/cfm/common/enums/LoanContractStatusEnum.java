/*
 * The contract status (contractstatus) values the rate-adjustment bills test: a contract being
 * executed can be adjusted; a registered one may have no draws yet.
 */
package kd.tmc.cfm.common.enums;

/**
 * 借款合同状态
 */
public enum LoanContractStatusEnum {
    /** 执行中 */
    EXECUTING("executing"),
    /** 已登记 */
    REGISTERED("registered");

    private final String value;

    LoanContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
