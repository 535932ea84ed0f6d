// Stand-in for the platform's field property (kd.bos): a field of a form with its kind
// (text, mltext, int, long, decimal, date, boolean, combo, ref, entry) and, for a reference, the entity it points to.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private String name;
    private String kind = "text";
    private String refEntity;
    private LocaleString displayName;

    public FieldProp() {
    }

    public FieldProp(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The value a new record holds in this field. */
    public Object defaultValue() {
        switch (kind) {
            case "decimal":
                return BigDecimal.ZERO;
            case "int":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
                return "";
            default:
                return null;
        }
    }
}
