/*
 * Manual interest calculation of a loan bill's interest plan. Each planned date closes a period that
 * starts at the previous planned date (the first at the bill's startintdate); the period is cut where
 * the repayment plan lowers the principal, and each piece earns principal x year rate x days / year
 * days of the bill's basis (see yearDays), rounded to the currency's amount precision.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.enums.RateSignEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.DateUtils;

public class InterestCalcHelper {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * 按手工录入的计划计息：one result per distinct planned date, in date order, with its periods; the key
     * is the interest of all planned dates.
     */
    public static Pair<BigDecimal, List<IntBillExtInfo>> callIntPlanByHand(DynamicObject loanBill, List<PlanCallResult> plans) {
        TreeSet<Date> bizDates = new TreeSet<>();
        plans.stream().map(PlanCallResult::getBizDate).filter(d -> d != null).forEach(bizDates::add);
        // 还款计划日期：本金在这些日期减少
        TreeSet<Date> repayDates = new TreeSet<>();
        if (loanBill.containsProperty("repayplan_entry")) {
            loanBill.getDynamicObjectCollection("repayplan_entry").stream().map(r -> r.getDate("exrepaymentdate"))
                    .filter(d -> d != null).forEach(repayDates::add);
        }
        DynamicObject currency = loanBill.getDynamicObject("currency");
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        String basis = loanBill.getString("basis");
        BigDecimal rate = loanBill.getBigDecimal("loanrate");
        boolean isFloat = InterestTypeEnum.isFloat(loanBill.getString("interesttype"));
        BigDecimal floatRate = BigDecimal.ZERO;
        if (isFloat) {
            floatRate = loanBill.getBigDecimal("ratefloatpoint").divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP);
            if (RateSignEnum.isSubtract(loanBill.getString("ratesign"))) {
                floatRate = floatRate.negate();
            }
        }
        int confirmDays = loanBill.getInt("rateresetdays");

        BigDecimal total = BigDecimal.ZERO;
        List<IntBillExtInfo> results = new ArrayList<>();
        Date begin = loanBill.getDate("startintdate");
        for (Date bizDate : bizDates) {
            IntBillExtInfo result = new IntBillExtInfo();
            result.setBizDate(bizDate);
            results.add(result);
            if (begin == null || !begin.before(bizDate)) {
                continue;
            }
            BigDecimal periodInt = BigDecimal.ZERO;
            Date from = begin;
            while (from.before(bizDate)) {
                Date cut = repayDates.higher(from);
                Date to = cut != null && cut.before(bizDate) ? cut : bizDate;
                int days = (int) Math.round((to.getTime() - from.getTime()) / (double) DAY);
                int yearDays = yearDays(basis, from, to);
                BigDecimal principal = principal(loanBill, from);
                BigDecimal perDay = principal.multiply(BigDecimal.valueOf(days))
                        .divide(BigDecimal.valueOf(yearDays * 100L), 10, RoundingMode.HALF_UP);
                IntBillDetailExtInfo detail = new IntBillDetailExtInfo();
                detail.setSeq(result.getExtDetails().size() + 1);
                detail.setBeginDate(from);
                detail.setEndDate(DateUtils.getLastDay(to, 1));
                detail.setDays(days);
                detail.setPrinciple(principal);
                detail.setRate(rate);
                detail.setBasisDay(yearDays);
                detail.setAmount(perDay.multiply(rate).setScale(precision, RoundingMode.HALF_UP));
                detail.setIntType(isFloat ? InterestTypeEnum.FLOAT : InterestTypeEnum.FIXED);
                detail.setFloatRate(floatRate);
                detail.setFloatInt(perDay.multiply(floatRate).setScale(precision, RoundingMode.HALF_UP));
                detail.setLastTotalInt(periodInt);
                detail.setBeginConfirmDate(DateUtils.getLastDay(from, confirmDays));
                detail.setConfirmDays(confirmDays);
                result.getExtDetails().add(detail);
                periodInt = periodInt.add(detail.getAmount());
                from = to;
            }
            total = total.add(periodInt);
            begin = bizDate;
        }
        return Pair.of(total, results);
    }

    /**
     * Year days of an interest basis over a period: 360 on 30/360, else as the shared library counts them
     * (act360 360, actact 366 when the period holds a 29 February, any other 365).
     */
    static int yearDays(String basis, Date start, Date end) {
        return "30360".equals(basis) ? 360 : TermHelper.getBasis_YearDay(start, end, BasisEnum.getEnum(basis));
    }

    /** The drawn amount less the repayments planned on or before the day. */
    private static BigDecimal principal(DynamicObject loanBill, Date day) {
        BigDecimal principal = loanBill.getBigDecimal("drawamount");
        if (loanBill.containsProperty("repayplan_entry")) {
            for (DynamicObject repay : loanBill.getDynamicObjectCollection("repayplan_entry")) {
                Date date = repay.getDate("exrepaymentdate");
                if (date != null && !date.after(day)) {
                    principal = principal.subtract(repay.getBigDecimal("exdrawamount"));
                }
            }
        }
        return principal;
    }
}
