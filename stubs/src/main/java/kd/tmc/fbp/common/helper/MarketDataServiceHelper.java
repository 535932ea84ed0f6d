// Replacement for the shared library's market data service (kd.tmc.fbp): quotes of a reference rate are the
// quote_entry rows (quotedate, rate) of its bd_referencerate record; the rate of a day is the newest quote on or
// before it.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MarketDataServiceHelper {

    /** The rate of the day, or null before the first quote; the flag is passed false by its caller and changes nothing here. */
    public static BigDecimal referRate(String refRateNumber, Date date, boolean flag) {
        return referRate(refRateNumber, date, date).get(date);
    }

    /** The rate of each day from start to end; days before the first quote are left out. */
    public static Map<Date, BigDecimal> referRate(String refRateNumber, Date start, Date end) {
        Map<Date, BigDecimal> rates = new LinkedHashMap<>();
        DynamicObject[] refRates = BusinessDataServiceHelper.load("bd_referencerate", "quote_entry",
                new QFilter[]{new QFilter("number", "=", refRateNumber)}, null);
        if (refRates.length == 0 || start == null || end == null) {
            return rates;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(start);
        while (!day.getTime().after(end)) {
            Date latest = null;
            BigDecimal rate = null;
            for (DynamicObject quote : refRates[0].getDynamicObjectCollection("quote_entry")) {
                Date quoteDate = quote.getDate("quotedate");
                if (quoteDate != null && !quoteDate.after(day.getTime()) && (latest == null || quoteDate.after(latest))) {
                    latest = quoteDate;
                    rate = quote.getBigDecimal("rate");
                }
            }
            if (rate != null) {
                rates.put(day.getTime(), rate);
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return rates;
    }
}
