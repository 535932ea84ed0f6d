/*
 * Guarantee documents of an initialization bill that follow from a syndicate member's credit limit:
 * the guarantee rows of a loan row and the stored guarantee usage records linking the guarantee
 * contracts to the bill.
 */
package kd.tmc.cfm.formplugin.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InitBillCreditLinkGmHelper {

    /**
     * 生成银团合同关联额度的关联单据: for each guarantee contract the credit limit uses for the bill's
     * organisation, the loan row (null: the loan grid's selected row) gets an automatic guarantee row
     * (member share × ratio, scaled by a cached credit ratio; creditor = the member bank), and a
     * guarantee usage record with the bill's id as source is stored. A new bill is given its id here.
     */
    public static void dealInitGmContract(IFormView view, IDataModel model, IPageCache pageCache, DynamicObject creditLimit,
            DynamicObject loanEntry, int syndicateRowIndex) {
        if (loanEntry == null) {
            int[] rows = ((EntryGrid) view.getControl("loanentry")).getSelectRows();
            loanEntry = model.getEntryRowEntity("loanentry", rows.length > 0 ? rows[0] : model.getEntryCurrentRowIndex("loanentry"));
        }
        DynamicObject member = model.getEntryRowEntity("banksyndicate_entry", syndicateRowIndex);
        DynamicObject bill = model.getDataEntity();
        QFilter filter = new QFilter("gsrcbillid", "=", creditLimit.getPkValue());
        DynamicObject org = bill.getDynamicObject("org");
        if (org != null) {
            filter.and(new QFilter("gcontract.entry_guaranteedorg.b_guaranteedorg", "=", org.getPkValue()));
        }
        DynamicObject[] uses = BusinessDataServiceHelper.load("gm_guaranteeuse", "gcontract,gratio,gcomment",
                new QFilter[]{filter}, "id");
        if (uses.length == 0) {
            return;
        }
        BigDecimal creditRatio = BigDecimal.ONE;
        String useBean = pageCache.get("cache_usebean");
        if (EmptyUtil.isNoEmpty(useBean)) {
            creditRatio = SerializationUtils.fromJsonString(useBean, CreditLimitF7ResBean.class).getCreditRatio()
                    .divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP);
        }
        if (bill.getLong("id") == 0) {
            bill.set("id", DB.genLongIds(bill.getDataEntityType().getName(), 1)[0]);
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        int scale = currency == null ? 2 : currency.getInt("amtprecision");
        DynamicObjectCollection gmRows = loanEntry.getDynamicObjectCollection("gmsubentry");
        for (DynamicObject use : uses) {
            BigDecimal ratio = use.getBigDecimal("gratio").multiply(creditRatio).stripTrailingZeros();
            BigDecimal amount = member.getBigDecimal("e_shareamount").multiply(ratio)
                    .divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP);
            DynamicObject gmRow = gmRows.addNew();
            gmRow.set("gcontract", use.get("gcontract"));
            gmRow.set("gratio", ratio);
            gmRow.set("gamount", amount);
            gmRow.set("gcreditortype", member.getString("e_bankrole"));
            gmRow.set("gcreditor", member.getDynamicObject("e_bank") == null ? 0L : member.getDynamicObject("e_bank").getPkValue());
            gmRow.set("gcomment", use.getString("gcomment"));
            gmRow.set("gautoshow", Boolean.TRUE);
            // 关联单据：担保合同被本单据占用
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("gm_guaranteeuse");
            link.set("gcontract", use.get("gcontract"));
            link.set("gsrcbillid", bill.getLong("id"));
            link.set("gratio", ratio);
            link.set("gamount", amount);
            link.set("gcreditortype", gmRow.getString("gcreditortype"));
            link.set("gcreditor", gmRow.get("gcreditor"));
            SaveServiceHelper.update(link);
        }
        view.updateView("gmsubentry");
    }
}
