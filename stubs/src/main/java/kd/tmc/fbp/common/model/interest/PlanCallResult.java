// Replacement for the shared library's interest plan call (kd.tmc.fbp): one planned interest date to calculate up to.
package kd.tmc.fbp.common.model.interest;

import java.util.Date;

public class PlanCallResult {

    private Date bizDate;

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }
}
