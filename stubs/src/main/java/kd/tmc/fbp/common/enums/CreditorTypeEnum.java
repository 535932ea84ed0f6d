// Replacement for the shared library's creditor types (kd.tmc.fbp): bank "bank", other financial institution "finorg".
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {
    BANK("bank"), FINORG("finorg");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
