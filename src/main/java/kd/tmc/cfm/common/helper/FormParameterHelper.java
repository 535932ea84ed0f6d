/*
 * Form parameters of the loan forms: the business (loan) types a form is opened for, given as the
 * comma-separated custom parameter biztype, and the loan bill form that serves those types.
 */
package kd.tmc.cfm.common.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 表单参数帮助类
 */
public class FormParameterHelper {

    /**
     * 表单参数中的业务类型，未设置时为空集合
     */
    public static Set<String> getBizTypes(IFormView view) {
        Object bizType = view.getFormShowParameter().getCustomParam("biztype");
        Set<String> bizTypes = new LinkedHashSet<>();
        if (EmptyUtil.isNoEmpty(bizType)) {
            Arrays.stream(bizType.toString().split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(bizTypes::add);
        }
        return bizTypes;
    }

    /**
     * 业务类型对应的借款单表单：债券发行为债券借款单，银行借款、银团贷款（或未设置）为银行借款单，其他（企业内部、委托贷款）为内部借款单
     */
    public static String getLoanBillFormByBizType(IFormView view) {
        Set<String> bizTypes = getBizTypes(view);
        if (bizTypes.contains(LoanTypeEnum.BOND.getValue())) {
            return "cfm_loanbill_bond";
        }
        bizTypes.remove(LoanTypeEnum.BANKLOAN.getValue());
        bizTypes.remove(BizTypeEnum.SL.getValue());
        return bizTypes.isEmpty() ? "cfm_loanbill_b_l" : "cfm_loanbill_e_l";
    }
}
