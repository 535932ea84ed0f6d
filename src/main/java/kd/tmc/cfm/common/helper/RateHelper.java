/*
 * Reference rates of init bills: the F7 list of reference rates of the bill's currency, and the
 * floating rate built from a reference rate's market quote.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.RateSignEnum;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RateHelper {

    /**
     * Reference rates are quoted per currency, so the list shows those of the bill's currency.
     * Without a currency the F7 is cancelled with a tip.
     */
    public static void referenceRateF7Evt(BeforeF7SelectEvent evt, IDataModel model, IFormView view) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (EmptyUtil.isEmpty(currency)) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择币别。", "RateHelper_0", "tmc-cfm-common"));
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("currency", "=", currency.getPkValue()));
    }

    /**
     * 根据参考利率、日期、利率浮动点、利率正负、最低利率计算浮动利率
     * The reference rate's market quote on the date, plus (or, for a subtract sign, minus) the
     * float point in hundredths, and no lower than the floor rate. Zero without a reference rate,
     * a date or a quote on or before the date.
     */
    public static BigDecimal calGeneralFloatRate(DynamicObject referenceRate, Date startDate, BigDecimal rateFloatPoint,
            String rateSign, BigDecimal floorRate) {
        if (referenceRate == null || startDate == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal rate = MarketDataServiceHelper.referRate(referenceRate.getString("number"), startDate, false);
        if (rate == null) {
            return BigDecimal.ZERO;
        }
        if (EmptyUtil.isNoEmpty(rateFloatPoint)) {
            BigDecimal rateFloat = rateFloatPoint.divide(new BigDecimal("100"), 20, RoundingMode.HALF_UP);
            rate = RateSignEnum.isSubtract(rateSign) ? rate.subtract(rateFloat) : rate.add(rateFloat);
        }
        if (floorRate != null && rate.compareTo(floorRate) < 0) {
            rate = floorRate;
        }
        return rate.stripTrailingZeros();
    }
}
