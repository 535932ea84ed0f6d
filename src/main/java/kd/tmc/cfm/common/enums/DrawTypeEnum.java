/*
 * The draw type (drawtype) of a loan bill.
 */
package kd.tmc.cfm.common.enums;

/**
 * 放款类型
 */
public enum DrawTypeEnum {
    /** 结清 */
    CLOSEOUT("closeout"),
    /** 提款中 */
    DRAWING("drawing");

    private final String value;

    DrawTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
