/*
 * One syndicate line of a split dialog: the bill it belongs to (interest or repayment bill), the loan bill
 * and bank of the line, and the amounts the user set. The dialogs send a list of these as JSON to the
 * adjustbankloans operation, which reads it back.
 */
package kd.tmc.cfm.common.bean;

import java.math.BigDecimal;

/**
 * 银团借款分摊
 */
public class BankLoansBean {

    private Long interestBillId;
    private Long repaymentId;
    private Long loanBillId;
    private Long bankId;
    private BigDecimal amount;
    private BigDecimal convertIntAmt;

    public Long getInterestBillId() {
        return interestBillId;
    }

    public BankLoansBean setInterestBillId(Long interestBillId) {
        this.interestBillId = interestBillId;
        return this;
    }

    public Long getRepaymentId() {
        return repaymentId;
    }

    public BankLoansBean setRepaymentId(Long repaymentId) {
        this.repaymentId = repaymentId;
        return this;
    }

    public Long getLoanBillId() {
        return loanBillId;
    }

    public BankLoansBean setLoanBillId(Long loanBillId) {
        this.loanBillId = loanBillId;
        return this;
    }

    public Long getBankId() {
        return bankId;
    }

    public BankLoansBean setBankId(Long bankId) {
        this.bankId = bankId;
        return this;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BankLoansBean setAmount(BigDecimal amount) {
        this.amount = amount;
        return this;
    }

    public BigDecimal getConvertIntAmt() {
        return convertIntAmt;
    }

    public BankLoansBean setConvertIntAmt(BigDecimal convertIntAmt) {
        this.convertIntAmt = convertIntAmt;
        return this;
    }
}
