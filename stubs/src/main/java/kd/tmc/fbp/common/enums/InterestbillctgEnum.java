// Replacement for the shared library's interest categories (kd.tmc.fbp): the intway of interest plan rows.
package kd.tmc.fbp.common.enums;

public enum InterestbillctgEnum {
    /** 付息 */
    PAYINTERST("payinterst"),
    /** 预付利息 */
    PREPAYINT("prepayint");

    private final String value;

    InterestbillctgEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
