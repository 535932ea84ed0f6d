/*
 * Form rules of the loan bill plan forms: a planned interest date must fall after the bill's interest
 * start date and not after its expiry date.
 */
package kd.tmc.cfm.formplugin.loanbill;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;

public class LoanBillFormHelper {

    private static final String TMC_CFM_FORMPLUGIN = "tmc-cfm-formplugin";

    /** 校验计划日期：null for a valid date, else the message saying why it is not. */
    public static String getVolidRepayDateResult(IDataModel model, Date date) {
        Date startIntDate = (Date) model.getValue("startintdate");
        Date expireDate = (Date) model.getValue("expiredate");
        if (startIntDate != null && !date.after(startIntDate)) {
            return ResManager.loadKDString("计划日期必须晚于起息日。", "LoanBillFormHelper_0", TMC_CFM_FORMPLUGIN, new Object[0]);
        }
        if (expireDate != null && date.after(expireDate)) {
            return ResManager.loadKDString("计划日期不能晚于到期日。", "LoanBillFormHelper_1", TMC_CFM_FORMPLUGIN, new Object[0]);
        }
        return null;
    }
}
