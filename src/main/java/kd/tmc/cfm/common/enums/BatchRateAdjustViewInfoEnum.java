/*
 * A batch rate adjustment: the rate-adjust form, the contract form it adjusts, and the entity the
 * new rate-adjust bills are created and saved in.
 */
package kd.tmc.cfm.common.enums;

/**
 * 批量利率调整视图信息
 */
public enum BatchRateAdjustViewInfoEnum {
    /** 借款合同 */
    LOAN("cfm_rateadjustbill", "cfm_loancontractbill"),
    /** 债券发行合同 */
    BOND("cfm_rateadjustbill_bond", "cfm_loancontract_bo");

    private final String formId;
    private final String contractFormId;

    BatchRateAdjustViewInfoEnum(String formId, String contractFormId) {
        this.formId = formId;
        this.contractFormId = contractFormId;
    }

    /** The rate-adjust form's own entity. */
    public String getParentEntityId() {
        return formId;
    }

    public static BatchRateAdjustViewInfoEnum getInfoEnumByFormId(String rateAdjustFormId) {
        for (BatchRateAdjustViewInfoEnum info : values()) {
            if (info.formId.equals(rateAdjustFormId)) {
                return info;
            }
        }
        return null;
    }

    public static BatchRateAdjustViewInfoEnum getInfoEnumByContractFormId(String contractFormId) {
        for (BatchRateAdjustViewInfoEnum info : values()) {
            if (info.contractFormId.equals(contractFormId)) {
                return info;
            }
        }
        return null;
    }
}
