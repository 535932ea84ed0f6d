/*
 * Messages of loan-bill rules, worded for one data source: the bill's name and the interest action (pay or
 * receive). Instances come from BizResourceFactory.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * Declares no abstract method; BizResourceFactory creates it through empty anonymous subclasses,
 * so instances differ only by their two constructor strings.
 */
public abstract class AbstractBizResource {

    /**
     * Resource project passed to ResManager with every resource id below; the id and this project
     * together pick the localised text.
     */
    private static final String SYSTEM = "tmc-cfm-common";

    /** 单据名称 */
    private final String billName;
    /** 结息动作：付息/收息 */
    private final String intAction;

    /**
     * billName and intAction fill the %s markers in order. For example, the factory's ifm instance
     * ("放款单", "收息") makes getLbPushInterestBillError read 只有已审核的放款单才能收息。
     */
    protected AbstractBizResource(String billName, String intAction) {
        this.billName = billName;
        this.intAction = intAction;
    }

    /**
     * Messages with two markers take billName first and intAction second, so the text names the
     * bill before the action.
     */
    public String getLbPushInterestBillError() {
        return ResManager.loadKDString("只有已审核的%s才能%s。", "AbstractBizResource_0", SYSTEM, billName, intAction);
    }

    public String getLbLoanbillPushInterestBillError() {
        return ResManager.loadKDString("放款类型为结清或提款中的%s不能%s。", "AbstractBizResource_1", SYSTEM, billName, intAction);
    }

    public String getProductIsCallint() {
        return ResManager.loadKDString("产品不计息，%s不能%s。", "AbstractBizResource_2", SYSTEM, billName, intAction);
    }

    /**
     * The messages from here to getDeleteYKXRowMsg, and getLbCurrencyNotNull, take no arguments
     * and read the same for every data source.
     */
    public String getPayDateRepeatMsg() {
        return ResManager.loadKDString("实还日期不能重复。", "AbstractBizResource_20", SYSTEM);
    }

    public String getInstDateLargeStartInstDate() {
        return ResManager.loadKDString("结息日期应晚于本次利息起算日。", "AbstractBizResource_21", SYSTEM);
    }

    public String getDeleteHBFXRowMsg() {
        return ResManager.loadKDString("本金利息一起还的利息记录随还款计划维护，不能删除。", "AbstractBizResource_22", SYSTEM);
    }

    public String getDeleteYKXRowMsg() {
        return ResManager.loadKDString("预扣息的利息记录随利率和结息方式维护，不能删除。", "AbstractBizResource_23", SYSTEM);
    }

    /**
     * Uses only billName, as do getCbOnlyOnceLoan and getLbLoanCurrencyNotNull; intAction is not
     * passed.
     */
    public String getPayPlanAutoGenMsg() {
        return ResManager.loadKDString("未录入还款计划的%s放款已自动生成还款计划。", "AbstractBizResource_24", SYSTEM, billName);
    }

    public String getLbDedxPushInterestBillError() {
        return ResManager.loadKDString("还本付息的%s利息随本金偿还，不能单独%s。", "AbstractBizResource_3", SYSTEM, billName, intAction);
    }

    public String getConfirmStatusError() {
        return ResManager.loadKDString("未确认的%s不能%s。", "AbstractBizResource_4", SYSTEM, billName, intAction);
    }

    public String getCbOnlyOnceLoan() {
        return ResManager.loadKDString("该合同不可循环提款，已存在一次性提款的%s。", "AbstractBizResource_5", SYSTEM, billName);
    }

    public String getLbCurrencyNotNull() {
        return ResManager.loadKDString("请先选择币别。", "AbstractBizResource_6", SYSTEM);
    }

    public String getLbLoanCurrencyNotNull() {
        return ResManager.loadKDString("请先选择%s的币别。", "AbstractBizResource_7", SYSTEM, billName);
    }
}
