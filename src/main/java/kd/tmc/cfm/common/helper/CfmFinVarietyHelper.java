/*
 * Financing varieties: whether one is in use, that is, named as the financing product
 * (finproduct) of a stored loan contract, loan bill or initialization bill.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 融资品种帮助类
 */
public class CfmFinVarietyHelper {

    /** The contracts and bills that name a financing variety as their finproduct. */
    private static final String[] REFERENCING_ENTITIES = {"cfm_loancontract_bo", "cfm_loanbill", "cfm_initbill", "cfm_initbill_bond"};

    /**
     * 融资品种是否被引用
     */
    public static boolean isFinVarietyUsed(Long finVarietyId) {
        QFilter[] filters = new QFilter("finproduct", "=", finVarietyId).toArray();
        for (String entity : REFERENCING_ENTITIES) {
            if (!QueryServiceHelper.query(entity, "id", filters).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
