/*
 * Relation types of a contract's trade-finance rows (e_tf_relationtype): "IL" for a letter of
 * credit arrival (lc_arrival), "EL" for a letter of credit presentation (lc_present).
 */
package kd.tmc.cfm.common.enums;

/**
 * 贸易融资关联类型
 */
public enum RelationTypeEnum {
    IL("IL"), EL("EL");

    private final String value;

    RelationTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
