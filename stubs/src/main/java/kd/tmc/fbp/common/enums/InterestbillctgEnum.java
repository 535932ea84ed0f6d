// Replacement for the shared library's interest categories (kd.tmc.fbp): the intway of interest plan rows.
package kd.tmc.fbp.common.enums;

public enum InterestbillctgEnum {
    /** 付息 */
    PAYINTERST("payinterst"),
    /** 预付利息 */
    PREPAYINT("prepayint"),
    /** 本金利息一起还 */
    PAYPRINANDINTE("payprinandinte");

    private final String value;

    InterestbillctgEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isPrePayint(String value) {
        return PREPAYINT.value.equals(value);
    }

    public static boolean isPayprinandinte(String value) {
        return PAYPRINANDINTE.value.equals(value);
    }
}
