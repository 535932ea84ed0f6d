/*
 * Edits the payment account of one interest bill in a dialog. The bill comes from the pkId custom
 * parameter, and billFormId chooses between cim_invest_interestbill and cfm_interestbill; any
 * other value is treated as cfm_interestbill. On open, the account is prefilled from the bill, or
 * from its repayment bill's accountbank when the bill has none. The account picker is limited by
 * the bill's main org, its currency and account status. Confirming with ok writes the account to
 * loaneracctbank or instbankacct, saves the bill and closes the dialog.
 */
package kd.tmc.cfm.formplugin.interestbill;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 付款账户
 */
public class IntBillModifyAccountPlugin  extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * Fields loaded for the account picker filter. Neither account field is included, since only
     * org and currency are needed there.
     */
    private final static String INTERESTBILL_PROP = "id,billno,billstatus,org,instbillctg,loanbillno,repaymentid"
            + ",contractno,contractbillno,creditorg,currency";

    /**
     * Invest interest bills keep the account in loaneracctbank. This list and the next one differ
     * only in that field.
     */
    private final static String INVEST_INTERESTBILL_PROP = "id,billno,billstatus,org,instbillctg,loanbillno,repaymentid"
            + ",contractno,contractbillno,creditorg,currency,loaneracctbank";

    private final static String CFM_INTERESTBILL_PROP = "id,billno,billstatus,org,instbillctg,loanbillno,repaymentid"
            + ",contractno,contractbillno,creditorg,currency,instbankacct";

    /**
     * 监听f7事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit interestAccount = this.getControl("interestaccount");
        interestAccount.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        loadInterestAccountDefault();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if ("interestaccount".equals(property)) {
            DynamicObject interestAccount = (DynamicObject)this.getModel().getValue("interestaccount");
            if (EmptyUtil.isEmpty(interestAccount)) {
                return;
            }
            // The bank name is copied for display, and the changed flag is then cleared so the
            // model is not left marked as changed by this update.
            this.getModel().setValue("interestbank", interestAccount.get("bank.name"));
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("ok".equals(args.getOperateKey())) {
            //若结息账户为空，提示前台
            DynamicObject interestAccount = (DynamicObject) this.getModel().getValue("interestaccount");
            // An empty account leaves the dialog open with a tip, and nothing is saved.
            if (EmptyUtil.isEmpty(interestAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("付息账号不能为空。", "IntBillModifyAccountPlugin_1", "tmc-cfm-formplugin", new Object[0]));
                return;
            }
            String formId = (String) getView().getFormShowParameter().getCustomParam("billFormId");
            Object intBillId = this.getView().getFormShowParameter().getCustomParam("pkId");
            // The cfm_interestbill load is replaced when the form is an invest interest bill. A
            // missing bill ends the operation without saving or closing.
            DynamicObject interestBill = TmcDataServiceHelper.loadSingle(intBillId, "cfm_interestbill");
            if("cim_invest_interestbill".equals(formId)){
                interestBill = TmcDataServiceHelper.loadSingle(intBillId, "cim_invest_interestbill");
            }
            if (EmptyUtil.isEmpty(interestBill)) {
                return;
            }
            if("cim_invest_interestbill".equals(formId)){
                interestBill.set("loaneracctbank", interestAccount);
            }else{
                interestBill.set("instbankacct", interestAccount);
            }

            // The whole loaded bill is written back with the new account, and the dialog closes
            // only after the update.
            SaveServiceHelper.update(interestBill);
            //保存并关闭结息单修改付款账户尾弹窗
            this.getView().close();
        }
    }

    /**
     * 初始化打开表单，付款账号页面值
     */
    private void loadInterestAccountDefault() {
        Object intBillId = this.getView().getFormShowParameter().getCustomParam("pkId");
        if (EmptyUtil.isEmpty(intBillId)) {
            return;
        }
        String formId = (String) getView().getFormShowParameter().getCustomParam("billFormId");
        // The cfm bill is loaded first, and both the bill and its account are replaced for invest
        // bills, so accountBank always comes from the same entity type as interestBill.
        DynamicObject interestBill = TmcDataServiceHelper.loadSingle(intBillId, "cfm_interestbill", CFM_INTERESTBILL_PROP);
        DynamicObject accountBank = EmptyUtil.isEmpty(interestBill) ? null : interestBill.getDynamicObject("instbankacct");
        if("cim_invest_interestbill".equals(formId)){
            interestBill = TmcDataServiceHelper.loadSingle(intBillId, "cim_invest_interestbill", INVEST_INTERESTBILL_PROP);
            accountBank = EmptyUtil.isEmpty(interestBill) ? null : interestBill.getDynamicObject("loaneracctbank");
        }

        if (accountBank != null) {
            this.getModel().setValue("interestaccount", accountBank);
            this.getModel().setValue("interestbank", accountBank.get("bank.name"));
        }else {
            if (EmptyUtil.isEmpty(interestBill)) {
                return;
            }
            // Fallback when the bill has no account: the repayment bill's accountbank is used. A
            // missing repaymentid, a missing repayment bill or an empty accountbank leaves both
            // fields unset.
            Object repaymentId = interestBill.get("repaymentid");
            if (EmptyUtil.isEmpty(repaymentId)) {
                return;
            }
            DynamicObject repaymentBill = RepaymentBillRepository.loadSingle(repaymentId, "id,billno,accountbank");
            if (EmptyUtil.isEmpty(repaymentBill)) {
                return;
            }
            accountBank = repaymentBill.getDynamicObject("accountbank");
            if (EmptyUtil.isNoEmpty(accountBank)) {
                this.getModel().setValue("interestaccount", accountBank);
                this.getModel().setValue("interestbank", accountBank.get("bank.name"));
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent evt){
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case "interestaccount":
                Object intBillId = this.getView().getFormShowParameter().getCustomParam("pkId");
                String formId = (String) getView().getFormShowParameter().getCustomParam("billFormId");
                String interestEntity = "cim_invest_interestbill".equals(formId) ? "cim_invest_interestbill" : "cfm_interestbill";
                DynamicObject interestBill = TmcDataServiceHelper.loadSingle(intBillId, interestEntity,
                        INTERESTBILL_PROP);
                // The org field name comes from the entity's metadata main org, so the same code
                // works for both bill types.
                String mainOrg = EntityMetadataCache.getDataEntityType(interestEntity).getMainOrg();
                // A missing bill or org gives org id 0, which is passed on to TmcAccountHelper
                // unchanged.
                long orgId = EmptyUtil.isEmpty(interestBill) || EmptyUtil.isEmpty(interestBill.getDynamicObject(mainOrg))
                        ? 0L : interestBill.getDynamicObject(mainOrg).getLong("id");
                // 银行账号,FBP通用过滤条件：账号状态为正常或冻结
                QFilter qFilter = new QFilter("acctstatus", "in", new String[] {"normal", "freeze"})
                        .and(TmcAccountHelper.getAccountBankFilterByOrg(orgId));
                // 币种过滤
                Long currencyId = Optional.ofNullable(interestBill).map(r -> r.getDynamicObject("currency"))
                        .map(r -> r.getLong("id")).orElse(0L);
                // A missing bill or currency gives currency id 0 in the currency filter.
                qFilter.and(new QFilter("currency.fbasedataid", "=", currencyId));
                ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
                break;
            default:
                break;
        }

    }
}
