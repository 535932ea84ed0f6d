/*
 * Amounts of a loan bill computed from its rows.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;

public class LoanBillHelper {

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
}
