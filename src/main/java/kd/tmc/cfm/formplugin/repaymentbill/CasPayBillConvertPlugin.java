/*
 * Fills the payable amounts of cashier payment bill entries created from repayment bills, after
 * the conversion has run. For each target entry, afterConvert loads its source repayment bill. It
 * works out the principal still to pay by taking away amounts already locked by other pay bills
 * and the surety share from dealSuretyRepayAmt. It then either folds the combined interest into
 * that row or splits interest and fee into extra rows through addEntry. Rows left with an empty
 * payable amount are removed once every entry of the bill has been handled.
 */
package kd.tmc.cfm.formplugin.repaymentbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 还款单下推出纳付款单插件
 */
public class CasPayBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entries = entitySet.FindByEntityKey(getTgtMainType().getName());
        String selectProps = "amount,totalamt,repayfeeamt,isfeeamtpay,loans," +
                "loans.e_combineinst,loans.e_actintamt,issuretyrepay,lockpayamt,entry_surety,entry_surety.suretyrepayamt";
        for (ExtendedDataEntity entity : entries) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObjectCollection payEntries = dataEntity.getDynamicObjectCollection("entry");
            // The size is read before the loop, so rows appended by addEntry are not visited again
            // as if they were source entries.
            int size = payEntries.size();
            for (int i = 0; i < size; i++) {
                DynamicObject payEntry = payEntries.get(i);
                long sourcebillid = payEntry.getLong("e_sourcebillid");
                DynamicObject repaymentBill = TmcDataServiceHelper.loadSingle(sourcebillid, "cfm_repaymentbill", selectProps);
                DynamicObjectCollection loans = repaymentBill.getDynamicObjectCollection("loans");
                // Only loan rows flagged e_combineinst count toward interest; for example, flagged
                // rows of 30 and 20 give 50.
                BigDecimal intAmt = loans.stream().filter(o -> o.getBoolean("e_combineinst")).map(o -> o.getBigDecimal("e_actintamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // The fee is counted only when the bill marks it as paid with the repayment;
                // otherwise it is zero and no fee row can appear.
                BigDecimal repayFeeAmt = repaymentBill.getBoolean("isfeeamtpay") ? repaymentBill.getBigDecimal("repayfeeamt") : BigDecimal.ZERO;
                boolean splitIntRows = intAmt.add(repayFeeAmt).compareTo(BigDecimal.ZERO) > 0;
                BigDecimal repayAmt = repaymentBill.getBigDecimal("amount");
                BigDecimal lockAmt = RepaymentbillHelper.getAllPayBillAmt(repaymentBill, null);
                // Interest and fee are split into their own rows only when nothing is locked yet;
                // with any locked amount the interest is added to the main row instead.
                splitIntRows = splitIntRows && lockAmt.compareTo(BigDecimal.ZERO) == 0;
                // For example, amount 1000 with nothing locked and a surety share of 200 leaves
                // 800 of principal.
                BigDecimal actAmt = dealSuretyRepayAmt(repaymentBill, repayAmt.subtract(lockAmt));
                // With the 800 above and interest 50, the main row gets 800 when split and 850
                // when merged.
                BigDecimal payActAmt = splitIntRows ? actAmt : actAmt.add(intAmt);
                payEntry.set("e_payableamt",payActAmt);
                payEntry.set("e_actamt",payActAmt);
                if (splitIntRows) {
                    // The interest row takes seq 0 and the fee row seq 1, and the main row is
                    // renumbered to 2 so that it follows them.
                    addEntry(payEntries, intAmt, sourcebillid,0, ResManager.loadKDString("利息", "CasPayBillConvertPlugin_0", "tmc-cfm-formplugin"));
                    if (EmptyUtil.isNoEmpty(repayFeeAmt)) {
                        addEntry(payEntries, repayFeeAmt, sourcebillid,1, ResManager.loadKDString("费用", "CasPayBillConvertPlugin_1", "tmc-cfm-formplugin"));
                        payEntry.set("seq",2);
                    }
                    TmcBotpHelper.addLinkEntity(dataEntity, "entry", "sourcebilltype", repaymentBill, "e_sourcebillentryid");
                }
            }
            // This also drops the main row when its computed amount is empty, so a bill may end up
            // with only interest or fee rows.
            payEntries.removeIf(v -> EmptyUtil.isEmpty(v.getBigDecimal("e_payableamt")));
        }
    }


    /**
     * 添加利息和费用行
     * @param payEntries
     * @param amt
     * @param sourcebillid
     */
    private void addEntry(DynamicObjectCollection payEntries, BigDecimal amt, Long sourcebillid, int seq,String remark) {
        // An empty amount adds no row, so a zero interest or fee never produces a blank line.
        if(EmptyUtil.isEmpty(amt)){
            return;
        }
        DynamicObject secondLine = payEntries.addNew();
        secondLine.set("seq",seq);
        secondLine.set("e_payableamt", amt);
        secondLine.set("e_actamt", amt);
        secondLine.set("e_sourcebillid", sourcebillid);
        // The source entry id is filled with the bill id, because these rows stand for no single
        // entry of the repayment bill.
        secondLine.set("e_sourcebillentryid", sourcebillid);
        secondLine.set("e_remark", remark);
        // Only the interest row triggers this call, which is given the source bill id and the
        // new interest row.
        if(seq==0) {
            CfmBillSDKHelper.processInterestPaymentEntry(sourcebillid, secondLine);
        }
    }



    /**
     * Returns actPayAmt less the part settled through sureties, and unchanged when the bill is not
     * a surety repayment. With SDK block confirm the deduction is the sum of the bill's own
     * entry_surety repay amounts. Otherwise it is the sum of the amounts of the
     * fbd_suretyreleasebill records that point to this bill.
     */
    private static BigDecimal dealSuretyRepayAmt(DynamicObject repaymentBill,BigDecimal actPayAmt) {
        if (!repaymentBill.getBoolean("issuretyrepay")) {
            return actPayAmt;
        }
        if (CfmBillSDKHelper.isUseSdkBlockConfirm(repaymentBill)) {
            DynamicObjectCollection entrys = repaymentBill.getDynamicObjectCollection("entry_surety");
            if(EmptyUtil.isNoEmpty(entrys)){
                BigDecimal suretyRepayAmt = entrys.stream().map(o -> o.getBigDecimal("suretyrepayamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
                actPayAmt = actPayAmt.subtract(suretyRepayAmt);
            }
            return actPayAmt;
        }
        QFilter filter = new QFilter("repaybillid", "=", repaymentBill.getPkValue());
        DynamicObjectCollection suretyReleases = QueryServiceHelper.query("fbd_suretyreleasebill", "amount", new QFilter[]{filter});
        if(EmptyUtil.isNoEmpty(suretyReleases)){
            BigDecimal suretyReleaseAmt = suretyReleases.stream().map(suretyRelease -> {
                return suretyRelease.getBigDecimal("amount");
            }).reduce(BigDecimal.ZERO, BigDecimal::add);
            actPayAmt = actPayAmt.subtract(suretyReleaseAmt);
        }
        return actPayAmt;
    }




}
