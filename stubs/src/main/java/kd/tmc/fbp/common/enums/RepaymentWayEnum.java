// Replacement for the shared library's repayment ways (kd.tmc.fbp): the value is the constant's name.
package kd.tmc.fbp.common.enums;

public enum RepaymentWayEnum {
    /** 到期还本，按期付息 */
    bqhbdqhx,
    /** 到期还本，利随本清 */
    bqhblsbq,
    /** 定期还本，利随本清 */
    dqhblsbq,
    /** 定期还本，定期付息 */
    dqhbdqhx,
    /** 等额本息 */
    debx,
    /** 等额本金 */
    debj,
    /** 等本等息 */
    dbdx;

    public String getValue() {
        return name();
    }
}
