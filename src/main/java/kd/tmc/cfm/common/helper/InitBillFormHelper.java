/*
 * Rules of the loan rows of initialization bills: the repayment plan (repaysubentry) of a loan
 * row, worked out from the row's draw amount, start and expiry by its repayment way and stage
 * plan.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InitBillFormHelper {

    /** 分期还本的还款方式：按分期还款计划定期还本 */
    private static final List<String> STAGE_WAYS = Arrays.asList(RepaymentWayEnum.dqhblsbq.getValue(),
            RepaymentWayEnum.dqhbdqhx.getValue(), RepaymentWayEnum.debx.getValue(), RepaymentWayEnum.debj.getValue(),
            RepaymentWayEnum.dbdx.getValue());

    /**
     * 更新可执行本金和利息的数值: each loan row's principal still to repay (draw amount less the paid
     * repayments) and the interest on it from the next interest start date up to the row's expiry.
     */
    public static void updateCanPayPrincipleAndInst(IDataModel model, IFormView view) {
        updateCanPay(model);
        view.updateView("loanentry");
    }

    private static void updateCanPay(IDataModel model) {
        int scale = amtScale(model);
        for (int i = 0; i < model.getEntryRowCount("loanentry"); i++) {
            DynamicObject loan = model.getEntryRowEntity("loanentry", i);
            BigDecimal principal = loan.getBigDecimal("drawamount").subtract(payedPrincipal(loan)).max(BigDecimal.ZERO);
            BigDecimal interest = interest(principal, loan.getBigDecimal("loanrate"), InitBillHelper.getNextStartIntDate(loan),
                    loan.getDate("expiredate"), basis(model, loan), scale);
            model.setValue("canrepayamount", principal, i);
            model.setValue("canpayinstamt", interest, i);
        }
    }

    /** 累计实收本金: each loan row's paid repayments (repayment rows in the PAYED state). */
    public static void updateTotalPayedPrinciple(IDataModel model) {
        for (int i = 0; i < model.getEntryRowCount("loanentry"); i++) {
            model.setValue("repayamount", payedPrincipal(model.getEntryRowEntity("loanentry", i)), i);
        }
    }

    /** The loan row's principal repaid: its repayment rows in the PAYED state. */
    private static BigDecimal payedPrincipal(DynamicObject loan) {
        BigDecimal payed = BigDecimal.ZERO;
        for (DynamicObject repay : loan.getDynamicObjectCollection("repaysubentry")) {
            if (isPayed(repay)) {
                payed = payed.add(repay.getBigDecimal("exdrawamount"));
            }
        }
        return payed;
    }

    /** 统计累计实收利息: each loan row's interest paid with its repayments (rows with ispayinst). */
    public static void updateActualInterestAmt(IDataModel model) {
        for (int i = 0; i < model.getEntryRowCount("loanentry"); i++) {
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject repay : model.getEntryRowEntity("loanentry", i).getDynamicObjectCollection("repaysubentry")) {
                if (repay.getBoolean("ispayinst")) {
                    amount = amount.add(repay.getBigDecimal("actintamt"));
                }
            }
            model.setValue("repayinstamt", amount, i);
        }
    }

    /** 累计实收利息: each loan row's interest of all its interest periods. */
    public static void updateTotalPayedInstAmount(IDataModel model) {
        for (int i = 0; i < model.getEntryRowCount("loanentry"); i++) {
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject inst : model.getEntryRowEntity("loanentry", i).getDynamicObjectCollection("interestsubentry")) {
                amount = amount.add(inst.getBigDecimal("instamount"));
            }
            model.setValue("totalinstamt", amount, i);
        }
    }

    /** 上次还款日: each loan row's latest date of a paid repayment. */
    public static void updateLatestPayDate(IDataModel model) {
        for (int i = 0; i < model.getEntryRowCount("loanentry"); i++) {
            Date latest = null;
            for (DynamicObject repay : model.getEntryRowEntity("loanentry", i).getDynamicObjectCollection("repaysubentry")) {
                latest = isPayed(repay) ? later(latest, repay.getDate("exrepaymentdate")) : latest;
            }
            model.setValue("repaydate", latest, i);
        }
    }

    /** 上次结息日: each loan row's latest settlement date of its interest periods. */
    public static void updateLatestInstDate(IDataModel model) {
        for (int i = 0; i < model.getEntryRowCount("loanentry"); i++) {
            Date latest = null;
            for (DynamicObject inst : model.getEntryRowEntity("loanentry", i).getDynamicObjectCollection("interestsubentry")) {
                latest = later(latest, inst.getDate("instdate"));
            }
            model.setValue("lastinstdate", latest, i);
        }
    }

    /**
     * 重新计算预扣利息: each loan row's PREPAYINT period runs to the row's expiry and holds the interest
     * on the draw amount from its start to the expiry.
     */
    public static void updatePreWithholdingInterest(IDataModel model) {
        int scale = amtScale(model);
        for (int i = 0; i < model.getEntryRowCount("loanentry"); i++) {
            DynamicObject loan = model.getEntryRowEntity("loanentry", i);
            DynamicObjectCollection insts = loan.getDynamicObjectCollection("interestsubentry");
            for (int j = 0; j < insts.size(); j++) {
                DynamicObject inst = insts.get(j);
                if (!InterestbillctgEnum.isPrePayint(inst.getString("instctg"))) {
                    continue;
                }
                Date expireDate = loan.getDate("expiredate");
                inst.set("instdate", expireDate);
                inst.set("instenddate", expireDate == null ? null : DateUtils.getLastDay(expireDate, 1));
                model.setValue("instamount", interest(loan.getBigDecimal("drawamount"), loan.getBigDecimal("loanrate"),
                        inst.getDate("inststartdate"), expireDate, basis(model, loan), scale), j, i);
            }
        }
    }

    /** 更新放款批次的利息信息: withholding interest, paid interest, last settlement and payable interest of each loan row. */
    public static void updateLoanEntryInstInfo(IDataModel model) {
        updatePreWithholdingInterest(model);
        updateTotalPayedInstAmount(model);
        updateLatestInstDate(model);
        updateCanPay(model);
    }

    /** Deletes the current loan row's interest periods of the category. */
    public static void deleteInstRowByType(IDataModel model, IFormView view, InterestbillctgEnum instCtg) {
        int loanRow = model.getEntryCurrentRowIndex("loanentry");
        if (loanRow < 0) {
            return;
        }
        model.getEntryRowEntity("loanentry", loanRow).getDynamicObjectCollection("interestsubentry")
                .removeIf(inst -> instCtg.getValue().equals(inst.getString("instctg")));
        view.updateView("interestsubentry");
    }

    /** A repayment is paid when its state is PAYED, or its description is PAYED's name. */
    private static boolean isPayed(DynamicObject repay) {
        return RepayStateEnum.PAYED.getValue().equals(repay.getString("repaystate"))
                || RepayStateEnum.PAYED.getName().equals(repay.getString("repaymentdesc"));
    }

    private static Date later(Date a, Date b) {
        return b == null || a != null && !b.after(a) ? a : b;
    }

    private static int amtScale(IDataModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    /** The loan row's interest basis, else the bill's. */
    private static String basis(IDataModel model, DynamicObject loan) {
        String basis = loan.getString("loan_basis");
        return EmptyUtil.isNoEmpty(basis) ? basis : (String) model.getValue("basis");
    }

    /**
     * principal × rate% × days / year days of the basis (InterestCalcHelper.yearDays); 30/360 counts
     * 30-day months, any other basis actual days. Zero without a positive rate or a period.
     */
    static BigDecimal interest(BigDecimal principal, BigDecimal rate, Date start, Date end, String basis, int scale) {
        if (start == null || end == null || !end.after(start) || rate.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        LocalDate from = start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate to = end.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        long days = ChronoUnit.DAYS.between(from, to);
        if ("30360".equals(basis)) {
            days = (to.getYear() - from.getYear()) * 360L + (to.getMonthValue() - from.getMonthValue()) * 30L
                    + Math.min(to.getDayOfMonth(), 30) - Math.min(from.getDayOfMonth(), 30);
        }
        int yearDays = InterestCalcHelper.yearDays(basis, start, end);
        return principal.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(100L * yearDays), scale, RoundingMode.HALF_UP);
    }

    /**
     * 自动生成还款计划
     * Replaces the repayment plan of the current loan row by the rule of genRepayPlan.
     */
    public static void handleAutoGenRepayPlan(IDataModel model, IFormView view) {
        int loanRow = model.getEntryCurrentRowIndex("loanentry");
        if (loanRow < 0) {
            return;
        }
        DynamicObject loan = model.getEntryRowEntity("loanentry", loanRow);
        model.deleteEntryData("repaysubentry");
        for (Map.Entry<Date, BigDecimal> plan : genRepayPlan(model.getDataEntity(), loan).entrySet()) {
            int row = model.createNewEntryRow("repaysubentry");
            model.setValue("exrepaymentdate", plan.getKey(), row);
            model.setValue("exdrawamount", plan.getValue(), row);
        }
        view.updateView("repaysubentry");
    }

    /**
     * The repayment plan of a loan row of the bill, repayment date to principal in date order. A
     * staged repayment way with a stage plan repays every plan period from the interest start date
     * (the loan date when empty), and the rest at expiry; any other way repays once at expiry. The
     * draw amount is split evenly at the currency's precision, the last row taking what is left. A
     * row without a draw amount or expiry date gets no plan.
     */
    public static Map<Date, BigDecimal> genRepayPlan(DynamicObject bill, DynamicObject loan) {
        Map<Date, BigDecimal> plan = new LinkedHashMap<>();
        BigDecimal amount = loan.getBigDecimal("drawamount");
        Date expireDate = loan.getDate("expiredate");
        if (amount.signum() <= 0 || expireDate == null) {
            return plan;
        }
        Date startDate = loan.getDate("startinstdate") != null ? loan.getDate("startinstdate") : loan.getDate("loaddate");
        String repayWay = loan.getString("loan_repaymentway");
        if (EmptyUtil.isEmpty(repayWay)) {
            repayWay = bill.getString("repaymentway");
        }
        DynamicObject stagePlan = loan.getDynamicObject("loan_stageplan");
        if (stagePlan == null) {
            stagePlan = bill.getDynamicObject("stageplan");
        }
        List<Date> dates = new ArrayList<>();
        int months = stagePlan == null ? 0 : stagePlan.getInt("months");
        if (STAGE_WAYS.contains(repayWay) && months > 0 && startDate != null) {
            // k-th date = start + k × months, so a short month does not shift the later dates
            Calendar c = Calendar.getInstance();
            for (int k = 1; ; k++) {
                c.setTime(startDate);
                c.add(Calendar.MONTH, k * months);
                if (!c.getTime().before(expireDate)) {
                    break;
                }
                dates.add(c.getTime());
            }
        }
        dates.add(expireDate);

        DynamicObject currency = bill.getDynamicObject("currency");
        int scale = currency == null ? 2 : currency.getInt("amtprecision");
        BigDecimal each = amount.divide(BigDecimal.valueOf(dates.size()), scale, RoundingMode.DOWN);
        BigDecimal left = amount;
        for (int i = 0; i < dates.size(); i++) {
            BigDecimal principal = i == dates.size() - 1 ? left : each;
            left = left.subtract(principal);
            plan.put(dates.get(i), principal);
        }
        return plan;
    }
}
