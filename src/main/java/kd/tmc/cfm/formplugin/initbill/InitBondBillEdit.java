/*
 * Adds behaviour to the bond loan initialization form. Copies issue-level header values into empty
 * cells of the loanentry rows. Derives each row's interest settlement mode from its repayment way.
 * Limits the bond-limit picker to limits matching the issuer, bond product, currency and issue
 * date, then checks the draw amount against the chosen limit before storing it. F7 selection,
 * property changes, row additions and the picker's close callback all go through the same shared
 * header-to-entry field map and helper methods.
 */
package kd.tmc.cfm.formplugin.initbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.helper.BondLimitHelper;
import kd.tmc.cfm.common.helper.InitBillHelper;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.TmcQueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InitBondBillEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The rating agency control is looked up with a null check, so the listener is attached
        // only when the form has that field.
        BasedataEdit ratingAgencyEntry = this.getControl("loan_ratingagency");
        if (ratingAgencyEntry != null) {
            ratingAgencyEntry.addBeforeF7SelectListener(this);
        }
        //发行债券额度/放款计划发行债券额度
        BasedataEdit occupyBondLimit = this.getControl("occupybondlimit");
        occupyBondLimit.addBeforeF7SelectListener(this);
        BasedataEdit occupyBondLimit_a = this.getControl("occupybondlimit_a");
        occupyBondLimit_a.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        // Both bond-limit fields share one filter, and both register the same close callback
        // action id.
        if ("occupybondlimit".equals(name) || "occupybondlimit_a".equals(name)) {
            filterOccupyBondLimit(event);
        }
        if ("loan_ratingagency".equals(name)) {
            // Restricts the rating agency list to organizations whose orgtype is ratingagency.
            QFilter qFilter = new QFilter("orgtype", "=", "ratingagency");
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    // key:初始化-债券放款单字段
    // value:贷款放款计划明细字段
    private static final Map<String, String> initHeadEntryRelationMap = new HashMap<>(16);

    static {
        // Maps each header field to the loanentry column it fills by default.
        // setDefaultLoanEntryInfoChgEvt looks fields up here, so a field with no entry returns
        // null and reads or writes a null column key.
        initHeadEntryRelationMap.put("contractno", "loan_contractno");
        initHeadEntryRelationMap.put("contractname", "loan_contractname");
        initHeadEntryRelationMap.put("shortname", "loan_shortname");
        initHeadEntryRelationMap.put("term", "loanterm");
        initHeadEntryRelationMap.put("ratingagency", "loan_ratingagency");
        initHeadEntryRelationMap.put("ratingscale", "loan_ratingscale");
        initHeadEntryRelationMap.put("debtratingscale", "loan_debtratingscale");
        initHeadEntryRelationMap.put("custodianfinorg", "loan_custodianfinorg");
        initHeadEntryRelationMap.put("underwritemethod", "loan_underwritemethod");
        initHeadEntryRelationMap.put("loanuse", "loan_use");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the change set is used, so rowIndex is the row of that change.
        Object newValue = e.getChangeSet()[0].getNewValue();//新值
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        int rows = getModel().getEntryRowCount("loanentry");
        switch (propertyName) {
            case "loan_repaymentway":
                // The settlement mode is set first, then the row's plans are cleared. Because
                // setValue fires its own property change, a new mode that is not gdpljx also
                // reaches settlementChangeEvent and clears loan_interestsettledplan.
                this.loanRepaymentWayChgEvt((String)newValue, rowIndex);
                this.clearRowPlanInfo(rowIndex);
                break;
            case "contractno":
            case "contractname":
            case "shortname":
            case "term":
            case "ratingagency":
            case "ratingscale":
            case "debtratingscale":
            case "custodianfinorg":
            case "underwritemethod":
            case "loanuse":
                // Every row is refreshed, but only its empty cells are filled. For example, if
                // contractno changes from A to B while row 0 already holds A and row 1 is empty,
                // row 0 keeps A and row 1 gets B.
                for (int i = 0; i < rows; i ++) {
                    this.setDefaultLoanEntryInfoChgEvt(i, propertyName);
                }
                break;
            case "currency":
            case "finproduct":
            case "org":
                //发行人、品种、币种改变后，如果有初始化放款明细额度，清空
                for (int i = 0; i < rows; i++) {
                    getModel().setValue("occupybondlimit", null, i);
                }
                break;
            case "loan_settleintmode":
                this.settlementChangeEvent(rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 结息方式不是固定频率结息时，清空结息计划
     * @param rowIndex
     */
    private void settlementChangeEvent(int rowIndex) {
        String settleMode = (String) this.getModel().getValue("loan_settleintmode", rowIndex);
        // Any mode that SettleIntModeEnum.isGdpljx rejects, including a null mode, clears the
        // row's settlement plan.
        if (!SettleIntModeEnum.isGdpljx(settleMode)) {
            getModel().setValue("loan_interestsettledplan", null, rowIndex);
        }
    }

    private void clearRowPlanInfo(int rowIndex) {
        //清空分期计划、结息计划
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "stageplan", 0, rowIndex);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "interestsettledplan", 0, rowIndex);
    }

    /**
     * 还款方式发生变化时，根据需求设置结息方式默认值
     */
    private void loanRepaymentWayChgEvt(String repayWay, int rowIndex) {
        // Repayment ways in this set lead to the lsbq settlement mode, and ways in repayWayFIX
        // lead to gdpljx. Any other way leaves the current mode unchanged.
        Set<String> repayWayLSBQ = new HashSet<>(5);
        repayWayLSBQ.add(RepaymentWayEnum.bqhblsbq.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dqhblsbq.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debx.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debj.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dbdx.getValue());
        Set<String> repayWayFIX = new HashSet<>(2);
        repayWayFIX.add(RepaymentWayEnum.dqhbdqhx.getValue());
        repayWayFIX.add(RepaymentWayEnum.bqhbdqhx.getValue());
        //是否为浮动利率类型
        boolean floatRateType = InitBillHelper.isFloatRateType(getModel().getDataEntity());
        BigDecimal loanRate = (BigDecimal)getModel().getValue("loanrate", rowIndex);
        // The default is applied only for a floating-rate bill or a row rate above zero. With a
        // fixed rate and a null or zero rate, nothing is set.
        if (floatRateType || ((null != loanRate) && (loanRate.compareTo(BigDecimal.ZERO) > 0))) {
            if (repayWayLSBQ.contains(repayWay)) {
                getModel().setValue("loan_settleintmode", SettleIntModeEnum.lsbq.getValue(), rowIndex);
            } else if (repayWayFIX.contains(repayWay)) {
                getModel().setValue("loan_settleintmode", SettleIntModeEnum.gdpljx.getValue(), rowIndex);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        if ("loanentry".equals(entryName)) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                int index = row.getRowIndex();
                // Negative row indexes are skipped before any defaults are written.
                if (index >= 0) {
                    //赋默认值
                    this.setDefaultLoanEntryInfoChgEvt(index, "contractno", "contractname", "shortname", "term", "ratingagency", "ratingscale",
                            "debtratingscale", "custodianfinorg", "underwritemethod", "loanuse");
                    //设置默认结息方式
                    this.loanRepaymentWayChgEvt(RepaymentWayEnum.bqhbdqhx.getValue(), index);
                }
            }
        }
    }

    /*
     * 赋初始化放款默认值
     */
    private void setDefaultLoanEntryInfoChgEvt(int index, String ...fields) {
        for (String field : fields) {
            // Only empty entry cells are filled, so values the user typed per row are never
            // overwritten. Writing without property change events keeps this from triggering
            // propertyChanged on the entry fields.
            if (EmptyUtil.isEmpty(getModel().getValue(initHeadEntryRelationMap.get(field), index))) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), initHeadEntryRelationMap.get(field),
                        getModel().getValue(field), index);
            }
        }
    }

    private void filterOccupyBondLimit(BeforeF7SelectEvent event) {
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        DynamicObject finproduct = (DynamicObject)getModel().getValue("finproduct");
        DynamicObject currency = (DynamicObject)getModel().getValue("currency");
        // The issue date is read from the row being edited, while issuer, product and currency
        // come from the header.
        Date bizdate = (Date)getModel().getValue("loaddate", event.getRow());
        // Checks run in order: issuer, product, currency, then date. The first missing value shows
        // its tip and cancels the picker.
        if (EmptyUtil.isEmpty(org)) {
            getView().showTipNotification(ResManager.loadKDString("发行人不能为空。", "BondLoanBillEdit_11", "tmc-cfm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        if (EmptyUtil.isEmpty(finproduct)) {
            getView().showTipNotification(ResManager.loadKDString("债券品种不能为空。", "BondLoanBillEdit_13", "tmc-cfm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        if (EmptyUtil.isEmpty(currency)) {
            getView().showTipNotification(ResManager.loadKDString("发行币种不能为空。", "BondLoanBillEdit_14", "tmc-cfm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        if (EmptyUtil.isEmpty(bizdate)) {
            getView().showTipNotification(ResManager.loadKDString("发行日期不能为空。", "BondLoanBillEdit_15", "tmc-cfm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // The limit filter is built from the header ids and the row's issue date and added to the
        // list's existing filters.
        qFilters.add(BondLimitHelper.getBondlimitFilter(org.getLong("id"), currency.getLong("id"), finproduct.getLong("id"), bizdate));
        event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "occupybondlimit"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        if ("occupybondlimit".equals(key)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)event.getReturnData();
            // Only the first selected row is used, and an empty or null selection changes nothing.
            if (EmptyUtil.isNoEmpty(selectedRows) && selectedRows.size() > 0) {
                ListSelectedRow listSelectedRow = selectedRows.get(0);
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                DynamicObject limit = TmcQueryServiceHelper.queryOneById("bdim_bond_limit", "isnolimit,availamt", primaryKeyValue);
                BigDecimal drawAmount = (BigDecimal) getModel().getValue("drawamount");
                // The check is skipped for a limit flagged isnolimit. Otherwise a draw amount
                // above availamt is rejected: with availamt 500 and drawamount 800, the tip is
                // shown and occupybondlimit keeps its old value.
                if (!limit.getBoolean("isnolimit")
                    && drawAmount.compareTo(limit.getBigDecimal("availamt")) > 0) {
                    getView().showTipNotification(ResManager.loadKDString("可用额度不足，请选择其它注册额度。", "BondLoanBillEdit_30", "tmc-cfm-formplugin", new Object[0]));
                } else {
                    getModel().setValue("occupybondlimit", primaryKeyValue);
                }
            }
        }

    }
}
