// Replacement for the shared library's bill status values (kd.tmc.fbp): saved "A", audited "C".
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
