/*
 * How a floating rate is adjusted (rateadjuststyle): "cycle" adjusts it every cycle.
 */
package kd.tmc.cfm.common.enums;

/**
 * 利率调整方式
 */
public enum RateAdjustStyleEnum {
    CYCLE("cycle");

    private final String value;

    RateAdjustStyleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCycle(String value) {
        return CYCLE.value.equals(value);
    }
}
