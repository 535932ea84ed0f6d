/*
 * Handles payee rows of a batch payee editor, where payee and account are chosen through list
 * forms rather than typed. A button click on the payee text opens a supplier list filtered by the
 * row's company. A click on the account text opens either the linked internal company's bank
 * accounts or the supplier's own bank entries. Each list carries an action id, and closedCallBack
 * routes the first selected row to the matching writer, which fills the row that is current in
 * "entry". Changing the payee type clears all payee fields of that row without further events. On
 * supplier rows, typed payee text is cancelled, so a payee comes only from the list.
 */
package kd.tmc.cfm.formplugin.bond;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.helper.ListConstructorHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BondBillPayeeInfoBatchEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Action ids tie each opened list to its callback branch. They must match the ids passed to
     * CloseCallBack.
     */
    private static final String PAYEECALLBACK = "payeetext_closeCallBack";
    private static final String PAYEEACCTCALLBACK = "payeeaccttext_closeCallBack";
    public static final String ENTRY = "entry";
    public static final String PAYEETYPE = "payeetype";
    public static final String PAYEE = "payee";
    public static final String PAYEETEXT = "payeetext";
    public static final String PAYEEACCTTEXT = "payeeaccttext";
    public static final String PAYEEBANK = "payeebank";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both text fields act as buttons, and their clicks are routed to click() below.
        TextEdit payeeText = getView().getControl(PAYEETEXT);
        payeeText.addButtonClickListener(this);
        TextEdit payeeAcctText = getView().getControl(PAYEEACCTTEXT);
        payeeAcctText.addButtonClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case PAYEETEXT:
                // When the page cache holds anything under this key, the payee button does nothing
                // at all.
                Object filter_cache = this.getPageCache().get("company_filter_cache");
                if(EmptyUtil.isNoEmpty(filter_cache)){
                    return;
                }
                this.dealAndShowPayeeInfo();
                break;
            case PAYEEACCTTEXT:
                this.dealAndShowBankInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Only supplier-typed rows get a picker. The supplier list is limited to base data visible to
     * the row's company through the base data filter.
     */
    private void dealAndShowPayeeInfo() {
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY);
        String payeeType = this.getModel().getValue(PAYEETYPE, rowIndex).toString();
        if ("bd_supplier".equals(payeeType)) {
            //按融资主体过滤
            DynamicObject company = (DynamicObject) this.getModel().getValue("company", rowIndex);
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(payeeType, company.getLong("id"));
            ListShowParameter lsp = ShowFormHelper.createShowListForm(payeeType, false, 3, true);
            lsp.getListFilterParameter().getQFilters().add(orgFilter);
            CloseCallBack closeCallBack = new CloseCallBack(this,PAYEECALLBACK);
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    private void dealAndShowBankInfo() {
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY);
        String payeeType = this.getModel().getValue(PAYEETYPE, rowIndex).toString();
        // Rows of the OTHER payee type have no account list to open.
        if (OppUnitTypeEnum.OTHER.getValue().equals(payeeType)) {
            return;
        }
        Object payee = getModel().getValue(PAYEE, rowIndex);
        if (EmptyUtil.isNoEmpty(payee)) {
            Object innerOrgId = null;
            if (StringUtils.equals(payeeType, "bd_supplier")) {
                // A supplier linked to an internal company is shown that company's account bank
                // list. Otherwise the supplier's own bank entries are listed, but only after
                // checking that at least one exists, with a tip and no list if none does.
                DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache(payee, "bd_supplier", "internal_company");
                DynamicObject innerOrg = basedata == null ? null : basedata.getDynamicObject("internal_company");
                if (innerOrg == null) {
                    QFilter qFilter = new QFilter("id", "=", Long.parseLong(payee.toString()));
                    DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle("bd_supplier", "entry_bank", qFilter.toArray());
                    if (entryBankDO.getDynamicObjectCollection("entry_bank").size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请维护对应客商的银行信息。", "BondBillPayeeInfoEdit_2", "tmc-cfm-formplugin", new Object[0]));
                        return;
                    }
                } else {
                    innerOrgId = innerOrg.getPkValue();
                }
            }
            ListShowParameter lsp;
            lsp = new ListShowParameter();
            if (EmptyUtil.isNoEmpty(innerOrgId)) {
                lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
            } else {
                lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payee);
            }
            // The helpers may return nothing, in which case no list is opened.
            if (EmptyUtil.isNoEmpty(lsp)) {
                CloseCallBack closeCallBack = new CloseCallBack(this, PAYEEACCTCALLBACK);
                lsp.setCloseCallBack(closeCallBack);
                this.getView().showForm(lsp);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // An empty return value means the list closed without a selection. Otherwise only the
        // first selected row is used.
        if (!EmptyUtil.isEmpty(returnData)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
            switch (actionId) {
                case PAYEECALLBACK:
                    this.payeeCloseCallBack(selectedRows.get(0));
                    break;
                case PAYEEACCTCALLBACK:
                    this.oppAcctBankCloseCallBack(selectedRows.get(0));
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Reloads the chosen supplier with its bank entries. Every entry flagged as default writes
     * account and bank, so when several are flagged the last one wins. Payee id and name are then
     * written to the current row.
     */
    private void payeeCloseCallBack(ListSelectedRow row) {
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY);
        String payeeType = this.getModel().getValue(PAYEETYPE, rowIndex).toString();
        if ("bd_supplier".equals(payeeType)) {
            QFilter qFilter = new QFilter("id", "=", row.getPrimaryKeyValue());
            String selectFields = "id, name, entry_bank, entry_bank.bankaccount, entry_bank.bank, entry_bank.isdefault_bank";
            DynamicObject entryBankDO = TmcDataServiceHelper.loadSingleFromCache(payeeType, selectFields, qFilter.toArray());
            if (EmptyUtil.isNoEmpty(entryBankDO)) {
                DynamicObjectCollection entrys = entryBankDO.getDynamicObjectCollection("entry_bank");
                for (DynamicObject entry : entrys) {
                    if (entry.getBoolean("isdefault_bank")) {
                        getModel().setValue(PAYEEACCTTEXT, entry.getString("bankaccount"), rowIndex);
                        getModel().setValue(PAYEEBANK, entry.getDynamicObject("bank"), rowIndex);
                    }
                }
            }
            getModel().setValue(PAYEE, entryBankDO.getLong("id"), rowIndex);
            getModel().setValue(PAYEETEXT, entryBankDO.getString("name"), rowIndex);
        }
    }

    /**
     * The chosen row carries the bank entry's key. The supplier owning that entry is loaded, and
     * the entry with the matching key supplies the account number and bank.
     */
    private void oppAcctBankCloseCallBack(ListSelectedRow row) {
        Object entryKey = row.getEntryPrimaryKeyValue();
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY);
        String payeeType = this.getModel().getValue(PAYEETYPE, rowIndex).toString();
        if ("bd_supplier".equals(payeeType)) {
            Object payee = getModel().getValue(PAYEE, rowIndex);
            if (EmptyUtil.isNoEmpty(payee) && StringUtils.equals(payeeType, "bd_supplier")) {
                DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache(payee, "bd_supplier", "internal_company");
                DynamicObject innerOrg = basedata == null ? null : basedata.getDynamicObject("internal_company");
                if (EmptyUtil.isEmpty(innerOrg)) {
                    DynamicObject oppUnitDetail = TmcDataServiceHelper.loadSingle("bd_supplier", "id,entry_bank.bankaccount,entry_bank.bank", new QFilter[]{new QFilter("entry_bank.id", "=", entryKey)});
                    if (EmptyUtil.isEmpty(oppUnitDetail)) {
                        return;
                    }
                    DynamicObjectCollection entryBank = oppUnitDetail.getDynamicObjectCollection("entry_bank");
                    Iterator iterator = entryBank.iterator();
                    while(iterator.hasNext()) {
                        DynamicObject entry = (DynamicObject)iterator.next();
                        if (entry.getPkValue().equals(entryKey)) {
                            getModel().setValue(PAYEEACCTTEXT, entry.getString("bankaccount"), rowIndex);
                            getModel().setValue(PAYEEBANK, entry.getDynamicObject("bank"), rowIndex);
                            break;
                        }
                    }
                } else {
                    // For suppliers with an internal company, the list rows are bd_accountbanks
                    // records. Their number becomes the account text, and the bank's "bebank"
                    // becomes the payee bank.
                    DynamicObject accountbanksDO = TmcDataServiceHelper.loadSingle("bd_accountbanks", "id,bank,number", (new QFilter("id", "=", row.getPrimaryKeyValue())).toArray());
                    if (EmptyUtil.isEmpty(accountbanksDO)) {
                        return;
                    }

                    getModel().setValue(PAYEEACCTTEXT, accountbanksDO.getString("number"));
                    DynamicObject bankDO = accountbanksDO.getDynamicObject("bank");
                    if(!EmptyUtil.isEmpty(bankDO)){
                        this.getModel().setValue(PAYEEBANK, bankDO.getDynamicObject("bebank"));
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // Reacts only when the new value is non-empty and not the same object as the old one.
        if (EmptyUtil.isNoEmpty(newValue) && newValue != oldValue) {
            switch (key) {
                case PAYEETYPE:
                    clearPayeeInfo(PAYEE, PAYEETEXT, PAYEEACCTTEXT, PAYEEBANK);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes null to each named field on the current row without firing change events, so clearing
     * does not cascade into other handlers.
     */
    private void clearPayeeInfo(String... fields) {
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY);
        for (String field : fields) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), field,  null, rowIndex);
        }
    }

    /**
     * On supplier rows, text typed directly into the payee field is cancelled and blanked, leaving
     * the list picker as the only way to set a payee.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY);
        String payeeType = this.getModel().getValue(PAYEETYPE, rowIndex).toString();
        if ("bd_supplier".equals(payeeType) && PAYEETEXT.equals(key)) {
            e.setCancel(true);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), key, null, rowIndex);
        }
    }

    /**
     * Required by BeforeF7SelectListener; no filtering is applied here.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
