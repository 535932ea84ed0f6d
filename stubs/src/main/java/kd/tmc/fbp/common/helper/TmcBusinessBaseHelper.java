// Replacement for the shared library's business base helper (kd.tmc.fbp): an organisation's base currency; exchange rates from bd_exrate records
// (currency → tocurrency, effectdate, excval); the newest rate effective on the date. The stand-in keeps one rate
// table, so the organisation does not choose among tables.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcBusinessBaseHelper {

    /** The organisation's base currency (bos_org.basecurrency); null for an unknown organisation or none kept. */
    public static DynamicObject getBaseCurrency(long orgId) {
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "basecurrency",
                new QFilter[]{new QFilter("id", "=", orgId)}, null);
        return orgs.length == 0 ? null : orgs[0].getDynamicObject("basecurrency");
    }

    /** Null when no rate is kept for the pair on that date. */
    public static BigDecimal getExchangeRate(long fromCurrencyId, long toCurrencyId, long orgId, Date date) {
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate", "excval", new QFilter[]{
                new QFilter("currency", "=", fromCurrencyId).and("tocurrency", "=", toCurrencyId).and("effectdate", "<=", date)},
                "effectdate desc");
        return rates.length == 0 ? null : rates[0].getBigDecimal("excval");
    }
}
