/*
 * Drives the edit form of an initial loan bill, keeping the header, the loan entry rows and each
 * loan row's repayment, interest-period and bank-role sub-entries consistent as users change
 * fields, add or delete rows, click rows, and run save or reset. Most handlers find the parent
 * loan row through the current row index of "loanentry" and then read or write sub-entry values by
 * row and parent index, so they act on whichever loan row the user last selected. Interest-period
 * start dates form a chain: each period starts at the latest settlement date of an earlier period
 * that is not of the PAYPRINANDINTE category, and the first falls back to the loan row's
 * startinstdate. Most handlers finish by calling InitBillFormHelper recalculations. The page cache
 * carries one flag from before a save to after it.
 */
package kd.tmc.cfm.formplugin.initbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.helper.InitBillFormHelper;
import kd.tmc.cfm.common.helper.InitBillHelper;
import kd.tmc.cfm.common.helper.RateHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.cfm.formplugin.common.InitBillCreditLinkGmHelper;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.helper.IntcalMethodChgHelper;

/**
 * Besides the usual form-plugin callbacks, the class is registered as the loan grid's row-click
 * listener, so selecting a loan row reaches entryRowClick and refreshes the interest-period panel
 * for that row.
 */
public class InitBillFormEdit extends AbstractBasePlugIn implements RowClickEventListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认隐藏利息周期A区的信息，直到点击分录行后再显示
        getView().setVisible(false, "instinfoap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Two separate registrations: addClickListeners wires the control's click events, while
        // addRowClickListener below is what routes row selection into entryRowClick.
        addClickListeners("loanentry");
        EntryGrid loanEntryGrid = this.getControl("loanentry");
        // getControl can yield null when the layout has no loan grid, so the row-click listener is
        // added only when the grid exists.
        if (loanEntryGrid != null) {
            loanEntryGrid.addRowClickListener(this);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // The source is cast to Control and matched by key, so clicks on any other grid that
        // shares this listener fall through without effect.
        Control control = (Control)evt.getSource();
        if (control.getKey().equals("loanentry")) {
            handleLoanEntryRowClick();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Passes true so the basis combo options are rebuilt from the stored intcalmethod while
        // the saved basis value is left as it is.
        handleIntCalMethodChangeEvt(true);
        // 更新可执行本金和利息的数值
        InitBillFormHelper.updateCanPayPrincipleAndInst(this.getModel(), this.getView());
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Each handler below may cancel the post-back, which keeps the typed value out of the
        // model and redraws the cell from the old value.
        super.beforeFieldPostBack(e);
        // 实还日期、结息日期、上次预提结束日的输入校验
        Control source = (Control)e.getSource();
        String propName = source.getKey();
        // The switch is on the control key, which here equals the field names exrepaymentdate,
        // instdate and endpreinstdate.
        switch (propName) {
            case "exrepaymentdate":
                handlePayDatePostBack(e);
                break;
            case "instdate":
                handleInterestDatePostBack(e);
                break;
            case "endpreinstdate":
                handleEndPreInstDatePostBack(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Dispatch is by changed field name; handlers that read e.getChangeSet()[0] act on the
        // first changed row only.
        String key = e.getProperty().getName();
        switch (key) {
            case "intcalmethod":
                handleIntCalMethodChangeEvt(false);
                break;
            case "loanintcalmethod":
                handleLoanIntCalMethodChangeEvt(e);
                break;
            case "loan_repaymentway":
                handleRepaymentWayChangeEvt(e);
                break;
            case "loan_settleintmode":
                handleSettleIntModeChangeEvt(e);
                break;
            case "expiredate":
            case "loanterm":
                // 到期日是所有放款批次表体收取本金利息的控制日期
                // 如果改变“到期日”或“合同期限”，重新计算每笔放款的可收取本金和可收取利息
                InitBillFormHelper.updateCanPayPrincipleAndInst(this.getModel(), this.getView());
                // 重新计算预扣利息
                InitBillFormHelper.updatePreWithholdingInterest(this.getModel());
                break;
            case "exdrawamount":
                //关联变更表头合同金额、总放款金额
                InitBillFormHelper.updateTotalPayedPrinciple(this.getModel());
                //更新上次结息日
                InitBillFormHelper.updateLatestInstDate(this.getModel());
                break;
            case "exrepaymentdate":
                // Order matters here: the pay date and payable amounts are refreshed first, then
                // handleSubActualAmtChangeEvt rewrites the matching interest-period row, and
                // updateLatestPayDate runs a second time once that row is in place.
                handleRepaymentDateChangeEvt();
                handleSubActualAmtChangeEvt(e);
                // 关联放款批次上次还款日
                InitBillFormHelper.updateLatestPayDate(this.getModel());
                break;
            case "repaystate":
                // 更新可执行本金和利息的数值，实际收取利息，本次本金余额, 上次计日，下一利息起算日
                handleRepayStateChangeEvt();
                break;
            case "ispayinst":
                // 统计累计实收利息
                InitBillFormHelper.updateActualInterestAmt(this.getModel());
                break;
            case "loanrate":
                // 利率改变后更新本金利息及利息周期面板
                handleLoanRateChangeEvt();
                // 生成/更新预扣利息
                updateWithholdingInterestRecords();
                // updateLoanEntryInstInfo runs last so it sees the interest periods after the
                // withholding rows have been added or removed.
                InitBillFormHelper.updateLoanEntryInstInfo(this.getModel());
                break;
            case "loantype":
                handleLoanTypeChangeEvt();
                break;
            case "e_bankrole":
            case "e_bank":
                handleContractBankLoanChangeEvt(e);
                break;
            case "e_shareamount":
                handleContractShareAmtChangeEvt();
                break;
            case "drawamount":
                // A change of drawamount reuses the post-reset routine, which recalculates bank
                // shares for the current loan row only and refreshes the bank grid.
                handleAfterDoReset();
                break;
            case "actintamt":
                handleSubActualAmtChangeEvt(e);
                break;
            case "startinstdate":
                handleStartInstDateChangeEvt(e);
                break;
            case "loan_referencerate":
            case "loanratefloatpoint":
            case "loanratesign":
            case "loanfloorrate":
                handleReferenceRateChangeEvt(e);
                break;
            case "instdate":
                handleInstDateChangeEvt();
                break;
            case "instamount":
                //关联放款批次累计实收利息
                InitBillFormHelper.updateTotalPayedInstAmount(this.getModel());
                break;
            case "referencerate":
                fillLoanReferRate();
                break;
            case "stageplan":
                fillStagePlan();
                break;
            case "shareamount":
                handleShareAmountChg(e);
                break;
            case "interesttype":
                // There is no break after this call: an interesttype change zeroes the floor rates
                // and then falls through to the bondtype case, so both fields reset rates and
                // interest info but only interesttype clears loanfloorrate.
                clearLoanEntryFloorRate();
            case "bondtype":
                handleInterestTypeChangeEvt();
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // Dispatch is by the entry that received the row; for loanentry the row defaults are
        // filled before linked credit-limit documents are generated.
        switch (entryName) {
            case "loanentry":
                handleLoanEntryAddRow(e);
                handleLoanLimitGuarenteeChangeEvt(e);
                break;
            case "repaysubentry":
                handleRepayEntryAddRow(e);
                break;
            case "banksyndicate_entry":
                handleContractBankLoanAddRow(e);
                break;
            case "interestsubentry":
                handleInterestEntryAddRow(e);
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Dispatch is by the entry that lost rows; each handler re-derives dependent data from
        // what remains.
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "repaysubentry":
                handleRepayEntryDeleteRow();
                break;
            case "banksyndicate_entry":
                handleContractBankLoanDeleteRow(e);
                break;
            case "loanentry":
                handleLoanEntryDeleteRow();
                break;
            case "interestsubentry":
                handleInstEntryDeleteRow(e);
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Cancelling args here stops the operation; reset and deleteinstentry can be cancelled,
        // while save is never cancelled and only records a flag for afterDoOperation.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "reset":
                validateResetBankLoans(args);
                break;
            case "deleteinstentry":
                validateInstRowDelete(args);
                break;
            case "save":
                handleBeforeDoSave();
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The reset branch runs whatever the operation result, whereas the save branch needs
        // getOperationResult().isSuccess(), so after a failed save the cached flag simply waits
        // until the next save overwrites it.
        if (EmptyUtil.equals(operateKey, "reset")) {
            handleAfterDoReset();
        } else if (EmptyUtil.equals(operateKey, "save") && args.getOperationResult().isSuccess()) {
            handleAfterDoSave();
        }
    }

    /**
     * 选择放款分录的分录行
     */
    private void handleLoanEntryRowClick() {
        // The dirty flag is captured before any recalculation and restored at the end, so
        // selecting a row never leaves the bill marked as changed even if the calls below write to
        // the model.
        boolean dataChanged = getModel().getDataChanged();
        EntryGrid source = this.getControl("loanentry");
        int[] rows = source.getSelectRows();
        // 未选中行时，不显示利息周期相关的信息
        if (null == rows || rows.length == 0) {
            getView().setVisible(false, "instinfoap");
        } else {
            // With several rows selected, only the first decides whether the panel is shown.
            toggleInterestInfoPanel(rows[0]);
        }
        // 更新可执行本金和利息的数值
        InitBillFormHelper.updateCanPayPrincipleAndInst(this.getModel(), this.getView());
        getModel().setDataChanged(dataChanged);
    }

    /**
     * 还款计划的实还日期重复校验
     * @param e
     */
    private void handlePayDatePostBack(BeforeFieldPostBackEvent e) {
        // Duplicates are checked only among the repayment rows of the current loan row; dates in
        // other loan rows are not compared.
        int parenRowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        DynamicObject loanEntry = this.getModel().getEntryRowEntity("loanentry", parenRowIndex);
        DynamicObjectCollection repaySubEntry = loanEntry.getDynamicObjectCollection("repaysubentry");
        if (EmptyUtil.isEmpty(e.getValue())) {
            return;
        }
        // Existing dates are formatted as yyyy-MM-dd so they can be compared as strings with the
        // posted value; the check depends on the posted value's toString using that same pattern.
        Set<String> dateList = repaySubEntry.stream()
                .map(v -> v.getDate("exrepaymentdate"))
                .filter(EmptyUtil::isNoEmpty)
                .map(v -> DateUtils.formatString(v, "yyyy-MM-dd"))
                .collect(Collectors.toSet());
        if (dateList.contains(e.getValue().toString())) {
            this.getView().showTipNotification(this.getBizResource().getPayDateRepeatMsg());
            e.setCancel(true);
            // On a duplicate the event is cancelled and the cell of the current repayment row is
            // redrawn, so the screen shows the model's previous value again.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("repaysubentry");
            this.getView().updateView("exrepaymentdate", rowIndex);
        }
    }

    /**
     * 利息周期，输入实际结息日期的校验
     * @param e
     */
    private void handleInterestDatePostBack(BeforeFieldPostBackEvent e) {
        int parenRowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        Object newValue = e.getValue();
        if (EmptyUtil.isEmpty(newValue)) {
            return;
        }
        // The current interest row and current loan row together locate the inststartdate the new
        // settlement date is checked against.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("interestsubentry");
        // The posted text is parsed with the same yyyy-MM-dd pattern used elsewhere in this class.
        Date instDate = DateUtils.stringToDate(newValue.toString(), "yyyy-MM-dd");
        // 结息日期须晚于本次利息起算日
        Date instStartDate = (Date)this.getModel().getValue("inststartdate", rowIndex, parenRowIndex);
        // 起算日为空时不作校验
        if (null != instStartDate && instDate.compareTo(instStartDate) <= 0) {
            this.getView().showTipNotification(this.getBizResource().getInstDateLargeStartInstDate());
            e.setCancel(true);
            this.getView().updateView("instdate", rowIndex);
        }
    }

    /**
     * 上次预提结束日的校验
     * @param e
     */
    private void handleEndPreInstDatePostBack(BeforeFieldPostBackEvent e) {
        Object newValue = e.getValue();
        if (EmptyUtil.isEmpty(newValue)) {
            return;
        }
        // The check is against the current loan row's startinstdate; when that date is empty any
        // end date is accepted.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        DynamicObject loanEntry = this.getModel().getEntryRowEntity("loanentry", rowIndex);
        Date startInstDate = loanEntry.getDate("startinstdate");
        if (EmptyUtil.isEmpty(startInstDate)) {
            return;
        }
        Date endPreInstDate = DateUtils.stringToDate(newValue.toString(), "yyyy-MM-dd");
        // Equal dates are rejected too, the same strict-after rule handleStartInstDateChangeEvt
        // applies when it clears this field.
        if (endPreInstDate.compareTo(startInstDate) <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“上次预提结束日”应晚于“起息日期”。", "InitBillFormEdit_2", "tmc-cfm-formplugin"));
            e.setCancel(true);
            // endpreinstdate is a loan-row field, so the redraw uses the loan row index.
            this.getView().updateView("endpreinstdate", rowIndex);
        }
    }

    /**
     * 表头计息方式改变的处理事件:
     *  1. 根据计息方式的改变调整计息基础的选项
     *
     * @param isLoad 是否加载
     */
    private void handleIntCalMethodChangeEvt(boolean isLoad) {
        // 表头计息方式对应的计息基础
        String intCalMethod = (String)this.getModel().getValue("intcalmethod");
        // When the form has no basis control the method returns before touching the basis value at
        // all.
        ComboEdit basisControl = this.getControl("basis");
        // 界面上没有计息基础控件时不处理
        if (EmptyUtil.isEmpty(basisControl)) {
            return;
        }
        // The offered options depend on both the calculation method and billstatus, so the same
        // method may offer different bases in different states.
        List<ComboItem> basisComboItem = IntcalMethodChgHelper.getBasisComboItem(intCalMethod, (String)this.getModel().getValue("billstatus"));
        // 更新 basis 下拉选项
        List<String> comboItemValues = basisComboItem.stream().map(ComboItem::getValue).collect(Collectors.toList());
        TmcViewInputHelper.resetComboItems(comboItemValues, "basis", this.getView());
        // 计息方式改变之后,默认赋值计息基础的第一项
        if (!isLoad) {
            // Only a real change picks the first option as the new basis, or an empty string when
            // the helper returns no options; during load the stored basis is kept.
            String defaultValue = EmptyUtil.isNoEmpty(basisComboItem) ? basisComboItem.get(0).getValue() : "";
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "basis", defaultValue);
        }
    }

    /**
     * Row-level counterpart of the header handler: it resets loan_basis on the changed row to the
     * first option for that row's loanintcalmethod, or an empty string, and does not rebuild any
     * combo items.
     */
    private void handleLoanIntCalMethodChangeEvt(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String loanIntCalMethod = (String)this.getModel().getValue("loanintcalmethod", rowIndex);
        // 更新放款明细的计息基准为计息方式对应的第一项
        List<ComboItem> basisComboItem = IntcalMethodChgHelper.getBasisComboItem(loanIntCalMethod, (String)this.getModel().getValue("billstatus"));
        String defaultValue = EmptyUtil.isNoEmpty(basisComboItem) ? basisComboItem.get(0).getValue() : "";
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "loan_basis", defaultValue, rowIndex);
    }

    /**
     * 还款方式变更后，处理事件为：
     *  1. 分期还款时，分录行的“还款计划”保留原值，若分录无值，则默认表头值；否则清空。
     *  2. 有利率时，根据还款方式设置结息方式的默认值
     *
     * @param e 还款方式变更事件
     */
    private void handleRepaymentWayChangeEvt(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String repaymentWay = (String)this.getModel().getValue("loan_repaymentway", rowIndex);
        DynamicObject stagePlan = (DynamicObject)this.getModel().getValue("stageplan");
        DynamicObject entryStagePlan = (DynamicObject)this.getModel().getValue("loan_stageplan", rowIndex);
        // For scheduled pay the row keeps its own stage plan, or takes the header stageplan if it
        // has none; for any other repayment way loan_stageplan is set to null.
        DynamicObject defaultValue = RepaymentWayEnum.isScheduledPay(repaymentWay) ? (EmptyUtil.isEmpty(entryStagePlan) ? stagePlan : entryStagePlan) : null;
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "loan_stageplan", defaultValue, rowIndex);
        // 根据还款方式，设置利息结息方式的默认值
        boolean floatRateType = InitBillHelper.isFloatRateType(this.getModel().getDataEntity());
        BigDecimal loanRate = (BigDecimal)this.getModel().getValue("loanrate", rowIndex);
        // Precedence groups this as floatRateType || (loanRate non-null and > 0), so a fixed-rate
        // row with a null or zero rate keeps its current settlement mode; bullet pay maps to lsbq
        // and every other way to gdpljx.
        if (floatRateType || null != loanRate && loanRate.compareTo(BigDecimal.ZERO) > 0) {
            String settleIntMode = RepaymentWayEnum.isBulletPay(repaymentWay) ? SettleIntModeEnum.lsbq.getValue() : SettleIntModeEnum.gdpljx.getValue();
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "loan_settleintmode", settleIntMode, rowIndex);
        }
    }

    /**
     * 结息方式变更，处理事件
     *  1. 如果结息方式不是 gdpljx，清空放款的结息计划
     *  2. 更新可收本金利息和预扣利息记录
     */
    private void handleSettleIntModeChangeEvt(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String settleIntMode = (String)this.getModel().getValue("loan_settleintmode", rowIndex);
        // Any mode other than gdpljx drops the row's interest settled plan; switching to gdpljx
        // keeps whatever plan the row already has.
        if (!SettleIntModeEnum.isGdpljx(settleIntMode)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "loan_interestsettledplan", null, rowIndex);
        }
        InitBillFormHelper.updateCanPayPrincipleAndInst(this.getModel(), this.getView());
        // updateWithholdingInterestRecords works on the current loan row, not on the row index
        // taken from the change set above.
        updateWithholdingInterestRecords();
    }

    /**
     * 实还状态改变后，处理事件为：
     *  1. 重新计算本金和利息
     *  2. 更新相应的实际收息、累计实收本金
     */
    private void handleRepayStateChangeEvt() {
        // Payable amounts and withholding interest are refreshed before the header-linked totals
        // and dates that follow.
        InitBillFormHelper.updateCanPayPrincipleAndInst(this.getModel(), this.getView());
        InitBillFormHelper.updatePreWithholdingInterest(this.getModel());
        // 关联放款批次表头核心字段
        InitBillFormHelper.updateTotalPayedPrinciple(this.getModel());
        InitBillFormHelper.updateActualInterestAmt(this.getModel());
        InitBillFormHelper.updateLatestPayDate(this.getModel());
        InitBillFormHelper.updateLatestInstDate(this.getModel());
        InitBillFormHelper.updateTotalPayedInstAmount(this.getModel());
    }

    /**
     * 实还日期改变后，处理事件为：
     *  1. 更新“上次计日”
     *  2. 重新计算本金和利息
     */
    private void handleRepaymentDateChangeEvt() {
        // Also reused after a repayment row is deleted, since removing a row changes the last pay
        // date in the same way as editing one.
        InitBillFormHelper.updateLatestPayDate(this.getModel());
        InitBillFormHelper.updateCanPayPrincipleAndInst(this.getModel(), this.getView());
        InitBillFormHelper.updatePreWithholdingInterest(this.getModel());
        InitBillFormHelper.updateLatestInstDate(this.getModel());
    }

    /**
     * 利率改变之后，处理事件为：
     *  1. 重新计算本金和利息
     *  2. 更新实际收息
     *  3. 非浮动利率且利率不大于0时，删除利息周期信息
     *  4. 切换利息周期面板的可见性
     */
    private void handleLoanRateChangeEvt() {
        InitBillFormHelper.updateCanPayPrincipleAndInst(this.getModel(), this.getView());
        // 关联放款批次表头核心字段
        InitBillFormHelper.updateActualInterestAmt(this.getModel());
        int rowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        DynamicObject loanEntry = this.getModel().getEntryRowEntity("loanentry", rowIndex);
        // The current loan row, not the changed row from the event, decides whether interest
        // periods are wiped.
        BigDecimal loanRate = loanEntry.getBigDecimal("loanrate");
        boolean isFloatRate = InitBillHelper.isFloatRateType(this.getModel().getDataEntity());
        // 利率为0时，删除所有利息周期信息
        if (!isFloatRate && loanRate.compareTo(BigDecimal.ZERO) <= 0) {
            this.getModel().deleteEntryData("interestsubentry");
            // The settled plan of the same row is cleared so no settlement schedule remains once
            // the periods are gone.
            this.getModel().setValue("loan_interestsettledplan", null, rowIndex);
            // 关联放款批次表头核心字段
            InitBillFormHelper.updateTotalPayedInstAmount(this.getModel());
            InitBillFormHelper.updateLatestInstDate(this.getModel());
        }

        // Runs for positive rates too, so the panel reappears after the rate becomes positive
        // again.
        toggleInterestInfoPanel(rowIndex);
    }

    /**
     * 根据放款分录行的利率信息，切换“利息周期A”面板的可见性
     * @param loanEntryRowIndex
     */
    private void toggleInterestInfoPanel(int loanEntryRowIndex) {
        // On a fixed-rate bill a rate of 0 makes isZeroRate true, clears the periods and hides the
        // panel; a rate such as 3.5, or any float-rate bill, shows it.
        DynamicObject loanItem = this.getModel().getEntryRowEntity("loanentry", loanEntryRowIndex);
        BigDecimal loanRate = loanItem.getBigDecimal("loanrate");
        boolean isFloatRate = InitBillHelper.isFloatRateType(this.getModel().getDataEntity());
        // 非浮动利率且利率不大于0，则隐藏利息周期的信息
        boolean isZeroRate = !isFloatRate && loanRate.compareTo(BigDecimal.ZERO) <= 0;
        // 隐藏利息信息的同时，清空分录数据
        if (isZeroRate) {
            // The rows are cleared on the entity's collection itself rather than through model row
            // operations.
            loanItem.getDynamicObjectCollection("interestsubentry").clear();
        }
        this.getView().setVisible(!isZeroRate, "instinfoap");
    }

    /**
     * 贷款品种改变后处理事件：
     *  1. 重建各放款中银行角色分录下各银行、角色的信息
     */
    private void handleLoanTypeChangeEvt() {
        // Every loan row is rebuilt with isFresh false and the bank grid is refreshed once after
        // the loop.
        DynamicObjectCollection loanEntry = this.getModel().getEntryEntity("loanentry");
        for (DynamicObject row : loanEntry) {
            rebuildBankSyndicateSubEntry(row, false);
        }
        this.getView().updateView("bankroleentry");
    }

    /**
     * 银团放款变更之后，处理事件为：
     *  更新所有放款中相同行号的银行信息
     */
    private void handleContractBankLoanChangeEvt(PropertyChangedArgs e) {
        // The changed syndicate row index is mirrored to the same index in every loan row's
        // bankroleentry; loan rows with fewer bank rows are skipped, so the two lists are kept
        // aligned by position.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObjectCollection loanEntry = this.getModel().getEntryEntity("loanentry");
        for (DynamicObject loanRow : loanEntry) {
            DynamicObjectCollection bankRoleEntry = loanRow.getDynamicObjectCollection("bankroleentry");
            if (bankRoleEntry.size() <= rowIndex) {
                continue;
            }
            DynamicObject bankLoanRow = bankRoleEntry.get(rowIndex);
            bankLoanRow.set("bankrole", this.getModel().getValue("e_bankrole", rowIndex));
            bankLoanRow.set("bank", this.getModel().getValue("e_bank", rowIndex));
        }
        this.getView().updateView("bankroleentry");
    }

    /**
     * 放款分录新增行之后，处理事件为：
     *  1. 基准利率、还款方式、结息方式、结息计划默认表头的值，可编辑
     *  2. 添加当前放款分录下的银行表体信息[bankroleentry]
     *
     * @param e 新增行事件
     */
    private void handleLoanEntryAddRow(AfterAddRowEventArgs e) {
        // An insert row of -1 means the row was appended, so the last index is used instead.
        int rowIndex = e.getInsertRow();
        // InsertRow 为 -1 时取最后一行的下标
        if (rowIndex == -1) {
            rowIndex = this.getModel().getEntryRowCount("loanentry") - 1;
        }
        // 填充基本信息
        // 基准利率
        if (InitBillHelper.isFloatRateType(this.getModel().getDataEntity())) {
            DynamicObject referenceRate = (DynamicObject)this.getModel().getValue("referencerate");
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "loan_referencerate", referenceRate, rowIndex);
        }
        // 还款方式
        String repaymentWay = (String)this.getModel().getValue("repaymentway");
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "loan_repaymentway", repaymentWay, rowIndex);
        // 还款计划
        DynamicObject stagePlan = (DynamicObject)this.getModel().getValue("stageplan");
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "loan_stageplan", stagePlan, rowIndex);
        // 利息结算方式
        boolean floatRateType = InitBillHelper.isFloatRateType(this.getModel().getDataEntity());
        BigDecimal loanRate = (BigDecimal)this.getModel().getValue("loanrate", rowIndex);
        // Same settlement-mode rule as in handleRepaymentWayChangeEvt; in addition the header
        // interestsettledplan is copied only when the chosen mode is gdpljx.
        if (floatRateType || null != loanRate && loanRate.compareTo(BigDecimal.ZERO) > 0) {
            String settleIntMode = RepaymentWayEnum.isBulletPay(repaymentWay) ? SettleIntModeEnum.lsbq.getValue() : SettleIntModeEnum.gdpljx.getValue();
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "loan_settleintmode", settleIntMode, rowIndex);
            if (SettleIntModeEnum.isGdpljx(settleIntMode)) {
                DynamicObject interestSettledPlan = (DynamicObject)this.getModel().getValue("interestsettledplan");
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "loan_interestsettledplan", interestSettledPlan, rowIndex);
            }
        }
        // 创建银行表体
        DynamicObject loanEntry = this.getModel().getEntryRowEntity("loanentry", rowIndex);
        // Bank rows are rebuilt from the contract's syndicate rows before the rate handling below
        // runs.
        rebuildBankSyndicateSubEntry(loanEntry, true);
        // handleLoanRateChangeEvt reads the current loan row index, so toggleInterestInfoPanel is
        // then applied to the new row's index explicitly.
        handleLoanRateChangeEvt();
        toggleInterestInfoPanel(rowIndex);
    }

    /**
     * 生成银团合同关联额度的关联单据
     *
     * @param e
     */
    private void handleLoanLimitGuarenteeChangeEvt(AfterAddRowEventArgs e) {
        String loanType = (String)this.getModel().getValue("loantype");
        DynamicObjectCollection syndicateEntries = this.getModel().getEntryEntity("banksyndicate_entry");
        List<DynamicObject> bankEntrys = syndicateEntries.stream().filter(syndicateRow -> EmptyUtil.isNoEmpty(syndicateRow.getDynamicObject("e_creditlimit"))).collect(Collectors.toList());
        // Returns unless loantype is a bank syndicate loan and at least one syndicate row carries
        // an e_creditlimit.
        if (!LoanTypeEnum.isBanksLoan(loanType) || EmptyUtil.isEmpty(bankEntrys)) {
            return;
        }
        EntryGrid loanEntryControl = (EntryGrid)getView().getControl("loanentry");
        // The first added row is selected in the grid, so it is the selected loan row while the
        // helper calls below run.
        loanEntryControl.selectRows(e.getRowDataEntities()[0].getRowIndex());
        // The loop runs over all syndicate rows by index rather than over the filtered list, so i
        // passed to the helper is the row's position in banksyndicate_entry.
        for (int i = 0; i < syndicateEntries.size(); i++) {
            DynamicObject bankEntry = syndicateEntries.get(i);
            DynamicObject limit = bankEntry.getDynamicObject("e_creditlimit");
            if (!EmptyUtil.isEmpty(limit)) {
                InitBillCreditLinkGmHelper.dealInitGmContract(getView(), getModel(), getPageCache(), limit, null, i);
            }
        }
    }

    /**
     * 还款计划分录行新增后，处理事件为：
     *  1. 更新可收本金和利息、累计实收利息
     *  2. 清空新增行的实还日期
     *  3. 更新表头的总放款本金
     *
     * @param e 新增行事件
     */
    private void handleRepayEntryAddRow(AfterAddRowEventArgs e) {
        // 更新剩余本金
        InitBillFormHelper.updateCanPayPrincipleAndInst(this.getModel(), this.getView());
        // 更新累计实收利息
        InitBillFormHelper.updateActualInterestAmt(this.getModel());
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Each new repayment row has exrepaymentdate cleared using its own row and parent row
        // index, so rows added under any loan row are covered.
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            // 默认实还日期为空
            int rowIndex = rowDataEntity.getRowIndex();
            int parentRowIndex = rowDataEntity.getParentRowIndex();
            this.getModel().setValue("exrepaymentdate", null, rowIndex, parentRowIndex);
        }
        //关联放款批次表头合同金额、总放款金额
        InitBillFormHelper.updateTotalPayedPrinciple(this.getModel());
    }

    /**
     * 银团放款表体新增行事件，处理事件为：
     *  1. 更新所有放款中相同的行号信息
     */
    private void handleContractBankLoanAddRow(AfterAddRowEventArgs e) {
        int entryRowCount = this.getModel().getEntryRowCount("banksyndicate_entry");
        // With no syndicate rows there is nothing to mirror.
        if (entryRowCount < 1) {
            return;
        }
        // Each added syndicate row's role and bank are inserted at the same index in every loan
        // row's bankroleentry (appended when that is past its end), preserving the positional
        // alignment the change and delete handlers use, also for a row inserted in the middle.
        DynamicObjectCollection loanEntry = this.getModel().getEntryEntity("loanentry");
        for (DynamicObject loanRow : loanEntry) {
            DynamicObjectCollection bankRoleEntry = loanRow.getDynamicObjectCollection("bankroleentry");
            for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
                int rowIndex = rowDataEntity.getRowIndex();
                DynamicObject bankRow = new DynamicObject(bankRoleEntry.getDynamicObjectType());
                bankRow.set("bankrole", this.getModel().getValue("e_bankrole", rowIndex));
                bankRow.set("bank", this.getModel().getValue("e_bank", rowIndex));
                bankRoleEntry.add(Math.min(rowIndex, bankRoleEntry.size()), bankRow);
            }
        }
        this.getView().updateView("bankroleentry");
    }

    /**
     * 利息周期分录行新增事件，处理事件为：
     *  1. 更新新增行的利息起算日
     * @param e 新增事件
     */
    private void handleInterestEntryAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // 找到最小的行号数据
        int rowIndex = Arrays.stream(rowDataEntities)
                .min(Comparator.comparing(RowDataEntity::getRowIndex))
                .map(RowDataEntity::getRowIndex)
                .orElse(-1);
        // -1 comes only from an empty array of added rows.
        if (rowIndex == -1) {
            return;
        }
        int parentRowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        DynamicObject loanEntry = this.getModel().getEntryRowEntity("loanentry", parentRowIndex);
        // The start date comes from InitBillHelper.getNextStartIntDate applied to the current loan
        // row, and is set with only the row index.
        Date nextStartIntDate = InitBillHelper.getNextStartIntDate(loanEntry);
        this.getModel().setValue("inststartdate", nextStartIntDate, rowIndex);
        // 关联放款批次表头结息业务相关核心字段
        InitBillFormHelper.updateTotalPayedInstAmount(this.getModel());
        InitBillFormHelper.updateLatestInstDate(this.getModel());
    }

    /**
     * 还款计划分录行删除后，处理事件为：
     *  1. 删除对应的利息周期及取息记录
     */
    private void handleRepayEntryDeleteRow() {
        int parentRowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        DynamicObject loanEntry = this.getModel().getEntryRowEntity("loanentry", parentRowIndex);
        DynamicObjectCollection repayEntry = loanEntry.getDynamicObjectCollection("repaysubentry");
        // 过滤所有已取息的日期集合
        Set<Date> dateSet = repayEntry.stream()
                .filter(v -> v.getBoolean("ispayinst"))
                .map(v -> v.getDate("exrepaymentdate"))
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        DynamicObjectCollection interestEntry = loanEntry.getDynamicObjectCollection("interestsubentry");
        // 遍历删除对应的利息周期records
        List<DynamicObject> waiteRemove = interestEntry.stream()
                .filter(v -> InterestbillctgEnum.isPayprinandinte(v.getString("instctg")))
                .filter(v -> !dateSet.contains(v.getDate("instdate")))
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(waiteRemove)) {
            interestEntry.removeAll(waiteRemove);
        }
        // The grid is redrawn because rows were removed from the collection directly.
        this.getView().updateView("interestsubentry");

        // 更新变更表头待收本金和利息
        handleRepaymentDateChangeEvt();
        // 还款计划删除后，更新放款批次表头总放款本金
        InitBillFormHelper.updateTotalPayedPrinciple(this.getModel());
        // 关联放款批次表头利息业务核心字段
        InitBillFormHelper.updateTotalPayedInstAmount(this.getModel());
    }

    /**
     * 银团分摊分录删除后，处理事件为：
     *  1. 删除所有放款分录中，相同行号的银行信息
     */
    private void handleContractBankLoanDeleteRow(AfterDeleteRowEventArgs e) {
        // The deleted syndicate indexes are applied to each loan row's bank rows; indexes past a
        // row's size are ignored.
        int[] rowIndexArr = e.getRowIndexs();
        DynamicObjectCollection loanEntry = this.getModel().getEntryEntity("loanentry");
        for (DynamicObject loanRow : loanEntry) {
            DynamicObjectCollection bankRoleEntry = loanRow.getDynamicObjectCollection("bankroleentry");
            int size = bankRoleEntry.size();
            // Objects are gathered first and removed afterwards, so an earlier removal cannot
            // shift the index of a later one.
            List<DynamicObject> waiteRemove = new ArrayList<>();
            for (int index : rowIndexArr) {
                if (size > index) {
                    waiteRemove.add(bankRoleEntry.get(index));
                }
            }
            bankRoleEntry.removeAll(waiteRemove);
            // 删除数据之后，重新计算分摊额
            calcSubBankLoanAmt(loanRow, false);
        }
        // One refresh after all loan rows are updated, since calcSubBankLoanAmt is called without
        // refresh.
        this.getView().updateView("bankroleentry");
    }

    /**
     * 放款明细的分录行删除事件，处理事件为：
     *  1. 根据选中行切换利息周期面板，无选中行时隐藏
     */
    private void handleLoanEntryDeleteRow() {
        EntryGrid control = this.getControl("loanentry");
        int[] selectRows = control.getSelectRows();
        // Visibility follows the first row still selected after the deletion; with no selection
        // the panel is hidden.
        if (selectRows.length > 0) {
            toggleInterestInfoPanel(selectRows[0]);
        } else {
            getView().setVisible(false, "instinfoap");
        }
    }

    /**
     * 利息周期记录删除后，处理事件为：
     *  1. 更新剩余的数据的起算日和结息日
     * @param e 删除后事件
     */
    private void handleInstEntryDeleteRow(AfterDeleteRowEventArgs e) {
        int parenRowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        DynamicObject loanEntry = this.getModel().getEntryRowEntity("loanentry", parenRowIndex);
        DynamicObjectCollection interestEntry = loanEntry.getDynamicObjectCollection("interestsubentry");
        Date startInstDate = loanEntry.getDate("startinstdate");
        // Only the first deleted index is used; every row from that position onward is re-chained.
        int rowIndex = e.getRowIndexs()[0];
        // 找到删除行，上一行的利息结息日期
        Date lastInstDate = getLatestInstDateBefore(interestEntry, rowIndex, startInstDate);

        // Unlike updateNextStartInstDate, this loop does not stop at the first non-PAYPRINANDINTE
        // row; it re-chains every remaining row after the deleted position.
        for (int i = rowIndex; i < interestEntry.size(); i++) {
            // 修改下一利息周期起算日，变化之后为上一期利息周期的结息日，如果日期为空，则为放款分录的起息日
            this.getModel().setValue("inststartdate", lastInstDate, i, parenRowIndex);
            // 实际结息日期可能被上一行数据影响，设置之后为空，更新对应的结息日期
            Date instDate = interestEntry.get(i).getDate("instdate");
            // A settlement date not strictly after the new start is cleared along with
            // instenddate; e.g. a start moved to day 10 with instdate day 8 clears both, and the
            // cleared date then cannot advance the chain.
            if (null != instDate && null != lastInstDate && instDate.compareTo(lastInstDate) <= 0) {
                instDate = null;
                this.getModel().setValue("instenddate", null, i, parenRowIndex);
                this.getModel().setValue("instdate", null, i, parenRowIndex);
            }
            // 只有非本息同还的记录才更新上次结息日
            String instCtg = interestEntry.get(i).getString("instctg");
            // Only non-PAYPRINANDINTE rows that still have a date move the chain forward;
            // PAYPRINANDINTE rows receive a start date but do not change it for the rows after
            // them.
            if (!InterestbillctgEnum.isPayprinandinte(instCtg) && EmptyUtil.isNoEmpty(instDate)) {
                lastInstDate = instDate;
            }
        }

        // 关联更新所有放款批次表头的结息核心字段
        InitBillFormHelper.updateTotalPayedInstAmount(this.getModel());
        // Header-linked interest fields are refreshed once, after the whole chain is rewritten.
        InitBillFormHelper.updateLatestInstDate(this.getModel());
    }

    /**
     * 重置操作前的校验，非银团贷款时取消重置操作
     * @param args 操作前事件
     */
    private void validateResetBankLoans(BeforeDoOperationEventArgs args) {
        String loanType = (String)this.getModel().getValue("loantype");
        // The cancel flag is set to the negation of the check, so for a syndicate loan it is
        // explicitly set to false.
        args.setCancel(!LoanTypeEnum.isBanksLoan(loanType));
    }

    /**
     * 利息周期删除数据时，校验规则如下：
     *  1. 本息同还和预扣利息的记录不允许删除
     * @param args 操作前的事件
     */
    private void validateInstRowDelete(BeforeDoOperationEventArgs args) {
        // Only the selected rows under the current loan row are checked; the first forbidden row
        // shows its message, cancels, and ends the loop.
        int[] selectRows = ((SubEntryGrid)this.getControl("interestsubentry")).getSelectRows();
        int parentRowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        for (int selectRow : selectRows) {
            String instCtg = (String)this.getModel().getValue("instctg", selectRow, parentRowIndex);
            if (InterestbillctgEnum.isPayprinandinte(instCtg)) {
                this.getView().showTipNotification(this.getBizResource().getDeleteHBFXRowMsg());
                args.setCancel(true);
                break;
            }
            if (InterestbillctgEnum.isPrePayint(instCtg)) {
                this.getView().showTipNotification(this.getBizResource().getDeleteYKXRowMsg());
                args.setCancel(true);
                break;
            }
        }
    }

    /**
     * 保存操作之前，记录是否存在没有还款计划的放款分录，保存后据此提示还款计划已自动生成
     */
    private void handleBeforeDoSave() {
        DynamicObjectCollection loanEntry = this.getModel().getEntryEntity("loanentry");
        // The flag is true when any loan row has an empty repaysubentry.
        boolean hasLoanWithoutRepayPlan = loanEntry.stream().anyMatch(v -> EmptyUtil.isEmpty(v.getDynamicObjectCollection("repaysubentry")));
        // Stored as the string "true" or "false"; handleAfterDoSave compares against the string
        // "true".
        getPageCache().put("autoGenRepayPlan", String.valueOf(hasLoanWithoutRepayPlan));
    }

    /**
     * 合同的银团分摊额变更之后，重新计算各放款的银行分摊额
     */
    private void handleContractShareAmtChangeEvt() {
        // 读取所有的放款分录数据
        int entryRowCount = this.getModel().getEntryRowCount("loanentry");
        // Every loan row is recalculated without refresh, then the bank grid is refreshed once.
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject loanEntry = this.getModel().getEntryRowEntity("loanentry", i);
            calcSubBankLoanAmt(loanEntry, false);
        }
        this.getView().updateView("bankroleentry");
    }

    /**
     * 点击“重置”后的处理事件为：
     *  1. 重新计算银团分摊的信息
     */
    private void handleAfterDoReset() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        DynamicObject loanEntry = this.getModel().getEntryRowEntity("loanentry", currentRowIndex);
        // Only the current loan row is recalculated; isFresh true makes calcSubBankLoanAmt refresh
        // the bank grid itself.
        calcSubBankLoanAmt(loanEntry, true);
    }

    /**
     * 保存操作后的处理事件为：
     *  1. 刷新利息周期数据
     *  2. 如果是保存操作自动生成还款计划，则提示用户
     */
    private void handleAfterDoSave() {
        // 保存后刷新利息信息
        this.getView().updateView("interestsubentry");
        String autoGenRepayPlan = getPageCache().get("autoGenRepayPlan");
        // The flag is removed only when it is "true"; a "false" value stays in the cache until the
        // next save overwrites it.
        if (EmptyUtil.equals(autoGenRepayPlan, "true")) {
            getPageCache().remove("autoGenRepayPlan");
            this.getView().showTipNotification(this.getBizResource().getPayPlanAutoGenMsg());
        }

        // The dirty flag is reset after this recalculation, so values written by it do not leave
        // the saved form marked as changed.
        InitBillFormHelper.updateCanPayPrincipleAndInst(this.getModel(), this.getView());
        // 保存后去掉数据脏标识
        this.getModel().setDataChanged(false);
    }

    /**
     * 还款计划实际结息金额改变后，处理事件为：
     *  1. 同步更新利息周期分录下，对应的实际收息信息
     *
     * @param e 变更事件
     */
    private void handleSubActualAmtChangeEvt(PropertyChangedArgs e) {
        int parentRowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        // Shared by exrepaymentdate and actintamt changes; it reads the current repayment row
        // under the current loan row.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("repaysubentry");
        DynamicObject repayEntry = this.getModel().getEntryRowEntity("repaysubentry", rowIndex, parentRowIndex);
        // 对应的实还日期
        Date matchDate = repayEntry.getDate("exrepaymentdate");
        // 对应的实际收取利息
        BigDecimal actualAmt = repayEntry.getBigDecimal("actintamt");
        // 实还日期变更时，按旧日期匹配利息周期记录
        if (EmptyUtil.equals(e.getProperty().getName(), "exrepaymentdate")) {
            // On a date change the interest row is found by the old date: moving a repayment from
            // day A to day B finds the row with instdate A and rewrites it with B.
            ChangeData changeData = e.getChangeSet()[0];
            // 如果oldvalue为空，则是首次选择日期，此时匹配日期设置为null
            matchDate = EmptyUtil.isEmpty(changeData.getOldValue()) ? null : (Date)changeData.getOldValue();
        }
        DynamicObject loanEntry = this.getModel().getEntryRowEntity("loanentry", parentRowIndex);
        DynamicObjectCollection interestEntry = loanEntry.getDynamicObjectCollection("interestsubentry");
        DynamicObject targetRow;
        // 如果没有匹配的日期，则为新增行
        if (EmptyUtil.isEmpty(matchDate)) {
            // With no date to match, no interest row exists yet for this repayment, so one is
            // appended.
            targetRow = interestEntry.addNew();
        } else {
            // 是否已经含有对应日期的结息记录行,利息种类为“本金利息一起还”, 查询无果则新增一行
            Date tempMatchDate = matchDate;
            // Only PAYPRINANDINTE rows with a non-empty instdate equal to the match date qualify;
            // if none does, a new row is appended.
            Optional<DynamicObject> option = interestEntry.stream()
                    .filter(row -> InterestbillctgEnum.isPayprinandinte(row.getString("instctg")))
                    .filter(v -> EmptyUtil.isNoEmpty(v.getDate("instdate")))
                    .filter(v -> v.getDate("instdate").compareTo(tempMatchDate) == 0)
                    .findFirst();
            targetRow = option.orElseGet(interestEntry::addNew);
        }

        Date repayDate = repayEntry.getDate("exrepaymentdate");
        // The target row, whether found or freshly appended, is removed when ispayinst is false or
        // the date or amount is empty; otherwise it becomes a paid PAYPRINANDINTE row starting at
        // InitBillHelper.getNextStartIntDate, settling on the repayment date, with instenddate
        // from DateUtils.getLastDay(repayDate, 1).
        if (!repayEntry.getBoolean("ispayinst") || EmptyUtil.isAnyoneEmpty(repayDate, actualAmt)) {
            interestEntry.remove(targetRow);
        } else {
            targetRow.set("instctg", InterestbillctgEnum.PAYPRINANDINTE.getValue());
            targetRow.set("inststate", RepayStateEnum.PAYED.getValue());
            targetRow.set("inststartdate", InitBillHelper.getNextStartIntDate(loanEntry));
            targetRow.set("instdate", repayDate);
            targetRow.set("instenddate", DateUtils.getLastDay(repayDate, 1));
            targetRow.set("instamount", actualAmt);
        }
        // The grid is redrawn because rows were added, removed or set on the collection without
        // going through the model.
        this.getView().updateView("interestsubentry");

        // 关联放款批次表头累计实收利息
        InitBillFormHelper.updateTotalPayedInstAmount(this.getModel());
        // 关联放款批次表头上次计息
        InitBillFormHelper.updateLatestInstDate(this.getModel());
    }

    /**
     * 选择基准利率之后，计算当前放款分录下的当前利率数据
     */
    private void handleReferenceRateChangeEvt(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Only float-rate bills derive loanrate from the reference data; fixed-rate rows keep
        // their typed rate.
        if (InitBillHelper.isFloatRateType(this.getModel().getDataEntity())) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("loanentry", rowIndex);
            BigDecimal loanRate = calcFloatLoanRate(rowEntity);
            this.getModel().setValue("loanrate", loanRate, rowIndex);
        }
    }

    private void handleInstDateChangeEvt() {
        int parentRowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        DynamicObject loanEntry = this.getModel().getEntryRowEntity("loanentry", parentRowIndex);
        // 根据结息日更新结息结束日
        int rowIndex = this.getModel().getEntryCurrentRowIndex("interestsubentry");
        DynamicObjectCollection interestEntry = loanEntry.getDynamicObjectCollection("interestsubentry");
        Date instDate = interestEntry.get(rowIndex).getDate("instdate");
        // instenddate is written with no row index, and is derived from instdate through
        // DateUtils.getLastDay(instDate, 1), or null when the date is cleared.
        this.getModel().setValue("instenddate", EmptyUtil.isEmpty(instDate) ? null : DateUtils.getLastDay(instDate, 1));
        // 本次结息日变更之后，更新下一起息日(本息同还的记录不需要)
        String instCtg = interestEntry.get(rowIndex).getString("instctg");
        // A PAYPRINANDINTE row leaves later start dates as they are; otherwise, a cleared date
        // too, the chain is updated starting at the next row.
        if (InterestbillctgEnum.isPayprinandinte(instCtg)) {
            return;
        }
        updateNextStartInstDate(rowIndex + 1);
        // 更新放款批次表头关联字段
        InitBillFormHelper.updateLatestInstDate(this.getModel());
    }

    /**
     * 分摊额变更之后，处理事件为：
     *  改变最后一行的分摊额 = 总放款本金 - 前置分摊额，不足时为0
     */
    private void handleShareAmountChg(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        int parentIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        DynamicObject loanEntry = this.getModel().getEntryRowEntity("loanentry", parentIndex);
        DynamicObjectCollection bankLoanEntry = loanEntry.getDynamicObjectCollection("bankroleentry");
        // 如果修改的是最后一行,则直接退出
        if (rowIndex == bankLoanEntry.size() - 1) {
            return;
        }
        // 最后一行的金额 = 总放款金额 - 前置分摊额
        BigDecimal drawAmount = loanEntry.getBigDecimal("drawamount");
        BigDecimal totalAmt = BigDecimal.ZERO;
        // Sums shareamount over all rows but the last: drawamount 1000 with shares 300 and 500
        // gives a last share of 200, while shares 700 and 500 give -200, which is stored as 0.
        for (int i = 0; i < bankLoanEntry.size() - 1; i++) {
            totalAmt = totalAmt.add((BigDecimal)this.getModel().getValue("shareamount", i, parentIndex));
        }
        BigDecimal lastAmt = drawAmount.subtract(totalAmt);
        this.getModel().setValue("shareamount", lastAmt.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : lastAmt, bankLoanEntry.size() - 1, parentIndex);
    }

    private void handleInterestTypeChangeEvt() {
        // 先清空所有表格利率
        int entryRowCount = this.getModel().getEntryRowCount("loanentry");
        for (int i = 0; i < entryRowCount; i++) {
            // Every loan row's rate is set to zero through the model, so each write runs the
            // loanrate path of propertyChanged.
            this.getModel().setValue("loanrate", BigDecimal.ZERO, i);
        }
        // 刷新利率相关面板
        handleLoanEntryRowClick();

        // 清空利息相关信息
        clearInstInfo();

        InitBillFormHelper.updateLoanEntryInstInfo(this.getModel());
    }

    private void clearInstInfo() {
        // 浮动利率时不需要清除利息信息
        boolean floatRateType = InitBillHelper.isFloatRateType(this.getModel().getDataEntity());
        if (floatRateType) {
            return;
        }
        DynamicObjectCollection loanEntry = this.getModel().getEntryEntity("loanentry");
        for (int i = 0; i < loanEntry.size(); i++) {
            DynamicObject loanItem = loanEntry.get(i);
            //清空实收利息
            DynamicObjectCollection repayEntry = loanItem.getDynamicObjectCollection("repaysubentry");
            if (EmptyUtil.isNoEmpty(repayEntry)) {
                for (int j = 0; j < repayEntry.size(); j++) {
                    // Each repayment row j under loan row i has its paid-interest flag turned off
                    // and its actual interest set to zero through the model.
                    this.getModel().setValue("ispayinst", Boolean.valueOf(false), j, i);
                    this.getModel().setValue("actintamt", BigDecimal.ZERO, j, i);
                }
            }
            //清空利息周期中的数据
            DynamicObjectCollection instEntry = loanItem.getDynamicObjectCollection("interestsubentry");
            if (EmptyUtil.isNoEmpty(instEntry)) {
                // Interest periods are cleared on the collection directly rather than row by row
                // through the model.
                instEntry.clear();
            }
        }
    }

    /**
     * 起息日变化之后的处理事件：
     *  1. 结息方式为预扣息时，更新预提利息的起算日
     *  2. 上次预提结束日如果不晚于起息日，将其清空
     *  3. 起息日期变更后，更新浮动利率和后续利息周期的起算日
     */
    private void handleStartInstDateChangeEvt(PropertyChangedArgs e) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        DynamicObject loanEntry = this.getModel().getEntryRowEntity("loanentry", rowIndex);
        String settleIntMode = loanEntry.getString("loan_settleintmode");
        Date startInstDate = loanEntry.getDate("startinstdate");
        // 预扣息时，更新预提利息的起算日
        if (SettleIntModeEnum.isYkx(settleIntMode)) {
            DynamicObjectCollection instEntry = loanEntry.getDynamicObjectCollection("interestsubentry");
            int len = instEntry.size();
            for (int i = 0; i < len; i++) {
                DynamicObject instRow = instEntry.get(i);
                String instCtg = instRow.getString("instctg");
                if (InterestbillctgEnum.isPrePayint(instCtg)) {
                    this.getModel().setValue("inststartdate", startInstDate, i, rowIndex);
                    break;
                }
            }
        }

        // 同时如果上次预提结束日不晚于起息日，则清空
        Date endPreInstDate = loanEntry.getDate("endpreinstdate");
        // Cleared when the start date is on or after the end date, matching the strict-after rule
        // enforced in handleEndPreInstDatePostBack.
        if (!EmptyUtil.isAnyoneEmpty(startInstDate, endPreInstDate) && startInstDate.compareTo(endPreInstDate) >= 0) {
            this.getModel().setValue("endpreinstdate", null, rowIndex);
        }

        // Reuses the reference-rate handler with this event's first changed row, so float-rate
        // bills recompute loanrate for the new start date, then all interest periods are
        // re-chained from row 0.
        handleReferenceRateChangeEvt(e);
        updateNextStartInstDate(0);

    }

    /**
     * Gathers the reference rate, start date, float point, sign and floor rate from the loan row
     * and leaves the calculation to RateHelper.calGeneralFloatRate.
     */
    private BigDecimal calcFloatLoanRate(DynamicObject rowEntity) {
        DynamicObject referenceRate = rowEntity.getDynamicObject("loan_referencerate");
        Date startDate = rowEntity.getDate("startinstdate");
        BigDecimal rateFloatPoint = rowEntity.getBigDecimal("loanratefloatpoint");
        String rateSign = rowEntity.getString("loanratesign");
        BigDecimal floorRate = rowEntity.getBigDecimal("loanfloorrate");
        return RateHelper.calGeneralFloatRate(referenceRate, startDate, rateFloatPoint, rateSign, floorRate);
    }

    /**
     * 创建或更新预提利息的利息周期A
     */
    private void updateWithholdingInterestRecords() {
        int parenRowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        DynamicObject loanEntry = this.getModel().getEntryRowEntity("loanentry", parenRowIndex);
        BigDecimal loanRate = loanEntry.getBigDecimal("loanrate");
        String settleIntMode = loanEntry.getString("loan_settleintmode");
        boolean isFloatRate = InitBillHelper.isFloatRateType(this.getModel().getDataEntity());
        // 如果是预扣方式结息，且为浮动利率或利率大于0，则自动生成预提利息，否则删除已有数据，需要判断是否已经有预提利息
        if (SettleIntModeEnum.isYkx(settleIntMode) && (isFloatRate || loanRate.compareTo(BigDecimal.ZERO) > 0)) {
            boolean isExist = loanEntry.getDynamicObjectCollection("interestsubentry").stream()
                    .anyMatch(v -> InterestbillctgEnum.isPrePayint(v.getString("instctg")));
            // At most one PREPAYINT row is created; when one exists the method returns at once,
            // skipping the header-linked updates at the end as well.
            if (isExist) {
                return;
            }
            Date expireDate = loanEntry.getDate("expiredate");
            Date startInstDate = loanEntry.getDate("startinstdate");
            // 创建预提利息的分录
            this.getModel().insertEntryRow("interestsubentry", 0);
            this.getModel().setValue("instctg", InterestbillctgEnum.PREPAYINT.getValue(), 0, parenRowIndex);
            this.getModel().setValue("inststate", RepayStateEnum.PAYED.getValue(), 0, parenRowIndex);
            this.getModel().setValue("inststartdate", startInstDate, 0, parenRowIndex);
            this.getModel().setValue("instenddate", EmptyUtil.isNoEmpty(expireDate) ? DateUtils.getLastDay(expireDate, 1) : null, 0, parenRowIndex);
            this.getModel().setValue("instdate", expireDate, 0, parenRowIndex);
            // 更新下一利息起算日，如果非空，则更新
            updateNextStartInstDate(1);
        } else {
            // In every other case any PREPAYINT rows are deleted by the helper and the chain is
            // rebuilt from row 0.
            InitBillFormHelper.deleteInstRowByType(this.getModel(), this.getView(), InterestbillctgEnum.PREPAYINT);
            // 由于预提利息被删除，如果还存在其他数据，需要更新起算日
            updateNextStartInstDate(0);
        }
        // 关联放款批次信息
        InitBillFormHelper.updateLatestInstDate(this.getModel());
        InitBillFormHelper.updateTotalPayedInstAmount(this.getModel());
    }

    /**
     * 更新下一利息周期起算日
     */
    private void updateNextStartInstDate(int rowIndex) {
        // 修改后面的起算日，非空时修改
        int parenRowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        DynamicObject loanEntry = this.getModel().getEntryRowEntity("loanentry", parenRowIndex);
        DynamicObjectCollection interestEntry = loanEntry.getDynamicObjectCollection("interestsubentry");
        // Returns when there is no row at rowIndex, e.g. rowIndex 1 with only the PREPAYINT row
        // present.
        if (EmptyUtil.isEmpty(interestEntry) || interestEntry.size() <= rowIndex) {
            return;
        }
        Date startInstDate = loanEntry.getDate("startinstdate");
        // 找到指定行之前最近的利息结息日期
        Date lastInstDate = getLatestInstDateBefore(interestEntry, rowIndex, startInstDate);
        // 如果实际结息期是空数据，则为起息日期
        lastInstDate = null == lastInstDate ? startInstDate : lastInstDate;
        // 更新利息周期起算日，遇到第一条非本息同还的记录后，就不继续处理后面的
        for (int i = rowIndex; i < interestEntry.size(); i++) {
            this.getModel().setValue("inststartdate", lastInstDate, i, parenRowIndex);
            DynamicObject instRow = interestEntry.get(i);
            Date instDate = instRow.getDate("instdate");
            String instCtg = instRow.getString("instctg");
            boolean payPrincipleAndInt = InterestbillctgEnum.isPayprinandinte(instCtg);
            // 结息日期不晚于起算日时，清空结息日期(非一起还本息的利息周期)
            if (null != instDate && null != lastInstDate && instDate.compareTo(lastInstDate) <= 0 && !payPrincipleAndInt) {
                this.getModel().setValue("instdate", null, i, parenRowIndex);
                this.getModel().setValue("instenddate", null, i, parenRowIndex);
            }

            if (!payPrincipleAndInt) {
                break;
            }
        }
    }

    /**
     * 找到指定行之前非本息同还的利息周期中最晚的结息日，没有则取起息日期
     *
     * @param interestEntry 利息周期分录
     * @param rowIndex      当前利息周期分录行号
     * @param startInstDate 起息日期
     * @return 最晚的结息日或起息日期
     */
    private Date getLatestInstDateBefore(DynamicObjectCollection interestEntry, int rowIndex, Date startInstDate) {
        // Despite scanning backward it keeps the maximum date, not the nearest: earlier rows dated
        // day 5 and day 20, in any order, return day 20. PAYPRINANDINTE rows and empty dates are
        // ignored, and rowIndex 0 yields startInstDate.
        Date lastInstDate = null;
        for (int i = rowIndex - 1; i >= 0; i--) {
            DynamicObject interestRow = interestEntry.get(i);
            String instCtg = interestRow.getString("instctg");
            if (!InterestbillctgEnum.isPayprinandinte(instCtg)) {
                Date instDate = interestRow.getDate("instdate");
                if (null != instDate) {
                    lastInstDate = null != lastInstDate && lastInstDate.compareTo(instDate) >= 0 ? lastInstDate : instDate;
                }
            }
        }
        return null == lastInstDate ? startInstDate : lastInstDate;
    }


    /**
     * 计算某笔放款对应的所有银行的分摊额
     *
     * @param isFresh 是否刷新数据
     */
    private void calcSubBankLoanAmt(DynamicObject loanEntry, boolean isFresh) {
        DynamicObjectCollection contractBankLoans = this.getModel().getEntryEntity("banksyndicate_entry");
        // 币别对应的小数位数
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        // The whole syndicate entry and the header currency go to
        // InitBillHelper.calcSubBankLoanAmt, which works on the given loan row; isFresh affects
        // only the grid refresh.
        InitBillHelper.calcSubBankLoanAmt(loanEntry, contractBankLoans, currency);
        if (isFresh) {
            this.getView().updateView("bankroleentry");
        }
    }

    /**
     * 移除当前放款对应银行，根据最新的银行分摊重建当前放款银行数据
     *
     * @param loanEntry
     */
    private void rebuildBankSyndicateSubEntry(DynamicObject loanEntry, boolean isFresh) {
        DynamicObjectCollection contractBankLoans = this.getModel().getEntryEntity("banksyndicate_entry");
        DynamicObjectCollection bankRoleEntry = loanEntry.getDynamicObjectCollection("bankroleentry");
        // One bank row is re-added per syndicate row in the same order, the positional alignment
        // the add, change and delete handlers depend on; bankrole is copied as a string and bank
        // as its raw value.
        bankRoleEntry.clear();
        for (DynamicObject bankLoan : contractBankLoans) {
            DynamicObject bankRow = bankRoleEntry.addNew();
            bankRow.set("bankrole", bankLoan.getString("e_bankrole"));
            bankRow.set("bank", bankLoan.get("e_bank"));
        }
        if (isFresh) {
            this.getView().updateView("bankroleentry");
        }
    }

    private void fillLoanReferRate() {
        DynamicObject referRate = (DynamicObject)this.getModel().getValue("referencerate");
        // A null header reference rate changes nothing; otherwise it fills only loan rows with no
        // loan_referencerate and keeps existing row values.
        if (null == referRate) {
            return;
        }
        int entryRowCount = this.getModel().getEntryRowCount("loanentry");
        for (int i = 0; i < entryRowCount; i++) {
            if (null == this.getModel().getValue("loan_referencerate", i)) {
                this.getModel().setValue("loan_referencerate", referRate, i);
            }
        }
    }

    private void fillStagePlan() {
        DynamicObject stagePlan = (DynamicObject)this.getModel().getValue("stageplan");
        if (null == stagePlan) {
            return;
        }
        int entryRowCount = this.getModel().getEntryRowCount("loanentry");
        for (int i = 0; i < entryRowCount; i++) {
            String repaymentWay = (String)this.getModel().getValue("loan_repaymentway", i);
            // Only rows whose repayment way is scheduled pay and whose stage plan is empty receive
            // the header plan.
            if (EmptyUtil.isEmpty(repaymentWay) || !RepaymentWayEnum.isScheduledPay(repaymentWay)) {
                continue;
            }
            if (null == this.getModel().getValue("loan_stageplan", i)) {
                this.getModel().setValue("loan_stageplan", stagePlan, i);
            }
        }
    }

    private AbstractBizResource getBizResource() {
        // Message text depends on the bill's datasource; a new factory is created on each call.
        String dataSource = (String)this.getModel().getValue("datasource");
        return new BizResourceFactory().getBizResource(dataSource);
    }

    /**
     * 改变利率类型时清空贷款利率的浮动下限
     */
    private void clearLoanEntryFloorRate() {
        int entryRowCount = this.getModel().getEntryRowCount("loanentry");
        for (int i = 0; i < entryRowCount; i++) {
            // Each loan row's floor rate is set to zero through
            // TmcViewInputHelper.setValWithoutPropChgEvt rather than model.setValue.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "loanfloorrate", BigDecimal.ZERO, i);
        }
    }

}
