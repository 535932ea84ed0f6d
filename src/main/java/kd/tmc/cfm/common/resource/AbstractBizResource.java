/*
 * Message texts of the loan bills, worded for the side of the business a bill's data source is
 * on: borrowing (cfm, ifm, bond) or lending (invest).
 */
package kd.tmc.cfm.common.resource;

public abstract class AbstractBizResource {

    /** 合同只允许放款一次 */
    public abstract String getCbOnlyOnceLoan();
}
