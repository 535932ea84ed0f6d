/*
 * The floating-rate terms of one contract as of a date: reference rate number, sign, float
 * points and floor rate.
 */
package kd.tmc.cfm.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 参考利率计算参数
 */
public class ReferenceRateCalBean {

    private final String referenceRateNum;
    private final String rateSign;
    private final BigDecimal rateFloatPoint;
    private final Date date;
    private final BigDecimal floorRate;

    public ReferenceRateCalBean(String referenceRateNum, String rateSign, BigDecimal rateFloatPoint, Date date, BigDecimal floorRate) {
        this.referenceRateNum = referenceRateNum;
        this.rateSign = rateSign;
        this.rateFloatPoint = rateFloatPoint;
        this.date = date;
        this.floorRate = floorRate;
    }

    public String getReferenceRateNum() {
        return referenceRateNum;
    }

    public String getRateSign() {
        return rateSign;
    }

    public BigDecimal getRateFloatPoint() {
        return rateFloatPoint;
    }

    public BigDecimal getFloorRate() {
        return floorRate;
    }
}
