/*
 * Loan contracts as the contract change and apply processes read them.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 借款合同申请帮助类
 */
public class ContractApplyHelper {

    /**
     * 整张借款合同（含分录）
     */
    public static DynamicObject queryLoanContractBill(Object contractId) {
        return BusinessDataServiceHelper.loadSingle(contractId, "cfm_loancontractbill");
    }
}
