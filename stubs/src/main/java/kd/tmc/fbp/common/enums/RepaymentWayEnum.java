// Replacement for the shared library's repayment ways (kd.tmc.fbp): values equal to the names.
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
    dbdx,
    /** 自定义还款 */
    zdyhk;

    public String getValue() {
        return name();
    }

    /** 还本付息：等额本息、等额本金、等本等息，利息随本金按期偿还 */
    public static boolean isHbfx(String value) {
        return debx.name().equals(value) || debj.name().equals(value) || dbdx.name().equals(value);
    }

    public static boolean isBqhblsbq(String value) {
        return bqhblsbq.name().equals(value);
    }

    public static boolean isDqhblsbq(String value) {
        return dqhblsbq.name().equals(value);
    }

    public static boolean isBqhbdqhx(String value) {
        return bqhbdqhx.name().equals(value);
    }

    public static boolean isDqhbdqhx(String value) {
        return dqhbdqhx.name().equals(value);
    }

    /** 分期还本：按分期还款计划还本的还款方式 */
    public static boolean isScheduledPay(String value) {
        return isDqhblsbq(value) || isDqhbdqhx(value) || isHbfx(value);
    }

    /** 利随本清：利息随本金一起偿还的还款方式 */
    public static boolean isBulletPay(String value) {
        return isBqhblsbq(value) || isDqhblsbq(value) || isHbfx(value);
    }

    public static boolean isZdyhk(String value) {
        return zdyhk.name().equals(value);
    }
}
