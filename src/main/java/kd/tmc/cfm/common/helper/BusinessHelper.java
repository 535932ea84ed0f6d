/*
 * Small business lookups shared by the bill forms: a currency's amount precision, and the ids of the
 * bills an entry's reference column points to.
 */
package kd.tmc.cfm.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 业务通用帮助类
 */
public class BusinessHelper {

    /**
     * 币种金额精度；无币种时按 2 位
     */
    public static int getCurrencyPrecision(DynamicObject currency) {
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    /**
     * 分录中 F7 字段引用的单据 id（去重，跳过空值）
     */
    public static Set<Long> getEntryBillIds(DynamicObjectCollection entry, String f7Field) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : entry) {
            DynamicObject bill = row.getDynamicObject(f7Field);
            if (bill != null) {
                ids.add(bill.getLong("id"));
            }
        }
        return ids;
    }
}
