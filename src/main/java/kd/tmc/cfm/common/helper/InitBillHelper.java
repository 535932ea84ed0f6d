/*
 * Questions the initialization bills ask of their own header.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;

public class InitBillHelper {

    /**
     * Whether the bill carries a floating rate: a bond bill (loan type bond) by its bond type
     * floatratebond, any other bill by its interest type float.
     */
    public static boolean isFloatRateType(DynamicObject initBill) {
        if (LoanTypeEnum.isBond(initBill.getString("loantype"))) {
            return "floatratebond".equals(initBill.getString("bondtype"));
        }
        return InterestTypeEnum.isFloat(initBill.getString("interesttype"));
    }
}
