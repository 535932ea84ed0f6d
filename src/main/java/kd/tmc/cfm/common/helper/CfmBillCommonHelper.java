/*
 * Common lookups for loan and financing bills and their lists.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;

/**
 * 单据公共帮助类
 */
public class CfmBillCommonHelper {

    /** The bill form id of the view: the listed bill form for a list, else the form id it was shown with. */
    public static String getFormIdByShowParameter(IFormView view) {
        FormShowParameter param = view.getFormShowParameter();
        if (param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null) {
            return ((ListShowParameter) param).getBillFormId();
        }
        return param.getFormId();
    }
}
