// Stand-in for the platform's base data service (kd.bos): which records of a base-data entity an organisation may use.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BaseDataServiceHelper {

    /** The stored records of the entity the organisation may use: those it created (createorg) or that name it in useorg. */
    public static QFilter getBaseDataFilter(String entity, long orgId) {
        QFilter usable = new QFilter("createorg", "=", orgId).or(new QFilter("useorg.fbasedataid", "=", orgId));
        Object[] ids = Store.get().load(entity, usable.toArray(), "id").stream().map(r -> r.getPkValue()).toArray();
        return new QFilter("id", "in", ids);
    }
}
