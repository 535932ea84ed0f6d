/*
 * Drives the edit form of loan initialization bills that are shown as bond bills, investment bills
 * or cfm bills, telling them apart by entity name or form id. registerListener wires F7 filters
 * for account-bank, reference-rate and financial-product fields, plus a row-click listener on the
 * loan entry. afterCreateNewData and afterBindData fill defaults, restrict combo items and
 * register mandatory fields. propertyChanged then sends each edited field to a handler that keeps
 * terms and dates consistent, recomputes the floating contract rate, or rebuilds the guarantee-use
 * sub-entry from a credit limit. Those handlers share only the data model and the page-cache key
 * cache_usebean. Import and the beforegenrepayplan operation reuse the same helpers.
 */
package kd.tmc.cfm.formplugin.initbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawWayEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.helper.FormParameterHelper;
import kd.tmc.cfm.common.helper.InitBillFormHelper;
import kd.tmc.cfm.common.helper.RateHelper;
import kd.tmc.cfm.common.property.InitBillProp;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.cfm.formplugin.loanbill.LoanBillFormHelper;
import kd.tmc.cfm.formplugin.resource.CfmFormResourceEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款初始化单据编辑界面插件
 *
 */
public class InitBillEdit extends AbstractBasePlugIn implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * Field list loaded from gm_guaranteeuse by getGuaranteeUseBills, joined with commas into one
     * select string. The dotted paths gcontract.amount and gcontract.currency must stay in this
     * list, because setSubGmEntry reads them from each loaded record.
     */
    protected final String[] GCPROPS = new String[]{
            "gcomment",
            "gcontract",
            "gamount",
            "gcontract.amount",
            "gcontract.currency",
            "gratio",
            "gexchrate",
            "gsrcbillid",
            "gsrcbilltype",
            "gdebtbalance"
    };
    /**
     * Keys that get this plugin as their BeforeF7SelectListener. Each key here also needs a case
     * in beforeF7Select, or its F7 opens unfiltered through the default branch. A key whose
     * control is absent on the current form is skipped by the null check in registerListener.
     */
    private static String[] BEFOREF7_PROPS = {"accountbank","loaneracctbank","referencerate","exreferencerate","loan_referencerate","finproduct","loadacctbank"};


    /**
     * Registration order is super first, then the loan-entry row-click listener, then the F7
     * listeners. Every key in BEFOREF7_PROPS is cast to BasedataEdit, so only basedata fields may
     * be added to that array.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initControlEvt();
        // 给指定字段注册过滤事件
        for (String prop : BEFOREF7_PROPS) {
            BasedataEdit control = (BasedataEdit)this.getControl(prop);
            if (control != null){
                control.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Routes by control key. The three account-bank keys pass the key on, because acctBankF7Evt
     * filters by a different organization for loaneracctbank and loadacctbank. The reference-rate
     * keys share one RateHelper filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "accountbank":
            case "loaneracctbank":
            case "loadacctbank":
                acctBankF7Evt(evt,key);
                break;
            case "referencerate":
            case "loan_referencerate":
            case "exreferencerate":
                RateHelper.referenceRateF7Evt(evt, this.getModel(),this.getView());
                break;
            case "finproduct":
                finproductF7Evt(evt);
                break;
            default: break;
        }
    }

    /**
     * Currency is defaulted first so the branches below run with a currency already set. Only the
     * first matching branch runs. The bond and cfm checks test the entity name, while the invest
     * check tests the form id, so an invest form over another entity still reaches the second
     * branch.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 自动带出默认币别
        defaultCurrency();
        // 自动设置数据来源、借款类型、利率类型
        if ("cfm_initbill_bond".equals(this.getModel().getDataEntityType().getName())) { // 业务单据
            this.getModel().setValue("datasource", DataSourceEnum.BOND.getValue());
            this.getModel().setValue("loantype", LoanTypeEnum.BOND.getValue());
            this.getModel().setValue("bondtype", "fixedratebond");
            this.getModel().setValue("interesttype", InterestTypeEnum.FIXED.getValue());

        } else  if ("cim_invest_initbill".equals(this.getView().getFormShowParameter().getFormId())) {
            this.getModel().setValue("datasource", DataSourceEnum.INVEST.getValue());
            // A loan type already present on the new bill is kept. Only an empty value falls back
            // to the EC value.
            String defLoanType = (String)this.getModel().getValue("loantype");
            if (EmptyUtil.isEmpty(defLoanType)){
                defLoanType = BizTypeEnum.EC.getValue();
            }
            this.getModel().setValue("loantype",defLoanType);
            this.getModel().setValue("debtortype", CreditorTypeEnum.CUSTOM.getValue());

        } else if ("cfm_initbill".equals(this.getModel().getDataEntityType().getName())) {  // 业务单据
            this.getModel().setValue("datasource", DataSourceEnum.CFM.getValue());
            // The cfm bill derives its default loan type from the business types in the form
            // parameters. LOAN or SL is tested first, so when both groups are enabled the bill
            // starts as LOAN. When neither group is enabled, the empty value is written back
            // unchanged.
            String defLoanType = (String)this.getModel().getValue("loantype");
            if (EmptyUtil.isEmpty(defLoanType)) {
                // 根据业务参数判断借款类型
                Set<String> biztypes = FormParameterHelper.getBizTypes(this.getView());
                if (biztypes.contains(BizTypeEnum.LOAN.getValue()) || biztypes.contains(BizTypeEnum.SL.getValue())) {
                    defLoanType = BizTypeEnum.LOAN.getValue();
                } else if (biztypes.contains(BizTypeEnum.EC.getValue()) || biztypes.contains(BizTypeEnum.ENTRUST.getValue())) {
                    defLoanType = BizTypeEnum.EC.getValue();
                }
            }
            this.getModel().setValue("loantype", defLoanType);
            // The creditor type follows the default loan type: BANK for LOAN or SL, INNERUNIT for
            // EC or ENTRUST. Any other loan type leaves creditortype untouched.
            if (BizTypeEnum.LOAN.getValue().equals(defLoanType) || BizTypeEnum.SL.getValue().equals(defLoanType)) {
                this.getModel().setValue("creditortype", CreditorTypeEnum.BANK.getValue());
            }
            if (BizTypeEnum.EC.getValue().equals(defLoanType) || BizTypeEnum.ENTRUST.getValue().equals(defLoanType)) {
                this.getModel().setValue("creditortype", CreditorTypeEnum.INNERUNIT.getValue());
            }

        }
    }

    /**
     * After a copy, a bill whose interest type passes InterestTypeEnum.isAgree is reset to the
     * fixed type. All other interest types are carried over from the copied bill unchanged.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        String interestType = (String)this.getModel().getValue("interesttype");
        if (InterestTypeEnum.isAgree(interestType)) {
            this.getModel().setValue("interesttype", InterestTypeEnum.FIXED.getValue());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW != opStatus
                && "cfm_initbill".equals(this.getModel().getDataEntityType().getName())) {
            // 初始化借款类型可输入项
            String loanType = (String) this.getModel().getValue("loantype");
            // Runs only for cfm_initbill and outside VIEW status. The loan-type combo is narrowed
            // first. Then a bank-loan value on an EC or ENTRUST configuration without the bank
            // groups is changed to LINKLEND, because the narrowed EC list offers only LINKLEND and
            // ENTRUSTLOAN.
            this.initLoanTypeCombo();
            if(!this.isBankLoan() && this.isECLoan()){
                // 对内借款时，银行借款类型改为对内借款
                if (LoanTypeEnum.isBankLoan(loanType)) {
                    loanType = LoanTypeEnum.LINKLEND.getValue();
                }
            }
            // The value is written back through the helper rather than setValue, so this alignment
            // on bind does not run loanTypeChgEvt, which would clear finproduct and isclientloan.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "loantype", loanType);
            // 初始化债权人类型可输入项
            this.initCreditorTypeCombo();
        }

        // For every non-bond loan type, bind re-registers the same mandatory markers that field
        // edits maintain, so a reopened bill shows them too. initPayWayComb runs for bond bills as
        // well.
        if (!BizTypeEnum.BOND.getValue().equals(this.getModel().getValue("loantype"))) {

            TmcViewInputHelper.registerMustInput(this.getView(), true
                    , new String[] {"interesttype","basis","repaymentway"});
            this.registerMustInputByInterestType();
            this.registerMustInputByAdustStyle();
            // 初始化利息支付还款计划必录字段
            this.registerMustInputByRepaymentway();
        }
        // 根据利率、利率类型初始化还款方式可选项
        this.initPayWayComb();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // With loan rows present, the summary titles are built for the current row. Without rows,
        // the repayment and guarantee fieldsets are hidden, since they hold sub-entries of a loan
        // row.
        if (this.getModel().getEntryEntity("loanentry").size() > 0) {
            // 显示当前放款行的子分录汇总标题
            int rowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
            this.showSubEntrySummary(rowIndex);
        } else {
            this.getView().setVisible(false, new String[]{"fs_rp"});
            this.getView().setVisible(false, new String[] {"fs_gc"});
        }
    }

    /**
     * 录入校验
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // verifyInput may cancel the post-back, and then the new value never reaches the model or
        // propertyChanged.
        Control source = (Control)e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        // 校验输入
        this.verifyInput(key, value, e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change-set entry is read. For header fields the row index is negative,
        // and termChgEvt, endDateChgEvt and startDateChgEvt use that to choose between the header
        // branch and the loan-entry branch.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newVal = e.getChangeSet()[0].getNewValue();
        String key = e.getProperty().getName();

        switch (key) {
            case "loantype":// 借款类型
                this.loanTypeChgEvt();
                break;
            case "interesttype":// 利率类型
                this.registerMustInputByInterestType();
                // With the renewal flag on, the renewal interest type follows the new contract
                // interest type, matching what setDefaultIsExtend does when the flag itself
                // changes.
                if ((Boolean)this.getModel().getValue("isextend")) { // 是否延期
                    this.getModel().setValue("renewalinteresttype", this.getModel().getValue("interesttype"));
                }
                // A new interest type resets the floor rate to zero without going through the
                // floorrate case. setContractInterestRate then recomputes the rate once with that
                // zero floor, and it does nothing for non-float types.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "floorrate", BigDecimal.ZERO);
                this.setContractInterestRate();
                break;
            case "repaymentway":// 还款方式
                this.repaymentwayChgEvt();
                break;
            case "rateadjuststyle":// 利率调整方式
                this.registerMustInputByAdustStyle();
                break;
            case "term":// 期限
            case "loanterm":
                this.termChgEvt(rowIndex);
                break;
            case "enddate":// 合同结束日期
            case "expiredate":
                this.endDateChgEvt(rowIndex);
                break;
            case "startdate":// 合同开始日期
                this.startDateChgEvt(rowIndex);
                this.setContractInterestRate();
                break;
            case "startinstdate":// 起息日期
                this.startDateChgEvt(rowIndex);
                this.setContractInterestRate();
                // The receive date is copied from the interest start date only when empty. The
                // receivedate case below does the reverse, so whichever date is entered first
                // fills the other.
                if (EmptyUtil.isEmpty(this.getModel().getValue("receivedate",rowIndex))) {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "receivedate", newVal, rowIndex);
                }
                break;
            case "currency":
                this.changeCurrency();
                break;
            case "renewalexpiredate": // 续贷后，结束日期
                this.changeRenewalDate(newVal);
                break;
            case "islimitclause":
                // 是否限制性条款
                Boolean isLimitClause = (Boolean)newVal;
                // Unticking the restrictive-clause flag clears its explanation, so no explanation
                // is kept for a clause the bill no longer has.
                if (!isLimitClause) {
                    this.getModel().setValue("limitclauseexplain", "");
                }
                break;
            case "drawamount"://清空授信额度和信用/保证的非折算授信额度
                // A changed draw or credit amount drops the row's credit limit through
                // clearCredit. Clearing creditlimit through setValue can then reach the
                // creditlimit case, which removes the guarantee rows that limit brought in.
                this.clearCredit(rowIndex);
                break;
            case "creditamount"://清空授信额度
                this.clearCredit(rowIndex);
                break;
            case "loaddate": // 放款日期
                this.showSubEntrySummary(rowIndex);
                break;
            // Mirror of the startinstdate case: an empty interest start date takes the receive
            // date, written through the helper instead of setValue.
            case "receivedate":// 收款日期
                // 如果起息日期未录时，取收款日期。
                if (EmptyUtil.isEmpty(this.getModel().getValue("startinstdate"))) {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "startinstdate", newVal, rowIndex);
                }
                break;
            case "creditlimit":
                DynamicObject creditLimit = (DynamicObject) newVal;
                if (EmptyUtil.isEmpty(creditLimit) ) {
                    this.clearCredit(rowIndex);
                    // 若是授信额度清空，则清空担保使用当时带出的担保合同分录
                    this.removeAutoShowSubRow(rowIndex);
                    return;
                }
                // 放款分录带出授信额度信息
                this.setGmEntry(creditLimit,rowIndex);
                break;
            case "isloanextend":
                // A row marked as extended takes the header renewal end date as its own expiry.
                // Unmarking the row clears it.
                Boolean isLoanExtend = (Boolean) newVal;
                if(isLoanExtend){
                    this.getModel().setValue("loanexpiredate", this.getModel().getValue("renewalexpiredate"), rowIndex);
                }else{
                    this.getModel().setValue("loanexpiredate", null, rowIndex);
                }
                break;
            case "isextend":
                // 设置放款分录是否续贷 = 续贷标识，续贷利率类型同步合同利率类型
                this.setDefaultIsExtend((Boolean) newVal);
                break;
            case "creditor":// 债权人
                this.creditorChgEvt();
                break;
            case "debtor":// 债务人
                this.debtorChgEvt();
                break;
            case "loanrateadjuststyle": //利率调整方式触发事件
                this.loanRateAdjustStyleEvt(rowIndex);
                break;
            case "interestrate":
                this.initPayWayComb();
                // A zero rate counts as no rate here. The interest settlement plan helper gets
                // that flag, and zero also clears floatingratio and overrate, which only make
                // sense against a nonzero rate.
                boolean isNot0Rate = BigDecimal.ZERO.compareTo((BigDecimal) this.getModel().getValue("interestrate")) != 0;
                LoanBillFormHelper.setInterestSettledPlan(this.getModel(), this.getView(), isNot0Rate);
                if (!isNot0Rate) {
                    this.getModel().setValue("floatingratio", null);
                    this.getModel().setValue("overrate", null);
                }
                break;
            case "accountbank":
                this.acctbankChgEvt();
                break;
            case "loaneracctbank":
                this.acctbankChgEvt();
                break;
            case "settleintmode": // 计息方式
                this.settlementChangeEvent();
                break;
            case "referencerate":// 参考利率
            case "ratefloatpoint":// 利率浮动点
            case "ratesign":// 利率正负
            case "floorrate": // 利率下浮比例
                this.setContractInterestRate();
                break;
            case "overratetype": // 逾期利率类型 = 百分比时清空逾期利率，否则清空浮动比例
                String overRateType = (String)newVal;
                // Only one overdue measure is kept. The percent type clears the fixed overdue
                // rate, and any other type clears the floating ratio.
                if ("percent".equals(overRateType)) {
                    this.getModel().setValue("overrate", null);
                } else {
                    this.getModel().setValue("floatingratio",null);
                }
                break;
            default: break;
        }

    }

    /**
     * @Desc 计息方式变更事件
     */
    private void settlementChangeEvent() {
        // 计息方式处理
        String settleMode = (String)this.getModel().getValue("settleintmode");
        // The interest settlement plan is mandatory only for the gdpljx mode. Under every other
        // mode it is also emptied, so no plan survives that the mode does not use.
        boolean isGdpljx = SettleIntModeEnum.isGdpljx(settleMode);
        TmcViewInputHelper.registerMustInput(this.getView(),isGdpljx,new String[]{"interestsettledplan"});
        if (!isGdpljx) {
            this.getModel().setValue("interestsettledplan",null);
        }
    }

    /**
     * @Desc 放款分录是否续贷同步续贷标识
     */
    private void setDefaultIsExtend(boolean isExtend) {
        // Each row is written with setValue rather than a silent helper, so the row-level
        // isloanextend handling applies to every row. A row turned on takes the renewal end date,
        // and a row turned off loses its loan expiry date.
        int entryRowCount = this.getModel().getEntryRowCount("loanentry");
        for(int i=0;i < entryRowCount;i++){
            this.getModel().setValue("isloanextend", isExtend, i);
        }
        // 续贷利率类型同步合同利率类型
        this.getModel().setValue("renewalinteresttype",this.getModel().getValue("interesttype"));

    }

    /**
     * 利率调整方式触发事件
     * @param rowIndex
     */
    private void loanRateAdjustStyleEvt(int rowIndex) {
        // 重置调整日期、调整频率、调整周期
        this.getModel().setValue("loanrateadjustdate", null, rowIndex);
        // The adjust date, type and cycle belong to the previous adjust style, so all three are
        // cleared on the same row.
        this.getModel().setValue("loanrateadjusttype", null, rowIndex);
        this.getModel().setValue("loanrateadjustcycle", null, rowIndex);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate)args.getSource();
        String opKey = operate.getOperateKey();

        // Generating a repayment plan needs a current loan row, because the plan belongs to one
        // draw. A negative index means no row is current, and the operation is cancelled with an
        // error.
        if ("beforegenrepayplan".equals(opKey)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
            if (rowIndex < 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("必须选择一行提款/放款/发行信息。", "InitBillEdit_1", "tmc-cfm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject currRowInfo = this.getModel().getEntryRowEntity("loanentry", rowIndex);
            // The row's seq is passed as the confirm dialog's custom value. confirmCallBack does
            // not read it, and it regenerates from the model's current state.
            String selectSeq = currRowInfo.get("seq") + "";
            DynamicObjectCollection repayPlans = currRowInfo.getDynamicObjectCollection("repaysubentry");

            // With an existing plan, generation is deferred until the user confirms the overwrite.
            // The wording depends only on whether the entity is ifm_initbill. Without a plan,
            // generation runs at once.
            if (EmptyUtil.isNoEmpty(repayPlans)) {
                String entityName = this.getModel().getDataEntityType().getName();
                String msg;
                if ("ifm_initbill".equals(entityName)) {
                    msg = ResManager.loadKDString("将覆盖已有本金收回计划重新生成，确定继续操作吗？", "InitBillEdit_4"
                            , "tmc-cfm-formplugin", new Object[0]);
                } else {
                    msg = ResManager.loadKDString("将覆盖已有还款计划重新生成，确定继续操作吗？",
                            "InitBillEdit_3", "tmc-cfm-formplugin", new Object[0]);
                }
                this.getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirm_genrepayplan_callback"), new HashMap(), selectSeq);
            } else {
                // 自动生成还款计划
                InitBillFormHelper.handleAutoGenRepayPlan(this.getModel(),this.getView());
            }
        }

    }

    //还款计划信息确定执行后的逻辑
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer to the overwrite dialog raised in beforeDoOperation leads to
        // regeneration. No and other callbacks are ignored.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && callBackId.equals("confirm_genrepayplan_callback")) {
            // 自动生成还款计划
            InitBillFormHelper.handleAutoGenRepayPlan(this.getModel(),this.getView());
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (e.getEntryProp().getName().equals("loanentry")) {
            // An insert row of -1 is treated as an append, so the defaults go to the last row.
            int rowIndex = e.getInsertRow();
            if (rowIndex == -1) {
                rowIndex = this.getModel().getEntryRowCount("loanentry") -1;
            }
            // 默认提款日期、提款金额、合同到期日、利率
            this.getModel().setValue("loaddate", this.getModel().getValue("startdate"), rowIndex);
            this.getModel().setValue("startinstdate", this.getModel().getValue("startdate"), rowIndex);
            // The draw amount is prefilled with the contract amount only for the ONCE draw way,
            // where one draw takes the whole amount. Other draw ways leave it for the user.
            if (DrawWayEnum.ONCE.getValue().equals((String)this.getModel().getValue("drawway"))) {
                this.getModel().setValue("drawamount", this.getModel().getValue("amount"), rowIndex);
            }
            this.getModel().setValue("expiredate", this.getModel().getValue("enddate"), rowIndex);
            this.getModel().setValue("loanrate", this.getModel().getValue("interestrate"), rowIndex);
            Boolean isExtend = (Boolean) this.getModel().getValue("isextend");
            this.getModel().setValue("isloanextend", isExtend, rowIndex);
            if(isExtend){
                this.getModel().setValue("loanexpiredate", this.getModel().getValue("renewalexpiredate"), rowIndex);
            }
            // Bond bills keep only the loanrate copied above. Other bills under a float type copy
            // the header sign, float point and floor into the row. Under any other type they copy
            // the fixed rate again.
            if (!"cfm_initbill_bond".equals(this.getModel().getDataEntityType().getName())) {
                if (InterestTypeEnum.FLOAT.getValue().equals(this.getModel().getValue("interesttype"))) {
                    this.getModel().setValue("loanratesign", this.getModel().getValue("ratesign"), rowIndex);
                    this.getModel().setValue("loanratefloatpoint", this.getModel().getValue("ratefloatpoint"), rowIndex);
                    this.getModel().setValue("loanfloorrate", this.getModel().getValue("floorrate"), rowIndex);
                }
                else {
                    this.getModel().setValue("loanrate", this.getModel().getValue("interestrate"), rowIndex);
                }
            }
            // The invest form fills the row account from the lender's account, and every other
            // form fills it from accountbank. This mirrors the organization choice in
            // acctBankF7Evt.
            if("cim_invest_initbill".equals(this.getView().getFormShowParameter().getFormId())){
                this.getModel().setValue("loadacctbank", this.getModel().getValue("loaneracctbank"), rowIndex);
            }else {
                this.getModel().setValue("loadacctbank", this.getModel().getValue("accountbank"), rowIndex);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();

        // When the first repayment row is added to the current loan row under the ONCE draw way,
        // it takes that row's expiry date and draw amount, the usual values for a single
        // repayment. Later rows and other draw ways get no defaults.
        if ("newsentry".equals(opKey)) {
            int entryIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
            int rowIndex = this.getModel().getEntryCurrentRowIndex("repaysubentry");
            // 新增第一行还款计划，设置对应提款信息的提款到期日、提款金额
            if (rowIndex == 0) {
                if (DrawWayEnum.ONCE.getValue().equals((String)this.getModel().getValue("drawway"))) {
                    this.getModel().setValue("exrepaymentdate", this.getModel().getValue("expiredate", entryIndex), rowIndex);
                    this.getModel().setValue("exdrawamount", this.getModel().getValue("drawamount", entryIndex), rowIndex);
                }
            }
        }

        // The repayment sub-entry is refreshed only after a save whose validation succeeded.
        if ("save".equals(opKey) && args.getOperationResult().getValidateResult().isSuccess()) {
            // 保存成功后刷新还款计划分录
            this.getView().updateView("repaysubentry");
        }

    }

    /**
     * 导入后重新算期限
     * @param e
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // 合同期限：计算合同开始结束日期间隔
        Date startDate = (Date)this.getModel().getValue("startdate");
        // Imported rows do not pass through propertyChanged, so terms are rebuilt here. The header
        // term is the year-month-day difference of the contract dates, set only when both dates
        // are present.
        Date endDate = (Date)this.getModel().getValue("enddate");
        if (!EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", DateUtils.getDiff_ymd(startDate, endDate));
        }

        // 放款信息
        DynamicObjectCollection loanEntry = this.getModel().getEntryEntity("loanentry");
        // An import without loan rows stops after the header term.
        if (EmptyUtil.isEmpty(loanEntry)) {
            return;
        }
        for (int i = 0; i < loanEntry.size(); i++) {
            DynamicObject parentRow = loanEntry.get(i);
            Date lstartDate = parentRow.getDate("startinstdate");
            Date lendDate = parentRow.getDate("expiredate");
            // Loan-row terms are set directly on the row object, not through the model. Guarantee
            // rows are then generated from credit limits before the imported rows are calibrated;
            // the calibration skips the generated rows, which already hold their own values.
            if (!EmptyUtil.isAnyoneEmpty( lstartDate, lendDate ) ) {
                // 设置期限
                parentRow.set("loanterm", DateUtils.getDiff_ymd(lstartDate, lendDate));
            }
            // 根据授信额度自动带出担保使用信息
            this.dealGmEntryAutoShow(parentRow,i);
            // 校准导入的担保使用分录
            this.dealGmEntryImport(parentRow);
        }

    }

    // 非债券、非银团借款时按放款行的授信额度带出担保使用信息，否则按投资者/银团成员分录的授信额度带出
    private void dealGmEntryAutoShow(DynamicObject parentRow,int rowIndex) {
        // Ordinary loans use the row's own credit limit. Bond and syndicated loans take limits
        // from their investor or syndicate entries instead. A row without a limit gets no
        // generated guarantee rows.
        String loanType = (String) this.getModel().getValue("loantype");
        if(!LoanTypeEnum.isBond(loanType) && !LoanTypeEnum.isBanksLoan(loanType)){
            DynamicObject creditLimit = parentRow.getDynamicObject("creditlimit");
            if (EmptyUtil.isEmpty(creditLimit)) {
                return;
            }
            this.setGmEntry(creditLimit,rowIndex);
        }else {
            this.setGmSubEntryWhenImportSloan(parentRow,loanType,rowIndex);
        }
    }


    /**
     * @desc :导入后校准担保使用分录的金额、比例、担保合同信息、债权人信息及汇率
     *
     * @param parentRow
     */
    private void dealGmEntryImport(DynamicObject parentRow) {
        // Recomputes each imported guarantee row from the row's draw amount. Rows marked
        // gcreditguarantee, generated rows (gautoshow) and rows without a contract are left as
        // they are. The creditor fields are overwritten from the header for every remaining row.
        DynamicObjectCollection gmSubEntry = parentRow.getDynamicObjectCollection("gmsubentry");
        if (EmptyUtil.isEmpty(gmSubEntry)) {
            return;
        }
        String curCreditorType = (String)this.getModel().getValue("creditortype");
        Object creditorObj = this.getModel().getValue("creditor");
        Long curCreditor = creditorObj != null ? Long.valueOf(Long.parseLong(creditorObj.toString())) : null;
        String creditorText = (String)this.getModel().getValue("textcreditor");
        DynamicObject bizCurrency = (DynamicObject)this.getModel().getValue("currency");
        BigDecimal drawAmt = parentRow.getBigDecimal("drawamount");
        for (DynamicObject subRow : gmSubEntry) {
            // Rows flagged gcreditguarantee by setCreditGuarantee keep their imported amount,
            // ratio and rate, since the loop skips them before any recalculation; generated rows
            // keep the member-based values setSubGmEntry gave them.
            if(subRow.getBoolean("gcreditguarantee") || subRow.getBoolean("gautoshow")){
                continue;
            }
            DynamicObject gmContract = subRow.getDynamicObject("gcontract");
            if (EmptyUtil.isEmpty(gmContract)) {
                continue;
            }
            BigDecimal gamount = subRow.getBigDecimal("gamount");
            BigDecimal gratio = subRow.getBigDecimal("gratio");
            // 有担保金额时按金额计算比例，否则有比例时按比例计算金额
            if (EmptyUtil.isNoEmpty(gamount)){
                // Amount takes priority over ratio. The ratio is the amount as a percentage of the
                // draw amount at scale 2, half up. For example, an amount of 250 against a draw of
                // 1000 gives 25.00.
                subRow.set("gratio", gamount.multiply(Constants.ONE_HUNDRED).divide(drawAmt, 2, BigDecimal.ROUND_HALF_UP));
            }
            else if (EmptyUtil.isNoEmpty(gratio)) {
                // With no amount but a ratio, the amount is draw times ratio over 100, rounded to
                // the bill currency's amtprecision, or to scale 10 when the bill has no currency.
                // For example, 1000 at 30 gives 300 at precision 2.
                subRow.set("gamount", drawAmt.multiply(gratio).divide(Constants.ONE_HUNDRED, bizCurrency != null ? bizCurrency.getInt("amtprecision") : 10, BigDecimal.ROUND_HALF_UP));
            }
            // 设置担保合同信息
            DynamicObject gmCurrency = gmContract.getDynamicObject("currency");
            subRow.set("gcontractcurrency",gmCurrency);
            subRow.set("gcontractamount",gmContract.getBigDecimal("amount"));
            subRow.set("gcreditortype",curCreditorType);
            subRow.set("gcreditor",curCreditor);
            subRow.set("gcreditortext",creditorText);

            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            // The exchange rate is handled only when organization, bill currency and contract
            // currency are all present. Matching currency ids give a rate of 1.
            if(org != null && gmCurrency != null && bizCurrency != null){
                // 表体默认汇率
                // 若业务单据币别与担保合同币别相同，则汇率为1。
                if (bizCurrency.getLong("id") == gmCurrency.getLong("id")) {
                    subRow.set("gexchrate",BigDecimal.ONE);
                } else {
                    // A nonzero imported exchange rate is kept. Because this is the last step of
                    // the loop, continue skips only the rate lookup.
                    if ( EmptyUtil.isNoEmpty(subRow.getBigDecimal("gexchrate"))) {
                        // 已经有汇率，不重复设置汇率
                        continue;
                    }
                    // The rate converts from the bill currency to the contract currency for the
                    // bill's organization on the current date.
                    BigDecimal exchangeRate = TmcBusinessBaseHelper.getExchangeRate(bizCurrency.getLong("id"), gmCurrency.getLong("id"), org.getLong("id"), DateUtils.getCurrentDate() );
                    subRow.set("gexchrate",exchangeRate);
                }
            }
        }
    }

    // 债券、银团借款按投资者/银团成员分录的授信额度带出担保使用信息
    private void setGmSubEntryWhenImportSloan(DynamicObject parentRow, String loanType, int rowIndex) {
        // An empty loan type stops processing. Otherwise the loan type picks the member entry and
        // its credit-limit field.
        if(EmptyUtil.isEmpty(loanType)){
            return;
        }
        boolean isBond = LoanTypeEnum.isBond(loanType);
        String entry = isBond ? "investor_entry" : "banksyndicate_entry";
        String limitField = isBond ? "e_vrcreditlimit" : "e_creditlimit";
        // Bond investors are an entry of each loan row. Syndicate members are a header entry, so
        // for syndicated loans every loan row is processed against the same member list.
        DynamicObjectCollection slEntry = isBond ? parentRow.getDynamicObjectCollection(entry) :
                this.getModel().getEntryEntity(entry);
        for (DynamicObject slRow : slEntry) {
            DynamicObject creditLimit = slRow.getDynamicObject(limitField);
            if (EmptyUtil.isEmpty(creditLimit)) {
                continue;
            }
            // Members without a credit limit, or whose limit yields no guarantee-use records after
            // filtering, add nothing. Every other member appends its own set of rows to loan row
            // rowIndex.
            DynamicObject[] useBills = this.getGuaranteeUseBills(creditLimit);
            if (EmptyUtil.isEmpty(useBills)) {
                continue;
            }
            this.setSubGmEntry(useBills,rowIndex, loanType, slRow);
        }
    }

    /**
     * 获取担保使用信息记录
     * @param creditLimit
     * @return
     */
    private  DynamicObject[] getGuaranteeUseBills(DynamicObject creditLimit) {
        // Loads the guarantee-use records whose source bill is this credit limit, ordered by id.
        QFilter idFilter = new QFilter("gsrcbillid", "=", creditLimit.getPkValue());
        DynamicObject[] useBills = TmcDataServiceHelper.load("gm_guaranteeuse", String.join(",",GCPROPS), new QFilter[]{idFilter},"id");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // 只保留担保合同在可用担保合同范围内的使用记录
        DynamicObjectCollection guaconBills = GuaranteeUseHelper.getGuaconBills(creditLimit.getLong("id"), org != null ? Long.valueOf(org.getLong("id")) : null);
        // Keeps only records whose guarantee contract is among those GuaranteeUseHelper returns
        // for this limit and the bill's organization, or for a null organization when the bill has
        // none. Records without a contract are dropped.
        Set<Long> guaconIds = guaconBills.stream().map(o -> o.getLong("gcontract")).collect(Collectors.toSet());
        // 去掉对应的担保合同不在guaconIds中的使用记录
        useBills = Arrays.stream(useBills).filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("gcontract"))
                && guaconIds.contains(o.getDynamicObject("gcontract").getLong("id"))).toArray(DynamicObject[]::new);
        return useBills;
    }

    /**
     * 根据使用记录，带出金额=放款信息.提款金额 * 占比 * 授信额度占比/100
     * @param gcBills
     * @param rowIndex
     * @param loanType
     * @param slRow
     */
    private void setSubGmEntry(DynamicObject[] gcBills,int rowIndex, String loanType
            , DynamicObject slRow) {
        // The credit ratio starts at 1. When the page cache holds a serialized
        // CreditLimitF7ResBean under cache_usebean, its percentage is used instead, divided by
        // 100. For example, a cached 50 scales every ratio and amount by 0.5.
        BigDecimal creditRatio = BigDecimal.ONE; // 授信额度占比
        // 有缓存的授信额度占比时，按比例计算带出金额
        String useBeanStr = this.getPageCache().get("cache_usebean");
        if (EmptyUtil.isNoEmpty(useBeanStr)) {
            CreditLimitF7ResBean res = SerializationUtils.fromJsonString(useBeanStr, CreditLimitF7ResBean.class);
            creditRatio = res.getCreditRatio().divide(Constants.ONE_HUNDRED);
        }
        // The total is the sum of the records' ratios scaled by the credit ratio. It decides
        // whether the last row takes the remainder.
        BigDecimal ratioTotal = Arrays.stream(gcBills).map(r -> r.getBigDecimal("gratio"))
                .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
        ratioTotal = ratioTotal.multiply(creditRatio);
        BigDecimal gAmountTotal = BigDecimal.ZERO; // 金额合计，用于最后一笔情况
        DynamicObject entryRow = this.getModel().getEntryRowEntity("loanentry", rowIndex);
        String creditorType = (String)this.getModel().getValue("creditortype");
        Object creditorObj = this.getModel().getValue("creditor");
        Long creditor = creditorObj != null ? Long.valueOf(Long.parseLong(creditorObj.toString())) : null;
        String creditorText = (String)this.getModel().getValue("textcreditor");
        // By default the amount base is the loan row's draw amount and the creditor comes from the
        // header. slRow is read only in the bond and syndicated branches below, so setGmEntry can
        // pass null.
        BigDecimal entryDrawAmt = entryRow.getBigDecimal("drawamount");
        // 债券、银团借款则取投资者/银团成员分录的金额和债权人信息
        if (LoanTypeEnum.isBond(loanType)) {
            // For bonds the base amount is the investor's invested amount and the creditor is the
            // investor.
            entryDrawAmt = slRow.getBigDecimal("e_investamount");
            creditorType = slRow.getString("e_investortype");
            creditor = slRow.getLong("e_investorid");
            creditorText = slRow.getString("e_investorname");
        }
        // For syndicated loans the base amount is the member's share, the creditor type is the
        // member's bank role, and the creditor is the member bank, or null when the member has no
        // bank.
        if (LoanTypeEnum.isBanksLoan(loanType)) {
            entryDrawAmt = slRow.getBigDecimal("e_shareamount");
            creditorType = slRow.getString("e_bankrole");
            DynamicObject bank = slRow.getDynamicObject("e_bank");
            creditor = bank != null ?  Long.valueOf(bank.getLong("id")) : null;
            creditorText = bank != null ?  bank.getString("name") : null;
        }
        // Rows are appended to the loan row's guarantee sub-entry. Existing rows stay, so any
        // replacement must happen before this call, as setGmEntry does.
        DynamicObjectCollection gmSubEntry = entryRow.getDynamicObjectCollection("gmsubentry");
        for (int i = 0; i < gcBills.length; i++) {
            DynamicObject gcEntry = gmSubEntry.addNew();
            DynamicObject row = gcBills[i];
            gcEntry.set("gcontract",row.getDynamicObject("gcontract"));

            // When the scaled ratios total exactly 100, the last row takes the base amount minus
            // the rows already assigned, so the rows add up to the base amount. For example, a
            // base of 1000 with ratios 33.33, 33.33 and 33.34 gives 333.3, 333.3 and 333.4.
            if (Constants.ONE_HUNDRED.compareTo(ratioTotal) == 0
                    && i == gcBills.length-1) {
                // 总比例等于100时，最后一笔为 放款金额 - 已分配金额合计
                gcEntry.set("gamount",entryDrawAmt.subtract(gAmountTotal));
            } else {
                // Every other row gets base times scaled ratio over 100, with no rounding. For
                // example, with a cached ratio of 50, a base of 1000 and a record ratio of 60 give
                // 300.
                BigDecimal rowGamt = entryDrawAmt.multiply(row.getBigDecimal("gratio").multiply(creditRatio).divide(Constants.ONE_HUNDRED));
                gcEntry.set("gamount",rowGamt);
                gAmountTotal = gAmountTotal.add(rowGamt);
            }

            // The stored ratio is the record's ratio times the credit ratio, so it matches the
            // amount computed just above.
            gcEntry.set("gratio",row.getBigDecimal("gratio").multiply(creditRatio));
            gcEntry.set("gcontractamount",row.get("gcontract.amount"));
            DynamicObject gCcyDyn = row.getDynamicObject("gcontract.currency");
            gcEntry.set("gcontractcurrency",gCcyDyn);
            gcEntry.set("gcomment",row.get("gcomment"));
            // 币别汇率处理
            BigDecimal rate = BigDecimal.ONE;
            DynamicObject bizCcyDyn = (DynamicObject)this.getModel().getValue("currency");
            DynamicObject bizOrgDyn = (DynamicObject)this.getModel().getValue("org");
            // 若业务单据币别与担保合同币别相同，则汇率为1。
            if (!EmptyUtil.isAnyoneEmpty( bizOrgDyn, bizCcyDyn, gCcyDyn )) {
                Long bizCcyId = bizCcyDyn.getLong("id");
                Long gCcyId = gCcyDyn.getLong("id");
                // The rate defaults to 1. It is looked up only when organization, bill currency
                // and contract currency are all present and the currency ids differ, and then it
                // converts from the bill currency to the contract currency on the current date.
                if (!bizCcyId.equals(gCcyId)) {
                    rate = TmcBusinessBaseHelper.getExchangeRate(bizCcyId, gCcyId, bizOrgDyn.getLong("id"), DateUtils.getCurrentDate());
                }
            }
            gcEntry.set("gexchrate",rate);
            // 担保合同 是否信用/保证
            this.setCreditGuarantee(row,gcEntry);
            // gautoshow marks generated rows. removeAutoShowSubRow deletes only these, so rows the
            // user entered by hand survive a change of credit limit.
            gcEntry.set("gautoshow",Boolean.TRUE);
            // 债权人信息:债权人类型、债权人、债权人文本
            gcEntry.set("gcreditortype",creditorType);
            gcEntry.set("gcreditor",creditor);
            gcEntry.set("gcreditortext",creditorText);
        }
        this.getView().updateView("gmsubentry");
    }

    /**
     * Runs before a posted value reaches the model. Cancelling here and refreshing the control
     * puts the previous value back on screen.
     */
    private void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        switch (key) {
            // Terms are checked against the format TermHelper accepts. The header term is
            // refreshed as a field, and a loan-row term is refreshed at its row.
            case "term":
                if (!TermHelper.isRightFormat(this.getModel(), this.getView(), value.toString())) {
                    e.setCancel(true);
                    this.getView().updateView(key);
                    return;
                }
                break;
            case "loanterm":
                if (!TermHelper.isRightFormat(this.getModel(), this.getView(), value.toString())) {
                    e.setCancel(true);
                    this.getView().updateView(key, e.getRowIndex());
                    return;
                }
                break;
            // The end date is checked only when both it and the start date are present. The posted
            // text is parsed with the control's own display format. Because after is strict, an
            // end date equal to the start date is accepted.
            case "enddate":
                if (value == null) {
                    return;
                }

                Date startDate = (Date)this.getModel().getValue("startdate");
                if (startDate == null) {
                    return;
                }
                String fmtStr = ((DateEdit)this.getControl("enddate")).getFormatString();
                Date endDate = DateUtils.stringToDate(value.toString(), fmtStr);
                if (startDate.after(endDate)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("合同结束日期不能小于合同开始日期。", "InitBillEdit_5", "tmc-cfm-formplugin", new Object[0]));
                    this.getView().updateView(key);
                }
                break;
            default: break;
        }

    }

    /**
     * 借款类型变更事件
     */
    private void loanTypeChgEvt() {
        //清空金融产品的值
        this.getModel().setValue("finproduct", null);
        //若借款类型是委托贷款，则客户单位必录，是否客户贷款置为是，否则客户单位不必录，是否客户贷款为否
        String loanType = (String)this.getModel().getValue("loantype");
        // The financial product is cleared first, because its F7 filter in getFinProductF7QF
        // depends on the loan type. Only ENTRUST makes the client organization mandatory and sets
        // isclientloan to 1; every other type sets 0.
        if (BizTypeEnum.ENTRUST.getValue().equals(loanType)) {
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[] {"clientorg"});
            this.getModel().setValue("isclientloan", "1");
        } else {
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[] {"clientorg"});
            this.getModel().setValue("isclientloan", "0");
        }
    }

    /**
     * 还款方式变更事件
     */
    private void repaymentwayChgEvt() {
        // Bond bills keep their plans and settlement mode when the repayment way changes. Other
        // bills clear both plans before the mandatory rules are re-registered.
        String loanType = (String)this.getModel().getValue("loantype");
        if (BizTypeEnum.BOND.getValue().equals(loanType)) {
            return;
        }
        //清空利息支付计划和分期还款计划的值
        this.getModel().setValue("interestsettledplan", null);
        // The plans are cleared before the mandatory fields are registered. The settlement mode is
        // set last through setValue, so its own handler can adjust interestsettledplan afterwards.
        this.getModel().setValue("stageplan", null);
        //初始化利息支付还款计划必录字段
        this.registerMustInputByRepaymentway();
        //自动设置计息方式
        this.setSettleIntModeByRepayWay();
    }

    /**
     * 根据还款方式自动设置计息方式
     */
    private void setSettleIntModeByRepayWay() {

        // Maps the repayment way to a settlement mode. Five ways map to lsbq and two map to
        // gdpljx. Any other way, such as zdyhk or an empty value, leaves the current mode
        // unchanged.
        String repayWay = (String)this.getModel().getValue("repaymentway");

        // 计息方式=lsbq
        Set<String> repayWayLSBQ = new HashSet<>(5);
        repayWayLSBQ.add(RepaymentWayEnum.bqhblsbq.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dqhblsbq.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debx.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debj.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dbdx.getValue());

        // 计息方式=gdpljx
        Set<String> repayWayFIX = new HashSet<>(2);
        repayWayFIX.add(RepaymentWayEnum.dqhbdqhx.getValue());
        repayWayFIX.add(RepaymentWayEnum.bqhbdqhx.getValue());

        if (repayWayLSBQ.contains(repayWay)) {
            this.getModel().setValue("settleintmode", SettleIntModeEnum.lsbq.getValue());
        } else if (repayWayFIX.contains(repayWay)) {
            this.getModel().setValue("settleintmode", SettleIntModeEnum.gdpljx.getValue());
        }
    }

    /**
     * Row clicks on the loan entry rebuild the sub-entry titles for the first selected row. The
     * cast assumes the form has a loanentry grid.
     */
    private void initControlEvt() {
       ((EntryGrid)this.getControl("loanentry")).addRowClickListener(new RowClickEventListener() {
           @Override
           public void entryRowClick(RowClickEvent evt) {
               EntryGrid source = (EntryGrid)evt.getSource();
               int[] rows = source.getSelectRows();
               // With no row selected, the four panels tied to a loan row are hidden, including
               // the underwriting panel that only bond bills show.
               if (rows == null || rows.length == 0) {
                   InitBillEdit.this.getView().setVisible(false, new String[]{"fs_rp"});
                   InitBillEdit.this.getView().setVisible(false, new String[] {"fs_gc"});
                   InitBillEdit.this.getView().setVisible(false, new String[] {"loan_feedetailap"});
                   InitBillEdit.this.getView().setVisible(false, new String[] {"fs_uw"});
                   return;
               }
               int rowIndex = rows[0];
               InitBillEdit.this.showSubEntrySummary(rowIndex);
           }
       });
    }

    /**
     * 自动带出默认币别
     */
    private void defaultCurrency() {
        // The invest form takes the base currency of the creditor organization, and every other
        // form takes that of org. Both require the currency property and the organization property
        // to exist on the model.
        String billFormId = this.getView().getFormShowParameter().getFormId();
        DynamicObject org = null;
        if ("cim_invest_initbill".equals(billFormId)) {
            if (this.getModel().getProperty("currency") != null && this.getModel().getProperty("creditorg") != null) {
                org = (DynamicObject)this.getModel().getValue("creditorg");
            }
        } else {  // 资金业务单据,融资初始化单据
            if (this.getModel().getProperty("currency") != null && this.getModel().getProperty("org") != null) {
                org = (DynamicObject)this.getModel().getValue("org");
            }
        }
        // A currency is set only when an organization is found and it has a base currency. Setting
        // it through setValue can trigger changeCurrency.
        if (org != null) {
            DynamicObject currency = TmcBusinessBaseHelper.getBaseCurrency(org.getLong("id"));
            if (EmptyUtil.isNoEmpty(currency)) {
                this.getModel().setValue("currency", currency.getPkValue());
            }
        }

    }

    /**
     * 币种变化后触发事件
     */
    private void changeCurrency() {
        // 币种变化时清空参考利率
        if (EmptyUtil.isNoEmpty(this.getControl("referencerate"))) {
            // Reference rates depend on the currency, so each is reset to id 0 when its control
            // exists on the form.
            this.getModel().setValue("referencerate", 0L);
        }
        if (EmptyUtil.isNoEmpty(this.getControl("exreferencerate"))) {
            this.getModel().setValue("exreferencerate", 0L);
        }
        // With no currency, every loan row's receiving account is cleared.
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        if (EmptyUtil.isEmpty(currency)) {
            // 币种为空时，清空放款分录的收款账户
            this.setLoanAcctBank(null);
            return;
        }
        //放款信息的收款账户不在公司正常状态的银行账户中时清空
        DynamicObjectCollection loanBills = this.getModel().getEntryEntity("loanentry");
        if (EmptyUtil.isEmpty(loanBills)) {
            return;
        }

        // Otherwise only row accounts that are not among the company's normal-status accounts are
        // cleared. The bank filter is off here, so any normal account of the company is kept. Row
        // indexes are seq minus 1, because seq counts from 1.
        List<Long> acctIds = this.getNormalAcctIds(Boolean.FALSE);
        for (DynamicObject loanBill : loanBills) {
            DynamicObject accBank = loanBill.getDynamicObject("loadacctbank");
            if (EmptyUtil.isNoEmpty(accBank) && !acctIds.contains(accBank.getPkValue())) {
                this.getModel().setValue("loadacctbank", null, loanBill.getInt("seq") - 1);
            }
        }
    }

    /**
     * 设置放款分录的收款账户
     * @param value
     */
    private void setLoanAcctBank(Object value) {
        // Writes the same account value to every loan row, using seq minus 1 as the row index. It
        // stops when the bill has no loan rows.
        DynamicObjectCollection loanBills = this.getModel().getEntryEntity("loanentry");
        if (EmptyUtil.isEmpty(loanBills)) { // 放款信息处理
            return;
        }

        for (DynamicObject loanBill : loanBills) {
            this.getModel().setValue("loadacctbank", value, loanBill.getInt("seq") - 1);
        }

    }

    /**
     * 查询公司下正常状态的银行账户ID
     * @param bankFlag 是否按银行过滤
     * @return
     */
    private List<Long> getNormalAcctIds(Boolean bankFlag) {
        // Returns an empty list when the bill has no currency or no organization. The currency
        // only gates the query and is not part of the filter.
        List<Long> acctIds = new ArrayList<>();
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        if (EmptyUtil.isEmpty( currency)) {
            return acctIds;
        }
        DynamicObject company = (DynamicObject)this.getModel().getValue("org");
        if (EmptyUtil.isEmpty( company)) {
            return acctIds;
        }
        // The base filter is the bill's organization as company plus the normal account status.
        // The only call in this class passes FALSE, so the bank branch below is unused here.
        QFilter acctFilters = new QFilter("company", "=", company.getPkValue())
                .and("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());

        // With the bank flag, the bank is the client organization when isclientloan is set and the
        // creditor otherwise. A missing bank falls back to 0.
        if (bankFlag) {
            Boolean isClientLoan = (Boolean) this.getModel().getValue("isclientloan");
            DynamicObject bank ;
            if(isClientLoan){
                //客户机构
                bank = (DynamicObject)this.getModel().getValue("clientorg");
            } else {
                bank = (DynamicObject)this.getModel().getValue("creditor");
            }
            acctFilters.and("bank", "=", bank == null ? 0 : bank.getPkValue());
        }
        DynamicObject[] accts = TmcDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{acctFilters});
        if (EmptyUtil.isEmpty(accts)) {
            return acctIds;
        }
        for (DynamicObject acct : accts) {
            acctIds.add((Long) acct.getPkValue());
        }
        return acctIds;
    }

    /**
     * 点击某一行放款信息时，预计还款汇总表标题、担保汇总表标题、费用汇总表标题都等于放款日期+操作。
     * @param rowIndex
     */
    private void showSubEntrySummary(int rowIndex){
        // Each title is the row's loan date as yyyy-MM-dd followed by the loan label, or by the
        // issue label on bond bills. A row without a loan date shows only the label.
        String loanDate = "";
        if (!EmptyUtil.isEmpty( this.getModel().getValue("loaddate",rowIndex))){
            loanDate = DateUtils.formatString((Date)this.getModel().getValue("loaddate",rowIndex),"yyyy-MM-dd");
        }
        String titleStr = ResManager.loadKDString("放款", "InitBillEdit_0", "tmc-cfm-formplugin", new Object[0]);
        // Only bond bills fill and show the underwriting summary. The repayment, guarantee and fee
        // titles below are set for every bill.
        if ("cfm_initbill_bond".equals(this.getModel().getDataEntityType().getName())) {
            titleStr = ResManager.loadKDString("发行", "InitBillEdit_2", "tmc-cfm-formplugin", new Object[0]);
            ((Label)this.getControl("uw_summary")).setText(loanDate+titleStr);
            this.getView().setVisible(true, new String[] {"fs_uw"});
        }
        ((Label)this.getControl("rp_summary")).setText(loanDate+titleStr);
        ((Label)this.getControl("gc_summary")).setText(loanDate+titleStr);
        ((Label)this.getControl("fee_summary")).setText(loanDate+titleStr);

        // The row panels are shown here because the row-click listener and beforeBindData hide
        // them when no row applies.
        this.getView().setVisible(true, new String[] {"fs_rp"});
        this.getView().setVisible(true, new String[] {"fs_gc"});
        this.getView().setVisible(true, new String[] {"loan_feedetailap"});
    }

    /**
     * 债权人变化事件
     */
    private void creditorChgEvt() {
        //当债权人类型为内部单位时，内部单位赋值为债权人
        Long creditorid = (Long)this.getModel().getValue("creditor");
        // Inner-unit and settlement-center creditors are organizations, so the creditor id is
        // copied into creditorg. Any other creditor type resets creditorg to 0.
        if (isInnerUnit()) {
            this.getModel().setValue("creditorg", creditorid);
        } else {
            this.getModel().setValue("creditorg",0L);
        }
        // The lender account is always cleared, because acctBankF7Evt filters loaneracctbank by
        // creditorg and the old account may no longer belong to it.
        this.getModel().setValue("loaneracctbank",0L);
    }

    /**
     *  债务人变更事件
     */
    private void debtorChgEvt() {
        //债务人类型不为其他时，资金组织赋值为债务人
        Long debtorId = (Long)this.getModel().getValue("debtor");
        String debtorType = (String)this.getModel().getValue("debtortype");

        // Only the invest form reacts. A debtor of any type other than OTHER becomes the bill
        // organization. The account bank is cleared in every case, because its F7 filters by that
        // organization.
        if(this.getView().getFormShowParameter().getFormId().equals("cim_invest_initbill")){
            if (!CreditorTypeEnum.OTHER.getValue().equals(debtorType)) {
                this.getModel().setValue("org", debtorId);
            }
            // 清空开户银行
            this.getModel().setValue("accountbank",0L);
        }
    }

    /**
     * 判断债权人类型是否是内部单位
     * @return
     */
    private boolean isInnerUnit(){
        // Both INNERUNIT and SETTLECENTER count as inner, so creditorChgEvt copies the creditor
        // into creditorg for either one.
        String creditorType = (String)this.getModel().getValue("creditortype");
        return CreditorTypeEnum.INNERUNIT.getValue().equals(creditorType)
                || CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType);
    }

    /**
     * 续贷结束日期变化后，同步到已续贷放款信息的续贷到期日
     * @param propValue
     */
    private void changeRenewalDate(Object propValue) {
        // A new renewal end date reaches only loan rows already marked isloanextend. Unmarked rows
        // keep their loan expiry date. Rows are addressed by seq minus 1.
        DynamicObjectCollection drawList = this.getModel().getEntryEntity("loanentry");
        if (EmptyUtil.isEmpty(drawList)) { // 提款信息
            return;
        }
        for (DynamicObject drawBill : drawList) {
            if (drawBill.getBoolean("isloanextend")) {
                this.getModel().setValue("loanexpiredate", propValue, drawBill.getInt("seq") - 1);
            }
        }

    }

    /**
     * 清空授信额度和信用/保证的非折算授信额度
     * @param rowIndex
     */
    private void clearCredit(int rowIndex) {
        //清空授信额度、非折算授信额度和授信币种
        this.getModel().setValue("creditlimit", null, rowIndex);
        // Clears the credit limit through setValue, so its own handler can run. The non-converted
        // credit amount and credit currency are cleared through the helper instead.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "discreditamount", null, rowIndex);
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "creditcurrency", null, rowIndex);
    }

    /**
     * 合同结束日期、提款到期日事件
     * @param rowIndex
     */
    private void endDateChgEvt(int rowIndex) {
        // A non-negative row index means a loan-row expiry changed. The row term is rebuilt from
        // the interest start and expiry dates, and cleared when either is missing.
        if (rowIndex >= 0) { // 放款信息改变事件
            DynamicObject loanRowBill = this.getModel().getEntryRowEntity("loanentry", rowIndex);
            Date startInstDate = loanRowBill.getDate("startinstdate");
            Date expireDate = loanRowBill.getDate("expiredate");
            if (startInstDate != null && expireDate != null) {
                // The term is written without a property change event, so termChgEvt does not turn
                // it back into a date. termChgEvt writes the dates the same way for the same
                // reason.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "loanterm", DateUtils.getDiff_ymd(startInstDate, expireDate), rowIndex);
            } else {
                //截止日期或起息日期为空时，则期限清空
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "loanterm", null, rowIndex);
            }
            // 处理 ykx 结束日期
            this.setDefYkxLastEndDate(rowIndex);
        } else { // 初始化借款单改变事件
            // For the header, the term is the difference between the contract start and end dates,
            // and it is cleared when either date is missing.
            Date startDate = (Date)this.getModel().getValue("startdate");
            Date endDate = (Date)this.getModel().getValue("enddate");
            if (startDate != null && endDate != null) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", DateUtils.getDiff_ymd(startDate, endDate));
            } else {
                //开始日期或结束日期为空时，则期限清空
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", null);
            }
        }

    }

    /**
     * 期限录入事件
     * @param rowIndex
     */
    private void termChgEvt(int rowIndex) {
        if (rowIndex >= 0) { // 放款信息改变事件
            DynamicObject loanRowBill = this.getModel().getEntryRowEntity("loanentry", rowIndex);
            String term = loanRowBill.getString("loanterm");
            // 录入合法以起息日期为基准计算对应的到期日
            if (!TermHelper.isRightFormat(this.getModel(), this.getView(), term)) {
                // A badly formatted loan-row term clears the expiry date instead of computing one.
                // A valid term counts from the interest start date. For example, a start date plus
                // a valid one-year term gives the same day one year later, through TermHelper.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", null, rowIndex);
            } else {
                Date startInstDate = loanRowBill.getDate("startinstdate");
                if (term != null && startInstDate != null) {
                    // No expiry is computed when the row has no interest start date. The ykx end
                    // date is still refreshed from whatever expiry the row holds.
                    Date expireDate = TermHelper.getDateByBaseDate4ymd(term, startInstDate);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", expireDate, rowIndex);
                }
            }

            // 处理 ykx 结束日期
            this.setDefYkxLastEndDate(rowIndex);

        } else { // 初始化借款单期限改变事件
            // 录入合法以合同开始日期为基准计算对应的结束日期
            String term = (String)this.getModel().getValue("term");
            // The header works like the row branch but counts the term from the contract start
            // date and writes the end date.
            if (!TermHelper.isRightFormat(this.getModel(), this.getView(), term)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", null);
            } else {
                Date startDate = (Date)this.getModel().getValue("startdate");
                if (term != null && startDate != null) {
                    Date endDate = TermHelper.getDateByBaseDate4ymd(term,startDate);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", endDate);
                }
            }
        }

    }

    /**
     * 默认 ykx 结束日期
     * @param rowIndex
     */
    void setDefYkxLastEndDate(int rowIndex) {
        // Applies only under a ykx settlement mode and only when the row has an expiry date. The
        // interest end date is derived through DateUtils.getLastDay with an offset of 1. It is
        // refreshed from the term and end-date handlers, not from the start-date handler.
        String settleIntMode = (String) this.getModel().getValue("settleintmode");
        if (SettleIntModeEnum.isYkx(settleIntMode)) {
            DynamicObject loanRowBill = this.getModel().getEntryRowEntity("loanentry", rowIndex);
            Date expireDate = loanRowBill.getDate("expiredate"); //结束日期默认带出提款到期日小一天
            if (EmptyUtil.isNoEmpty(expireDate)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "endinstdate", DateUtils.getLastDay(expireDate, 1), rowIndex);
            }
        }
    }

    /**
     * 起息日期事件
     * @param rowIndex
     */
    private void startDateChgEvt(int rowIndex) {
        // A non-negative row index means a loan-row interest start date changed. The row term is
        // recomputed from it and the expiry, or cleared when either is missing.
        if (rowIndex >= 0) { // 初始化借款单起息日期改变事件
            DynamicObject loanRowBill = this.getModel().getEntryRowEntity("loanentry", rowIndex);
            // 记录放款信息的期限为起息日期与到期日的期限字符串
            Date startInstDate = loanRowBill.getDate("startinstdate");
            Date expireDate = loanRowBill.getDate("expiredate");
            if (EmptyUtil.isNoEmpty(startInstDate) && EmptyUtil.isNoEmpty(expireDate)) {
                String loanTerm = DateUtils.getDiff_ymd(startInstDate, expireDate);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "loanterm", loanTerm, rowIndex);
            } else {
                //到期日或起息日期为空时，则期限清空
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "loanterm", null, rowIndex);
            }
        } else {  // 初始化借款单合同开始日期改变事件
            // 录入合法以合同开始日期为基准计算对应的结束日期
            Date startDate = (Date)this.getModel().getValue("startdate");
            // For the header, clearing the start date clears both the term and the end date. With
            // a start date present, the existing term is kept and the end date is moved from it.
            if (startDate == null) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", null);
            } else {
                String term = (String)this.getModel().getValue("term");
                if (term != null) {
                    Date endDate = TermHelper.getDateByBaseDate4ymd(term, startDate);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", endDate);
                }
            }
        }

    }

    /**
     * 金融产品F7过滤
     * @param evt
     */
    private void finproductF7Evt(BeforeF7SelectEvent evt) {
        // The filter is built first because getFinProductF7QF may cancel the event. The filter is
        // added only when the event is still live and a filter was produced.
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        QFilter specQF = this.getFinProductF7QF(evt);

        if (evt.isCancel()) {
            return;
        }

        if (specQF != null) {
            showParameter.getListFilterParameter().getQFilters().add(specQF);
        }
    }

    /**
     * 指定金融产品F7过滤QFilter
     * @param evt
     * @return
     */
    private QFilter getFinProductF7QF(BeforeF7SelectEvent evt) {
        // An empty loan type cancels the F7 and asks for it by the property's display name.
        // ifm_initbill entities get no filter at all.
        QFilter qFilter = null;
        Object loanType = this.getModel().getValue("loantype");
        if (EmptyUtil.isEmpty(loanType)) { // 请先选择+借款类型
            evt.setCancel(true);
            IDataEntityProperty loanTypeProp = this.getModel().getProperty("loantype");
            LocaleString loanTypeDisplayName = loanTypeProp.getDisplayName();
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择%s。"
                    , "ContractBaseEdit_04", "tmc-cfm-formplugin", new Object[0]), loanTypeDisplayName.toString()));
            return null;
        }
        if ("ifm_initbill".equals(this.getModel().getDataEntityType().getName())) { // 不过滤
            return qFilter;
        }
        // Bond loans see only bond-sourced products and every other loan type sees all the rest.
        // In both cases the inner-loan product id and IFM business types are excluded.
        if (BizTypeEnum.BOND.getValue().equals(loanType)) {
            qFilter = new QFilter("finsource", "=", "bond");
        } else {
            qFilter = new QFilter("finsource", "!=", "bond");
        }
        qFilter.and(new QFilter("id", "!=", InitBillProp.INNER_LOAN_FIN_PRODUCT_ID));
        qFilter.and(new QFilter("biztype", "!=", DataSourceEnum.IFM.getValue()));
        return qFilter;
    }

    /**
     * @Desc 开户行F7 设置过滤条件
     * @param evt
     * @param key
     */
    private void acctBankF7Evt(BeforeF7SelectEvent evt,String key) {
        // Messages come from the business resource chosen by the bill's data source. The invest
        // form uses its own currency message.
        String dataSource = (String) this.getModel().getValue("datasource");
        AbstractBizResource bizResource = (new BizResourceFactory()).getBizResource(dataSource);
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        boolean isInvestInit = "cim_invest_initbill".equals(this.getView().getFormShowParameter().getFormId());
        if (EmptyUtil.isEmpty( currency )) { // 币种必填
            evt.setCancel(true);
            this.getView().showTipNotification(isInvestInit ? bizResource.getLbLoanCurrencyNotNull() : bizResource.getLbCurrencyNotNull());
            return;
        }
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // Because && binds tighter than ||, loaneracctbank always filters by the creditor
        // organization, while loadacctbank does so only on the invest form. Either way a missing
        // creditor organization cancels the F7.
        if ("loaneracctbank".equals(key) || "loadacctbank".equals(key) && isInvestInit) {
            org = (DynamicObject)this.getModel().getValue("creditorg");
            if (EmptyUtil.isEmpty(org)) { // 请先选择债权人
                this.getView().showTipNotification(ResManager.loadKDString("请先选择债权人。", "", "", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }

        // Without an organization the id is 0. When the helper returns no organization filter,
        // only the normal-status condition applies.
        long orgId = org == null ? 0L : Long.parseLong(org.getPkValue().toString());
        // 组织可用的银行账户 + 正常状态
        QFilter accountBankFilter = TmcAccountHelper.getAccountBankFilterByOrg(orgId);
        QFilter acctStatusFilter = new QFilter("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
        QFilter qFilter = accountBankFilter == null ? acctStatusFilter : accountBankFilter.and(acctStatusFilter);

        //若债权人类型为结算中心，则只筛选内部账户，否则排除内部账户
        String creditorType = (String)this.getModel().getValue("creditortype");
        // A settlement-center creditor sees only accounts classified I, and every other creditor
        // type sees all accounts except those.
        if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
            qFilter.and(new QFilter("acctclassify","=","I"));
        } else {
            qFilter.and(new QFilter("acctclassify","!=","I"));
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 初始化利息支付还款计划必录字段
     */
    private void registerMustInputByRepaymentway() {

        // Computes two mandatory flags from the repayment way, the contract rate and the
        // settlement mode.
        String repayWay = (String)this.getModel().getValue("repaymentway");
        String settleMode = (String)this.getModel().getValue("settleintmode");

        // 利息支付还款计划必录字段
        Set<String> repayWaysShowIntSettlePlan = new HashSet<>(16);
        repayWaysShowIntSettlePlan.add(RepaymentWayEnum.bqhbdqhx.getValue());
        repayWaysShowIntSettlePlan.add(RepaymentWayEnum.dqhbdqhx.getValue());
        repayWaysShowIntSettlePlan.add(RepaymentWayEnum.zdyhk.getValue());
        // 分期还款计划必录字段
        Set<String> repayWaysShowStageplan = new HashSet<>(16);
        repayWaysShowStageplan.add(RepaymentWayEnum.dqhblsbq.getValue());
        repayWaysShowStageplan.add(RepaymentWayEnum.dqhbdqhx.getValue());
        repayWaysShowStageplan.add(RepaymentWayEnum.debx.getValue());
        repayWaysShowStageplan.add(RepaymentWayEnum.debj.getValue());
        repayWaysShowStageplan.add(RepaymentWayEnum.dbdx.getValue());

        // interestsettledplan is mandatory only for bqhbdqhx, dqhbdqhx or zdyhk together with a
        // nonzero rate and the gdpljx mode. For example, dqhbdqhx at a zero rate leaves it
        // optional.
        if (repayWaysShowIntSettlePlan.contains(repayWay)) {
            BigDecimal interestRate = (BigDecimal)this.getModel().getValue("interestrate");
            if (interestRate.compareTo(BigDecimal.ZERO) == 0) {
                TmcViewInputHelper.registerMustInput(this.getView(), false,
                        new String[] { "interestsettledplan" });
            } else {
                TmcViewInputHelper.registerMustInput(this.getView(), SettleIntModeEnum.gdpljx.getValue().equals(settleMode),
                        new String[] { "interestsettledplan" });
            }
        } else {
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[] {"interestsettledplan"});
        }
        // stageplan is mandatory for dqhblsbq, dqhbdqhx, debx, debj and dbdx and optional for any
        // other way. So dqhbdqhx with a nonzero rate under gdpljx makes both fields mandatory.
        if (repayWaysShowStageplan.contains(repayWay)) {
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[] {"stageplan"});
        } else {
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[] {"stageplan"});
        }
    }

    /**
     * 根据利率类型修改视图的是否必录
     */
    private void registerMustInputByInterestType() {
        // Bond loans skip all rate-related mandatory handling.
        if (!BizTypeEnum.BOND.getValue().equals(this.getModel().getValue("loantype"))) {
            String intRateType = (String)this.getModel().getValue("interesttype");
            // Fixed and agreed rates require the contract rate and relax the reference rate and
            // adjust styles, and float does the reverse. Any other or empty type keeps the
            // previous markers.
            if (InterestTypeEnum.FIXED.getValue().equals(intRateType) || InterestTypeEnum.AGREE.getValue().equals(intRateType)) {
                // 合同利息类型 = 固定，合同利率必录
                // 合同利率调整方式/合同基准利率 不必录
                TmcViewInputHelper.registerMustInput(this.getView(), true, new String[] {"interestrate"});
                TmcViewInputHelper.registerMustInput(this.getView(), false, new String[] {"referencerate", "loanrateadjuststyle", "rateadjuststyle"});
            } else if (InterestTypeEnum.FLOAT.getValue().equals(intRateType)) {
                //合同利息类型 = 浮动，合同基准利率/合同利率调整方式 必录，合同利率不必录
                TmcViewInputHelper.registerMustInput(this.getView(), true, new String[] {"referencerate", "loanrateadjuststyle", "rateadjuststyle"});
                TmcViewInputHelper.registerMustInput(this.getView(), false, new String[] {"interestrate"});
            }

            // The adjust-cycle fields depend on the interest type too, so they are re-registered
            // here, and so are the repayment-way items.
            this.registerMustInputByAdustStyle();
            //控制还款方式可选项
            this.initPayWayComb();
        }
    }

    /**
     * 根据利率调整方式控制调整周期相关字段必录
     */
    private void registerMustInputByAdustStyle() {
        // The cycle type, cycle and adjust date are mandatory only under a cyclic adjust style on
        // a float rate.
        String intRateType = (String)this.getModel().getValue("interesttype");
        String adjustStyle = (String)this.getModel().getValue("rateadjuststyle");
        if (RateAdjustStyleEnum.CYCLE.getValue().equals(adjustStyle) && InterestTypeEnum.FLOAT.getValue().equals(intRateType)) {
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[] {"rateadjustcycletype", "rateadjustcycle", "rateadjustdate"});
        } else {
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[] {"rateadjustcycletype", "rateadjustcycle", "rateadjustdate"});
        }
    }

    /**
     * 初始化借款类型可输入项
     * 银行贷款：含银行借款 银团贷款  对内借款：含对内借款 委托贷款
     */
    private void initLoanTypeCombo() {
        // The bank check comes first, so when both business groups are enabled only the bank loan
        // types are offered.
        List<String> comboItemValues = new ArrayList(10);
        if (this.isBankLoan()) {
            comboItemValues = Arrays.asList(new String[]{LoanTypeEnum.BANKLOAN.getValue(), LoanTypeEnum.BANKSLOAN.getValue()});
        }else if(this.isECLoan()){
            comboItemValues = Arrays.asList(new String[]{LoanTypeEnum.LINKLEND.getValue(), LoanTypeEnum.ENTRUSTLOAN.getValue()});
        }
        // When neither business group is enabled, the combo keeps its full item list.
        if (comboItemValues.size() > 0) {
            TmcViewInputHelper.resetComboItems(comboItemValues, "loantype", this.getView());
        }

    }

    /**
     * 初始化债权人类型可输入项
     */
    private void initCreditorTypeCombo() {
        // The current creditor type is read before the items are replaced and written back
        // afterwards, so the bill keeps its stored choice. When both business groups are enabled,
        // the six types are merged into one list.
        String creditType = (String)this.getModel().getValue("creditortype");
        List<String> comboItemValues = new ArrayList<>(10);
        if (this.isBankLoan()) {
            comboItemValues.addAll(Arrays.asList(new String[] { CreditorTypeEnum.BANK.getValue(),
                    CreditorTypeEnum.FINORG.getValue(), CreditorTypeEnum.SETTLECENTER.getValue() }));
        }
        if(this.isECLoan()){
            comboItemValues.addAll(Arrays.asList(new String[]{CreditorTypeEnum.INNERUNIT.getValue(), CreditorTypeEnum.CUSTOM.getValue(), CreditorTypeEnum.OTHER.getValue()}));
        }
        if (comboItemValues.size() > 0) {
            TmcViewInputHelper.resetComboItems(comboItemValues, "creditortype", this.getView());
        }

        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "creditortype", creditType);
    }

    /**
     * 初始化还款方式可选项
     *
     * 未录利率类型、浮动利率或合同利率不为空时，才可选择 bqhbdqhx、dqhbdqhx；
     * 不可选时若已选该还款方式，则改为 bqhblsbq
     */
    private void initPayWayComb() {
        // Three repayment ways are always offered. bqhbdqhx and dqhbdqhx are added only when the
        // interest type is empty, the rate is float, or a contract rate is present. A missing
        // repaymentway control ends the method before any items change.
        BigDecimal interestRate = (BigDecimal)this.getModel().getValue("interestrate");
        ComboEdit rePaymentWayComb = (ComboEdit)this.getControl("repaymentway");
        String interestType = (String)this.getModel().getValue("interesttype");
        if (EmptyUtil.isEmpty(rePaymentWayComb)) {
            return;
        }
        List<String> comboItemValues = new ArrayList(10);
        comboItemValues.add(RepaymentWayEnum.bqhblsbq.getValue());
        comboItemValues.add(RepaymentWayEnum.dqhblsbq.getValue());

        comboItemValues.add(RepaymentWayEnum.zdyhk.getValue());
        if (EmptyUtil.isEmpty( interestType )
                || InterestTypeEnum.isFloat( interestType )
                || EmptyUtil.isNoEmpty( interestRate )) { // 利率无录入且非浮动利率时，不增加到期付息的还款方式
            comboItemValues.add(RepaymentWayEnum.bqhbdqhx.getValue());
            comboItemValues.add(RepaymentWayEnum.dqhbdqhx.getValue());
        }
        TmcViewInputHelper.resetComboItems(comboItemValues, "repaymentway", this.getView());
        String rePaymentWay = (String)this.getModel().getValue("repaymentway");
        // A bill still holding bqhbdqhx or dqhbdqhx after those items were removed is switched to
        // bqhblsbq. For example, a fixed type with no contract rate moves a dqhbdqhx bill to
        // bqhblsbq.
        if (!comboItemValues.contains(RepaymentWayEnum.bqhbdqhx.getValue())
                && (RepaymentWayEnum.isBqhbdqhx(rePaymentWay) || RepaymentWayEnum.isDqhbdqhx(rePaymentWay))) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "repaymentway", RepaymentWayEnum.bqhblsbq.getValue());
        }
    }

    /**
     * 是否是贷款
     * @return
     */
    private boolean isBankLoan(){
        // Reads the enabled business types from the form parameters. This check and isECLoan can
        // both be true for the same view.
        Set<String> biztypes = FormParameterHelper.getBizTypes(this.getView());
        return  biztypes.contains(BizTypeEnum.LOAN.getValue())
                || biztypes.contains(BizTypeEnum.SL.getValue());
    }

    /**
     * 是否是对内借款
     * @return
     */
    private boolean isECLoan(){
        // Counterpart of isBankLoan for the EC and ENTRUST business types.
        Set<String> biztypes = FormParameterHelper.getBizTypes(this.getView());
        return  biztypes.contains(BizTypeEnum.EC.getValue())
                || biztypes.contains(BizTypeEnum.ENTRUST.getValue());
    }

    /**
     * 根据担保合同的担保品种设置是否信用/保证
     * @param row
     * @param gcEntry
     */
    private void setCreditGuarantee(DynamicObject row,DynamicObject gcEntry) {
        // 担保品种
        Optional<DynamicObject> guaOptional = Optional.ofNullable(row.getDynamicObject("gcontract"))
                .map(r -> r.getDynamicObject("guaranteevarieties"));
        // Nothing is set when the guarantee contract or its variety is missing, so the flag keeps
        // its default.
        if (!guaOptional.isPresent()) {
            return;
        }
        // 是否信用
        DynamicObject guaranteeVariety = TmcDataServiceHelper.loadSingle("gm_guaranteevarieties","creditguarantee"
                ,new QFilter[]{new QFilter("id", "=", guaOptional.get().getPkValue())});
        if (EmptyUtil.isEmpty(guaranteeVariety)) {
            return;
        }
        // The flag comes from the stored variety record. dealGmEntryImport skips rows that carry
        // it.
        gcEntry.set("gcreditguarantee",guaranteeVariety.getBoolean("creditguarantee"));
    }

    /**
     * 担保使用信息，使用新增分录的方式携带
     * @param creditLimit
     * @param rowIndex
     */
    private void setGmEntry(DynamicObject creditLimit, int rowIndex) {
        DynamicObject[] gcBills = this.getGuaranteeUseBills(creditLimit);
        // 删除自动带出的分录
        this.removeAutoShowSubRow(rowIndex);
        if (EmptyUtil.isEmpty(gcBills)) {
            return;
        }
        String loanType = (String) this.getModel().getValue("loantype");
        // slRow is null here because ordinary loans take the amount and creditor from the loan row
        // and the header.
        this.setSubGmEntry(gcBills, rowIndex, loanType,null);
        this.getView().updateView("loanentry");
    }

    /**
     * 删除自动带出的担保分录信息
     * @param rowIndex
     */
    private void removeAutoShowSubRow(int rowIndex) {
        // Keeps the rows without gautoshow and rebuilds the sub-entry from them, then refreshes
        // the loan entry so the grid shows the result. An empty row or sub-entry returns without
        // change.
        DynamicObject curParentRow = this.getModel().getEntryRowEntity("loanentry", rowIndex);
        if (EmptyUtil.isEmpty(curParentRow)) {
            return;
        }
        DynamicObjectCollection subEntry = curParentRow.getDynamicObjectCollection("gmsubentry");
        if (EmptyUtil.isEmpty(subEntry)) {
            return;
        }
        // The manual rows are copied out before clear, because clear empties the same collection
        // they come from.
        List<DynamicObject> rows = subEntry.stream().filter(r -> !r.getBoolean("gautoshow")).collect(Collectors.toList());
        subEntry.clear();
        subEntry.addAll(rows);
        this.getView().updateView("loanentry");
    }

    /**
     * Runs for both accountbank and loaneracctbank changes, but reads only accountbank, and does
     * nothing while it is empty.
     */
    private void acctbankChgEvt() {
        String formId = this.getView().getFormShowParameter().getFormId();
        DynamicObject accountbank = (DynamicObject)this.getModel().getValue("accountbank");
        if (!EmptyUtil.isEmpty(accountbank)) {
            //开户行不为空且资金组织为空时，带出开户行的开户组织
            if ("ifm_initbill".equals(this.getModel().getDataEntityType().getName())) {
                // On ifm_initbill, an empty organization takes the account's opening organization
                // without firing its own change event.
                DynamicObject company = (DynamicObject) this.getModel().getValue("org");
                if(EmptyUtil.isEmpty(company)) {
                    DynamicObject openorg = accountbank.getDynamicObject("openorg");
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "org", openorg);
                }
            }

            //开户行不为空、债权人为空时，开户行的银行带出到债权人
            if ("cfm_initbill_b".equals(formId)) {
                // On the cfm_initbill_b form, when both the creditor organization and the creditor
                // text are empty, the creditor id and text come from the account's bank.
                DynamicObject creditorg = (DynamicObject)this.getModel().getValue("creditorg");
                String creditText = (String)this.getModel().getValue("textcreditor");
                if(EmptyUtil.isEmpty(creditorg) && EmptyUtil.isEmpty(creditText)) {
                    DynamicObject bank = accountbank.getDynamicObject("bank");
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "creditor", bank.getLong("id"));
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "textcreditor", bank.getString("name"));
                }
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Only deletions from the repayment sub-entry are checked. When the current loan row has
        // no repay date, any repayment row may be deleted.
        String entryName =   e.getEntryProp().getName();
        if ("repaysubentry".equals(entryName)) {
            int entryIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
            Date repayDate = (Date)this.getModel().getValue("repaydate", entryIndex);
            if (repayDate == null) {
                return;
            }
            // The indexes are rows of the current loan row's repayment sub-entry. If any selected
            // row is protected, the whole deletion is cancelled.
            for (int index : e.getRowIndexs()) {
                Date exRepayDate = (Date)this.getModel().getValue("exrepaymentdate", index);
                String repayDesc = (String)this.getModel().getValue("repaymentdesc", index);
                // A row counts as paid when its description equals PAYED's name and its expected
                // date equals the loan row's repay date. Rows that meet only one of the two
                // conditions may be deleted.
                boolean isPayed = RepayStateEnum.PAYED.getName().equals(repayDesc) && repayDate.compareTo(exRepayDate) == 0;
                if (isPayed) {
                    this.getView().showTipNotification(CfmFormResourceEnum.InitBillEdit_7.loadKDString())  ;
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 设置合同利率
     */
    private void setContractInterestRate() {
        // Only float rates are derived here. Other interest types keep the rate the user entered.
        String interestType = (String)this.getModel().getValue("interesttype");
        if (!InterestTypeEnum.FLOAT.getValue().equals(interestType)) {
            return;
        }
        // The rate is written through setValue, so the interestrate case in propertyChanged also
        // rebuilds the repayment-way items and the settlement plan setting.
        this.getModel().setValue("interestrate", this.getRate());
    }

    /**
     * 根据参考利率、合同开始日期、利率浮动点、利率正负、利率下浮比例计算浮动利率
     * @return
     */
    private BigDecimal getRate() {
        // 参考利率
        DynamicObject referenceRate = (DynamicObject)this.getModel().getValue("referencerate");
        // 合同开始日期
        Date startDate = (Date)this.getModel().getValue("startdate");
        // 利率浮动点
        BigDecimal rateFloatPoint = (BigDecimal)this.getModel().getValue("ratefloatpoint");
        // 利率正负
        String rateSign = (String)this.getModel().getValue("ratesign");
        // 利率下浮比例
        BigDecimal floorRate = (BigDecimal)this.getModel().getValue("floorrate");
        // The reference rate, contract start date, float point, sign and floor ratio are passed to
        // RateHelper.calGeneralFloatRate unchanged. Any of them may be null or zero as stored in
        // the model.
        return RateHelper.calGeneralFloatRate(referenceRate, startDate, rateFloatPoint, rateSign, floorRate);
    }
}
