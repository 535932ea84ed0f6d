/*
 * Rate rules of floating-rate loan bills. The year rate of a day is the market rate of the bill's
 * reference rate on that day (moved back by rateresetdays when set), plus or minus ratefloatpoint
 * basis points (a point of 50 is 0.5), and never below floorrate. A rate-adjust form names the
 * loan-bill form of its draws.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.tmc.cfm.common.enums.RateSignEnum;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CfmRateAdjustHelper {

    /** Zero when the bill has no reference rate or the market has no rate for the day. */
    public static BigDecimal getLoanDateYearRate(DynamicObject loanBill, Date date) {
        DynamicObject referenceRate = loanBill.getDynamicObject("referencerate");
        if (referenceRate == null || date == null) {
            return BigDecimal.ZERO;
        }
        int resetDays = loanBill.getInt("rateresetdays");
        Date rateDate = resetDays != 0 ? DateUtils.getLastDay(date, resetDays) : date;
        Map<Date, BigDecimal> rates = MarketDataServiceHelper.referRate(referenceRate.getString("number"), rateDate, rateDate);
        if (rates.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal rate = rates.values().iterator().next();
        BigDecimal floatPoint = loanBill.getBigDecimal("ratefloatpoint");
        String rateSign = loanBill.getString("ratesign");
        if (EmptyUtil.isNoEmpty(floatPoint) && EmptyUtil.isNoEmpty(rateSign)) {
            BigDecimal rateFloat = floatPoint.divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP);
            rate = rate.add(RateSignEnum.SUBTRACT.getValue().equals(rateSign) ? rateFloat.negate() : rateFloat);
        }
        BigDecimal floorRate = loanBill.getBigDecimal("floorrate");
        return rate.compareTo(floorRate) >= 0 ? rate : floorRate;
    }

    /** The loan-bill form that opens a draw of the rate-adjust form the view shows. */
    public static String getFormEntityFromRateAdjustBill(IFormView view) {
        String formId = getFormIdFromView(view);
        switch (formId) {
            case "cfm_rateadjustbill_bond":
                return "cfm_loanbill_bond";
            case "cim_rateadjustbill":
                return "cim_invest_loanbill";
            case "ifm_rateadjustbill":
                return "ifm_loanbill";
            default:
                return "cfm_loanbill";
        }
    }

    /** The form id of the bill the view shows. */
    public static String getFormIdFromView(IFormView view) {
        return view.getFormShowParameter().getFormId();
    }
}
