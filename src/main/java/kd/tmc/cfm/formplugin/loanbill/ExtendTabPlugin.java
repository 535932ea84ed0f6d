/*
 * Fills the extension tab of a loan bill after its data is bound. For a bill past the saved state,
 * it queries every contract extension bill whose loan entry references this bill's id and appends
 * one extend_entry row per result. Each row copies the extension's dates, rates and audit fields.
 * It then clears the model's changed flag so that these copied rows are not treated as edits.
 */
package kd.tmc.cfm.formplugin.loanbill;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 贷款单延期信息页签
 */
public class ExtendTabPlugin extends AbstractBasePlugIn {

    /**
     * Field list for the extension-bill query, joined with commas; every key read in the loop
     * below must appear here, and keys prefixed loanbilllist. come from the loan entry rather than
     * the bill header.
     */
    private static final String[] PROPS = new String[]{"billno", "billstatus", "bizdate",
            "renewalinterestrate", "modifier", "modifytime", "loanbilllist.loanrate", "loanbilllist.expiredate",
            "loanbilllist.lisadjustinterestrate", "isadjustinterestrate", "loanbilllist.lrenewalexpiredate"};

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Bills still in the saved state return here, so their tab shows no extension rows.
        if (BillStatusEnum.SAVE.getValue().equals(getModel().getValue("billstatus"))) {
            return;
        }
        DynamicObjectCollection extendBillCol = QueryServiceHelper.query("cfm_contractextendbill",
                String.join(",", PROPS),
                new QFilter("loanbilllist.drawbillid", "=", getModel().getValue("id")).toArray());
        // No matching extension bill leaves extend_entry untouched and the changed flag as it was.
        if (EmptyUtil.isEmpty(extendBillCol)) {
            return;
        }

        String datasource = (String) getModel().getValue("datasource");
        boolean isBond = DataSourceEnum.isBond(datasource);
        // The adjust-rate flag is taken from the loan entry for bond-sourced bills and from the
        // extension header otherwise; e.g. a bond datasource reads
        // loanbilllist.lisadjustinterestrate.
        String isAdjustField = isBond ? "loanbilllist.lisadjustinterestrate" : "isadjustinterestrate";
        for (DynamicObject extendBill : extendBillCol) {
            int index = getModel().createNewEntryRow("extend_entry");
            getModel().setValue("ext_billno", extendBill.get("billno"), index);
            getModel().setValue("ext_billstatus", extendBill.get("billstatus"), index);
            getModel().setValue("ext_startintdate", getModel().getValue("startintdate"), index);
            getModel().setValue("ext_bizdate", extendBill.get("bizdate"), index);
            getModel().setValue("ext_expiredate", extendBill.get("loanbilllist.expiredate"), index);
            getModel().setValue("ext_lrenewalexpiredate", extendBill.get("loanbilllist.lrenewalexpiredate"), index);
            getModel().setValue("ext_isadjustinterestrate", extendBill.get(isAdjustField), index);
            // Rate selection depends on the form's entity name, not on datasource, so a
            // bond-sourced bill shown in another form still gets renewalinterestrate.
            if ("cfm_loanbill_bond".equals(getModel().getDataEntityType().getName())) {
                getModel().setValue("ext_renewalinterestrate", extendBill.get("loanbilllist.loanrate"), index);
            } else {
                getModel().setValue("ext_renewalinterestrate", extendBill.get("renewalinterestrate"), index);
            }

            getModel().setValue("ext_modifier", extendBill.get("modifier"), index);
            getModel().setValue("ext_modifytime", extendBill.get("modifytime"), index);
        }

        // Resets the flag raised by the row creation and setValue calls above, so loading the tab
        // does not leave the model marked as modified.
        getModel().setDataChanged(false);
    }
}
