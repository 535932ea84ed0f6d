/*
 * Registered bond issue limits (bdim_bond_limit) a bond issue may occupy.
 */
package kd.tmc.cfm.common.helper;

import java.util.Date;

import kd.bos.orm.query.QFilter;

public class BondLimitHelper {

    /**
     * The limits registered for the issuer, currency and bond product that are in force on the
     * issue date (startdate on or before it, enddate on or after it).
     */
    public static QFilter getBondlimitFilter(long orgId, long currencyId, long finProductId, Date issueDate) {
        return new QFilter("org", "=", orgId)
                .and("currency", "=", currencyId)
                .and("finproduct", "=", finProductId)
                .and("startdate", "<=", issueDate)
                .and("enddate", ">=", issueDate);
    }
}
