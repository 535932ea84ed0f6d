/*
 * The relation type of a trade-finance row (e_tf_relationtype): which letter-of-credit bill the
 * row points at, with the entity of that bill.
 */
package kd.tmc.cfm.common.enums;

/**
 * 关联单据类型
 */
public enum RelationTypeEnum {
    /** 信用证到证 */
    IL("IL", "lc_arrival"),
    /** 信用证开证 */
    EL("EL", "lc_present");

    private final String value;
    private final String entity;

    RelationTypeEnum(String value, String entity) {
        this.value = value;
        this.entity = entity;
    }

    public String getValue() {
        return value;
    }

    public String getEntity() {
        return entity;
    }
}
