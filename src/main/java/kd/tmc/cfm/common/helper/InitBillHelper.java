/*
 * Rules of a loan row of an initialization bill: the rate type of the bill, the start of the next
 * interest period and the syndicate banks' shares of the row's draw amount.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;

public class InitBillHelper {

    /** 是否为浮动利率：债券发行按债券类型（浮动利率债），其他按利率类型 */
    public static boolean isFloatRateType(DynamicObject initBill) {
        if (DataSourceEnum.isBond(initBill.getString("datasource"))) {
            return "floatratebond".equals(initBill.getString("bondtype"));
        }
        return InterestTypeEnum.isFloat(initBill.getString("interesttype"));
    }

    /**
     * 下一利息起算日: the latest settlement date of the row's interest periods that are not of the
     * PAYPRINANDINTE category, or the row's startinstdate when there is none.
     */
    public static Date getNextStartIntDate(DynamicObject loanEntryRow) {
        Date latest = null;
        for (DynamicObject inst : loanEntryRow.getDynamicObjectCollection("interestsubentry")) {
            Date instDate = inst.getDate("instdate");
            if (instDate != null && !InterestbillctgEnum.isPayprinandinte(inst.getString("instctg"))
                    && (latest == null || instDate.after(latest))) {
                latest = instDate;
            }
        }
        return latest != null ? latest : loanEntryRow.getDate("startinstdate");
    }

    /**
     * 计算某笔放款对应的所有银行的分摊额: each bank row (aligned by position with the syndicate rows)
     * takes the draw amount in proportion to its syndicate share, at the currency's precision; the
     * last takes what is left.
     */
    public static void calcSubBankLoanAmt(DynamicObject loanEntryRow, DynamicObjectCollection contractBankLoans, DynamicObject currency) {
        DynamicObjectCollection bankRows = loanEntryRow.getDynamicObjectCollection("bankroleentry");
        BigDecimal drawAmount = loanEntryRow.getBigDecimal("drawamount");
        BigDecimal totalShare = BigDecimal.ZERO;
        for (DynamicObject bankLoan : contractBankLoans) {
            totalShare = totalShare.add(bankLoan.getBigDecimal("e_shareamount"));
        }
        int scale = currency == null ? 2 : currency.getInt("amtprecision");
        int count = Math.min(bankRows.size(), contractBankLoans.size());
        BigDecimal left = drawAmount;
        for (int i = 0; i < count; i++) {
            BigDecimal share = BigDecimal.ZERO;
            if (totalShare.signum() > 0) {
                share = i == count - 1 ? left : drawAmount.multiply(contractBankLoans.get(i).getBigDecimal("e_shareamount"))
                        .divide(totalShare, scale, RoundingMode.HALF_UP);
            }
            left = left.subtract(share);
            bankRows.get(i).set("shareamount", share);
        }
    }
}
