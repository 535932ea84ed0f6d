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

    public static boolean isLsbq(String value) {
        return lsbq.name().equals(value);
    }

    public static boolean isGdpljx(String value) {
        return gdpljx.name().equals(value);
    }
}
