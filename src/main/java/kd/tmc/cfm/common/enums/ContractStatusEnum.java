/*
 * The execution status of a contract as contract lists see it: its contractstatus value.
 */
package kd.tmc.cfm.common.enums;

/**
 * 合同状态
 */
public enum ContractStatusEnum {
    /** 已结清 */
    DONE("done");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    /** Whether the contract is settled. */
    public static boolean isDone(String value) {
        return DONE.value.equals(value);
    }
}
