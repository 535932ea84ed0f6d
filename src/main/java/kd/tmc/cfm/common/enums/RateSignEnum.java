/*
 * Whether the float points are added to or taken from the reference rate: the ratesign values.
 */
package kd.tmc.cfm.common.enums;

/**
 * 利率加减符号
 */
public enum RateSignEnum {
    /** 加 */
    ADD("add"),
    /** 减 */
    SUBTRACT("subtract");

    private final String value;

    RateSignEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSubtract(String value) {
        return SUBTRACT.value.equals(value);
    }
}
