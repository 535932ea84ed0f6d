// Replacement for the shared library's parameter helper (kd.tmc.fbp): an organisation's app parameter from the
// stored parameter records (bos_appparameter).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcParameterHelper {

    /** The parameter's value as a boolean; false when the organisation has not set it. */
    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne("bos_appparameter", "value", new QFilter[]{
                new QFilter("app", "=", appId), new QFilter("org", "=", orgId), new QFilter("param", "=", key)});
        return param != null && "true".equalsIgnoreCase(param.getString("value"));
    }
}
