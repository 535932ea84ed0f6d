// Replacement for the shared library's bank account status values (kd.tmc.fbp): the acctstatus of bd_accountbanks.
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {
    /** 正常 */
    NORMAL("normal");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
