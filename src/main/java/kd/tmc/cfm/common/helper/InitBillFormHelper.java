/*
 * Rules of the loan rows of initialization bills: the repayment plan (repaysubentry) of a loan
 * row, worked out from the row's draw amount, start and expiry by its repayment way and stage
 * plan.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InitBillFormHelper {

    /** 分期还本的还款方式：按分期还款计划定期还本 */
    private static final List<String> STAGE_WAYS = Arrays.asList(RepaymentWayEnum.dqhblsbq.getValue(),
            RepaymentWayEnum.dqhbdqhx.getValue(), RepaymentWayEnum.debx.getValue(), RepaymentWayEnum.debj.getValue(),
            RepaymentWayEnum.dbdx.getValue());

    /**
     * 自动生成还款计划
     * Replaces the repayment plan of the current loan row. A staged repayment way with a stage
     * plan repays every plan period from the interest start date (the loan date when empty), and
     * the rest at expiry; any other way repays once at expiry. The draw amount is split evenly at
     * the currency's precision, the last row taking what is left. A row without a draw amount or
     * expiry date gets no plan.
     */
    public static void handleAutoGenRepayPlan(IDataModel model, IFormView view) {
        int loanRow = model.getEntryCurrentRowIndex("loanentry");
        if (loanRow < 0) {
            return;
        }
        DynamicObject loan = model.getEntryRowEntity("loanentry", loanRow);
        model.deleteEntryData("repaysubentry");
        BigDecimal amount = loan.getBigDecimal("drawamount");
        Date expireDate = loan.getDate("expiredate");
        if (amount.signum() <= 0 || expireDate == null) {
            view.updateView("repaysubentry");
            return;
        }
        Date startDate = loan.getDate("startinstdate") != null ? loan.getDate("startinstdate") : loan.getDate("loaddate");
        String repayWay = loan.getString("loan_repaymentway");
        if (EmptyUtil.isEmpty(repayWay)) {
            repayWay = (String) model.getValue("repaymentway");
        }
        DynamicObject stagePlan = loan.getDynamicObject("loan_stageplan");
        if (stagePlan == null) {
            stagePlan = (DynamicObject) model.getValue("stageplan");
        }
        List<Date> dates = new ArrayList<>();
        int months = stagePlan == null ? 0 : stagePlan.getInt("months");
        if (STAGE_WAYS.contains(repayWay) && months > 0 && startDate != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            c.add(Calendar.MONTH, months);
            while (c.getTime().before(expireDate)) {
                dates.add(c.getTime());
                c.add(Calendar.MONTH, months);
            }
        }
        dates.add(expireDate);

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        int scale = currency == null ? 2 : currency.getInt("amtprecision");
        BigDecimal each = amount.divide(BigDecimal.valueOf(dates.size()), scale, RoundingMode.DOWN);
        BigDecimal left = amount;
        for (int i = 0; i < dates.size(); i++) {
            BigDecimal principal = i == dates.size() - 1 ? left : each;
            left = left.subtract(principal);
            int row = model.createNewEntryRow("repaysubentry");
            model.setValue("exrepaymentdate", dates.get(i), row);
            model.setValue("exdrawamount", principal, row);
        }
        view.updateView("repaysubentry");
    }
}
