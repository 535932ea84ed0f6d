// Replacement for the shared library's main-organisation helper (kd.tmc.fbp): the main-org field of a bill's definition.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.MainEntityType;

public class BillMainOrgHelper {

    public static String getFundBillMainOrgProp(MainEntityType type) {
        return type.getMainOrg();
    }
}
