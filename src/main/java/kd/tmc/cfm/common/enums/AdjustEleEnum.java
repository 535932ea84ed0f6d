/*
 * What a rate adjustment bill adjusts (adjustele): "adjustcontract" for the contract rate.
 */
package kd.tmc.cfm.common.enums;

/**
 * 调整要素
 */
public enum AdjustEleEnum {
    ADJUSTCONTRACT("adjustcontract");

    private final String value;

    AdjustEleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
