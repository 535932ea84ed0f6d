// Replacement for the shared library's business base helper (kd.tmc.fbp): exchange rates from bd_exrate records
// (currency → tocurrency, effectdate, excval); the newest rate effective on the date. The stand-in keeps one rate
// table, so the organisation does not choose among tables.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcBusinessBaseHelper {

    /** Null when no rate is kept for the pair on that date. */
    public static BigDecimal getExchangeRate(long fromCurrencyId, long toCurrencyId, long orgId, Date date) {
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate", "excval", new QFilter[]{
                new QFilter("currency", "=", fromCurrencyId).and("tocurrency", "=", toCurrencyId).and("effectdate", "<=", date)},
                "effectdate desc");
        return rates.length == 0 ? null : rates[0].getBigDecimal("excval");
    }
}
