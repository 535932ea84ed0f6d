/*
 * What a rate-adjustment bill adjusts: its adjustele value.
 */
package kd.tmc.cfm.common.enums;

/**
 * 调整要素
 */
public enum AdjustEleEnum {
    /** 合同利率 */
    ADJUSTCONTRACT("adjustcontract"),
    /** 借款单利率 */
    ADJUSTLOAN("adjustloan");

    private final String value;

    AdjustEleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
