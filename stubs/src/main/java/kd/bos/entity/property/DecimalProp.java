// Stand-in for the platform's decimal field property (kd.bos).
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp() {
        super(null, "decimal", null);
    }

    public DecimalProp(String name) {
        super(name, "decimal", null);
    }
}
