/*
 * Adds interest-bill handling to a loan bill form. After binding, it shows the remaining
 * unwritten-off pre-paid interest. Before the pushtointerestbill operation, it checks bill status,
 * draw type, product and repayment way, and cancels the operation on any failure. After a
 * successful push, it opens a modal navigation form that carries the serialized bill; when that
 * form closes with data, it opens the batch interest form in a new tab. The callback ids chain
 * these steps: the modal uses CLOSE_BAKE_KEY_FILTER and the batch form uses CLOSE_BAKE_KEY_EXIST.
 */
package kd.tmc.cfm.formplugin.loanbill;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cfm.common.enums.BatchIntViewInfoEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 放款单表单插件
 */
public class LoanBillBatchEdit extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.loadUnWriteOffAmt();
    }

    /**
     * 加载放款单未核销金额
     */
    private void loadUnWriteOffAmt() {
        // The status comes from the show parameter, so a bill opened for creation skips the
        // calculation even before it is saved.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String entityName = this.getModel().getDataEntityType().getName();
        //fl_ 开头的单据及新增状态不计算期初剩余未核销额
        if (entityName.startsWith("fl_") || operationStatus == OperationStatus.ADDNEW) {
            return;
        }
        DynamicObject entity = getModel().getDataEntity();
        // The amount is computed from the whole bill entity with false as the second argument and
        // written through a helper, so that opening the bill does not mark the model as changed.
        BigDecimal noWriteOffPreInstAmt = LoanBillHelper.getNoWriteOffPreInstAmt(entity, false);
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "unwriteoffamt", noWriteOffPreInstAmt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the pushtointerestbill operation is validated here; every other operation passes
        // through unchanged.
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("pushtointerestbill", formOperate.getOperateKey())) {
            this.checkPushToInterestBill(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The navigation form opens only when the push succeeded, so a cancelled or failed push
        // shows nothing further.
        if (StringUtils.equals("pushtointerestbill", operateKey) && args.getOperationResult().isSuccess()) {
            this.openIntBatchEdit();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Acts only when the modal navigation form closes with non-null return data, which is
        // passed on as navparam; closing it empty does nothing.
        if (StringUtils.equals("CLOSE_BAKE_KEY_FILTER", evt.getActionId()) && null != evt.getReturnData()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            this.initShowParameter(parameter);
            parameter.setCustomParam("navparam", evt.getReturnData());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_EXIST"));
            this.getView().showForm(parameter);
        }
    }

    private void initShowParameter(FormShowParameter parameter) {
        // The target form id is resolved from the current form id with the loan kind, so each
        // loan-bill variant opens its own batch interest form.
        String formId = CfmBillCommonHelper.getFormIdByShowParameter(this.getView());
        BatchIntViewInfoEnum batchIntViewInfo = BatchIntViewInfoEnum.getInfoEnum(formId,"loan");
        parameter.setFormId(batchIntViewInfo.getFormId());
    }

    protected void openIntBatchEdit() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId("cfm_navigate_addnew");
        this.setSettleCenterInfo(parameter);
        // Reloads the bill by primary key as ifm_loanbill, whatever entity this form shows, and
        // serializes it into the loanbill parameter; the bill must exist there, since loanBills[0]
        // is read next.
        DynamicObject[] loanBills = TmcDataServiceHelper.load(new Object[]{this.getModel().getDataEntity().getPkValue()}, EntityMetadataCache.getDataEntityType("ifm_loanbill") );
        String dJson = DynamicObjectSerializeUtil.serialize(loanBills, EntityMetadataCache.getDataEntityType("ifm_loanbill"));
        boolean isPayIntByPlan = CfmContractBillHelper.isPayIntByPlan(loanBills[0]);
        parameter.setCustomParam("loanbill", dJson);
        parameter.setCustomParam("loanInt", true);
        parameter.setCustomParam("fromLoanBill", true);
        parameter.setCustomParam("isPayIntByPlan", isPayIntByPlan);
        BatchIntViewInfoEnum batchIntViewInfo = BatchIntViewInfoEnum.getInfoEnum(CfmBillCommonHelper.getFormIdByShowParameter(this.getView()),"loan");
        parameter.setCustomParam("formid", batchIntViewInfo.getFormId());
        // Closing this form calls closedCallBack with CLOSE_BAKE_KEY_FILTER, which leads to
        // opening the batch form.
        parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_FILTER"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss sc = new StyleCss();
        sc.setHeight("340px");
        parameter.getOpenStyle().setInlineStyleCss(sc);
        this.getView().showForm(parameter);
    }

    /**
     * Each failed check shows a notification and cancels the operation. Later checks still run
     * after a cancel, so more than one message can appear.
     */
    private void checkPushToInterestBill(BeforeDoOperationEventArgs args) {
        DynamicObject bizBill = this.getModel().getDataEntity();

        // Status, draw type and the interest plan are read from a fresh load of cfm_loanbill,
        // while the datasource used to choose messages comes from the form model.
        DynamicObject loanBillDO = TmcDataServiceHelper.loadSingle(bizBill.getPkValue(), "cfm_loanbill", "id,billstatus,drawtype,datasource,org,creditorg,creditortype,interest_entry,intstate,intway");
        String billstatus = loanBillDO.getString("billstatus");
        String billdrawtype = loanBillDO.getString("drawtype");
        AbstractBizResource bizResource = (new BizResourceFactory()).getBizResource(bizBill.getString("datasource"));

        // An audited bill is rejected only when its draw type is close-out or drawing; a bill in
        // any other status is always rejected.
        if (StringUtils.equals(billstatus, BillStatusEnum.AUDIT.getValue())) {
            if (StringUtils.equals(billdrawtype, DrawTypeEnum.CLOSEOUT.getValue()) || StringUtils.equals(billdrawtype, DrawTypeEnum.DRAWING.getValue())) {
                this.getView().showErrorNotification(bizResource.getLbLoanbillPushInterestBillError());
                args.setCancel(true);
            }
        } else {
            this.getView().showErrorNotification(bizResource.getLbPushInterestBillError());
            args.setCancel(true);
        }

        DynamicObject productFactory = (DynamicObject)this.getModel().getValue("productfactory");
        // A product factory with iscallint false blocks the push and skips the repayment checks;
        // an empty product factory moves on to them.
        if (EmptyUtil.isNoEmpty(productFactory) && !productFactory.getBoolean("iscallint")) {
            this.getView().showTipNotification(bizResource.getProductIsCallint());
            args.setCancel(true);
        } else {
            String repaymentWay = (String)this.getModel().getValue("repaymentway");
            // A repayment way for which isHbfx is true is always rejected.
            if (RepaymentWayEnum.isHbfx(repaymentWay)) {
                this.getView().showErrorNotification(bizResource.getLbDedxPushInterestBillError());
                args.setCancel(true);
            } else if ((RepaymentWayEnum.isBqhblsbq(repaymentWay) || RepaymentWayEnum.isDqhblsbq(repaymentWay)) && CfmContractBillHelper.isPayIntByPlan(loanBillDO)) {
                DynamicObjectCollection intPlanEntrys = loanBillDO.getDynamicObjectCollection("interest_entry");
                List<DynamicObject> intPlans = intPlanEntrys.stream().filter((i) -> {
                    return "0".equals(i.getString("intstate")) && InterestbillctgEnum.PAYINTERST.getValue().equals(i.getString("intway"));
                }).collect(Collectors.toList());
                if (intPlans.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("到期还本，利随本清和定期还本，利随本清，没有付息类型的付息/收息计划，不能付息/收息。", "LoanBillList_16", "tmc-cfm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }

        }
    }

    /**
     * Only an ifm_loanbill entity gets settlecenter, queried fresh by id, added to the custom
     * params; no match returns without adding it, and other entities get nothing.
     */
    private void setSettleCenterInfo(FormShowParameter showParameter) {
        String entityName = this.getModel().getDataEntityType().getName();
        Long id = (Long)this.getModel().getValue("id");
        if (entityName.equals("ifm_loanbill")) {
            DynamicObject ifmLoanBill = QueryServiceHelper.queryOne("ifm_loanbill", "settlecenter", new QFilter[]{new QFilter("id", "=", id)});
            if (EmptyUtil.isEmpty(ifmLoanBill)) {
                return;
            }

            showParameter.getCustomParams().put("settlecenter", ifmLoanBill.get("settlecenter"));
        }
    }
}
