// Replacement for the shared library's interest settlement modes (kd.tmc.fbp): the value is the constant's name.
package kd.tmc.fbp.common.enums;

public enum SettleIntModeEnum {
    /** 利随本清 */
    lsbq,
    /** 按固定频率结息 */
    gdpljx,
    /** 预扣息 */
    ykx;

    public String getValue() {
        return name();
    }

    public static boolean isGdpljx(String value) {
        return gdpljx.name().equals(value);
    }

    public static boolean isYkx(String value) {
        return ykx.name().equals(value);
    }

    public static boolean isLsbq(String value) {
        return lsbq.name().equals(value);
    }
}
