/*
 * Change applications of loan bills (cfm_loanbill_apply).
 */
package kd.tmc.cfm.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class LoanBillApplyHelper {

    /**
     * 放款单在途的变更申请：未审核或非已办理
     */
    public static DynamicObjectCollection queryOnWayApplyByIds(List<Object> loanBillIds) {
        // A change application counts as in transit unless it is both audited and handled, so an
        // audited application whose handlestatus is not yet handled is still returned.
        QFilter onWay = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()).or(new QFilter("handlestatus", "!=", "handled"));
        // Both filters of the array must match, so only in-transit applications of the given loan
        // bills are found; each row holds just id and billno.
        return QueryServiceHelper.query("cfm_loanbill_apply", "id,billno", new QFilter[]{new QFilter("loanbill", "in", loanBillIds), onWay});
    }
}
