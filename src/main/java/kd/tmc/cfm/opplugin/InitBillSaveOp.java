/*
 * Operation save of the loan initialization bills (cfm_initbill and its forms, cfm_initbill_bond): each loan row
 * without repayment rows gets its repayment plan by the rule of InitBillFormHelper.genRepayPlan, and is saved
 * with it.
 */
package kd.tmc.cfm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.tmc.cfm.common.helper.InitBillFormHelper;

/**
 * 期初单保存：未录入还款计划的放款自动生成还款计划
 */
public class InitBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            for (DynamicObject loan : bill.getDynamicObjectCollection("loanentry")) {
                DynamicObjectCollection repays = loan.getDynamicObjectCollection("repaysubentry");
                if (repays.isEmpty()) {
                    InitBillFormHelper.genRepayPlan(bill, loan).forEach((date, amount) -> {
                        DynamicObject repay = repays.addNew();
                        repay.set("exrepaymentdate", date);
                        repay.set("exdrawamount", amount);
                    });
                }
            }
        }
    }
}
