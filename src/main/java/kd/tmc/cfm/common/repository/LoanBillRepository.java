/*
 * Reads loan bills for the module's batch operations.
 */
package kd.tmc.cfm.common.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class LoanBillRepository {

    /** 可结息的放款状态：已放款、已部分收回、已还清 */
    private static final String[] PAY_INT_LOAN_STATUS = {"loaned", "partrepay", "repaid"};

    /**
     * 所给放款单中可操作结息的单据，读作 ifm_loanbill（各放款单表单共用其记录，含结算中心）
     */
    public static DynamicObject[] getLoanBillsByPayInt(Object[] ids) {
        // Both filters must hold, so an id whose bill is missing or in any status other than these
        // three is dropped, and the array can be shorter than ids.
        return TmcDataServiceHelper.load("ifm_loanbill", null,
                new QFilter[]{new QFilter("id", "in", ids), new QFilter("loanstatus", "in", PAY_INT_LOAN_STATUS)});
    }
}
