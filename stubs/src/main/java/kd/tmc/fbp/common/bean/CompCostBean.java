// Replacement for the shared library's composite cost bean (kd.tmc.fbp): one contract's interest and fees with the
// amount and the dates they are spread over.
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;
import java.util.Date;

public class CompCostBean {

    private Long billId;
    private BigDecimal intAmt;
    private BigDecimal feeAmt;
    private BigDecimal amount;
    private Date startDate;
    private Date endDate;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public BigDecimal getIntAmt() {
        return intAmt;
    }

    public void setIntAmt(BigDecimal intAmt) {
        this.intAmt = intAmt;
    }

    public BigDecimal getFeeAmt() {
        return feeAmt;
    }

    public void setFeeAmt(BigDecimal feeAmt) {
        this.feeAmt = feeAmt;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
