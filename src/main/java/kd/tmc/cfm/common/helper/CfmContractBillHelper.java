/*
 * Rules on loan contracts that the contract and loan bill plug-ins share.
 */
package kd.tmc.cfm.common.helper;

import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;

public class CfmContractBillHelper {

    /**
     * 信用借款类型：银行借款或银团贷款，且债权方为银行或其他金融机构。Such a loan draws on a
     * credit limit, so its loan bill takes the limit of the loan apply.
     */
    public static boolean creditLoanType(String loanType, String creditorType) {
        return (LoanTypeEnum.isBankLoan(loanType) || LoanTypeEnum.isBanksLoan(loanType))
                && (CreditorTypeEnum.BANK.getValue().equals(creditorType) || CreditorTypeEnum.FINORG.getValue().equals(creditorType));
    }
}
