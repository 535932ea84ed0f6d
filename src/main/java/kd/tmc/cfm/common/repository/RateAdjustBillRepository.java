/*
 * Reads rate adjustment bills (cfm_rateadjustbill).
 */
package kd.tmc.cfm.common.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RateAdjustBillRepository {

    public static DynamicObject[] loadByFilter(QFilter filter, String selectProps, String orderBy) {
        return BusinessDataServiceHelper.load("cfm_rateadjustbill", selectProps, new QFilter[]{filter}, orderBy);
    }
}
