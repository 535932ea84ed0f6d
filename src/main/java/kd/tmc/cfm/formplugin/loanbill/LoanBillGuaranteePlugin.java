/*
 * Keeps the guarantee amounts in entry_gcontract consistent with the bill. After data binding,
 * every row's gamount is zeroed when there is no draw amount. Clearing the contract number deletes
 * the syndicate or investor rows and all guarantee rows. Changing a syndicate share reallocates
 * gamount among guarantee rows that share that row's creditor type and creditor. All writes go
 * through TmcViewInputHelper.setValWithoutPropChgEvt.
 */
package kd.tmc.cfm.formplugin.loanbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 借款单增信信息插件
 */
public class LoanBillGuaranteePlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BigDecimal amount = (BigDecimal) this.getModel().getValue("drawamount");
        // A draw amount is present, so the existing guarantee amounts are kept.
        if (EmptyUtil.isNoEmpty(amount)) return;
        // 无放款金额时，担保金额置0
        int entryRowCount = this.getModel().getEntryRowCount("entry_gcontract");
        for (int i = 0; i < entryRowCount; i++) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", BigDecimal.ZERO, i);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is read; rowIndex is the row whose share changed.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            // 合同编号
            case "contractbillno":
                if (EmptyUtil.isEmpty(newValue)) {
                    // Which entry is deleted depends on the entity name; other entity types lose
                    // only their guarantee rows.
                    if ("cfm_loanbill".equals(getModel().getDataEntityType().getName())) {
                        this.getModel().deleteEntryData("banksyndicate_entry");
                    } else if ("cfm_loanbill_bond".equals(getModel().getDataEntityType().getName())) {
                        this.getModel().deleteEntryData("investor_entry");
                    }
                    this.getModel().deleteEntryData("entry_gcontract");
                }
                break;
            case "e_shareamount":// 银团份额
                setGuaranteeEntry(rowIndex);
                break;
        }
    }

    /**
     * 按份额分配银团、债券担保合同的担保金额
     */
    private void setGuaranteeEntry(int rowIdx) {
        // Reallocation needs both a loan contract and at least one guarantee row; otherwise
        // nothing changes.
        DynamicObject loanContractBill = (DynamicObject) this.getModel().getValue("loancontractbill");
        DynamicObjectCollection gcs = this.getModel().getEntryEntity("entry_gcontract");
        if (EmptyUtil.isEmpty(loanContractBill) || EmptyUtil.isEmpty(gcs)) {
            return;
        }
        // The map supplies the changed share row's creditor type, creditor and business amount,
        // and an empty map aborts the reallocation.
        Map<String, Object> bizAmountMap = GuaranteeUseHelper.getBankSyncMap(this.getModel().getDataEntityType().getName(), this.getModel(), rowIdx);
        if (bizAmountMap.isEmpty()) return;
        String curCreditorType = (String) bizAmountMap.get("gcreditortype");
        Long curCreditor = (Long) bizAmountMap.get("gcreditor");
        BigDecimal bizAmount = (BigDecimal) bizAmountMap.get("gsrcbizamount");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        List<DynamicObject> gcsList = gcs.stream()
                .filter(f -> EmptyUtil.isNoEmpty(f.getString("gcreditortype")) &&
                        EmptyUtil.isNoEmpty(f.getLong("gcreditor")) &&
                        curCreditorType.equals(f.getString("gcreditortype")) &&
                        curCreditor.equals(f.getLong("gcreditor")))
                .collect(Collectors.toList());
        BigDecimal sumRatio = gcsList.stream()
                .map(g -> g.getBigDecimal("gratio"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal sumAmount = BigDecimal.ZERO;
        Map<Long, BigDecimal> gAmountMap = new HashMap<>(gcsList.size());
        for (int i = 0; i < gcsList.size(); i++) {
            BigDecimal gAmount;
            // When the matching ratios total 100, the last row takes the remainder so the amounts
            // sum exactly. For example, amount 10 with ratios 33.33, 33.33 and 33.34 at precision
            // 2 gives 3.33, 3.33 and then 10 − 6.66 = 3.34, not the rounded 3.33. Otherwise every
            // row is rounded from its ratio.
            if (Constants.ONE_HUNDRED.compareTo(sumRatio) == 0 && i == gcsList.size() - 1) {
                // 比例合计为100时最后一个明细行取剩余金额, 保证总和为业务金额
                gAmount = bizAmount.subtract(sumAmount);
            } else {
                // 担保金额=业务金额*担保物比例/100
                BigDecimal gRatio = gcsList.get(i).getBigDecimal("gratio");
                gAmount = bizAmount.multiply(gRatio).divide(Constants.ONE_HUNDRED, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
                sumAmount = sumAmount.add(gAmount);
            }
            gAmountMap.put(gcsList.get(i).getDynamicObject("gcontract").getLong("id"), gAmount);
        }
        // Writes back by index into the full entry, so rows of other creditors, or rows with an
        // empty creditor, keep their amounts.
        for (int i = 0; i < gcs.size(); i++) {
            Long gContractId = gcs.get(i).getDynamicObject("gcontract").getLong("id");
            String creditorType = gcs.get(i).getString("gcreditortype");
            Long creditor = gcs.get(i).getLong("gcreditor");
            if (EmptyUtil.isEmpty(creditorType) || EmptyUtil.isEmpty(creditor) || !creditorType.equals(bizAmountMap.get("gcreditortype")) || !creditor.equals(bizAmountMap.get("gcreditor"))) {
                continue;
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", gAmountMap.get(gContractId), i);
        }
    }
}
