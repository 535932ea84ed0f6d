/*
 * The sign of a rate's float over its reference rate (ratesign): "subtract" takes the float off.
 */
package kd.tmc.cfm.common.enums;

/**
 * 利率加减符号
 */
public enum RateSignEnum {
    SUBTRACT("subtract");

    private final String value;

    RateSignEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
