// Stand-in for the platform's inline style of a shown form (kd.bos).
package kd.bos.form;

public class StyleCss {

    private String height;

    public void setHeight(String height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "height=" + height;
    }
}
