// Replacement for the shared library's organisation data helper (kd.tmc.fbp): the organisations the current user
// may use, from the platform's permission records (perm_userorg: user, org, app).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcOrgDataHelper {

    /**
     * A filter on another entity's main organisation, for a bill of billEntity that refers to its records: the
     * organisations the current user is granted in the app (granted per app here, as below).
     */
    public static QFilter getOtherBillAuthMainOrgFilter(String appId, String billEntity, String otherEntity) {
        return getAuthMainOrgFilter(appId, otherEntity);
    }

    /**
     * A filter on the entity's main organisation ("org" when it declares none): the organisations the current user
     * is granted in the app. The permission records here are per app, so every entity of the app gets the same ones.
     */
    public static QFilter getAuthMainOrgFilter(String appId, String entityName) {
        QFilter granted = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("app", "=", appId);
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject perm : QueryServiceHelper.query("perm_userorg", "org", granted.toArray())) {
            orgIds.add(perm.getLong("org"));
        }
        String mainOrg = EntityMetadataCache.getDataEntityType(entityName).getMainOrg();
        return new QFilter((EmptyUtil.isEmpty(mainOrg) ? "org" : mainOrg) + ".id", "in", orgIds);
    }
}
