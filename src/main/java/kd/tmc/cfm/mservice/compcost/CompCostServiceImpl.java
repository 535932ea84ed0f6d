/*
 * Composite cost of loan and bond contracts. The cost of a contract is the interest charged on it
 * (audited interest bills, actualinstamt) plus its fees (totalfeeamount); the rate spreads that cost
 * over the contract amount and its days from startdate to enddate on an actual/365 basis:
 * (interest + fees) x 365 x 100 / (amount x days).
 */
package kd.tmc.cfm.mservice.compcost;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.helper.CompCostHelper;
import kd.tmc.cfm.mservice.api.CompCostService;
import kd.tmc.fbp.common.bean.CompCostBean;
import kd.tmc.fbp.common.bean.CompCostRateBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 综合成本服务实现
 */
public class CompCostServiceImpl implements CompCostService {

    /** Bond contracts (cfm_loancontract_bo) share the loan contract's records. */
    private static final String CONTRACT_ENTITY = "cfm_loancontractbill";
    private static final BigDecimal YEAR_DAYS = new BigDecimal(365);

    @Override
    public List<CompCostBean> calcCompCostForContract(List<Object> contractIds) {
        // 合同利息：已审核结息单的实际利息
        Map<Long, BigDecimal> intAmts = CompCostHelper.getContractIntAmt(contractIds);
        List<CompCostBean> costs = new ArrayList<>();
        QFilter idFilter = new QFilter("id", "in", contractIds);
        for (DynamicObject contract : QueryServiceHelper.query(CONTRACT_ENTITY, "id,amount,totalfeeamount,startdate,enddate", idFilter.toArray())) {
            CompCostBean cost = new CompCostBean();
            cost.setBillId(contract.getLong("id"));
            cost.setIntAmt(intAmts.getOrDefault(cost.getBillId(), BigDecimal.ZERO));
            cost.setFeeAmt(contract.getBigDecimal("totalfeeamount"));
            cost.setAmount(contract.getBigDecimal("amount"));
            cost.setStartDate(contract.getDate("startdate"));
            cost.setEndDate(contract.getDate("enddate"));
            costs.add(cost);
        }
        return costs;
    }

    @Override
    public List<CompCostRateBean> calCompCostRateForContract(List<CompCostBean> costBeans) {
        List<CompCostRateBean> rates = new ArrayList<>();
        for (CompCostBean cost : costBeans) {
            if (EmptyUtil.isEmpty(cost.getAmount()) || cost.getStartDate() == null || cost.getEndDate() == null) {
                continue;
            }
            long days = ChronoUnit.DAYS.between(cost.getStartDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                    cost.getEndDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            if (days < 1) {
                continue;
            }
            BigDecimal rate = cost.getIntAmt().add(cost.getFeeAmt()).multiply(YEAR_DAYS).multiply(new BigDecimal(100))
                    .divide(cost.getAmount().multiply(new BigDecimal(days)), 6, RoundingMode.HALF_UP);
            rates.add(new CompCostRateBean(cost.getBillId(), rate));
        }
        return rates;
    }
}
