// Replacement for the shared library's interest basis values (kd.tmc.fbp): actual days over a year of 365 or
// 360 days, or over the actual year (366 when the period holds a 29 February).
package kd.tmc.fbp.common.enums;

public enum BasisEnum {
    Actual_365("act365"), Actual_360("act360"), Actual_Actual("actact");

    private final String value;

    BasisEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The basis with this value, or null. */
    public static BasisEnum getEnum(String value) {
        for (BasisEnum basis : values()) {
            if (basis.value.equals(value)) {
                return basis;
            }
        }
        return null;
    }
}
