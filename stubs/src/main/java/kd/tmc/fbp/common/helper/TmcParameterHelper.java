// Replacement for the shared library's app parameter helper (kd.tmc.fbp): reads an organisation's app parameter from
// the stand-in's parameter records (bos_appparameter: app, org, param, value); a parameter not set is false.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class TmcParameterHelper {

    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        QFilter filter = new QFilter("app", "=", appId).and("org", "=", orgId).and("param", "=", key);
        DynamicObject param = TmcDataServiceHelper.loadSingle("bos_appparameter", "value", filter.toArray());
        return param != null && param.getBoolean("value");
    }
}
