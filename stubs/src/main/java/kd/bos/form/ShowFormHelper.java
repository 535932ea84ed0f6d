// Stand-in for the platform's show-form helper (kd.bos): builds the parameter of a selection list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style, boolean isShowUsed) {
        return createShowListForm(billFormId, isMultiSelect, f7Style);
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(billFormId);
        p.setBillFormId(billFormId);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
