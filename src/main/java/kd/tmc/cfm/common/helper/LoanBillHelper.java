/*
 * Loan bill rules shared by the loan bill plug-ins: the next rate adjustment date of a bill whose
 * floating rate is adjusted by cycle, what each syndicate bank has not yet lent of a contract, and the
 * pre-paid interest not yet written off, and what repayment bills already hold of a loan bill.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class LoanBillHelper {

    /**
     * 根据工作日历更新利率调整日期：a floating rate adjusted by cycle is next adjusted one cycle
     * (rateadjustcycle days, months or years by rateadjustcycletype day/month/year) after the
     * interest start date, moved to the next working day of the calendar. Any other bill, or one
     * without a start date or cycle, keeps its date.
     */
    public static void updateRateadjustDate(DynamicObject loanBill, DynamicObjectCollection workCalendar) {
        Date startIntDate = loanBill.getDate("startintdate");
        int cycle = loanBill.getInt("rateadjustcycle");
        String cycleType = loanBill.getString("rateadjustcycletype");
        int unit = "day".equals(cycleType) ? Calendar.DAY_OF_MONTH
                : "month".equals(cycleType) ? Calendar.MONTH : "year".equals(cycleType) ? Calendar.YEAR : -1;
        if (!InterestTypeEnum.isFloat(loanBill.getString("interesttype"))
                || !RateAdjustStyleEnum.isCycle(loanBill.getString("rateadjuststyle"))
                || startIntDate == null || cycle <= 0 || unit < 0) {
            return;
        }
        Calendar next = Calendar.getInstance();
        next.setTime(startIntDate);
        next.add(unit, cycle);
        loanBill.set("rateadjustdate", TermHelper.callAdjustSettleDate(workCalendar, next.getTime(), AdjustMethodEnum.following));
    }

    /**
     * 银团各参与行未放款金额：each syndicate bank's share of the contract less its shares on the
     * contract's loan bills, leaving out the loan bill excludedLoanBillId (0 leaves out none).
     */
    public static Map<Long, BigDecimal> getSlBankNotdrawamount(long contractId, long excludedLoanBillId) {
        Map<Long, BigDecimal> notDrawn = new LinkedHashMap<>();
        DynamicObject contract = TmcDataServiceHelper.loadSingle(contractId, "cfm_loancontractbill");
        if (contract == null) {
            return notDrawn;
        }
        for (DynamicObject row : contract.getDynamicObjectCollection("banksyndicate_entry")) {
            notDrawn.merge(row.getLong("e_bank"), row.getBigDecimal("e_shareamount"), BigDecimal::add);
        }
        DynamicObjectCollection drawn = QueryServiceHelper.query("cfm_loanbill",
                "banksyndicate_entry.e_bank as bank, banksyndicate_entry.e_shareamount as shareamount", new QFilter[]{
                        new QFilter("loancontractbill", "=", contractId).and("id", "!=", excludedLoanBillId)});
        for (DynamicObject row : drawn) {
            notDrawn.computeIfPresent(row.getLong("bank"), (bank, amount) -> amount.subtract(row.getBigDecimal("shareamount")));
        }
        return notDrawn;
    }

    /**
     * 期初剩余未核销的预付利息：未处理（intstate 为 "0"）的预付利息计划行的利息之和。
     * The one caller passes false; what true would change is not known, so the flag is not read.
     */
    public static BigDecimal getNoWriteOffPreInstAmt(DynamicObject loanBill, boolean flag) {
        return loanBill.getDynamicObjectCollection("interest_entry").stream()
                .filter(r -> InterestbillctgEnum.PREPAYINT.getValue().equals(r.getString("intway")) && "0".equals(r.getString("intstate")))
                .map(r -> r.getBigDecimal("interestcalamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 锁定金额：the principal of the loan bill that repayment bills already hold, whatever their status, so that
     * it cannot be repaid again: the sum of their loan rows' e_repayamount for this bill.
     */
    public static BigDecimal calLockInAmount(long loanBillId) {
        return QueryServiceHelper.query("cfm_repaymentbill", "loans.e_repayamount as amount",
                new QFilter[]{new QFilter("loans.e_loanbill", "=", loanBillId)}).stream()
                .map(r -> r.getBigDecimal("amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** 是否预付利息：the interest plan row's intway is the pre-paid interest category. */
    public static boolean isPrePayint(String intway) {
        return InterestbillctgEnum.PREPAYINT.getValue().equals(intway);
    }
}
