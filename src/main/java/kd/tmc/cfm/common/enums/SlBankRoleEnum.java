/*
 * Roles of the banks in a syndicate (e_bankrole); "MB" is the managing (lead) bank.
 */
package kd.tmc.cfm.common.enums;

/**
 * 银团角色
 */
public enum SlBankRoleEnum {
    MB("MB");

    private final String value;

    SlBankRoleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
