/*
 * Hooks a bill's fee-detail tab into form events so that fee totals, the fee annual rate and the
 * composite cost rate are recomputed whenever bill fields or fee rows change. Which amount,
 * start-date and end-date fields feed the math depends on the bill's entity name. For the bills in
 * the static list, term and year basis come from the bill's own dates and basis field; other bills
 * use the parent's values. The composite cost rate adds contract interest to total fees and
 * annualises the sum against the bill amount. It is written back without firing change events.
 */
package kd.tmc.cfm.formplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.helper.CompCostHelper;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.FeeHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.feedetail.AbstractBizBillFeeTabEdit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 单据中的费用分录页签编辑界面插件
 */
public class FeeDetailTabEdit extends AbstractBizBillFeeTabEdit {
    // 由期限和日期按年计息基准计算收费方案年利率的单据
    private static final List<String> CALC_FEE_BASIS_TERM_LIST = new ArrayList<>();
    static {
        // Only these entity names take the date-and-basis path in getTerm and getYrBasis;
        // fl_leasecontractbill_init is folded into fl_leasecontractbill at lookup time instead of
        // being listed.
        CALC_FEE_BASIS_TERM_LIST.add("cfm_loanbill");
        CALC_FEE_BASIS_TERM_LIST.add("cfm_loanbill_bond");
        CALC_FEE_BASIS_TERM_LIST.add("cfm_loancontractbill");
        CALC_FEE_BASIS_TERM_LIST.add("cfm_loancontract_bo");
        CALC_FEE_BASIS_TERM_LIST.add("fl_leasecontractbill");
    }

    /**
     * 获取业务单据金额字段标识
     */
    public Pair<String, String> getBizBillFeeAmtFieldProp() {
        // Left is the field key read as the fee base amount and right is its localized caption;
        // drawdown-style bills use drawamount, contract-style bills use amount.
        String entityName = this.getModel().getDataEntityType().getName();
        Pair<String, String> pair;
        switch (entityName) {
            case "cfm_loanbill":
                pair = Pair.of("drawamount", ResManager.loadKDString("提款金额", "FeeDetailTabEdit_02", "tmc-cfm-formplugin", new Object[0]));
                break;
            case "cfm_loanbill_bond":
                pair = Pair.of("drawamount", ResManager.loadKDString("发行金额", "FeeDetailTabEdit_03", "tmc-cfm-formplugin", new Object[0]));
                break;
            case "cfm_loancontractbill":
                pair = Pair.of("amount", ResManager.loadKDString("借款金额", "FeeDetailTabEdit_04", "tmc-cfm-formplugin", new Object[0]));
                break;
            case "cfm_loancontract_bo":
                pair = Pair.of("amount", ResManager.loadKDString("发行总额", "FeeDetailTabEdit_05", "tmc-cfm-formplugin", new Object[0]));
                break;
            case "cim_invest_contract":
                pair = Pair.of("amount", ResManager.loadKDString("贷款金额", "FeeDetailTabEdit_09", "tmc-cfm-formplugin", new Object[0]));
                break;
            case "cim_invest_loanbill":
                pair = Pair.of("drawamount", ResManager.loadKDString("放款金额", "FeeDetailTabEdit_10", "tmc-cfm-formplugin", new Object[0]));
                break;
            case "fl_leasecontractbill":
            case "fl_leasecontractbill_init":
                pair = Pair.of("amount", ResManager.loadKDString("租赁本金", "FeeDetailTabEdit_08", "tmc-cfm-formplugin", new Object[0]));
                break;
            // Any entity not named above falls back to the amount field with a generic caption, so
            // no entity leaves the pair null.
            default:
                pair = Pair.of("amount", ResManager.loadKDString("金额", "FeeDetailTabEdit_06", "tmc-cfm-formplugin", new Object[0]));
                break;
        }
        return pair;
    }

    /**
     * 获取业务单据币种字段标识
     */
    public Pair<String, String> getBizBillCurrencyFieldProp() {
        return Pair.of("currency", ResManager.loadKDString("币种", "FeeDetailTabEdit_01", "tmc-cfm-formplugin", new Object[0]));
    }

    /**
     * 单据当前费用记录是否是与提款相关的费用
     */
    public boolean isLoanOrCreditOrPresentFee(DynamicObject feeBill) {
        // When the open bill is itself a drawdown or issuance bill, none of its fees count as
        // drawdown fees, so the check stops here.
        String entity = this.getModel().getDataEntityType().getName();
        if (ProductTypeEnum.LOANBILL_B_L.getEntity().equals(entity)
                || ProductTypeEnum.LOANBILL_E_L.getEntity().equals(entity)
                || ProductTypeEnum.CIM_INVEST_LOANBILL.getEntity().equals(entity)
                || ProductTypeEnum.LOANBILL_BOND.getEntity().equals(entity)) {
            return false;
        }
        // String.valueOf turns a null product type into the text "null", which matches no enum id,
        // so the result is false instead of an exception.
        String productType = String.valueOf(feeBill.get("entry.producttype"));
        return ProductTypeEnum.LOANBILL_B_L.getId().equals(productType)
                || ProductTypeEnum.LOANBILL_E_L.getId().equals(productType)
                || ProductTypeEnum.CIM_INVEST_LOANBILL.getId().equals(productType)
                || ProductTypeEnum.LOANBILL_BOND.getId().equals(productType);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Recalculates after the parent has bound data, passing true, unlike the false passed
        // after a row delete; term and year basis are read without tips so an empty term shows no
        // message on open.
        super.afterBindData(e);
        // 单据费用金额和费用年利率重新赋值
        FeeHelper.calcFeeAndRate(getModel(), getView(), true, getBizBillFeeAmtFieldProp(),
                this.getYrBasis(false), this.getTerm(false));
        // 计算综合成本费率
        calcCompCostRate();
    }

    /**
     * Reacts only to deletions from the feedetail entry; deleting rows from any other entry leaves
     * fee totals untouched.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        if ("feedetail".equals(entryProp.getName())) {
            // 单据费用金额和费用年利率重新赋值
            FeeHelper.calcFeeAndRate(getModel(), getView(), false, getBizBillFeeAmtFieldProp(),
                    this.getYrBasis(false), this.getTerm(false));
            // 计算综合成本费率
            calcCompCostRate();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String field = e.getProperty().getName();
        switch (field) {
            case "feescheme":
            case "feeamt":
            case "excrate":
                // Editing a fee row's scheme, amount or rate only rebuilds the bill-level total
                // here; the rate is recomputed in the totalfeeamount case below.
                FeeHelper.calcTotalFee(getModel(), getView(), false); // 合计费用金额集合
                break;

            // A new total changes both the fee annual rate and the composite cost rate, so both
            // are refreshed in that order.
            case "totalfeeamount":
                FeeHelper.calcFeeRate(getModel(), getView(), getBizBillFeeAmtFieldProp(), (BigDecimal) getModel().getValue("totalfeeamount"),
                        this.getYrBasis(false), this.getTerm(false)); // 计算费用年利率
                // 计算综合成本费率
                calcCompCostRate();
                break;

            // Changes to the base amount, term, dates or basis alter the rate denominator, so the
            // fee annual rate and the composite cost rate are both recomputed.
            case "amount":
            case "drawamount":
            case "term":
            case "startintdate":
            case "startdate":
            case "expiredate":
            case "enddate":
            case "basis":
                FeeHelper.calcFeeRate(getModel(), getView(), getBizBillFeeAmtFieldProp(), (BigDecimal) getModel().getValue("totalfeeamount"),
                        this.getYrBasis(false), this.getTerm(false)); // 计算费用年利率
                // 计算综合成本费率
                calcCompCostRate();
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        OperationResult operationResult = e.getOperationResult();
        // A null or failed operation result skips everything, including the parent's handling.
        if (operationResult != null && operationResult.isSuccess()) {
            String entity = this.getModel().getDataEntityType().getName();
            List<String> refreshView = Arrays.asList("audit", "unaudit", "unsubmit");
            // Operations other than audit, unaudit and unsubmit always go to the parent.
            if (!refreshView.contains(e.getOperateKey())) {
                super.afterDoOperation(e);
                return;
            }
            // For these entities the three listed operations end here without calling the parent;
            // all other entities still reach it.
            if ("ifm_loancontractbill".equals(entity)
                    || "cfm_loanbill".equals(entity)
                    || "cfm_loanbill_bond".equals(entity)
                    || "cfm_loancontract_bo".equals(entity)) {
                // 这些单据在审核、反审核、撤销提交后不交给父类处理
                return;
            }
            super.afterDoOperation(e);
        }
    }

    /**
     * 根据单据不同,在费用单据关联的单据上制定单据过滤id条件
     */
    public void addFeeBilIdQfilter(QFilter feeIdFilter) {
        String entityName = this.getModel().getDataEntityType().getName();
        // Starts from an always-true filter so the product-type and source-id conditions below can
        // be added to it one at a time.
        QFilter loanQFilter = QFilter.of("1=1");
        if ("cfm_loancontractbill".equals(entityName)
                || "cfm_loancontract_bo".equals(entityName)
                || "cim_invest_contract".equals(entityName)) { // 过滤由合同生成的提款单、发行债券单
            String loanEntity = "cfm_loanbill";
            if ("cfm_loancontractbill".equals(entityName)) {
                loanQFilter.and("entry.producttype", "in", Arrays.asList(
                        Long.parseLong(ProductTypeEnum.LOANBILL_B_L.getId()),
                        Long.parseLong(ProductTypeEnum.LOANBILL_E_L.getId())));
            } else if ("cfm_loancontract_bo".equals(entityName)) {
                loanEntity = "cfm_loanbill_bond";
                loanQFilter.and("entry.producttype", "=", Long.parseLong(ProductTypeEnum.LOANBILL_BOND.getId()));
            } else {
                loanEntity = "cim_invest_loanbill";
                loanQFilter.and("entry.producttype", "=", Long.parseLong(ProductTypeEnum.CIM_INVEST_LOANBILL.getId()));
            }
            // Finds the child bills generated from this contract by matching their sourcebillid to
            // this bill's id; -1 is passed as the row limit argument.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(loanEntity, new QFilter("sourcebillid", "=", getModel().getValue("id")).toArray(), null, -1);
            // The combined condition is OR-ed into feeIdFilter only when at least one child bill
            // exists. Otherwise the caller's filter is left as it was.
            if (EmptyUtil.isNoEmpty(ids)) {
                loanQFilter.and("entry.srcbillid", "in", ids);
                feeIdFilter.or(loanQFilter);
            }
        }
    }

    /**
     * 定义开始日期字段标识
     */
    private String getStartDateFieldProp() {
        String entityName = this.getModel().getDataEntityType().getName();
        String startDate = null;
        switch (entityName) {
            case "cfm_loanbill":
            case "cfm_loanbill_bond":
                startDate = "startintdate";
                break;
            default:
                startDate = "startdate";
                break;
        }
        return startDate;
    }

    /**
     * 定义期限字段标识
     */
    public String getBizBillTermFieldProp() {
        return "term";
    }

    /**
     * 定义到期日字段标识
     */
    private String getEndDateFieldProp() {
        String entityType = this.getModel().getDataEntityType().getName();
        String endDate = null;
        switch (entityType) {
            case "cfm_loanbill":
            case "cfm_loanbill_bond":
                endDate = "expiredate";
                break;
            default:
                endDate = "enddate";
                break;
        }
        return endDate;
    }

    /**
     * 单据的期限
     */
    @Override
    public BigDecimal getTerm(boolean isShowErrorTip) {
        // Bills outside the list use the parent's term.
        if (!this.isCalcByYrBasisAndTerm()) { //不由期限和日期按年计息基准计算收费方案年利率的单据
            return super.getTerm(isShowErrorTip);
        }
        Date startDate = (Date) this.getModel().getValue(this.getStartDateFieldProp());
        Date endDate = (Date) this.getModel().getValue(this.getEndDateFieldProp());
        // Example: if getDiffDays returns 366 for the start and end dates, the term is 365. Null
        // is returned when the term field is empty or either date is missing.
        if (verifyTerm(isShowErrorTip) && !EmptyUtil.isEmpty(startDate) && !EmptyUtil.isEmpty(endDate)) {
            return BigDecimal.valueOf(DateUtils.getDiffDays(startDate, endDate) - 1);
        }
        return null;
    }

    /**
     * 是否由期限和日期按年计息基准计算收费方案年利率的单据
     */
    private boolean isCalcByYrBasisAndTerm() {
        String entityName = this.getModel().getDataEntityType().getName();
        // The init lease contract shares the rules of the normal lease contract.
        entityName = "fl_leasecontractbill_init".equals(entityName) ? "fl_leasecontractbill" : entityName;
        if (CALC_FEE_BASIS_TERM_LIST.contains(entityName)) {
            return true;
        }
        return false;
    }

    /**
     * 单据的年计息基准
     */
    @Override
    public BigDecimal getYrBasis(boolean isShowErrorTip) {
        if (!this.isCalcByYrBasisAndTerm()) { //不由期限和日期按年计息基准计算收费方案年利率的单据
            return super.getYrBasis(isShowErrorTip);
        }
        if (!this.verifyTerm(isShowErrorTip)) {
            return null;
        }
        // cfm_loancontract_bo skips the empty-basis check because getYrBasisValue always gives it
        // Actual_365 rather than reading the basis field.
        if (!"cfm_loancontract_bo".equals(this.getModel().getDataEntityType().getName()) && EmptyUtil.isEmpty(this.getModel().getValue("basis"))) {
            return null;
        }
        // The year-day count comes from TermHelper using the bill's start and end date fields and
        // the chosen basis enum.
        return BigDecimal.valueOf(TermHelper.getBasis_YearDay((Date) this.getModel().getValue(this.getStartDateFieldProp()),
                (Date) this.getModel().getValue(this.getEndDateFieldProp()), this.getYrBasisValue()));
    }

    /**
     * 获取年基准类型
     */
    private BasisEnum getYrBasisValue() {
        // Using a fixed Actual_365 basis for this entity means its basis field is never read.
        if ("cfm_loancontract_bo".equals(this.getModel().getDataEntityType().getName())) {//直接融资借款合同没有基准属性
            return BasisEnum.getEnum(BasisEnum.Actual_365.getValue());
        }
        return BasisEnum.getEnum((String) this.getModel().getValue("basis"));
    }

    /**
     * 校验期限
     */
    public boolean verifyTerm(boolean isShowErrorTip) {
        // The term value is cast to String, and only emptiness is checked, not its content; the
        // tip is shown only when the caller asks for it.
        String term = (String) this.getModel().getValue(this.getBizBillTermFieldProp());
        if (EmptyUtil.isEmpty(term)) {
            if (isShowErrorTip) {
                this.getView().showTipNotification(ResManager.loadKDString("期限不能为空。",
                        "FeeDetailTabEdit_07", "tmc-cfm-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }

    /**
     * 计算综合成本费率
     */
    public BigDecimal getCalcCompCostRate() {
        IDataModel model = this.getModel();
        // Returns null when the bill model has no compcostrate or totalfeeamount property, so
        // bills without these fields never reach the interest query.
        if (EmptyUtil.isEmpty(model.getProperty("compcostrate"))) {
            return null;
        }
        if (EmptyUtil.isEmpty(model.getProperty("totalfeeamount"))) {
            return null;
        }
        BigDecimal feeAmt = (BigDecimal) model.getValue("totalfeeamount");

        Long billId = (Long) this.getModel().getDataEntity().getPkValue();
        // Looks up contract interest for this bill's primary key; an empty map leaves interest at
        // zero, so the rate then reflects fees alone.
        Map<Long, BigDecimal> intMap = CompCostHelper.getContractIntAmt(Collections.singletonList(billId));
        BigDecimal intAmt = BigDecimal.ZERO;
        if (intMap.size() > 0) {
            intAmt = intMap.get(billId);
        }

        BigDecimal totalFeeAmt = intAmt.add(feeAmt);

        String basis = (String) model.getValue("basis");
        // A renewal expiry date, when set, replaces enddate so a renewed contract is annualised
        // over its extended period.
        Date endDate = (Date) Optional.ofNullable(model.getValue("renewalexpiredate")).orElseGet(() -> model.getValue("enddate"));
        Date startDate = (Date) model.getValue("startdate");
        BigDecimal amount = (BigDecimal) model.getValue("amount");

        // Any missing basis, date or amount gives null rather than a partial rate.
        if (EmptyUtil.isAnyoneEmpty(new Object[]{basis, endDate, startDate, amount})) {
            return null;
        }
        int yearDay = TermHelper.getBasis_YearDay(startDate, endDate, BasisEnum.getEnum(basis));
        DynamicObjectCollection workcalendar = (DynamicObjectCollection) model.getValue("workcalendar");
        DynamicObject[] workCalArr = new DynamicObject[0];
        if (EmptyUtil.isNoEmpty(workcalendar)) {
            workCalArr = workcalendar.toArray(new DynamicObject[0]);
        }
        // Day count between the dates under the basis, using the bill's work calendar rows when
        // present. Fewer than one day returns null, which also avoids dividing by zero.
        int diffDays = TermHelper.getBasis_BetweenDay(startDate, endDate, BasisEnum.getEnum(basis), workCalArr);
        if (diffDays < 1) {
            return null;
        }
        // The rate is totalFeeAmt × yearDay × 100 ÷ (amount × diffDays), using feeAmt's scale and
        // half-up rounding. Example: interest 3000 plus fees 2000.00, amount 100000, 365
        // year days over 365 days gives 5000 × 365 × 100 ÷ 36500000 = 5.00.
        return totalFeeAmt.multiply(new BigDecimal(yearDay)).multiply(new BigDecimal("100")).divide(amount.multiply(new BigDecimal(diffDays)), feeAmt.scale(), RoundingMode.HALF_UP);
    }

    private void calcCompCostRate() {
        // Skips bills whose model has no compcostrate property.
        if (EmptyUtil.isEmpty(this.getModel().getProperty("compcostrate"))) {
            return;
        }
        BigDecimal compRate = this.getCalcCompCostRate();
        // The value is written without a property-change event, so propertyChanged is not
        // re-entered; a null result clears the field.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "compcostrate", compRate);
    }
}
