/*
 * Repayment bill helpers. getRepaySlBanks sums the per-bank repay lines of other repayment bills by loan
 * bill and bank (key: loan id followed by bank id); with onlyRepaid it counts only audited bills (what is
 * repaid), else every bill the query returned (what is already taken). A converted bill gets its bond
 * defaults and its syndicate rows (each bank's share of a loan row's amount); getAllPayBillAmt sums what the
 * cashier's payment bills already hold of a repayment bill.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 还款单帮助类
 */
public class RepaymentbillHelper {

    /**
     * 银团各行已还（onlyRepaid）或已占用的还款金额，键为 借款单id+银行id
     */
    public static Map<String, BigDecimal> getRepaySlBanks(DataSet ds, boolean onlyRepaid) {
        Map<String, BigDecimal> amounts = new HashMap<>();
        for (DynamicObject row : ds) {
            if (onlyRepaid && !BillStatusEnum.AUDIT.getValue().equals(row.getString("billstatus"))) {
                continue;
            }
            amounts.merge(String.valueOf(row.getLong("loanid")) + row.getLong("bankid"),
                    row.getBigDecimal("srepayamount"), BigDecimal::add);
        }
        return amounts;
    }

    /**
     * 已下推付款金额：the e_actamt of the cashier payment bills' rows that point at this repayment bill
     * (e_sourcebillid), leaving out the payment bill excludedPayBill (null leaves out none).
     */
    public static BigDecimal getAllPayBillAmt(DynamicObject repaymentBill, DynamicObject excludedPayBill) {
        QFilter filter = new QFilter("entry.e_sourcebillid", "=", repaymentBill.getPkValue());
        if (excludedPayBill != null) {
            filter.and("id", "!=", excludedPayBill.getPkValue());
        }
        return QueryServiceHelper.query("cas_paybill", "entry.e_actamt as amount", new QFilter[]{filter}).stream()
                .map(r -> r.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 债券默认信息：a bond repayment bill (one with buyback_entry) starts as a plain repayment, a buyback or a
     * redemption only when the conversion variable isbuyback or isredeem is "true". Other bills have no bond fields.
     */
    public static void setBondDefaultInfo(DynamicObject repaymentBill, Map<String, String> variables) {
        if (!repaymentBill.containsProperty("buyback_entry")) {
            return;
        }
        repaymentBill.set("isbuyback", "true".equals(variables.get("isbuyback")));
        repaymentBill.set("isredeem", "true".equals(variables.get("isredeem")));
    }

    /**
     * 银团还款默认分录：for each loan row, splits its loanEntryField over the syndicate banks of its loan bill by
     * share (e_shareamount / drawamount, rounded to the currency precision, the last bank taking the rest) and
     * writes it to slEntryField of that loan bill and bank's slentryentity row, adding the row when missing.
     */
    public static void setSlBankRepayDefaultEntrys(DynamicObject repaymentBill, String loanEntryField, String slEntryField) {
        DynamicObjectCollection slRows = repaymentBill.getDynamicObjectCollection("slentryentity");
        for (DynamicObject loanRow : repaymentBill.getDynamicObjectCollection("loans")) {
            DynamicObject loanBill = loanRow.getDynamicObject("e_loanbill");
            BigDecimal drawAmount = loanBill == null ? BigDecimal.ZERO : loanBill.getBigDecimal("drawamount");
            if (drawAmount.signum() == 0) {
                continue;
            }
            DynamicObject currency = loanBill.getDynamicObject("currency");
            int scale = currency == null ? 2 : currency.getInt("amtprecision");
            BigDecimal amount = loanRow.getBigDecimal(loanEntryField);
            BigDecimal rest = amount;
            DynamicObjectCollection banks = loanBill.getDynamicObjectCollection("banksyndicate_entry");
            for (int i = 0; i < banks.size(); i++) {
                DynamicObject bank = banks.get(i);
                DynamicObject slRow = slRows.stream()
                        .filter(r -> r.getLong("s_loanbillno") == loanBill.getLong("id") && r.getLong("s_bank") == bank.getLong("e_bank"))
                        .findFirst().orElse(null);
                if (slRow == null) {
                    slRow = slRows.addNew();
                    slRow.set("s_loanbillno", loanBill.getLong("id"));
                    slRow.set("s_bank", bank.getLong("e_bank"));
                    slRow.set("s_bankrole", bank.getString("e_bankrole"));
                    slRow.set("s_loanamount", bank.getBigDecimal("e_shareamount"));
                }
                BigDecimal share = i == banks.size() - 1 ? rest : amount.multiply(bank.getBigDecimal("e_shareamount"))
                        .divide(drawAmount, scale, RoundingMode.HALF_UP);
                slRow.set(slEntryField, share);
                rest = rest.subtract(share);
            }
        }
    }
}
