// Stand-in for the platform's open style of a shown form (kd.bos): how it is shown and its inline style.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    @Override
    public String toString() {
        return showType + (inlineStyleCss == null ? "" : " " + inlineStyleCss);
    }
}
