// Replacement for the shared library's guarantee-usage helper (kd.tmc.fbp).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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

    /**
     * The guarantee contracts a credit limit uses (gm_guaranteeuse rows whose gsrcbillid is the limit) that guarantee
     * the organisation (one of the contract's entry_guaranteedorg rows); with no organisation, all of them. Rows hold
     * gcontract as an id.
     */
    public static DynamicObjectCollection getGuaconBills(long creditLimitId, Long orgId) {
        QFilter filter = new QFilter("gsrcbillid", "=", creditLimitId);
        if (orgId != null) {
            filter.and(new QFilter("gcontract.entry_guaranteedorg.b_guaranteedorg", "=", orgId));
        }
        return QueryServiceHelper.query("gm_guaranteeuse", "gcontract", new QFilter[]{filter});
    }

    /** Bills whose guarantee rows each name a creditor: loan bills (syndicate members) and bond loan bills (investors). */
    public static boolean getMultiCreditorFlag(String entityName) {
        return "cfm_loanbill".equals(entityName) || "cfm_loanbill_bond".equals(entityName);
    }
}
