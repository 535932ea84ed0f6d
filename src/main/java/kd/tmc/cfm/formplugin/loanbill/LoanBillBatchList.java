/*
 * Validates a batch interest-settlement push from a loan bill list before it runs, and after it
 * succeeds leads the user through a modal guide into a batch interest bill. For the
 * "pushtointerestbill" key, beforeDoOperation runs three checks in a fixed order, and each one
 * cancels by flagging the event args: per-bill rules (plus a creditor-type rule for
 * cfm_loanbill_b_l), pending change applications, and one settle center for ifm_loanbill. After
 * success, openIntBatchEdit serializes the eligible bills into the guide's custom params. When the
 * guide closes with data, closedCallBack opens the batch interest bill in a new tab, and closing
 * that tab refreshes the list. The two callback keys, CLOSE_BAKE_KEY_FILTER and
 * CLOSE_BAKE_KEY_EXIST, tie these steps together.
 */
package kd.tmc.cfm.formplugin.loanbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cfm.business.helper.LoanBillApplyHelper;
import kd.tmc.cfm.common.enums.BatchIntViewInfoEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class LoanBillBatchList extends AbstractTmcBillBaseList {

    /**
     * The dotted entries load the product's iscallint flag and the interest plan rows' intstate
     * and intway, which checkPush2interestBill reads without a second query.
     */
    private static final String LOAN_BILL_PROPS = String.join(",",  "id", "datasource", "billstatus", "drawtype", "confirmstatus",
            "productfactory", "creditortype", String.join(".", "productfactory", "iscallint"), "repaymentway",
            "org", "creditorg", "interest_entry", "interest_entry.intstate", "interest_entry.intway");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // All three checks run even after one has cancelled, so several notifications can appear;
        // only checkSameSettleCenter skips itself when the args are already cancelled.
        if (StringUtils.equals("pushtointerestbill", operateKey)) {
            checkPush2interestBill(args);
            isOnWayApply(args);
            checkSameSettleCenter(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals("pushtointerestbill", operateKey)) {
            // The guide opens only on success; srcFormId, the list's bill form id, later picks the
            // organisation label for the by-plan mismatch error.
            if (args.getOperationResult().isSuccess()) {
                ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
                String srcFormId = parameter.getBillFormId();
                openIntBatchEdit(srcFormId);
            }
        }
    }

    /**
     * Stops at the first bill with a product that disallows interest, an invalid confirm status, a
     * status other than audited, or a draw type of CLOSEOUT or DRAWING. The repayment-way failures
     * below cancel but keep looping, so later bills and checkBankLoan are still evaluated.
     */
    private void checkPush2interestBill(BeforeDoOperationEventArgs args) {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        DynamicObject[] loanBillDos = TmcDataServiceHelper.load("cfm_loanbill", LOAN_BILL_PROPS,
                new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
        for (DynamicObject loanBillDO : loanBillDos) {
            // The resource is chosen per bill from its datasource, so each message matches that
            // bill's source.
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(loanBillDO.getString("datasource"));
            String billstatus = loanBillDO.getString("billstatus");
            String drawtype = loanBillDO.getString("drawtype");
            DynamicObject productFactory = loanBillDO.getDynamicObject("productfactory");
            // A bill without a product factory skips this rule entirely.
            if (EmptyUtil.isNoEmpty(productFactory) && !loanBillDO.getBoolean(String.join(".", "productfactory", "iscallint"))) {
                this.getView().showTipNotification(bizResource.getProductIsCallint());
                args.setCancel(true);
                return;
            }
            if (!CfmBillCommonHelper.pushOpConfirmStatusValid(loanBillDO)) {
                this.getView().showTipNotification(bizResource.getConfirmStatusError());
                args.setCancel(true);
                return;
            }
            if (StringUtils.equals(billstatus, BillStatusEnum.AUDIT.getValue())) {
                if (StringUtils.equals(drawtype, DrawTypeEnum.CLOSEOUT.getValue()) ||
                        StringUtils.equals(drawtype, DrawTypeEnum.DRAWING.getValue())) {
                    this.getView().showErrorNotification(bizResource.getLbLoanbillPushInterestBillError());
                    args.setCancel(true);
                    return;
                } else {
                    String repaymentWay = loanBillDO.getString("repaymentway");
                    // Unlike the earlier failures there is no return here, so the loop goes on to
                    // the next bill.
                    if (RepaymentWayEnum.isHbfx(repaymentWay)) {
                        this.getView().showErrorNotification(bizResource.getLbDedxPushInterestBillError());
                        args.setCancel(true);
                    } else if ((RepaymentWayEnum.isBqhblsbq(repaymentWay) || RepaymentWayEnum.isDqhblsbq(repaymentWay))
                            && CfmContractBillHelper.isPayIntByPlan(loanBillDO)) {
                        //定期还本利随本清、到期还本利随本清且按计划付息时，需存在未处理的付息类型计划
                        DynamicObjectCollection intPlanEntrys = loanBillDO.getDynamicObjectCollection("interest_entry");
                        // Keeps plan rows with intstate "0" whose intway is PAYINTERST. For
                        // example, a bill whose two plan rows are both intstate "1" gives an empty
                        // list and is rejected.
                        List<DynamicObject> intPlans = intPlanEntrys.stream().filter(i -> ("0".equals(i.getString("intstate"))) &&
                                (InterestbillctgEnum.PAYINTERST.getValue().equals(i.getString("intway"))))
                                .collect(Collectors.toList());
                        if (intPlans.size() == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("到期还本，利随本清和定期还本，利随本清，没有付息类型的付息/收息计划，不能付息/收息。",
                                    "LoanBillList_16", "tmc-cfm-formplugin", new Object[0]));
                            args.setCancel(true);
                        }
                    }
                }
            } else {
                this.getView().showErrorNotification(bizResource.getLbPushInterestBillError());
                args.setCancel(true);
                return;
            }
        }
        // Reached only when the loop ends without a return. The boolean result is ignored because
        // cancellation is carried by args.
        checkBankLoan(args, loanBillDos);
    }

    private void isOnWayApply(BeforeDoOperationEventArgs args) {
        // Queries by the selected ids; only the first pending application's billno goes into the
        // message.
        DynamicObjectCollection onWayApplys = LoanBillApplyHelper.queryOnWayApplyByIds(getSelectedIdList());
        if (EmptyUtil.isNoEmpty(onWayApplys)) {
            this.getView().showTipNotification(ResManager.loadKDString("单据存在未审核或非已办理的变更单据%s，请先处理。", "LoanBillList_2", "tmc-cfm-formplugin", new Object[]{onWayApplys.get(0).getString("billno")}));
            args.setCancel(true);
        }
    }

    private void checkSameSettleCenter(BeforeDoOperationEventArgs args) {
        // Applies only to the ifm_loanbill list, as reported by the list control, and is skipped
        // once an earlier check has cancelled.
        if (args.isCancel() || !StringUtils.equals("ifm_loanbill", this.getFormId())) {
            return;
        }
        DynamicObjectCollection loanBills = QueryServiceHelper.query("ifm_loanbill", "settlecenter", new QFilter[]{new QFilter("id", "in", getSelectedIdList())});
        // Empty settle centers are filtered out. Centers 10, 10 and an empty one give a distinct
        // count of 1 and pass, while 10 and 20 give 2 and cancel.
        boolean existMultiSettleCenter = loanBills.stream()
                .filter(v -> EmptyUtil.isNoEmpty(v.get("settlecenter")))
                .map(d -> d.getLong("settlecenter")).distinct().count() > 1;
        if (existMultiSettleCenter) {
            this.getView().showTipNotification(ResManager.loadKDString("批量操作结息时结算中心需为同一个。", "LoanBillBatchList_7",
                    "tmc-cfm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 银团贷款只能选择同正常或同结算中心的
     */
    private boolean checkBankLoan(BeforeDoOperationEventArgs args, DynamicObject[] loanBills) {
        // The creditor-type rule applies only to the cfm_loanbill_b_l list; other lists always
        // return true.
        if (StringUtils.equals("cfm_loanbill_b_l", getFormId())) {
            boolean isAllSettleCenterLoan = isAllSettleCenterLoan(loanBills);
            if (!checkSameCreditorType(args, loanBills, isAllSettleCenterLoan)) return false;
        }
        return true;
    }

    private boolean checkSameCreditorType(BeforeDoOperationEventArgs args, DynamicObject[] loanBills, boolean isAllSettleCenterLoan) {
        // Fails only on a mix: not all bills are settle-center creditors, yet at least one is. For
        // example, types [SETTLECENTER, other] make allMatch false and noneMatch false, so the
        // push is cancelled. All-other or all-settle-center selections pass.
        if (!isAllSettleCenterLoan && !Arrays.stream(loanBills).noneMatch(d -> StringUtils.equals(d.getString("creditortype"), CreditorTypeEnum.SETTLECENTER.getValue()))) {
            this.getView().showTipNotification(ResManager.loadKDString("债权人需同时为结算中心或非结算中心。", "LoanBillBatchList_1",
                "tmc-cfm-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    private static boolean isAllSettleCenterLoan(DynamicObject[] loanBills) {
        return Arrays.stream(loanBills).allMatch(d -> StringUtils.equals(d.getString("creditortype"), CreditorTypeEnum.SETTLECENTER.getValue()));
    }

    /**
     * Reads the bill form id from the "billlistap" list control; every form-id comparison in this
     * class goes through it.
     */
    private String getFormId() {
        BillList billList = (BillList) this.getControl("billlistap");
        return billList.getBillFormId();
    }

    /**
     * 批量操作结息打开批量付息/收息引导页面
     */
    protected void openIntBatchEdit(String srcFormId) {
        // getLoanBills and isPayIntByPlan can throw TmcBizException, and both run before showForm,
        // so no guide opens when no bill is eligible or when the by-plan settings are mixed.
        FormShowParameter parameter = new FormShowParameter();
        setSettleCenterInfo(parameter);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId("cfm_navigate_addnew");
        DynamicObject[] loanBills = this.getLoanBills();
        // The bills are serialized with ifm_loanbill metadata whichever list started the push.
        String dJson = DynamicObjectSerializeUtil.serialize(loanBills, EntityMetadataCache.getDataEntityType("ifm_loanbill"));

        boolean isPayIntByPlan = isPayIntByPlan(loanBills, srcFormId);

        parameter.setCustomParam("loanbill", dJson);
        parameter.setCustomParam("loanInt", true);
        parameter.setCustomParam("fromLoanBill", true);
        parameter.setCustomParam("isPayIntByPlan", isPayIntByPlan);
        configBatchIntViewParam(parameter);

        // This key sends the guide's close to closedCallBack, which opens the batch interest bill.
        parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_FILTER"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss sc = new StyleCss();
        sc.setHeight("340px");
        parameter.getOpenStyle().setInlineStyleCss(sc);

        this.getView().showForm(parameter);
    }

    private void setSettleCenterInfo(FormShowParameter showParameter) {
        // Passes the settle center of the first returned row. When the query returns nothing, no
        // settlecenter param is set.
        if (this.getFormId().equals("ifm_loanbill")) {
            DynamicObjectCollection ifmLoanBills = QueryServiceHelper.query("ifm_loanbill", "settlecenter", new QFilter[]{new QFilter("id", "in", getSelectedIdList())});
            if (EmptyUtil.isEmpty(ifmLoanBills)) {
                return;
            }
            showParameter.getCustomParams().put("settlecenter", ifmLoanBills.get(0).get("settlecenter"));
        }
    }


    private void configBatchIntViewParam(FormShowParameter parameter) {
        BillList billList = (BillList) this.getControl("billlistap");
        String formId = billList.getBillFormId();
        // Maps the list's form id and "loan" to a BatchIntViewInfoEnum; that entry's form id is
        // handed to the guide as "formid".
        BatchIntViewInfoEnum batchIntViewInfo = BatchIntViewInfoEnum.getInfoEnum(formId, "loan");
        parameter.setCustomParam("formid", batchIntViewInfo.getFormId());
    }

    /**
     * 校验所选单据是否均按付息计划付息，部分按计划付息时不允许批量操作
     */
    private boolean isPayIntByPlan(DynamicObject[] loanBills, String srcFormId) {
        // Collects the ids of bills that pay by plan. For example, with 3 bills of which 2 pay by
        // plan, 0 < 2 < 3 and the method throws; 0 gives false and 3 gives true.
        List<Long> ids = new ArrayList<>(loanBills.length);
        for (DynamicObject loanBill : loanBills) {
            boolean isPayIntByPlan = CfmContractBillHelper.isPayIntByPlan(loanBill);
            if (isPayIntByPlan) ids.add(loanBill.getLong("id"));
        }
        if (ids.size() > 0 && ids.size() < loanBills.length) {
            String message = String.format(ResManager.loadKDString("所选单据%s组织的按付息计划付息的参数不一致，不能批量付息/收息。", "LoanBillBatchList_2", "tmc-cfm-formplugin", new Object[0]), getOrgName(srcFormId));
            throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{message});
        }
        return ids.size() == loanBills.length;
    }

    private String getOrgName(String srcFormId) {
        // The label names the organisation role in the mismatch message; any form id not listed,
        // such as cfm_loanbill_b_l, gets the borrower label.
        switch (srcFormId) {
            case "cim_invest_loanbill":
                return ResManager.loadKDString("债权人", "LoanBillBatchList_3", "tmc-cfm-formplugin", new Object[0]);
            case "cfm_loanbill_bond":
                return ResManager.loadKDString("发行人", "LoanBillBatchList_4", "tmc-cfm-formplugin", new Object[0]);
            case "ifm_loanbill":
                return ResManager.loadKDString("借款单位", "LoanBillBatchList_5", "tmc-cfm-formplugin", new Object[0]);
            default:
                return ResManager.loadKDString("借款人", "LoanBillBatchList_6", "tmc-cfm-formplugin", new Object[0]);
        }
    }

    /**
     * 获取符合要求的放款单
     * 已放款或已部分收回或已还清的放款单可以操作结息
     */
    protected DynamicObject[] getLoanBills() {
        // The repository narrows the selected ids to bills eligible for interest settlement. An
        // empty result throws, so callers always receive at least one bill.
        DynamicObject[] loanBills = LoanBillRepository.getLoanBillsByPayInt(getSelectedIdList().toArray());
        if (loanBills.length <= 0) {
            String message = ResManager.loadKDString("已放款或已部分收回或已还清的放款单可以操作结息。", "LoanBillBatchList_0",
                "tmc-cfm-formplugin", new Object[0]);
            throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{message});
        }
        return loanBills;
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        // Null return data means the guide closed without a result, so no batch bill opens.
        if (StringUtils.equals("CLOSE_BAKE_KEY_FILTER", evt.getActionId()) && null != evt.getReturnData()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            // Unlisted list form ids leave the form id unset on the parameter.
            initShowParameter(parameter);
            parameter.setCustomParam("navparam", evt.getReturnData());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_EXIST"));
            this.getView().showForm(parameter);
        } else if (StringUtils.equals("CLOSE_BAKE_KEY_EXIST", evt.getActionId())) {
            // Closing the batch interest bill tab refreshes the list so new bill states show.
            BillList billList = (BillList) this.getControl("billlistap");
            billList.refresh();
        }
    }

    private void initShowParameter(FormShowParameter parameter) {
        // The form id comes from the view's show parameter, not from the list control. Each list
        // maps to its batch interest form, which is also passed as the "formid" custom param.
        String formId = CfmBillCommonHelper.getFormIdByShowParameter(this.getView());
        switch (formId) {
            case "cfm_loanbill_b_l":
                parameter.setFormId("cfm_intbill_batch_b");
                parameter.setCustomParam("formid", "cfm_intbill_batch_b");
                break;
            case "cfm_loanbill_e_l":
                parameter.setFormId("cfm_intbill_batch_e");
                parameter.setCustomParam("formid", "cfm_intbill_batch_e");
                break;
            case "cim_invest_loanbill":
                parameter.setFormId("cfm_intbill_batch_invest");
                parameter.setCustomParam("formid", "cfm_intbill_batch_invest");
                break;
            case "cfm_loanbill_bond":
                parameter.setFormId("cfm_intbill_batch_bond");
                parameter.setCustomParam("formid", "cfm_intbill_batch_bond");
                break;
            case "ifm_loanbill":
                parameter.setFormId("ifm_intbill_batch_loan");
                parameter.setCustomParam("formid", "ifm_intbill_batch_loan");
                break;
        }
    }
}
