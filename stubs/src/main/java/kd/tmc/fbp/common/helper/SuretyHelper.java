// Replacement for the shared library's surety helper (kd.tmc.fbp): surety bills (fbd_suretybill) whose debt is a bill.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SuretyHelper {

    public static DynamicObject[] loadSuretyBillsByDebit(long debtBillId) {
        return BusinessDataServiceHelper.load("fbd_suretybill", null,
                new QFilter[]{new QFilter("debtbillid", "=", debtBillId)}, "id");
    }
}
