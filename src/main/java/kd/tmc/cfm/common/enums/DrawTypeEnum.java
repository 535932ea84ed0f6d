/*
 * Draw types of loan bills (drawtype): "closeout" for a close-out draw (结清票据).
 */
package kd.tmc.cfm.common.enums;

/**
 * 放款类型
 */
public enum DrawTypeEnum {
    CLOSEOUT("closeout");

    private final String value;

    DrawTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
