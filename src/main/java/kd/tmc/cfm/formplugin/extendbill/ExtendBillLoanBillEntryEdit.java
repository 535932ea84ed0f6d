/*
 * Handles edits on the "loanbilllist" entry of an extension contract form. A hyperlink on the draw
 * bill number opens that loan bill. Header field changes fan out to entry rows, covering the
 * renewal expiry date and the rate adjustment date. On a "cfm_contractextend_bo" form, edits to a
 * non-resell row are copied onto the resell rows whose initbondno equals its drawbillno. All state
 * lives in the form model; the class itself only keeps the constant list of properties copied when
 * the renewal flag changes.
 */
package kd.tmc.cfm.formplugin.extendbill;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.helper.FormParameterHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 续借合同单"续借的借款单"列表的明细编辑
 */
public class ExtendBillLoanBillEntryEdit extends AbstractBasePlugIn implements HyperLinkClickListener {
    /**
     * Properties copied from a row to its matching resell rows when isrenewal changes. The six
     * besides isrenewal are also copied one at a time when they are edited directly.
     */
    private final static String[] RESELL_BILL_PROPS = {"isrenewal", "lrenewalexpiredate", "loanrate", "lreferencerate"
            , "lratesign", "lratefloatpoint", "exrateadjustdate"};

    @Override
    public void registerListener(EventObject e) {
        // Hooks this plugin to hyperlink clicks on the loanbilllist grid so that hyperLinkClick
        // receives them.
        super.registerListener(e);
        ((EntryGrid) this.getControl("loanbilllist")).addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Only the draw bill number column opens a form; other hyperlink columns are ignored. The
        // form id depends on the business type resolved from the view, and the bill opens by
        // drawbillid in a new main tab in edit status.
        if ("drawbillno".equals(fieldName)) {
            // 展示借款单信息，根据借款的单据ID查询
            DynamicObject row = this.getModel().getEntryRowEntity("loanbilllist", evt.getRowIndex());
            Long loanBillId = row.getLong("drawbillid");
            String formId = FormParameterHelper.getLoanBillFormByBizType(getView());
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(formId);
            showParameter.setPkId(loanBillId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] valSet = e.getChangeSet();
        // Only the first change set entry is read. Its row index picks the row to copy from for
        // entry fields; header field cases ignore it.
        Object propValue = valSet[0].getNewValue();
        int rowIndex = valSet[0].getRowIndex();
        switch (key) {
            case "renewalexpiredate":
                this.changeRenewalDate(propValue);
                break;
            case "isadjustinterestrate":
                this.setRateAdjustDate();
                break;
            // Toggling the renewal flag copies the whole RESELL_BILL_PROPS set, while editing one
            // of the cases below copies only that one property.
            case "isrenewal":
                setOtherReSellBillPropByIsRenewal(rowIndex);
                break;
            case "lrenewalexpiredate":
            case "loanrate":
            case "lreferencerate":
            case "lratesign":
            case "lratefloatpoint":
            case "exrateadjustdate":
                setReSellBillPropByDefProp(new String[]{key}, rowIndex);
                break;
        }
    }

    /**
     * 是否是续借合同且存在转卖的债券分录
     */
    private boolean isReSellBondEntrySence() {
        // The resell scenario needs both the extension contract entity and at least one row
        // flagged isresellbond. The containsKey check keeps getBoolean from reading a property the
        // row type does not declare.
        DynamicObjectCollection bondInfos = this.getModel().getEntryEntity("loanbilllist");
        return "cfm_contractextend_bo".equals(this.getModel().getDataEntityType().getName())
                && bondInfos.stream().anyMatch(o ->
                {
                    return o.getDynamicObjectType().getProperties().containsKey("isresellbond")
                            && o.getBoolean("isresellbond");
                });
    }

    private void setOtherReSellBillPropByIsRenewal(int rowIndex) {
        // 同步修改对应的转卖分录
        this.setReSellBillPropByDefProp(RESELL_BILL_PROPS, rowIndex);
    }

    private void setReSellBillPropByDefProp(String[] props, int rowIndex) {
        // Outside that scenario nothing is copied.
        if (!this.isReSellBondEntrySence()) {
            return;
        }
        // 选中行的分录
        DynamicObject thisBondInfo = this.getModel().getEntryRowEntity("loanbilllist", rowIndex);
        DynamicObjectCollection bondInfos = this.getModel().getEntryEntity("loanbilllist");
        // 选中行不是转卖分录时，将其属性同步到对应的转卖分录
        if (EmptyUtil.isNoEmpty(thisBondInfo) && !thisBondInfo.getBoolean("isresellbond")) {
            String drawBillno = thisBondInfo.getString("drawbillno");
            for (int i = 0; i < bondInfos.size(); i++) {
                DynamicObject entry = bondInfos.get(i);
                if (entry.getString("initbondno").equals(drawBillno)) {
                    for (String prop : props) {
                        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), prop,
                                thisBondInfo.get(prop), i);
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Clears the changed flag after binding so values filled in during binding are not treated
        // as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 续借日期变更事件
     */
    private void changeRenewalDate(Object propValue) {
        DynamicObjectCollection drawList = this.getModel().getEntryEntity("loanbilllist");
        if (EmptyUtil.isEmpty(drawList)) {
            return;
        }
        for (DynamicObject drawBill : drawList) {
            // 是否续借
            if (drawBill.getBoolean("isrenewal")) {
                // seq is treated as 1-based, so seq - 1 is the row index. Only rows flagged
                // isrenewal take the header renewal expiry date; the other rows keep their own
                // date.
                this.getModel().setValue("lrenewalexpiredate", propValue, drawBill.getInt("seq") - 1);
            }
        }
    }

    /**
     * 设置利率调整日 =  原借款单的续借到期日
     */
    private void setRateAdjustDate() {
        // Only loan bills under the source contract that use cycle rate adjustment are matched, by
        // id. Unmatched rows are left unchanged. This runs on every change of
        // isadjustinterestrate, whatever its new value.
        Long contractId = (Long) this.getModel().getValue("sourcebillid");
        QFilter qFilter = new QFilter("loancontractbill.id", "=", contractId);
        // 周期调整 类型
        qFilter.and("rateadjuststyle", "=", RateAdjustStyleEnum.CYCLE.getValue());
        DynamicObjectCollection loans = QueryServiceHelper.query("cfm_loanbill", "id", qFilter.toArray());
        List<Long> loanIds = loans.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        int entryRowCount = this.getModel().getEntryRowCount("loanbilllist");
        for (int i = 0; i < entryRowCount; i++) {
            Long loanBillId = (Long) this.getModel().getValue("drawbillid", i);
            if (loanIds.contains(loanBillId)) {
                Date prevRenewalExpireDate = (Date) this.getModel().getValue("e_prevrenewalexpiredate", i);
                this.getModel().setValue("exrateadjustdate", prevRenewalExpireDate, i);
            }
        }
    }
}
