/*
 * Composite cost of contracts: the interest charged on a contract is the actual interest of its
 * audited interest bills.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 综合成本帮助类
 */
public class CompCostHelper {

    /**
     * 合同利息：已审核结息单的实际利息，按合同汇总；没有结息单的合同不在结果中
     */
    public static Map<Long, BigDecimal> getContractIntAmt(List<?> contractIds) {
        Map<Long, BigDecimal> intAmts = new HashMap<>();
        QFilter filter = new QFilter("loancontractbill", "in", contractIds)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        for (DynamicObject intBill : QueryServiceHelper.query("cfm_interestbill", "loancontractbill,actualinstamt", filter.toArray())) {
            intAmts.merge(intBill.getLong("loancontractbill"), intBill.getBigDecimal("actualinstamt"), BigDecimal::add);
        }
        return intAmts;
    }
}
