/*
 * Fills the read-only change-history tab of a loan or lease contract bill with one row per saved
 * change. When the form opens on an existing bill, initModifyInfo fetches that bill's
 * change-history records and shows or hides the tab depending on whether any exist. It builds the
 * row columns from getShowFieldProp. Each history record is then turned into a row: h_ columns are
 * read from the history record itself, and every other column is read from the bill snapshot
 * deserialized from that record. The remaining overrides supply tab and entry names, hidden
 * buttons, the form title and a serialized copy of the current bill.
 */
package kd.tmc.cfm.formplugin.contractbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cfm.common.helper.ContractApplyHelper;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.billversion.AbstractBillVersionTabEdit;

public class LoanContractHistoryPlugin extends AbstractBillVersionTabEdit {

    /**
     * Show columns whose values come from the change-history record itself; every other column is
     * read from the deserialized bill snapshot. Membership is tested with the full prefixed column
     * name.
     */
    private final List<String> hisHeadFields = Arrays.asList("h_id", "h_reason", "h_version", "h_applyid",
            "h_applycreate", "h_applybillno", "h_creator", "h_createtime");

    /**
     * Pairs each entry name with the key field of its rows: entry_gcontract is keyed by gsrcbillid
     * and project_entry by e_project.
     */
    @Override
    protected Map<String, String> getEntryNameAndEntryKey() {
        Map<String,String> map = new HashMap<>(8);
        map.put("entry_gcontract","gsrcbillid");
        map.put("project_entry","e_project");
        return map;
    }

    /**
     * The argument goes straight to setVisible as the visibility flag, so true shows the history
     * tab and false hides it.
     */
    private void setModifyTabVisible(boolean visible){
        getView().setVisible(visible,getModifyTabName());
    }
    /**
     * Only the lease contract entity is reported as itself; any other model entity is treated as
     * the loan contract, which decides which history records are looked up.
     */
    private String getBillEntityType(){
        if (getModel().getDataEntityType().getName().equals("fl_leasecontractbill"))
            return "fl_leasecontractbill";
        return "cfm_loancontractbill";
    }
    @Override
    protected void initModifyInfo() {
        // A bill still being created has no saved history, so the tab is hidden and nothing is
        // loaded.
        if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())){
            setModifyTabVisible(false);
            return;
        }
        Long pkId = (Long) getModel().getValue("id");
        DynamicObject[] historys = BillChangeHistoryHelper.getChangeHistoryByBizId(pkId, getBillEntityType());
        if (EmptyUtil.isEmpty(historys))
        {
            setModifyTabVisible(false);
            return;
        }
        setModifyTabVisible(true);
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // Old rows are cleared first so that reloading the history does not append duplicates.
        model.deleteEntryData(getModifyEntryName());
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // Rows are created between beginInit and endInit, and the view is refreshed only after
        // endInit.
        model.beginInit();

        List<String> showProps = getShowFieldProp();
        // Insertion order is kept, so each row's values line up with the columns added to vs in
        // this same loop.
        LinkedHashMap<String,String> showPropByKey = new LinkedHashMap<>(16);
        for (String showProp : showProps) {
            // The column name drops any path after the dot, so "a_org.id" becomes column "a_org".
            vs.addField(showProp.contains(".")?showProp.substring(0,showProp.indexOf(".")):showProp);
            // The lookup key is the second underscore segment, so "a_org.id" gives "org.id" and
            // "h_applybillno" gives "applybillno".
            String[] split = showProp.split("_");
            showPropByKey.put(split[1],showProp);
        }
        for (DynamicObject history : historys) {
            List<Object> addRow = new ArrayList<>(16);
            DynamicObject applyBill = BillChangeHistoryHelper.deserializeBillInfo(history);
            for (Map.Entry<String, String> entry : showPropByKey.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                try{
                    addRow.add(hisHeadFields.contains(value)?history.get(key) : applyBill.get(key));
                }catch (Exception ignored){
                    addRow.add(null);
                }
            }
            vs.addRow(addRow.toArray());
        }

        model.batchCreateNewEntryRow(getModifyEntryName(),vs);
        model.endInit();
        getView().updateView(getModifyEntryName());
        // Filling history rows must not count as a user edit, so the changed flag is reset.
        getModel().setDataChanged(false);
    }

    @Override
    protected String getModifyTabName() {
        return "tabpage_history";
    }
    @Override
    protected String getModifyEntryName() {
        return "history_entry";
    }

    /**
     * List order is column order: header fields from the history record, then snapshot fields,
     * then the apply bill number column last.
     */
    protected List<String> getShowFieldProp(){
        String prefix = "a_";
        String suffix = ".id";
        List<String> show = new ArrayList<>(30);
        // h_ 开头字段根据历史单据头取值 a_ 开头字段历史单据序列化信息取值
        show.add("h_version");
        show.add("h_id");
        show.add("h_applyid");

        show.add(prefix+"org"+suffix);
        show.add(prefix+"textdebtor");
        show.add(prefix+"textcreditor");
        show.add(prefix+"currency"+suffix);
        show.add(prefix+"amount");
        show.add(prefix+"startdate");
        show.add(prefix+"enddate");
        show.add(prefix+"creator"+suffix);
        show.add(prefix+"modifier"+suffix);
        show.add(prefix+"modifytime");
        show.add(getClickApplyNo());
        return show;
    }

    @Override
    protected String getClickVersion() {
        return "h_version";
    }

    @Override
    protected String getClickApplyNo(){
        return "h_applybillno";
    }

    @Override
    protected List<String> getHiddenButton() {
        return Arrays.asList("bar_save","bar_submit","bar_submitandnew","bar_del",
                "bar_audit","bar_track","bar_print","bar_modify");
    }

    @Override
    protected LocaleString getFormTitle() {
        return new LocaleString(ResManager.loadKDString("合同历史版本明细","LoanContractHistoryPlugin_0","tmc-cfm-formplugin",new Object[0]));
    }

    /**
     * Returns the current bill as a Base64 string, loaded by the form's id: a lease contract is
     * loaded directly, and a loan contract is loaded through ContractApplyHelper.
     */
    protected String getBizBillInfo(){
        if ("fl_leasecontractbill".equals(getBillEntityType()))
        {
            DynamicObject flLeaseContractBill = BusinessDataServiceHelper.loadSingle(getModel().getValue("id"),"fl_leasecontractbill");
            return SerializationUtils.serializeToBase64(flLeaseContractBill);
        }
        return SerializationUtils.serializeToBase64(ContractApplyHelper.queryLoanContractBill(getModel().getValue("id")));
    }

    protected String getApplyBillEntity(){
        // Uses the h_id value as an fcs_changehistory id, loads only its applyentity field, and
        // returns that reference's id as a string.
        DynamicObject historyObject = TmcDataServiceHelper.loadSingle(getModel().getValue("h_id"), "fcs_changehistory", "applyentity");
        return historyObject.getString("applyentity_id");
    }
}
