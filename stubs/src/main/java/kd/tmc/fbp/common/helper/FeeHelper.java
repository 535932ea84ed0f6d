// Replacement for the shared library's fee helper (kd.tmc.fbp): totals a bill's fee rows (feedetail rows with a
// fee scheme: fee amount times its exchange rate, an empty rate counting as 1) into totalfeeamount, rounded to the
// bill currency's precision, and annualises that total against the bill's base amount into feeyearrate:
// total x year days x 100 / (amount x term days).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FeeHelper {

    /** The total, then the rate; on open (init) nothing fires or marks the bill changed. */
    public static void calcFeeAndRate(IDataModel model, IFormView view, boolean init, Pair<String, String> amtField,
            BigDecimal yrBasis, BigDecimal term) {
        calcTotalFee(model, view, init);
        setFeeRate(model, view, amtField, (BigDecimal) model.getValue("totalfeeamount"), yrBasis, term, false);
    }

    /** On open (init) the total is written silently; after an edit it is set as typed, so its change event follows. */
    public static void calcTotalFee(IDataModel model, IFormView view, boolean init) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : model.getEntryEntity("feedetail")) {
            if (EmptyUtil.isNoEmpty(row.get("feescheme"))) {
                BigDecimal rate = row.getBigDecimal("excrate");
                total = total.add(row.getBigDecimal("feeamt").multiply(EmptyUtil.isEmpty(rate) ? BigDecimal.ONE : rate));
            }
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        total = total.setScale(currency == null ? 2 : currency.getInt("amtprecision"), RoundingMode.HALF_UP);
        if (init) {
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "totalfeeamount", total);
        } else {
            model.setValue("totalfeeamount", total);
        }
    }

    /** Fees without a base amount get a tip naming the amount field (the pair's caption). */
    public static void calcFeeRate(IDataModel model, IFormView view, Pair<String, String> amtField, BigDecimal totalFee,
            BigDecimal yrBasis, BigDecimal term) {
        setFeeRate(model, view, amtField, totalFee, yrBasis, term, true);
    }

    /** A missing amount, year basis or term clears the rate. */
    private static void setFeeRate(IDataModel model, IFormView view, Pair<String, String> amtField, BigDecimal totalFee,
            BigDecimal yrBasis, BigDecimal term, boolean tip) {
        BigDecimal amount = (BigDecimal) model.getValue(amtField.getLeft());
        BigDecimal rate = null;
        if (EmptyUtil.isNoEmpty(totalFee) && EmptyUtil.isEmpty(amount)) {
            if (tip) {
                view.showTipNotification("请先录入" + amtField.getRight() + "，再计算费用年利率。");
            }
        } else if (!EmptyUtil.isAnyoneEmpty(amount, yrBasis, term)) {
            BigDecimal fee = totalFee == null ? BigDecimal.ZERO : totalFee;
            rate = fee.multiply(yrBasis).multiply(Constants.ONE_HUNDRED).divide(amount.multiply(term), 4, RoundingMode.HALF_UP);
        }
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feeyearrate", rate);
    }
}
