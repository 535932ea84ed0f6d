/*
 * Reads repayment bills (cfm_repaymentbill).
 */
package kd.tmc.cfm.common.repository;

import kd.bos.dataentity.entity.DynamicObject;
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
}
