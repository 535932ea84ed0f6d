/*
 * Manages the trade-finance rows of the `tradefin_entry` grid, each of which can point at a
 * letter-of-credit arrival or presentation bill. Clicking `e_tf_relatebillno` opens a list
 * filtered by the bill's main org. `closedCallBack` then loads the chosen bill and fills the
 * focused row, while typing into that field is cancelled for those two relation types. Changing
 * the relation type or the bill number clears the values that depend on it. When the bill is in
 * SAVE status and its `loanapply` came from an `lc_arrival` or `lc_present` source bill, filled
 * rows are locked on display and cannot be deleted.
 */
package kd.tmc.cfm.formplugin.contractbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cfm.common.enums.RelationTypeEnum;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.BillMainOrgHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ContractTradeFinInfoEdit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The click listener is what routes clicks on this text field to `click()`; the null check
        // keeps registration from failing on a layout without the control.
        TextEdit te = this.getControl("e_tf_relatebillno");
        if(te!=null) {
            te.addClickListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key){
            case "e_tf_relationtype":
                relationTypeChgEvt(e);
                break;
            case "e_tf_relatebillno":
                relateBillNoChgEvt(e);
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // The key is lowercased so a control key with different letter case still matches the
        // lowercase case label.
        String key = c.getKey().toLowerCase();
        switch (key){
            case "e_tf_relatebillno":
                showTradefinRelateBillF7();
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rows are locked only while the bill is in SAVE status and a `loanapply` is set; in any
        // other state every row stays editable.
        final String billStatus = (String)this.getModel().getValue("billstatus");
        final DynamicObject loanApplyF7 = (DynamicObject)this.getModel().getValue("loanapply");
        if(EmptyUtil.isNoEmpty(loanApplyF7) && EmptyUtil.isNoEmpty(billStatus)
                && BillStatusEnum.SAVE.getValue().equals(billStatus)) {
            final DynamicObjectCollection tradefins = this.getModel().getEntryEntity("tradefin_entry");
            final EntryGrid control = (EntryGrid)this.getControl("tradefin_entry");
            // The capacity of 10 only presizes the list; it grows past that as needed.
            final List<Integer> needLockRows = new ArrayList<>(10);
            for(int i=0; i<tradefins.size(); i++) {
                boolean isNeedLock = this.isNeedLockEntry(tradefins.get(i));
                if(!isNeedLock) {
                    continue;
                }
                needLockRows.add(i);
            }
            if(EmptyUtil.isNoEmpty(needLockRows)) {
                // `setRowLock` takes an `int[]`, so the boxed indices are unboxed, and it is
                // skipped when no row qualifies.
                control.setRowLock(true, needLockRows.stream().mapToInt(Integer::intValue).toArray());
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String field = e.getKey();
        int rowIndex = e.getRowIndex();

        switch (field){
            case "e_tf_relatebillno":
                // A missing row at this index ends the check and lets the postback through.
                DynamicObject row = this.getModel().getEntryRowEntity("tradefin_entry",rowIndex);
                if(EmptyUtil.isEmpty(row)){
                    return;
                }

                String relationType = row.getString("e_tf_relationtype");
                // For IL and EL rows the value must come from the list picker, so the typed
                // postback is cancelled. `updateView` then redraws the field from the model,
                // dropping the typed text; other relation types accept typed input.
                if(RelationTypeEnum.IL.getValue().equals(relationType)
                    || RelationTypeEnum.EL.getValue().equals(relationType))
                {
                    this.getView().showTipNotification(ResManager.loadKDString("请通过点击按钮来选择单据。", "BusinessInfoTabEdit_1", "tmc-cfm-formplugin", new Object[0]));
                    e.setCancel(true);
                    this.getView().updateView(field,rowIndex);
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate op = (AbstractOperate)args.getSource();
        if("tradefindeleteentry".equalsIgnoreCase(op.getOperateKey())) {
            // This is the index of the focused row, not a count; -1 means no row is focused and
            // the delete goes ahead.
            final int curIndex = this.getModel().getEntryCurrentRowIndex("tradefin_entry");
            if(curIndex > -1) {
                final DynamicObject tradefin = this.getModel().getEntryRowEntity("tradefin_entry", curIndex);
                boolean isNeedLock = this.isNeedLockEntry(tradefin);
                if(isNeedLock) {
                    // The message shows a one-based row number, so index 2 is reported as row 3;
                    // cancelling stops the whole delete operation.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第【%d】行来源为信用证单据融资,不能删除。", "ContractTradeFinInfoEdit_01", "tmc-cfm-formplugin", new Object[0]), Integer.valueOf(curIndex + 1)));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 信用证F7选择返回
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // These two action ids are the ones set in `showTradefinRelateBillF7`; callbacks with any
        // other id are ignored here.
        if("relatebillno_lc_arrival".equals(e.getActionId())
            || "relatebillno_lc_present".equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            if(EmptyUtil.isEmpty(returnData)){
                return;
            }

            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            // The row written is whichever row is focused when the list closes.
            int curIndex = this.getModel().getEntryCurrentRowIndex("tradefin_entry");
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // The action id is mapped back to the entity name used to load the selected primary
            // keys.
            String billType = "relatebillno_lc_arrival".equals(e.getActionId()) ? "lc_arrival" : "lc_present";
            setTradeFinInfo(curIndex, primaryKeyValues, billType);
        }
    }

    /** 判断是否需要锁定分录.
     * @param tradefin 授信融资信息分录
     * @return 是否需要锁定
     */
    private boolean isNeedLockEntry(final DynamicObject tradefin) {
        // A row is lockable only if both its relation type and bill number are filled. Beyond that
        // the decision depends on the header's `loanapply`, not on the row's own values. Example:
        // `sourcebilltype` `lc_present` with `sourcebillid` 1001 locks every filled row; the same
        // type with id 0 locks none.
        final String relationType = tradefin.getString("e_tf_relationtype");
        final String relatebillNo = tradefin.getString("e_tf_relatebillno");
        if(EmptyUtil.isEmpty(relationType) || EmptyUtil.isEmpty(relatebillNo)) {
            return false;
        }
        final DynamicObject loanApplyF7 = (DynamicObject)this.getModel().getValue("loanapply");
        if (EmptyUtil.isEmpty(loanApplyF7)) {
            return false;
        }
        final String sourceBillType = loanApplyF7.getString("sourcebilltype");
        final long sourceBillId = loanApplyF7.getLong("sourcebillid");
        List<String> lcSourceTypes = Arrays.asList("lc_arrival", "lc_present");

        return lcSourceTypes.contains(sourceBillType) && sourceBillId>0;
    }

    /**
     * 设置授信融资相关信息内容
     * @param curIndex 行索引
     * @param primaryKeyValues 单据信息
     * @param billType 单据
     */
    private void setTradeFinInfo(int curIndex, Object[] primaryKeyValues, String billType) {
        // The selected keys are loaded as full records of the entity named by `billType`; an empty
        // result leaves the row untouched.
        DynamicObject[] lcBills = TmcDataServiceHelper.load(primaryKeyValues,
                MetadataServiceHelper.getDataEntityType(billType));
        if(EmptyUtil.isEmpty(lcBills)){
            return;
        }

        // Only the first loaded bill is used, even if several keys come back.
        DynamicObject lcBill = lcBills[0];
        // Letter and beneficiary swap sources by bill type. For `lc_arrival` the letter is the org
        // name and the beneficiary is `benefiterother`. For `lc_present` it is the other way
        // round.
        String letter = "lc_arrival".equals(billType) ?
                lcBill.getDynamicObject("org").getString("name") :
                lcBill.getString("benefiterother");

        String beneficiaryer = "lc_present".equals(billType) ?
                lcBill.getDynamicObject("org").getString("name") :
                lcBill.getString("benefiterother");

        // The bill number is written without raising a data-changed event, so `relateBillNoChgEvt`
        // does not run and wipe the fields set on the following lines.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_tf_relatebillno",lcBill.getString("billno"), curIndex);
        this.getModel().setValue("e_tf_letter", letter, curIndex);
        this.getModel().setValue("e_tf_beneficiary", beneficiaryer, curIndex);
        this.getModel().setValue("e_tf_expiredate", lcBill.getDate("endpaydate"), curIndex);
        this.getModel().setValue("e_tf_unpaidamount", lcBill.getBigDecimal("todoamount"), curIndex);
        // The description is reset to empty on every selection rather than carried over.
        this.getModel().setValue("e_tf_description", null, curIndex);
        this.getModel().setValue("e_tf_currency", lcBill.getDynamicObject("arrivalcurrency"), curIndex);
        this.getModel().setValue("e_tf_relatebillid",lcBill.getPkValue(),curIndex);

    }

    /**
     * 展示授信融资相关单据F7
     */
    private void showTradefinRelateBillF7() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("tradefin_entry");
        DynamicObject entry = this.getModel().getEntryRowEntity("tradefin_entry", rowIndex);

        String relationType = entry.getString("e_tf_relationtype");

        // The main-org property name is resolved from the entity type, and that org's value feeds
        // the list filters below.
        String orgPropName = BillMainOrgHelper.getFundBillMainOrgProp(this.getModel().getDataEntityType());

        // Each relation type opens its own entity list with a matching callback action id. A
        // relation type other than IL or EL opens nothing.
        if (RelationTypeEnum.IL.getValue().equals(relationType)) {  //信用证到证
            ListShowParameter lsp = ShowFormHelper.createShowListForm(RelationTypeEnum.IL.getEntity(), false, 2);
            CloseCallBack closeCallBack = new CloseCallBack(this, "relatebillno_lc_arrival");
            lsp.setCloseCallBack(closeCallBack);
            DynamicObject org = (DynamicObject) this.getModel().getValue(orgPropName);
            lsp.getListFilterParameter().getQFilters().add(CfmContractBillHelper.getLcArrivalQfilter(org));
            this.getView().showForm(lsp);
        }
        if (RelationTypeEnum.EL.getValue().equals(relationType)) {  //信用证开证
            ListShowParameter lsp = ShowFormHelper.createShowListForm(RelationTypeEnum.EL.getEntity(), false, 2);
            CloseCallBack closeCallBack = new CloseCallBack(this, "relatebillno_lc_present");
            lsp.setCloseCallBack(closeCallBack);
            DynamicObject org = (DynamicObject) this.getModel().getValue(orgPropName);
            lsp.getListFilterParameter().getQFilters().add(CfmContractBillHelper.getLcPresentQfilter(org));
            this.getView().showForm(lsp);

        }
    }

    /** 关联信用证编号信息变更事件.
     * @param e 属性变更事件参数
     */
    private void relateBillNoChgEvt(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read, so its row index is the one cleared.
        int curIndex = changeData[0].getRowIndex();
        // The bill number itself is kept here, unlike in `relationTypeChgEvt`, so the user's new
        // number is not erased.
        clearEntryValue(curIndex,"e_tf_beneficiary","e_tf_letter","e_tf_expiredate","e_tf_unpaidamount","e_tf_description","e_tf_currency","e_tf_relatebillid");
    }

    /**
     * 关联单据类型事件
     * @param e 属性变更事件参数
     */
    private void relationTypeChgEvt(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        int curIndex = changeData[0].getRowIndex();
        // A new relation type also clears the bill number, because a number picked for the old
        // type no longer fits.
        clearEntryValue(curIndex,"e_tf_relatebillno","e_tf_beneficiary","e_tf_expiredate","e_tf_unpaidamount","e_tf_letter","e_tf_description","e_tf_currency","e_tf_relatebillid");
    }

    /**
     * 清理信息
     * @param row 行索引
     * @param fields 字段
     */
    private void clearEntryValue(int row, String... fields) {
        // Each listed field is set to null on the given row, in the order the names are passed.
        for(String field : fields) {
            this.getModel().setValue(field, null,row);
        }
    }

}
