/*
 * Draw ways of contracts and loan bills (drawway): "once" draws the amount in one go, "stage"
 * draws it in stages.
 */
package kd.tmc.cfm.common.enums;

/**
 * 放款方式
 */
public enum DrawWayEnum {
    ONCE("once"), STAGE("stage");

    private final String value;

    DrawWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
