// Replacement for the shared library's bank account helper (kd.tmc.fbp): the filter on bd_accountbanks for
// the accounts an organisation may use (those of the organisation itself).
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public class TmcAccountHelper {

    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
