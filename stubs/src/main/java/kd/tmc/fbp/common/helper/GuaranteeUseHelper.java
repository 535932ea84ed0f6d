// Replacement for the shared library's guarantee-usage helper (kd.tmc.fbp).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class GuaranteeUseHelper {

    /**
     * The creditor type, creditor and business amount of the share row whose e_shareamount changed: the syndicate
     * member's bank role, bank and share, on every loan bill form. Empty when the row has no creditor.
     */
    public static Map<String, Object> getBankSyncMap(String entityName, IDataModel model, int row) {
        Map<String, Object> map = new HashMap<>(4);
        DynamicObject shareRow = model.getEntryRowEntity("banksyndicate_entry", row);
        long creditor = shareRow.getLong("e_bank");
        if (creditor == 0) {
            return map;
        }
        BigDecimal amount = shareRow.getBigDecimal("e_shareamount");
        map.put("gcreditortype", shareRow.getString("e_bankrole"));
        map.put("gcreditor", creditor);
        map.put("gsrcbizamount", amount);
        return map;
    }

    /** Bills whose guarantee rows each name a creditor: loan bills (syndicate members) and bond loan bills (investors). */
    public static boolean getMultiCreditorFlag(String entityName) {
        return "cfm_loanbill".equals(entityName) || "cfm_loanbill_bond".equals(entityName);
    }
}
