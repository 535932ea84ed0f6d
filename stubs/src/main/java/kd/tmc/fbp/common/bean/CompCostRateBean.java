// Replacement for the shared library's composite cost rate bean (kd.tmc.fbp): one contract's composite cost rate.
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;

public class CompCostRateBean {

    private final Long billId;
    private final BigDecimal rateAmt;

    public CompCostRateBean(Long billId, BigDecimal rateAmt) {
        this.billId = billId;
        this.rateAmt = rateAmt;
    }

    public Long getBillId() {
        return billId;
    }

    public BigDecimal getRateAmt() {
        return rateAmt;
    }
}
