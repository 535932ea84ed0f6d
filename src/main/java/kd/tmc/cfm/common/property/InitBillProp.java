/*
 * Fixed values of the loan initialization bill.
 */
package kd.tmc.cfm.common.property;

/**
 * 借款初始化单据属性
 */
public class InitBillProp {

    /** 预置的内部借款金融产品 id */
    public static final Long INNER_LOAN_FIN_PRODUCT_ID = 1L;
}
