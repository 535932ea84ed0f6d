// Replacement for the shared library's counterparty (payee) types (kd.tmc.fbp): the module uses only OTHER.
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
