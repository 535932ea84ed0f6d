/*
 * Form rules shared by the loan bill forms: a planned interest date must fall after the bill's interest
 * start date and not after its expiry date; a zero rate has no interest settlement plan.
 */
package kd.tmc.cfm.formplugin.loanbill;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanBillFormHelper {

    private static final String TMC_CFM_FORMPLUGIN = "tmc-cfm-formplugin";

    /** 校验计划日期：null for a valid date, else the message saying why it is not. */
    public static String getValidRepayDateResult(IDataModel model, Date date) {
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

    /**
     * 利息支付计划：利率为0时无利息可付，清空并锁定
     * A bill at a zero rate has no interest to settle, so its interest settlement plan is
     * cleared, locked and not required; a non-zero rate unlocks it.
     */
    public static void setInterestSettledPlan(IDataModel model, IFormView view, boolean isNot0Rate) {
        view.setEnable(isNot0Rate, "interestsettledplan");
        if (!isNot0Rate) {
            TmcViewInputHelper.registerMustInput(view, false, "interestsettledplan");
            if (EmptyUtil.isNoEmpty(model.getValue("interestsettledplan"))) {
                model.setValue("interestsettledplan", null);
            }
        }
    }
}
