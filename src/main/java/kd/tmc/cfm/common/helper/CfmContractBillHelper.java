/*
 * Helpers for loan contract bills: the filters of the letter-of-credit lists a contract's
 * trade-finance rows pick from (bills of the contract's main org).
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 借款合同帮助类
 */
public class CfmContractBillHelper {

    /** 信用证到证单过滤：合同主组织的到证单 */
    public static QFilter getLcArrivalQfilter(DynamicObject org) {
        return orgFilter(org);
    }

    /** 信用证开证单过滤：合同主组织的开证单 */
    public static QFilter getLcPresentQfilter(DynamicObject org) {
        return orgFilter(org);
    }

    // Without an org no bill is offered.
    private static QFilter orgFilter(DynamicObject org) {
        return new QFilter("org", "=", org == null ? 0L : org.getPkValue());
    }
}
