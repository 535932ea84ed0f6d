// Replacement for the shared library's creditor type values (kd.tmc.fbp): bank, other financial institution, settlement center,
// inner unit, customer, other.
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {
    BANK("bank"), FINORG("finorg"), SETTLECENTER("settlecenter"), INNERUNIT("innerunit"), CUSTOM("custom"), OTHER("other");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
