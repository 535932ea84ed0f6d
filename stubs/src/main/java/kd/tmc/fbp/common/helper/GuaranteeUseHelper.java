// Replacement for the shared library's guarantee-usage helper (kd.tmc.fbp).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class GuaranteeUseHelper {

    /**
     * The creditor type, creditor and business amount of a share row: a syndicate member's bank role, bank and
     * share, or on a bond bill an investor's type, id and invested amount. Empty when the row has no creditor.
     */
    public static Map<String, Object> getBankSyncMap(String entityName, IDataModel model, int row) {
        Map<String, Object> map = new HashMap<>(4);
        boolean bond = "cfm_loanbill_bond".equals(entityName);
        DynamicObject shareRow = model.getEntryRowEntity(bond ? "investor_entry" : "banksyndicate_entry", row);
        long creditor = shareRow.getLong(bond ? "e_investorid" : "e_bank");
        if (creditor == 0) {
            return map;
        }
        BigDecimal amount = shareRow.getBigDecimal(bond ? "e_investamount" : "e_shareamount");
        map.put("gcreditortype", shareRow.getString(bond ? "e_investortype" : "e_bankrole"));
        map.put("gcreditor", creditor);
        map.put("gsrcbizamount", amount);
        return map;
    }

    /** Bills whose guarantee rows each name a creditor: loan bills (syndicate members) and bond loan bills (investors). */
    public static boolean getMultiCreditorFlag(String entityName) {
        return "cfm_loanbill".equals(entityName) || "cfm_loanbill_bond".equals(entityName);
    }
}
