// Replacement for the shared library's market data helper (kd.tmc.fbp): the stored quotes of reference rates
// (bd_referencerate with its quotes entry, filled from the data file).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MarketDataHelper {

    /**
     * Per reference rate number, its quotes from start to end by date: the quote in force on the start date (the
     * newest one dated on or before it) first, then those dated after it up to the end. A rate without such a quote
     * is left out.
     */
    public static Map<String, Map<Date, BigDecimal>> batchReferRate(Set<String> refRateNumbers, Date start, Date end) {
        QFilter filter = new QFilter("number", "in", refRateNumbers).and("quote_entry.quotedate", "<=", end);
        Map<String, Map<Date, BigDecimal>> result = new HashMap<>();
        for (DynamicObject q : QueryServiceHelper.query("bd_referencerate", "number,quote_entry.quotedate as date,quote_entry.rate as rate",
                filter.toArray(), "date")) {
            TreeMap<Date, BigDecimal> rates = (TreeMap<Date, BigDecimal>) result.computeIfAbsent(q.getString("number"), k -> new TreeMap<>());
            if (!q.getDate("date").after(start)) {
                rates.clear();
            }
            rates.put(q.getDate("date"), q.getBigDecimal("rate"));
        }
        return result;
    }
}
