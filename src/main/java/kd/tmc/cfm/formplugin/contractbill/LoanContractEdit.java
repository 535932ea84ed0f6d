/*
 * Handles a loan contract bill with a bank syndicate grid (`banksyndicate_entry`). A row whose
 * role is "MB" with a bank set copies that bank into the header creditor fields. The bank picker
 * hides banks already used on other rows. With a `lenderapplyno` present, header fields are
 * locked, and on SL loans the "MB" row cannot be edited or deleted. Creditor type, product factory
 * and the `cfm010` parameter decide whether `isoverseaentfill`, `e_creditlimit` and `amount` are
 * enabled or required.
 */
package kd.tmc.cfm.formplugin.contractbill;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *  <p> 借款合同编辑插件
 *
 */
public class LoanContractEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The null check keeps registration from failing when the form has no `e_bank` control.
        BasedataEdit control = this.getControl("e_bank");
        if (control != null) {
            control.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "e_bank":
            // Both fields lead to the same refresh, so the creditor is filled whichever of bank or
            // role is set last.
            case "e_bankrole":
                int bankRow = e.getChangeSet()[0].getRowIndex();
                DynamicObject e_bank = (DynamicObject) this.getModel().getValue("e_bank", bankRow);
                if ("MB".equals(this.getModel().getValue("e_bankrole", bankRow)) && EmptyUtil.isNoEmpty(e_bank)) {
                    // The bank is reloaded from `bd_finorginfo` by id so its `finorgtype` number
                    // and name can be read.
                    e_bank = TmcDataServiceHelper.loadSingleFromCache("bd_finorginfo", new QFilter[]{new QFilter("id", "=", e_bank.get("id"))});
                    String finOrgType = e_bank.getDynamicObject("finorgtype").getString("number");
                    // The creditor type follows the org type number: "FI-014" gives BANK, "FI-015"
                    // gives SETTLECENTER, and anything else gives FINORG.
                    String creditorType = "FI-014".equals(finOrgType) ? CreditorTypeEnum.BANK.getValue() : ("FI-015".equals(finOrgType) ? CreditorTypeEnum.SETTLECENTER.getValue() : CreditorTypeEnum.FINORG.getValue());
                    this.getModel().setValue("creditortype", creditorType);
                    this.getModel().setValue("creditor", e_bank.get("id"));
                    // `textcreditor` takes only the `zh_CN` value of the localized name.
                    this.getModel().setValue("textcreditor", ((OrmLocaleValue) e_bank.get("name")).get("zh_CN"));
                }
                break;
            case "creditortype":
                creditorTypeChangeEvent();
                break;
            case "productfactory":
                this.productFactoryChgEvt();
                break;
            case "lenderapplyno":
                this.loanApplyControlEnable();
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "e_bank":
                this.entryBankF7(e);
                break;
        }
    }

    private void entryBankF7(BeforeF7SelectEvent e) {
        int rowIdx = e.getRow();
        DynamicObjectCollection bankEntrys = this.getModel().getEntryEntity("banksyndicate_entry");
        // These are the ids of banks on every row, including the row being edited.
        Set<Long> bankIds = bankEntrys.stream().filter((entry) -> {
            return EmptyUtil.isNoEmpty(entry.get("e_bank"));
        }).map((o) -> {
            return o.getDynamicObject("e_bank").getLong("id");
        }).collect(Collectors.toSet());
        int entryRowCount = this.getModel().getEntryRowCount("banksyndicate_entry");
        // The edited row's own bank is taken out so it stays selectable. Example: rows hold A and
        // B, and editing row 1 (B) leaves {A} excluded.
        if (entryRowCount >= rowIdx) {
            DynamicObject bank = (DynamicObject) this.getModel().getValue("e_bank", rowIdx);
            if (EmptyUtil.isNoEmpty(bank)) {
                bankIds.remove(bank.getLong("id"));
            }
        }

        // The "not in" filter is added only when some bank is left to exclude.
        if (EmptyUtil.isNoEmpty(bankIds)) {
            ListShowParameter sp = (ListShowParameter) e.getFormShowParameter();
            sp.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", bankIds));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Running both on load makes the mandatory and enabled states match saved values, not only
        // later edits.
        productFactoryChgEvt();
        loanApplyControlEnable();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (EmptyUtil.isNoEmpty(this.getModel().getValue("lenderapplyno"))
                && BizTypeEnum.SL.getValue().equals(this.getModel().getValue("loantype"))) {
            // The scan stops at the first "MB" row, so only that row's bank and role are disabled.
            for (int rowIndex = 0; rowIndex < this.getModel().getEntryRowCount("banksyndicate_entry"); ++rowIndex) {
                if ("MB".equals(this.getModel().getValue("e_bankrole", rowIndex))) {
                    this.getView().setEnable(false, rowIndex, new String[]{"e_bank", "e_bankrole"});
                    return;
                }
            }
        }

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if ("banksyndicate_entry".equals(e.getEntryProp().getName())
                && EmptyUtil.isNoEmpty(this.getModel().getValue("lenderapplyno"))
                && BizTypeEnum.SL.getValue().equals(this.getModel().getValue("loantype"))) {
            // Every row being deleted is checked; any "MB" row among them cancels the whole
            // delete.
            for (int rowIndex : e.getRowIndexs()) {
                if ("MB".equals(this.getModel().getValue("e_bankrole", rowIndex))) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能删除管理行。", "InitBillBankCreditLimitEdit_0", "tmc-cfm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
            }
        }
    }

    private void creditorTypeChangeEvent() {
        String creditorType = (String) this.getModel().getValue("creditortype");
        // A settlement-center creditor forces `isoverseaentfill` to false and disables it. Other
        // types re-enable it without changing its value.
        if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
            this.getView().setEnable(false, new String[]{"isoverseaentfill"});
            this.getModel().setValue("isoverseaentfill", Boolean.FALSE);
        } else {
            this.getView().setEnable(true, new String[]{"isoverseaentfill"});
        }

    }

    private void productFactoryChgEvt() {
        DynamicObject pfDO = (DynamicObject) this.getModel().getValue("productfactory");
        String loanType = (String) this.getModel().getValue("loantype");
        // `e_creditlimit` is mandatory only for bank-loan types whose product factory has both
        // `isloancommit` and `iscreditlimit` set; otherwise the requirement is removed.
        if (LoanTypeEnum.isBanksLoan(loanType) && EmptyUtil.isNoEmpty(pfDO) && pfDO.getBoolean("isloancommit") && pfDO.getBoolean("iscreditlimit")) {
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"e_creditlimit"});
        } else {
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"e_creditlimit"});
        }

    }

    private void loanApplyControlEnable() {
        // The header fields stay editable only while no lender apply number is set.
        boolean isEnable = EmptyUtil.isEmpty(this.getModel().getValue("lenderapplyno"));
        this.getView().setEnable(isEnable, new String[]{"loantype", "finproduct", "creditortype", "textcreditor", "currency"});
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String dataSource = (String) this.getModel().getValue("datasource");
        // `amount` follows the same rule, except when an apply number is set, the data source is
        // CFM and an org is present. In that case the org's `cfm010` parameter decides, so a true
        // value keeps `amount` editable while the other fields stay locked.
        if (!isEnable && DataSourceEnum.isCfm(dataSource) && EmptyUtil.isNoEmpty(org)) {
            isEnable = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.CFM.getId(), org.getLong("id"), "cfm010");
        }

        this.getView().setEnable(isEnable, new String[]{"amount"});
    }
}
