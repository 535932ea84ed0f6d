// Replacement for the shared library's interest types (kd.tmc.fbp): floating "float", fixed "fixed", agreed "agree".
package kd.tmc.fbp.common.enums;

public enum InterestTypeEnum {
    FLOAT("float"), FIXED("fixed"), AGREE("agree");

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

    public static boolean isFixed(String value) {
        return FIXED.value.equals(value);
    }

    public static boolean isAgree(String value) {
        return AGREE.value.equals(value);
    }
}
