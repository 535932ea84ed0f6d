// Replacement for the shared library's interest detail (kd.tmc.fbp): one period of constant principal and rate.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

import kd.tmc.fbp.common.enums.InterestTypeEnum;

public class IntBillDetailExtInfo {

    private int seq;
    private Date beginDate;
    private Date endDate;
    private int days;
    private BigDecimal principle;
    private BigDecimal rate;
    private int basisDay;
    private BigDecimal amount;
    private InterestTypeEnum intType;
    private BigDecimal floatRate;
    private BigDecimal floatInt;
    private BigDecimal lastTotalInt;
    private Date beginConfirmDate;
    private int confirmDays;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public BigDecimal getPrinciple() {
        return principle;
    }

    public void setPrinciple(BigDecimal principle) {
        this.principle = principle;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public int getBasisDay() {
        return basisDay;
    }

    public void setBasisDay(int basisDay) {
        this.basisDay = basisDay;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public InterestTypeEnum getIntType() {
        return intType;
    }

    public void setIntType(InterestTypeEnum intType) {
        this.intType = intType;
    }

    public BigDecimal getFloatRate() {
        return floatRate;
    }

    public void setFloatRate(BigDecimal floatRate) {
        this.floatRate = floatRate;
    }

    /** The part of the interest the float points earn. */
    public BigDecimal getFloatInt() {
        return floatInt;
    }

    public void setFloatInt(BigDecimal floatInt) {
        this.floatInt = floatInt;
    }

    /** The part of the interest the benchmark rate earns: the interest less its float part. */
    public BigDecimal getBenchmarkInt() {
        return amount.subtract(floatInt);
    }

    /** The interest of the planned date's earlier periods. */
    public BigDecimal getLastTotalInt() {
        return lastTotalInt;
    }

    public void setLastTotalInt(BigDecimal lastTotalInt) {
        this.lastTotalInt = lastTotalInt;
    }

    /** The interest of the planned date up to and with this period. */
    public BigDecimal getCurTotalInt() {
        return lastTotalInt.add(amount);
    }

    public Date getBeginConfirmDate() {
        return beginConfirmDate;
    }

    public void setBeginConfirmDate(Date beginConfirmDate) {
        this.beginConfirmDate = beginConfirmDate;
    }

    public int getConfirmDays() {
        return confirmDays;
    }

    public void setConfirmDays(int confirmDays) {
        this.confirmDays = confirmDays;
    }
}
