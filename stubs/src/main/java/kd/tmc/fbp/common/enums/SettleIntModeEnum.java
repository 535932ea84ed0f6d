// Replacement for the shared library's interest settlement modes (kd.tmc.fbp): the value is the constant's name.
package kd.tmc.fbp.common.enums;

public enum SettleIntModeEnum {
    /** 利随本清 */
    lsbq,
    /** 按固定频率结息 */
    gdpljx;

    public String getValue() {
        return name();
    }
}
