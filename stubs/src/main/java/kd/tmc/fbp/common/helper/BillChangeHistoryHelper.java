// Replacement for the shared library's change-history helper (kd.tmc.fbp): a bill's change records
// (fcs_changehistory, by bizbillid and bizentity) in version order, and the bill as it was, from the Base64
// snapshot a record keeps in billinfo.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillChangeHistoryHelper {

    public static DynamicObject[] getChangeHistoryByBizId(Long bizBillId, String entityName) {
        QFilter filter = new QFilter("bizbillid", "=", bizBillId).and("bizentity", "=", entityName);
        return BusinessDataServiceHelper.load("fcs_changehistory", "id,version,applyid,applybillno,billinfo",
                filter.toArray(), "version");
    }

    public static DynamicObject deserializeBillInfo(DynamicObject history) {
        return (DynamicObject) SerializationUtils.deserializeFromBase64(history.getString("billinfo"));
    }
}
