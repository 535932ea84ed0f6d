// Stand-in for the platform's long-text field property (kd.bos), with its maximum length.
package kd.bos.entity.property;

public class TextAreaProp extends FieldProp {

    private int maxLength = 255;

    public TextAreaProp() {
    }

    public TextAreaProp(String name, int maxLength) {
        super(name, "text", null);
        this.maxLength = maxLength;
    }

    public int getMaxLenth() {
        return maxLength;
    }
}
