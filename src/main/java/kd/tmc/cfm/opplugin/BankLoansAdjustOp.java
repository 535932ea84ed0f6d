/*
 * Operation adjustbankloans of cfm_interestbill and cfm_repaymentbill: writes the syndicate split the
 * dialog sent (BankLoansBean JSON in the option variable adjustbankloans) onto the bill's slentryentity
 * line of the same loan bill and bank, then saves the bill. On an interest bill the line gets s_repayinst
 * and s_convertintamt, on a repayment bill s_repayamount.
 */
package kd.tmc.cfm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.bean.BankLoansBean;

/**
 * 银团借款分摊调整
 */
public class BankLoansAdjustOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<BankLoansBean> bankLoans = SerializationUtils.fromJsonStringToList(
                getOption().getVariableValue("adjustbankloans"), BankLoansBean.class);
        for (DynamicObject bill : e.getDataEntities()) {
            boolean interestBill = "cfm_interestbill".equals(bill.getDataEntityType().getName());
            for (DynamicObject row : bill.getDynamicObjectCollection("slentryentity")) {
                for (BankLoansBean bean : bankLoans) {
                    if (bean.getLoanBillId() != row.getLong("s_loanbillno") || bean.getBankId() != row.getLong("s_bank")) {
                        continue;
                    }
                    if (interestBill) {
                        row.set("s_repayinst", bean.getAmount());
                        row.set("s_convertintamt", bean.getConvertIntAmt());
                    } else {
                        row.set("s_repayamount", bean.getAmount());
                    }
                }
            }
            SaveServiceHelper.update(bill);
        }
    }
}
