/*
 * Post-processes contract bills produced by a bill conversion. After the framework maps the
 * fields, each target bill is adjusted in a fixed order. First the trade-finance entry is copied
 * from a letter-of-credit source, and the repayment way gets a default. Next the interest
 * settlement mode is derived from the repayment way. The amount is then reduced by what other loan
 * contracts already took from the same loan apply. Last, a syndicate bank row is added for
 * bank-syndicate loans.
 */
package kd.tmc.cfm.formplugin.convert;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RelationTypeEnum;
import kd.tmc.cfm.common.enums.SlBankRoleEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ContractBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // Only entities of the target main type are adjusted, so child rows in the set are
        // skipped.
        ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey(getTgtMainType().getName());

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject contractBillDO = extendedDataEntity.getDataEntity();
            // setTradeFinInfo must run before setSettleIntModeByRepayWay, because it fills in an
            // empty repayment way that the next step reads.
            setTradeFinInfo(contractBillDO);
            setSettleIntModeByRepayWay(contractBillDO);
            setLoanAmount(contractBillDO);
            setSlBankEntry(contractBillDO);
        }
    }

    private void setSlBankEntry(DynamicObject contractBillDO){
        // Only bank-syndicate loans get a syndicate row. The row is appended without clearing
        // existing rows, and the bank is the financial organization loaded for the creditor id.
        if (!LoanTypeEnum.isBanksLoan(contractBillDO.getString("loantype"))){
            return;
        }
        DynamicObjectCollection bankEntrys = contractBillDO.getDynamicObjectCollection("banksyndicate_entry");
        DynamicObject entry = bankEntrys.addNew();
        entry.set("e_bankrole", SlBankRoleEnum.MB.getValue());
        //设置银行为出借方
        DynamicObject finOrg = TmcDataServiceHelper.loadSingleFromCache(contractBillDO.getLong("creditor"), "bd_finorginfo");
        entry.set("e_bank",finOrg);
    }
    /**
     * amount：放款申请金额 - 已转合同金额
     */
    private void setLoanAmount(DynamicObject contractBillDO){
        //放款申请关联相同的放款申请单的贷款合同累计金额
        DynamicObject loanApplyF7 = contractBillDO.getDynamicObject("loanapply");
        // Without a linked loan apply, the amount stays as the conversion mapped it.
        if (EmptyUtil.isEmpty(loanApplyF7)){
            return;
        }
        // Reads the amount of every loan contract bill that references the same loan apply id.
        DynamicObjectCollection loanConBills = QueryServiceHelper.query("cfm_loancontractbill", "amount", new QFilter[]{
                new QFilter("loanapply","=",loanApplyF7.getLong("id"))
        });
        // If no contract references the apply yet, the mapped amount is left unchanged.
        if (EmptyUtil.isEmpty(loanConBills)){
            return;
        }
        // Example: an apply of 1,000,000 with existing contracts of 300,000 and 200,000 sums to
        // 500,000, so the new contract amount becomes 500,000.
        BigDecimal loanConAmount = loanConBills.stream().map(o -> o.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        contractBillDO.set("amount",loanApplyF7.getBigDecimal("amount").subtract(loanConAmount));
    }

    /**
     * 贸融信息：如果来源上游是lc_present lc_arrival取tradefin_entry
     */
    private void setTradeFinInfo(DynamicObject contractBillDO){
        DynamicObject loanApplyF7 = contractBillDO.getDynamicObject("loanapply");
        String repaymentWay = contractBillDO.getString("repaymentway");
        // The default repayment way is applied even when there is no loan apply, because this
        // check comes before the early return.
        if (EmptyUtil.isEmpty(repaymentWay)){
            contractBillDO.set("repaymentway", RepaymentWayEnum.bqhbdqhx.getValue());
        }
        if (EmptyUtil.isEmpty(loanApplyF7)){
            return;
        }
        String sourceBillType = loanApplyF7.getString("sourcebilltype");
        long sourceBillId = loanApplyF7.getLong("sourcebillid");
        List<String> lcSourceTypes = Arrays.asList("lc_arrival","lc_present");
        // Trade-finance data is copied only when the apply's source is an lc_arrival or lc_present
        // bill with a positive id.
        if (lcSourceTypes.contains(sourceBillType) && sourceBillId>0){
            DynamicObject lcBill = TmcDataServiceHelper.loadSingle(sourceBillId, sourceBillType);
            // The two fields swap sources by type: for lc_arrival the letter is the org name and
            // the beneficiary is benefiterother; for lc_present it is the reverse.
            String letter = "lc_arrival".equals(sourceBillType) ? lcBill.getDynamicObject("org").getString("name") : lcBill.getString("benefiterother");
            String beneficiaryer = "lc_present".equals(sourceBillType) ? lcBill.getDynamicObject("org").getString("name") : lcBill.getString("benefiterother");
            DynamicObjectCollection tradeEntry = contractBillDO.getDynamicObjectCollection("tradefin_entry");
            // The entry is cleared so the contract holds exactly one trade-finance row, taken from
            // the source letter of credit.
            tradeEntry.clear();
            DynamicObject newEntry = tradeEntry.addNew();
            // lc_arrival maps to relation type IL; the only other type reaching here, lc_present,
            // maps to EL.
            newEntry.set("e_tf_relationtype","lc_arrival".equals(sourceBillType)?RelationTypeEnum.IL.getValue():RelationTypeEnum.EL.getValue());
            newEntry.set("e_tf_relatebillno",lcBill.getString("billno"));
            newEntry.set("e_tf_letter",letter);
            newEntry.set("e_tf_beneficiary",beneficiaryer);
            newEntry.set("e_tf_expiredate",lcBill.getDate("endpaydate"));
            newEntry.set("e_tf_unpaidamount",lcBill.getBigDecimal("todoamount"));
            newEntry.set("e_tf_currency",lcBill.getDynamicObject("arrivalcurrency"));
            newEntry.set("e_tf_relatebillid",lcBill.getPkValue());
        }
    }

    private void setSettleIntModeByRepayWay(DynamicObject contractBillDO){
        // Five repayment ways map to the lsbq settlement mode and two map to gdpljx. Any other
        // value leaves settleintmode as mapped. For example, an empty repayment way was already
        // defaulted to bqhbdqhx, so it ends up as gdpljx.
        String repayWay = contractBillDO.getString("repaymentway");
        //利随本清
        Set<String> repayWayLSBQ = new HashSet<>(5);
        repayWayLSBQ.add(RepaymentWayEnum.bqhblsbq.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dqhblsbq.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debx.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debj.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dbdx.getValue());
        //固定频率每期还息
        Set<String> repayWayFIX = new HashSet<>(2);
        repayWayFIX.add(RepaymentWayEnum.dqhbdqhx.getValue());
        repayWayFIX.add(RepaymentWayEnum.bqhbdqhx.getValue());
        if (repayWayLSBQ.contains(repayWay)){
            contractBillDO.set("settleintmode", SettleIntModeEnum.lsbq.getValue());
        } else if (repayWayFIX.contains(repayWay)){
            contractBillDO.set("settleintmode", SettleIntModeEnum.gdpljx.getValue());
        }
    }
}
