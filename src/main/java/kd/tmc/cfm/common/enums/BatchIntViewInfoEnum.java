/*
 * Which batch interest form a loan-bill form leads to, per kind of batch ("loan": interest of loan bills).
 * The plain loan-bill form cfm_loanbill is the borrowing kind, like its list form cfm_loanbill_b_l.
 */
package kd.tmc.cfm.common.enums;

/**
 * 批量结息视图信息
 */
public enum BatchIntViewInfoEnum {
    LOAN("cfm_loanbill", "loan", "cfm_intbill_batch_b"),
    LOAN_B("cfm_loanbill_b_l", "loan", "cfm_intbill_batch_b"),
    LOAN_E("cfm_loanbill_e_l", "loan", "cfm_intbill_batch_e"),
    INVEST("cim_invest_loanbill", "loan", "cfm_intbill_batch_invest"),
    BOND("cfm_loanbill_bond", "loan", "cfm_intbill_batch_bond"),
    IFM("ifm_loanbill", "loan", "ifm_intbill_batch_loan");

    private final String srcFormId;
    private final String kind;
    private final String formId;

    BatchIntViewInfoEnum(String srcFormId, String kind, String formId) {
        this.srcFormId = srcFormId;
        this.kind = kind;
        this.formId = formId;
    }

    /** 批量结息单据的表单 */
    public String getFormId() {
        return formId;
    }

    /** The entry for the loan-bill form and kind, or null. */
    public static BatchIntViewInfoEnum getInfoEnum(String srcFormId, String kind) {
        for (BatchIntViewInfoEnum info : values()) {
            if (info.srcFormId.equals(srcFormId) && info.kind.equals(kind)) {
                return info;
            }
        }
        return null;
    }
}
