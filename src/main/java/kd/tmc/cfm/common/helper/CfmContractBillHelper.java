/*
 * Helpers for loan contract bills: the filters of the letter-of-credit lists a contract's
 * trade-finance rows pick from (bills of the contract's main org), and the rules that depend on the
 * organisation's parameters or the loan and creditor type.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/**
 * 借款合同帮助类
 */
public class CfmContractBillHelper {

    /** 参数：按付息计划付息 */
    private static final String PAY_INT_BY_PLAN = "payintbyplan";

    /** 参数：按还款计划还款 */
    private static final String REPAY_BY_PLAN = "repaybyplan";

    /** 信用证到证单过滤：合同主组织的到证单 */
    public static QFilter getLcArrivalQfilter(DynamicObject org) {
        return orgFilter(org);
    }

    /** 信用证开证单过滤：合同主组织的开证单 */
    public static QFilter getLcPresentQfilter(DynamicObject org) {
        return orgFilter(org);
    }

    // Without an org no bill is offered.
    private static QFilter orgFilter(DynamicObject org) {
        return new QFilter("org", "=", org == null ? 0L : org.getPkValue());
    }

    /**
     * 是否按付息计划付息：取单据组织（投资单据为债权人）的应用参数
     */
    public static boolean isPayIntByPlan(DynamicObject loanBill) {
        String orgField = DataSourceEnum.isInvest(loanBill.getString("datasource")) ? "creditorg_id" : "org_id";
        return TmcParameterHelper.getAppBoolParameter("cfm", loanBill.getLong(orgField), PAY_INT_BY_PLAN);
    }

    /**
     * 信用借款类型：银行借款或银团贷款，且债权方为银行或其他金融机构。Such a loan draws on a
     * credit limit, so its loan bill takes the limit of the loan apply.
     */
    public static boolean creditLoanType(String loanType, String creditorType) {
        return (LoanTypeEnum.isBankLoan(loanType) || LoanTypeEnum.isBanksLoan(loanType))
                && (CreditorTypeEnum.BANK.getValue().equals(creditorType) || CreditorTypeEnum.FINORG.getValue().equals(creditorType));
    }

    /**
     * 是否按还款计划还款：取还款单组织的应用参数
     */
    public static boolean isRepayByPlan(DynamicObject repaymentBill) {
        return TmcParameterHelper.getAppBoolParameter("cfm", repaymentBill.getLong("org_id"), REPAY_BY_PLAN);
    }
}
