// Replacement for the shared library's query helper (kd.tmc.fbp): flat query rows from the stand-in store.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcQueryServiceHelper {

    /** The query row of the record with the given primary key, with the given fields; null when there is none. */
    public static DynamicObject queryOneById(String entity, String props, Object pk) {
        return QueryServiceHelper.queryOne(entity, props, new QFilter("id", "=", pk).toArray());
    }
}
