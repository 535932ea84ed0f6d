/*
 * Reads repayment bills (cfm_repaymentbill), and what the audited ones repaid of a loan bill.
 */
package kd.tmc.cfm.common.repository;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 还款单数据访问
 */
public class RepaymentBillRepository {

    /**
     * 按 id 读取还款单；不存在时返回 null
     */
    public static DynamicObject loadSingle(Object id, String selectProps) {
        return TmcDataServiceHelper.loadSingle(id, "cfm_repaymentbill", selectProps);
    }

    /**
     * 借款单已还金额：the converted repay amounts (e_convertrepayamt) of the audited repayment bills' rows for
     * this loan bill, in the loan bill's converted currency.
     */
    public static BigDecimal getRepayAmountByLoanBillId(long loanBillId) {
        QFilter filter = new QFilter("loans.e_loanbill", "=", loanBillId)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        return QueryServiceHelper.query("cfm_repaymentbill", "loans.e_convertrepayamt as amount", new QFilter[]{filter})
                .stream().map(r -> r.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
