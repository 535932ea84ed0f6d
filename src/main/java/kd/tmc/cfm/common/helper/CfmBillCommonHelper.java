/*
 * Common helpers of loan bills and their lists: the bill form a view stands for, and whether a bill's confirm
 * status lets it be pushed on.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 单据公共帮助类
 */
public class CfmBillCommonHelper {

    /**
     * 视图对应的单据表单：列表取其单据表单，单据取其表单
     */
    public static String getFormIdByShowParameter(IFormView view) {
        FormShowParameter param = view.getFormShowParameter();
        if (param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null) {
            return ((ListShowParameter) param).getBillFormId();
        }
        return param.getFormId();
    }

    /**
     * 下推操作的确认状态校验：已确认，或无需确认（无确认状态）的单据可下推
     */
    public static boolean pushOpConfirmStatusValid(DynamicObject loanBill) {
        String confirmStatus = loanBill.getString("confirmstatus");
        return EmptyUtil.isEmpty(confirmStatus) || ConfirmStatusEnum.YETCONFIRM.getValue().equals(confirmStatus);
    }
}
