// Replacement for the shared library's creditor types (kd.tmc.fbp).
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {
    /** 结算中心 */
    SETTLECENTER("settlecenter");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
