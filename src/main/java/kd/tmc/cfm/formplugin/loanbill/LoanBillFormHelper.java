/*
 * Form rules shared by the loan bill forms.
 */
package kd.tmc.cfm.formplugin.loanbill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanBillFormHelper {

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
