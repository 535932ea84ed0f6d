/*
 * Loan contract and loan bill rules that depend on the organisation's parameters.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

public class CfmContractBillHelper {

    /** 参数：按付息计划付息 */
    private static final String PAY_INT_BY_PLAN = "payintbyplan";

    /**
     * 是否按付息计划付息：取单据组织（投资单据为债权人）的应用参数
     */
    public static boolean isPayIntByPlan(DynamicObject loanBill) {
        String orgField = DataSourceEnum.isInvest(loanBill.getString("datasource")) ? "creditorg_id" : "org_id";
        return TmcParameterHelper.getAppBoolParameter("cfm", loanBill.getLong(orgField), PAY_INT_BY_PLAN);
    }
}
