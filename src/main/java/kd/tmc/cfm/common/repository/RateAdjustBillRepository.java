/*
 * Reads rate-adjustment bills (cfm_rateadjustbill).
 */
package kd.tmc.cfm.common.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 调息单数据访问
 */
public class RateAdjustBillRepository {

    private static final String ENTITY = "cfm_rateadjustbill";

    /** Flat rows of the bills that match, with the selected (dotted) fields, in the given order. */
    public static DynamicObjectCollection queryByFilter(QFilter filter, String selectFields, String orderBy) {
        return QueryServiceHelper.query(ENTITY, selectFields, filter.toArray(), orderBy);
    }

    /** Whole bills that match, in the given order. */
    public static DynamicObject[] loadByFilter(QFilter filter, String selectProps, String orderBy) {
        return BusinessDataServiceHelper.load(ENTITY, selectProps, filter.toArray(), orderBy);
    }
}
