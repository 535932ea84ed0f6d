// Replacement for the shared library's credit-limit pick result (kd.tmc.fbp): the share of the credit limit, in percent,
// that a bill takes; kept as JSON in a form's page cache.
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;

public class CreditLimitF7ResBean {

    private BigDecimal creditRatio;

    public BigDecimal getCreditRatio() {
        return creditRatio;
    }

    public void setCreditRatio(BigDecimal creditRatio) {
        this.creditRatio = creditRatio;
    }
}
