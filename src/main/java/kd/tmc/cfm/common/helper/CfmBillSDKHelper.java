/*
 * Rules of bills confirmed through the SDK block confirmation: whether a repayment bill's organisation
 * confirms by block (app parameter), and how its payment bill rows are told apart for that confirmation.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/**
 * 单据SDK帮助类
 */
public class CfmBillSDKHelper {

    /** 参数：使用SDK分块确认 */
    private static final String SDK_BLOCK_CONFIRM = "sdkblockconfirm";

    /**
     * 是否使用SDK分块确认：取还款单组织的应用参数 (the org is read by the bill's id: a caller's bill may be loaded without it)
     */
    public static boolean isUseSdkBlockConfirm(DynamicObject repaymentBill) {
        DynamicObject bill = TmcDataServiceHelper.loadSingle(repaymentBill.getPkValue(), "cfm_repaymentbill", "org");
        return TmcParameterHelper.getAppBoolParameter("cfm", bill.getLong("org_id"), SDK_BLOCK_CONFIRM);
    }

    /**
     * 利息付款分录处理：when the repayment bill confirms by block, its interest is paid on a row of its own, so
     * the payment bill's interest row is remarked 利息 for the confirmation to tell it apart.
     */
    public static void processInterestPaymentEntry(Long repaymentBillId, DynamicObject interestEntryRow) {
        DynamicObject repaymentBill = TmcDataServiceHelper.loadSingle(repaymentBillId, "cfm_repaymentbill", "org");
        if (repaymentBill != null && isUseSdkBlockConfirm(repaymentBill)) {
            interestEntryRow.set("e_remark", ResManager.loadKDString("利息", "CfmBillSDKHelper_0", "tmc-cfm-common"));
        }
    }
}
