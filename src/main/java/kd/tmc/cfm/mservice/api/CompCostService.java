/*
 * Composite cost of contracts: first the cost (interest and fees) of each contract, then the
 * composite cost rate derived from those costs.
 */
package kd.tmc.cfm.mservice.api;

import java.util.List;

import kd.tmc.fbp.common.bean.CompCostBean;
import kd.tmc.fbp.common.bean.CompCostRateBean;

/**
 * 综合成本服务
 */
public interface CompCostService {

    /** The cost of each contract found among the ids. */
    List<CompCostBean> calcCompCostForContract(List<Object> contractIds);

    /** The composite cost rate of each cost that has an amount and a period of at least one day. */
    List<CompCostRateBean> calCompCostRateForContract(List<CompCostBean> costBeans);
}
