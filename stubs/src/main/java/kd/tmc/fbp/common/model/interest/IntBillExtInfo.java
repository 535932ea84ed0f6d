// Replacement for the shared library's interest result (kd.tmc.fbp): the interest of one planned date with its detail periods.
package kd.tmc.fbp.common.model.interest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IntBillExtInfo {

    private Date bizDate;
    private final List<IntBillDetailExtInfo> extDetails = new ArrayList<>();

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public List<IntBillDetailExtInfo> getExtDetails() {
        return extDetails;
    }
}
