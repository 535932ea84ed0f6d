// Replacement for the shared library's conversion link helper (kd.tmc.fbp): links a target bill's rows to its source bill.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class TmcBotpHelper {

    /**
     * The target names the source's entity in srcBillTypeField, and each row of entryKey that names no source
     * entry yet (srcEntryIdField) takes the source bill's id, the row standing for the whole bill.
     */
    public static void addLinkEntity(DynamicObject targetBill, String entryKey, String srcBillTypeField,
            DynamicObject srcBill, String srcEntryIdField) {
        targetBill.set(srcBillTypeField, srcBill.getDataEntityType().getName());
        for (DynamicObject row : targetBill.getDynamicObjectCollection(entryKey)) {
            if (row.getLong(srcEntryIdField) == 0) {
                row.set(srcEntryIdField, srcBill.getPkValue());
            }
        }
    }
}
