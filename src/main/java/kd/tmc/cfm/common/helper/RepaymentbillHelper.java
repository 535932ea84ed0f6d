/*
 * Repayment bill helpers. getRepaySlBanks sums the per-bank repay lines of other repayment bills by loan
 * bill and bank (key: loan id followed by bank id); with onlyRepaid it counts only audited bills (what is
 * repaid), else every bill the query returned (what is already taken).
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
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
}
