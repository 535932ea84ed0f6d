/*
 * The finance source (finsource) of a financing variety. Its name is the default text that the
 * resource lookup falls back to.
 */
package kd.tmc.cfm.common.enums;

/**
 * 融资来源
 */
public enum FinSourceEnum {
    /** 债券 */
    BOND("bond", "债券");

    private final String value;
    private final String description;

    FinSourceEnum(String value, String description) {
        this.value = value;
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    /** The constant's name, described by its default text. */
    public FinSourceEnum getName() {
        return this;
    }

    public String getDescription() {
        return description;
    }
}
