// Replacement for the shared library's row sources (kd.tmc.fbp): a row entered by hand is "hand".
package kd.tmc.fbp.common.enums;

public enum BillSourceEnum {
    HAND("hand");

    private final String value;

    BillSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
