// Replacement for the shared library's counterparty type values (kd.tmc.fbp): the one the module tests, other.
package kd.tmc.fbp.common.enums;

public enum OppUnitTypeEnum {
    OTHER("other");

    private final String value;

    OppUnitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
