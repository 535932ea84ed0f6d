// Replacement for the shared library's fee-tab plug-in base (kd.tmc.fbp): on open, and again after a successful
// audit, unaudit or unsubmit, it sums the audited fee bills (tmc_feebill rows in the bill's currency whose srcbillid
// is the bill, widened by the subclass's addFeeBilIdQfilter) into paidfeeamount, and those the subclass calls draw
// fees into drawfeeamount when the bill has that field. Its own term is the term text as TermHelper reads it
// ("1y2m3d", each part optional) in days on a 30/360 count, with 360 year days.
package kd.tmc.fbp.formplugin.common.feedetail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractBizBillFeeTabEdit extends AbstractBillPlugIn {

    private static final List<String> REFRESH_OPERATIONS = Arrays.asList("audit", "unaudit", "unsubmit");

    public abstract Pair<String, String> getBizBillCurrencyFieldProp();

    public abstract boolean isLoanOrCreditOrPresentFee(DynamicObject feeBill);

    public abstract void addFeeBilIdQfilter(QFilter feeIdFilter);

    public abstract String getBizBillTermFieldProp();

    @Override
    public void afterBindData(EventObject e) {
        sumFeeBills();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if (REFRESH_OPERATIONS.contains(e.getOperateKey()) && e.getOperationResult() != null
                && e.getOperationResult().isSuccess()) {
            sumFeeBills();
        }
    }

    private void sumFeeBills() {
        Object billId = getModel().getValue("id");
        DynamicObject currency = (DynamicObject) getModel().getValue(getBizBillCurrencyFieldProp().getLeft());
        if (EmptyUtil.isEmpty(billId) || currency == null) {
            return;
        }
        QFilter feeIdFilter = new QFilter("entry.srcbillid", "=", billId);
        addFeeBilIdQfilter(feeIdFilter);
        QFilter[] filters = {feeIdFilter, new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("currency", "=", currency.getPkValue())};
        BigDecimal paid = BigDecimal.ZERO;
        BigDecimal draw = BigDecimal.ZERO;
        for (DynamicObject fee : QueryServiceHelper.query("tmc_feebill", "id,entry.producttype,entry.feeamount", filters)) {
            if (isLoanOrCreditOrPresentFee(fee)) {
                draw = draw.add(fee.getBigDecimal("entry.feeamount"));
            } else {
                paid = paid.add(fee.getBigDecimal("entry.feeamount"));
            }
        }
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "paidfeeamount", paid);
        if (getModel().getProperty("drawfeeamount") != null) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "drawfeeamount", draw);
        }
    }

    /** The term text in days (a year 360, a month 30); an empty term gives null, with a tip when asked. */
    public BigDecimal getTerm(boolean isShowErrorTip) {
        String term = (String) getModel().getValue(getBizBillTermFieldProp());
        if (EmptyUtil.isEmpty(term)) {
            if (isShowErrorTip) {
                getView().showTipNotification("期限不能为空。");
            }
            return null;
        }
        int[] ymd = TermHelper.getYmd(term);
        return ymd == null ? null : BigDecimal.valueOf(ymd[0] * 360L + ymd[1] * 30L + ymd[2]);
    }

    /** 360 year days, the count the term is given in; null without a term. */
    public BigDecimal getYrBasis(boolean isShowErrorTip) {
        return getTerm(isShowErrorTip) == null ? null : BigDecimal.valueOf(360);
    }
}
