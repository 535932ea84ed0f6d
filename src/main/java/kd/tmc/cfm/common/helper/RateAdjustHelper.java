/*
 * Earlier rate adjustments of loan bills. An audited rate-adjustment bill holds one row per draw;
 * a row marked lisadjust changed that draw's rate from ladjusteffectdate on, to its after-values.
 */
package kd.tmc.cfm.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.repository.RateAdjustBillRepository;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class RateAdjustHelper {

    /**
     * Per loan-bill id, the latest adjustment of that loan on an audited rate-adjustment bill:
     * adjustdate, ratesign, ratefloatpoint, referencerate, loanrate (the rate after it) and
     * floorrate. Loans never adjusted have no entry.
     */
    public static Map<Long, Map<String, Object>> getLoanIdAdjustInfoMap(DynamicObject[] loanBills) {
        Map<Long, Map<String, Object>> loanIdAdjustInfoMap = new HashMap<>(loanBills.length);
        Set<Long> loanIds = new HashSet<>(loanBills.length);
        for (DynamicObject loanBill : loanBills) {
            loanIds.add(loanBill.getLong("id"));
        }
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("entry.ldrawbill", "in", loanIds);
        for (DynamicObject rateAdjust : RateAdjustBillRepository.loadByFilter(filter, "entry", null)) {
            for (DynamicObject row : rateAdjust.getDynamicObjectCollection("entry")) {
                long loanId = row.getLong("ldrawbill");
                if (!row.getBoolean("lisadjust") || !loanIds.contains(loanId) || row.getDate("ladjusteffectdate") == null) {
                    continue;
                }
                Map<String, Object> latest = loanIdAdjustInfoMap.get(loanId);
                if (latest != null && !row.getDate("ladjusteffectdate").after((Date) latest.get("adjustdate"))) {
                    continue;
                }
                Map<String, Object> adjustInfo = new HashMap<>(8);
                adjustInfo.put("adjustdate", row.getDate("ladjusteffectdate"));
                adjustInfo.put("ratesign", row.getString("afterlratesign") == null ? "" : row.getString("afterlratesign"));
                adjustInfo.put("ratefloatpoint", row.getBigDecimal("afterlratefloatpoint"));
                adjustInfo.put("referencerate", row.getDynamicObject("afterlrefrate"));
                adjustInfo.put("loanrate", row.getBigDecimal("afteradjustrate"));
                adjustInfo.put("floorrate", row.getBigDecimal("afterlfloorrate"));
                loanIdAdjustInfoMap.put(loanId, adjustInfo);
            }
        }
        return loanIdAdjustInfoMap;
    }
}
