/*
 * The type of a financing variety (type), keyed by the app that opens the variety form: the
 * guarantee app gm keeps guarantee varieties; the others keep financing varieties.
 */
package kd.tmc.cfm.common.enums;

/**
 * 品种类型
 */
public enum TypeEnum {
    /** 融资品种 */
    FINVARIETY("finvariety", "融资品种", "cfm"),
    /** 保函品种 */
    GUAVARIETY("guavariety", "保函品种", "gm");

    private final String value;
    private final String description;
    private final String appId;

    TypeEnum(String value, String description, String appId) {
        this.value = value;
        this.description = description;
        this.appId = appId;
    }

    public String getValue() {
        return value;
    }

    /** The constant's name, described by its default text. */
    public TypeEnum getName() {
        return this;
    }

    public String getDescription() {
        return description;
    }

    /** The type of the app's varieties; null for an app without its own type (or no app). */
    public static String getValue(String appId) {
        for (TypeEnum type : values()) {
            if (type.appId.equals(appId)) {
                return type.value;
            }
        }
        return null;
    }
}
