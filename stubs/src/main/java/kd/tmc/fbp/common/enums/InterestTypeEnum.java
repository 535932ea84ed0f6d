// Replacement for the shared library's interest types (kd.tmc.fbp): floating "float".
package kd.tmc.fbp.common.enums;

public enum InterestTypeEnum {
    FLOAT("float"),
    FIXED("fixed");

    private final String value;

    InterestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isFloat(String value) {
        return FLOAT.value.equals(value);
    }
}
