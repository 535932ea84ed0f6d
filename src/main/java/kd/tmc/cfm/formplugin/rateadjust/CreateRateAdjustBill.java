/*
 * Builds rate-adjustment bills in memory from one set of imported rate parameters, applies them to
 * every contract whose id is listed in the import map, then saves them all in one operation.
 * createRateAdjustBill loads each contract and hands it to createRateAdjust. That method fills the
 * header from the contract and the import map, calls setAfterProps for the after-adjustment header
 * fields, and calls setAdjustEntry to add one entry row per qualifying draw bill. setAdjustEntry
 * gets those draw bills from getLoanBills, takes prior adjustment data from RateAdjustHelper, and
 * prices each row through getAfterAdjustRate. The import map is shared read-only input, and each
 * method re-reads the keys it needs.
 */
package kd.tmc.cfm.formplugin.rateadjust;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cfm.common.enums.AdjustEleEnum;
import kd.tmc.cfm.common.enums.BatchRateAdjustViewInfoEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.enums.RateSignEnum;
import kd.tmc.cfm.common.helper.RateAdjustHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Stateless static helper: the only field is the constant property list, so concurrent calls share
 * nothing mutable.
 */
public class CreateRateAdjustBill {

    /**
     * Property names joined with commas and passed to the draw-bill load in getLoanBills; every
     * loanBill property read in setAdjustEntry and getAfterAdjustRate should appear in this list,
     * since the load is given only these names.
     */
    private static final String[] drawProps = new String[]{"id", "billno", "loanrate", "ratesign", "startloanrate",
            "repaymentway", "ratefloatpoint", "drawamount", "notrepayamount", "settleintmode",
            "interestsettledplan", "interesttype", "rateresetdays", "rateadjuststyle",
            "loantype", "referencerate", "rateadjustcycletype", "rateadjustcycle",
            "currency", "issofrrate", "datasource", "floorrate"};

    /**
     * 生成利率调整单
     * @param returnDataMap 导入利率信息
     * @return List<DynamicObject> 返回生成的多条利率调整单
     */
    public static List<DynamicObject> createRateAdjustBill(Map<String, Object> returnDataMap, Map<String, String> paramMap) {
        // The "contractbill" value is a JSON array of contract ids; when it is absent or empty the
        // method returns null rather than an empty list, so callers must handle null.
        String contractBillIdStr = (String) returnDataMap.get("contractbill");
        if (EmptyUtil.isEmpty(contractBillIdStr)) {
            return null;
        }
        // For example "[101,102]" yields two ids, and each id produces at most one bill in the
        // result.
        List<Long> contractIds = SerializationUtils.fromJsonStringToList(contractBillIdStr, Long.class);
        List<DynamicObject> rateAdjustBills = new ArrayList<>(contractIds.size());
        // Resolved once for the whole batch because every bill is created with, and saved under,
        // the same parent entity id.
        BatchRateAdjustViewInfoEnum viewInfoEnum = getViewInfoEnum(paramMap);
        for (Long contractId : contractIds) {
            // Only a dataSource of exactly "bond" selects the bond contract entity; any other
            // value, including null, loads from the loan contract bill entity.
            DynamicObject contractBill = TmcDataServiceHelper.loadSingle(contractId,
                    "bond".equals(paramMap.get("dataSource")) ? "cfm_loancontract_bo" : "cfm_loancontractbill");
            // Nothing is persisted here; the bill only exists in memory until the batch save
            // below.
            DynamicObject rateAdjust = createRateAdjust(returnDataMap, contractBill, paramMap, viewInfoEnum);
            if (rateAdjust == null) {
                continue;
            }
            rateAdjustBills.add(rateAdjust);
        }
        // 保存利率调整单
        TmcOperateServiceHelper.execOperate("save", viewInfoEnum.getParentEntityId(), rateAdjustBills.toArray(new DynamicObject[0]), OperateOption.create());
        // Returns the same in-memory objects that were passed to the save operation.
        return rateAdjustBills;
    }

    /**
     * When dataSrc is "rateAdjust" the formId is looked up as a rate-adjust form id; any other
     * dataSrc, including null, treats formId as a contract form id, and both lookups resolve to
     * the same enum type.
     */
    private static BatchRateAdjustViewInfoEnum getViewInfoEnum(Map<String, String> paramMap) {
        String formId = paramMap.get("formId");
        String dataSrc = paramMap.get("dataSrc");
        if ("rateAdjust".equals(dataSrc)) {
            return BatchRateAdjustViewInfoEnum.getInfoEnumByFormId(formId);
        }
        return BatchRateAdjustViewInfoEnum.getInfoEnumByContractFormId(formId);
    }

    /**
     * Header-level fields are taken from the contract, and the imported values are used for
     * after-adjustment fields; when isAdjustToFloat is true the before-adjustment rate fields are
     * reset to neutral values (sign ADD, zero float point and floor, no cycle).
     */
    private static DynamicObject createRateAdjust(Map<String, Object> returnDataMap, DynamicObject contractBill, Map<String, String> paramMap, BatchRateAdjustViewInfoEnum viewInfoEnum) {
        // 导入利率参数信息
        Date intDate = DateUtils.stringToDate((String) returnDataMap.get("intdate"), "yyyy-MM-dd");
        DynamicObject referenceRate = (DynamicObject) returnDataMap.get("referencerate");
        // A missing or empty flag counts as false; a present value must be a Boolean or the cast
        // fails.
        boolean isAdjustToFloat = EmptyUtil.isEmpty(returnDataMap.get("isAdjustToFloat"))
                ? false : (Boolean) returnDataMap.get("isAdjustToFloat");
        String rateAdjustStyle = (String) returnDataMap.get("rateadjuststyle");
        String rateAdjustCycleType = (String) returnDataMap.get("rateadjustcycletype");
        // Unboxed to a primitive int, so the import map must carry an Integer under
        // "rateadjustcycle" even when the bill does not move to a floating rate.
        int rateAdjustCycle = (Integer) returnDataMap.get("rateadjustcycle");
        Date rateAdjustDate = (Date) returnDataMap.get("rateadjustdate");
        String settleIntMode = (String) returnDataMap.get("settleintmode");
        // 结息模式从导入数据中获取，为空时取默认值
        settleIntMode = EmptyUtil.isNoEmpty(settleIntMode) ? settleIntMode : SettleIntModeEnum.gdpljx.getValue();
        DynamicObject interestSettledPlan = (DynamicObject) returnDataMap.get("interestsettledplan");
        // 创建利率调整单头
        DynamicObject rateAdjust = BusinessDataServiceHelper.newDynamicObject(viewInfoEnum.getParentEntityId());
        // 状态
        rateAdjust.set("billstatus", BillStatusEnum.SAVE.getValue());
        // 合同单号
        rateAdjust.set("loancontractbill", contractBill);
        // 生效日期
        rateAdjust.set("adjusteffectdate", intDate);
        // 申请人
        rateAdjust.set("creator", RequestContext.get().getCurrUserId());
        // 数据来源
        rateAdjust.set("datasource", paramMap.get("dataSource"));
        // 调整要素
        String formId = paramMap.get("formId");
        // Both bond form ids mark the adjustment element as loan-level; every other form is
        // contract-level.
        if ("cfm_rateadjustbill_bond".equals(formId) || "cfm_loancontract_bo".equals(formId)) {
            rateAdjust.set("adjustele", AdjustEleEnum.ADJUSTLOAN.getValue());
        } else {
            rateAdjust.set("adjustele", AdjustEleEnum.ADJUSTCONTRACT.getValue());
        }

        // Writes only the after-adjustment rate fields, so none of the header sets that follow
        // overwrite what it stores.
        setAfterProps(contractBill, returnDataMap, paramMap, rateAdjust, isAdjustToFloat);
        //产品工厂
        rateAdjust.set("productfactory", contractBill.getLong("productfactory.id"));
        // 业务单元
        rateAdjust.set("org", contractBill.getDynamicObject("org"));
        // The bond rate-adjust form leaves creditorg unset, while creditortype on the next line is
        // copied for every form.
        if (!"cfm_rateadjustbill_bond".equals(formId)) {
            // 放款机构
            rateAdjust.set("creditorg", contractBill.getDynamicObject("creditorg"));
        }
        rateAdjust.set("creditortype", contractBill.getString("creditortype"));
        // 利率
        rateAdjust.set("interestrate", contractBill.getBigDecimal("interestrate"));
        // 币种
        rateAdjust.set("currency", contractBill.getDynamicObject("currency"));
        // 合同金额
        rateAdjust.set("amount", contractBill.getBigDecimal("amount"));
        // 已提金额
        rateAdjust.set("drawamount", contractBill.getBigDecimal("drawamount"));
        // 未还本
        rateAdjust.set("notrepayamount", contractBill.getBigDecimal("notrepayamount"));
        // 调整前参考利率
        rateAdjust.set("refrate", isAdjustToFloat ? referenceRate : contractBill.getDynamicObject("referencerate"));
        // 调整前变动周期
        rateAdjust.set("rateadjustkey", isAdjustToFloat ? null : contractBill.getString("rateadjustcycletype"));
        // 调整前变动周期值
        rateAdjust.set("rateadjustval", isAdjustToFloat ? null : contractBill.getInt("rateadjustcycle"));
        // 调整后变动周期
        rateAdjust.set("afterrateadjustkey", isAdjustToFloat ? rateAdjustCycleType : contractBill.getString("rateadjustcycletype"));
        // 调整后变动周期值
        rateAdjust.set("afterrateadjustval", isAdjustToFloat ? rateAdjustCycle : contractBill.getInt("rateadjustcycle"));
        // 调整前利率加减符号
        rateAdjust.set("ratesign", isAdjustToFloat ? RateSignEnum.ADD.getValue() : contractBill.getString("ratesign"));
        // 调整前利率浮动点
        rateAdjust.set("ratefloatpoint", isAdjustToFloat ? BigDecimal.ZERO : contractBill.getBigDecimal("ratefloatpoint"));

        // 利率下限
        rateAdjust.set("floorrate", isAdjustToFloat ? BigDecimal.ZERO : contractBill.getBigDecimal("floorrate"));
        // 调整后利率下限
        rateAdjust.set("afterfloorrate", isAdjustToFloat ? BigDecimal.ZERO : contractBill.getBigDecimal("floorrate"));

        // 调整为浮动利率时，设置利率调整方式及调整日期
        if (isAdjustToFloat) {
            // These three fields are written only when moving to a floating rate; otherwise they
            // keep the values the new object was created with.
            rateAdjust.set("isadjusttofloat", true);
            rateAdjust.set("rateadjuststyle", rateAdjustStyle);
            rateAdjust.set("rateadjustdate", rateAdjustDate);
        }

        // 利率类型
        rateAdjust.set("beforeinteresttype", contractBill.getString("interesttype"));
        // 还款方式
        String repayWay = contractBill.getString("repaymentway");
        // An empty repayment way on the contract is stored as bqhbdqhx, but the settle-mode check
        // below still reads the contract's raw value.
        rateAdjust.set("repaymentway", EmptyUtil.isEmpty(repayWay) ? RepaymentWayEnum.bqhbdqhx.getValue() : repayWay);
        // 如果合同是自定义还款，结息方式取导入参数的值，否则取默认结息方式
        if (RepaymentWayEnum.isZdyhk(contractBill.getString("repaymentway"))) {
            // The imported settle mode (already defaulted to gdpljx when empty) is used only when
            // RepaymentWayEnum.isZdyhk holds for the contract; all other contracts always get
            // gdpljx.
            rateAdjust.set("settleintmode", settleIntMode);
        } else {
            rateAdjust.set("settleintmode", SettleIntModeEnum.gdpljx.getValue());
        }
        // 结息计划
        rateAdjust.set("interestsettledplan", interestSettledPlan);
        // 设置利率明细
        setAdjustEntry(contractBill, returnDataMap, rateAdjust, isAdjustToFloat);
        return rateAdjust;
    }

    /**
     * 设置调整后信息
     */
    private static void setAfterProps(DynamicObject contractBill, Map<String, Object> returnDataMap,
                                      Map<String, String> paramMap, DynamicObject rateAdjust, boolean isAdjustToFloat) {
        // The same four imported values are read again in setAdjustEntry for the per-draw rows.
        BigDecimal interestRate = (BigDecimal) returnDataMap.get("interestrate");
        DynamicObject referenceRate = (DynamicObject) returnDataMap.get("referencerate");
        BigDecimal rateFloatPoint = (BigDecimal) returnDataMap.get("ratefloatpoint");
        String rateSign = (String) returnDataMap.get("ratesign");
        // For non-bond data, a fixed or agreed-rate contract that is not moving to float gets only
        // a new flat rate; every other case gets the reference-rate, sign and float-point fields
        // plus the contract's issofrrate flag.
        if (!"bond".equals(paramMap.get("dataSource"))) {
            // 利率类型
            String interestType = contractBill.getString("interesttype");
            // 如果是固定利率
            if ((InterestTypeEnum.isFixed(interestType) || InterestTypeEnum.isAgree(interestType))
                    && !isAdjustToFloat) {
                rateAdjust.set("afterinterestrate", interestRate);
            } else {
                rateAdjust.set("afterrefrate", referenceRate);
                rateAdjust.set("afterratesign", rateSign);
                rateAdjust.set("afterratefloatpoint", rateFloatPoint);
                // 是否参考隔夜加权利率取合同上的值
                rateAdjust.set("issofrrate", contractBill.getBoolean("issofrrate"));
            }
        } else {
            // For bond data, only a contract whose bondtype is "floatratebond" gets reference-rate
            // fields, and isAdjustToFloat is not consulted in this branch.
            if ("floatratebond".equals(contractBill.getString("bondtype"))) {
                rateAdjust.set("afterrefrate", referenceRate);
                rateAdjust.set("afterratesign", rateSign);
                rateAdjust.set("afterratefloatpoint", rateFloatPoint);
            } else {
                rateAdjust.set("afterinterestrate", interestRate);
            }
        }
    }

    /**
     * 设置调整明细
     */
    private static void setAdjustEntry(DynamicObject contractBill, Map<String, Object> returnDataMap,
                                       DynamicObject rateAdjust, boolean isAdjustToFloat) {
        // 导入利率参数
        Date intDate = DateUtils.stringToDate((String) returnDataMap.get("intdate"), "yyyy-MM-dd");
        // Same import keys as createRateAdjust; "rateadjustcycle" must again be a non-null Integer
        // because of the int unboxing.
        BigDecimal afterLoanRate = (BigDecimal) returnDataMap.get("interestrate");
        String afterRateSign = (String) returnDataMap.get("ratesign");
        BigDecimal afterRateFloatPoint = (BigDecimal) returnDataMap.get("ratefloatpoint");
        DynamicObject afterReferenceRate = (DynamicObject) returnDataMap.get("referencerate");
        String afterRateAdjustStyle = (String) returnDataMap.get("rateadjuststyle");
        String afterRateAdjustCycleType = (String) returnDataMap.get("rateadjustcycletype");
        int afterRateAdjustCycle = (Integer) returnDataMap.get("rateadjustcycle");
        Date rateAdjustDate = (Date) returnDataMap.get("rateadjustdate");
        String settleIntMode = (String) returnDataMap.get("settleintmode");
        // 结息模式从导入数据中获取，为空时取默认值
        settleIntMode = EmptyUtil.isNoEmpty(settleIntMode) ? settleIntMode : SettleIntModeEnum.gdpljx.getValue();
        DynamicObject interestSettledPlan = (DynamicObject) returnDataMap.get("interestsettledplan");
        // 提款明细分录
        DynamicObjectCollection entry = rateAdjust.getDynamicObjectCollection("entry");
        // Throws when there are no qualifying draws unless the contract is registered, in which
        // case the empty result leaves the bill with no entry rows.
        DynamicObject[] loanBills = getLoanBills(contractBill);
        if (EmptyUtil.isEmpty(loanBills)) {
            return;
        }
        // Prior adjustment data keyed by draw-bill id; draws without an entry keep the values read
        // from the draw bill itself.
        Map<Long, Map<String, Object>> loanIdAdjustInfoMap = RateAdjustHelper.getLoanIdAdjustInfoMap(loanBills);
        // 合同币种
        DynamicObject contractCurrency = contractBill.getDynamicObject("currency");
        for (DynamicObject loanBill : loanBills) {
            // Every row starts from the imported effective date and may only be pushed later
            // below.
            Date adjustDate = intDate;
            long loanId = loanBill.getLong("id");
            // 调整前利率加减符号
            String rateSign = loanBill.getString("ratesign");
            // 调整前利率浮动点
            BigDecimal rateFloatPoint = loanBill.getBigDecimal("ratefloatpoint");
            DynamicObject referenceRate = loanBill.getDynamicObject("referencerate");
            // 调整前变动周期
            String rateAdjustCycleType = loanBill.getString("rateadjustcycletype");
            // 调整前变动周期值
            int rateAdjustCycle = loanBill.getInt("rateadjustcycle");
            // 利率下限
            BigDecimal floorRate = loanBill.getBigDecimal("floorrate");
            BigDecimal beforeLoanRate = loanBill.getBigDecimal("loanrate");
            // 存在已有调整信息时，调整前数据以其为准
            if (EmptyUtil.isNoEmpty(loanIdAdjustInfoMap.get(loanId))) {
                // An earlier adjustment replaces the before-values, and the effective date becomes
                // the later of the imported date and the day after that adjustment. For example,
                // last adjustment on day D with import date D-5 gives D+1, while import date D+10
                // stays D+10, so a row never takes effect on or before an existing adjustment.
                Map<String, Object> adjustInfoMap = loanIdAdjustInfoMap.get(loanId);
                // 上次调整日期的第二天
                Date lastAdjustDate = DateUtils.getNextDay((Date) adjustInfoMap.get("adjustdate"), 1);
                // 调整生效日期取最大值
                adjustDate = (intDate.compareTo(lastAdjustDate) > 0) ? intDate : lastAdjustDate;
                // Calls toString directly, so any stored adjustment info must contain "ratesign".
                rateSign = adjustInfoMap.get("ratesign").toString();
                rateFloatPoint = (BigDecimal) adjustInfoMap.get("ratefloatpoint");
                referenceRate = (DynamicObject) adjustInfoMap.get("referencerate");
                // The floor rate is replaced only when the key is present, so a map without
                // "floorrate" keeps the draw bill's floor.
                beforeLoanRate = (BigDecimal) adjustInfoMap.get("loanrate");
                // 利率下限取调整信息中的值，没有则取当前提款单数据
                floorRate = adjustInfoMap.containsKey("floorrate")
                        ? (BigDecimal) adjustInfoMap.get("floorrate") : floorRate;
            }
            // Currencies are compared by their number; a mismatch blanks the after reference rate
            // and forces the current-period rate to zero further down.
            DynamicObject loanCurrency = loanBill.getDynamicObject("currency");
            // 币种是否一致
            boolean isDiffCurrency = !contractCurrency.getString("number").equals(loanCurrency.getString("number"));
            // Each qualifying draw bill gets exactly one new row in the header's entry collection.
            DynamicObject loanEntry = entry.addNew();
            loanEntry.set("ldrawbill", loanBill);
            // 已提金额
            loanEntry.set("ldrawamount", loanBill.getBigDecimal("drawamount"));
            // 未还本
            loanEntry.set("lnotrepayamount", loanBill.getBigDecimal("notrepayamount"));
            // 币种
            loanEntry.set("loancurrency", loanBill.getDynamicObject("currency"));
            // Every generated row is marked as adjusted; no draw returned by getLoanBills is
            // excluded.
            loanEntry.set("lisadjust", true);
            // 调整生效日期
            loanEntry.set("ladjusteffectdate", adjustDate);
            // 调整前利率
            loanEntry.set("lloanrate", beforeLoanRate);
            // 调整后利率
            loanEntry.set("afterlloanrate", afterLoanRate);
            // 调整为浮动利率时，调整前利率加减符号设置为加
            loanEntry.set("lratesign", isAdjustToFloat ? RateSignEnum.ADD.getValue() : rateSign);
            // 调整前利率浮动点
            loanEntry.set("lratefloatpoint", isAdjustToFloat ? BigDecimal.ZERO : rateFloatPoint);
            // 调整后利率加减符号
            loanEntry.set("afterlratesign", afterRateSign);
            // 调整后利率浮动点
            loanEntry.set("afterlratefloatpoint", afterRateFloatPoint);
            // 调整前参考利率
            loanEntry.set("lrefrate", isAdjustToFloat ? afterReferenceRate : referenceRate);
            // 如果币种不一致，调整后参考利率为空
            loanEntry.set("afterlrefrate", isDiffCurrency ? null : afterReferenceRate);
            // 调整前是否参考隔夜加权利率
            loanEntry.set("lissofrrate", loanBill.getBoolean("issofrrate"));
            // When moving to float, the floor is zero both before and after in the row, and so in
            // the pricing below; otherwise the same floor appears on both sides.
            loanEntry.set("lfloorrate", isAdjustToFloat ? BigDecimal.ZERO : floorRate);
            loanEntry.set("afterlfloorrate", isAdjustToFloat ? BigDecimal.ZERO : floorRate);
            // 按周期调整时设置调整日期及变动周期
            if ((isAdjustToFloat && RateAdjustStyleEnum.isCycle(afterRateAdjustStyle))
                    || RateAdjustStyleEnum.isCycle(loanBill.getString("rateadjuststyle"))) {
                // Cycle fields are filled only when moving to float with a cycle style, or when
                // the draw's own style is a cycle; the before-cycle values are blank when moving
                // to float.
                loanEntry.set("lrateadjustdate", rateAdjustDate);
                // 调整前变动周期
                loanEntry.set("lrateadjustkey", isAdjustToFloat ? null : rateAdjustCycleType);
                // 调整前变动周期值
                loanEntry.set("lrateadjustval", isAdjustToFloat ? null : rateAdjustCycle);
                // 调整后变动周期
                loanEntry.set("afterlrateadjustkey", isAdjustToFloat ? afterRateAdjustCycleType : rateAdjustCycleType);
                // 调整后变动周期值
                loanEntry.set("afterlrateadjustval", isAdjustToFloat ? afterRateAdjustCycle : rateAdjustCycle);
            }
            // 调整前利率调整类型
            loanEntry.set("loanrateadjuststyle", loanBill.getString("rateadjuststyle"));
            // 调整后利率调整类型
            if (isAdjustToFloat) {
                // The same field is overwritten here, so the draw's own style remains only when
                // not moving to float.
                loanEntry.set("loanrateadjuststyle", afterRateAdjustStyle);
            }
            // 结息模式
            loanEntry.set("lsettleintmode", loanBill.getString("settleintmode"));
            // 结息计划
            loanEntry.set("linterestsettledplan", loanBill.getDynamicObject("interestsettledplan"));
            // 固定或协定利率且利率为零时，按还款方式取导入的结息模式及结息计划
            String interestType = loanBill.getString("interesttype");
            // Applies only to fixed or agreed-rate draws whose start rate and current rate are
            // both zero by compareTo, so a stored 0.00 also qualifies.
            if ((InterestTypeEnum.isFixed(interestType) || InterestTypeEnum.isAgree(interestType))
                    && BigDecimal.ZERO.compareTo(loanBill.getBigDecimal("startloanrate")) == 0
                    && BigDecimal.ZERO.compareTo(loanBill.getBigDecimal("loanrate")) == 0) {
                String repaymentWay = loanBill.getString("repaymentway");
                // isZdyhk draws take both the imported settle mode and the imported plan;
                // isBqhbdqhx or isDqhbdqhx draws take only the plan; any other repayment way keeps
                // the draw's own values.
                if (RepaymentWayEnum.isZdyhk(repaymentWay)) {
                    loanEntry.set("lsettleintmode", settleIntMode);
                    loanEntry.set("linterestsettledplan", interestSettledPlan);
                } else if (RepaymentWayEnum.isBqhbdqhx(repaymentWay) || RepaymentWayEnum.isDqhbdqhx(repaymentWay)) {
                    loanEntry.set("linterestsettledplan", interestSettledPlan);
                }
                // Runs after the branches above and checks the draw's original settle mode, so
                // isLsbq clears the plan even if one was just imported.
                if (SettleIntModeEnum.isLsbq(loanBill.getString("settleintmode"))) {
                    loanEntry.set("linterestsettledplan", null);
                }
            }
            // 债券类型取提款单上的参考利率计算本期调整利率
            DynamicObject priceReferenceRate = afterReferenceRate;
            if (LoanTypeEnum.isBond(loanBill.getString("loantype"))) {
                // Bond draws price the current period from their own reference rate instead of the
                // imported one.
                priceReferenceRate = loanBill.getDynamicObject("referencerate");
            }
            // 调整后利率
            BigDecimal afterAdjustRate = getAfterAdjustRate(loanBill, afterLoanRate, adjustDate, priceReferenceRate,
                    afterRateSign, afterRateFloatPoint, isAdjustToFloat, isAdjustToFloat ? BigDecimal.ZERO : floorRate);
            // 如果币种不一致，调整后利率为零
            if (isDiffCurrency) {
                // The rate is computed first and then discarded when the currencies differ, so a
                // mismatched row always stores zero.
                afterAdjustRate = BigDecimal.ZERO;
            }
            // 调整利率（本期）
            loanEntry.set("afteradjustrate", afterAdjustRate);
        }
    }

    /**
     * 获取调整后利率
     */
    public static BigDecimal getAfterAdjustRate(DynamicObject loanBill, BigDecimal afterLoanRate, Date adjustEffectDate,
                                                DynamicObject referenceRate, String rateSign, BigDecimal rateFloatPoint,
                                                boolean isAdjustToFloat, BigDecimal floorRate) {

        // 浮动利率或调整为浮动利率时根据参考利率计算，否则取导入利率参数
        if (!InterestTypeEnum.FLOAT.getValue().equals(loanBill.getString("interesttype")) && !isAdjustToFloat) {
            // When the draw is not floating and is not moving to float, the imported rate is
            // returned unchanged, without floor or market lookup.
            return afterLoanRate;
        }
        // 生效日期作为参考利率取值时间
        Date startDate = adjustEffectDate;
        // A missing reference rate or effective date makes the result zero rather than the
        // imported rate.
        if (EmptyUtil.isNoEmpty(referenceRate)
                && EmptyUtil.isNoEmpty(startDate)) {
            // 设置参考利率重置天数
            if (EmptyUtil.isNoEmpty(loanBill.getInt("rateresetdays"))) {
                int rateResetDays = loanBill.getInt("rateresetdays");
                // The market lookup date is shifted from the effective date by the draw's
                // reset-day count through DateUtils.getLastDay whenever that count is set.
                startDate = DateUtils.getLastDay(startDate, rateResetDays);
            }
            // The market rate is looked up by the reference rate's number at the possibly shifted
            // date; no rate found yields zero.
            BigDecimal rate = MarketDataServiceHelper.referRate(referenceRate.getString("number"), startDate, false);
            if (EmptyUtil.isEmpty(rate)) {
                return BigDecimal.ZERO;
            }
            BigDecimal rateFloat = new BigDecimal(BigInteger.ZERO);
            if (EmptyUtil.isNoEmpty(rateFloatPoint)
                    && EmptyUtil.isNoEmpty(rateSign)) {
                // The float point is divided by 100 to six places, for example 50 becomes
                // 0.500000, and is negated for SUBTRACT, so a missing sign or point adds nothing.
                rateFloat = (rateFloatPoint.divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP));
                // 减号时浮动值取负
                if (RateSignEnum.SUBTRACT.getValue().equals(rateSign)) {
                    rateFloat = rateFloat.negate();
                }
            }
            rate = rate.add(rateFloat);
            // The floor is applied last: a market rate of 3.45 minus 0.500000 gives 2.95, and
            // against a floor of 3.00 the method returns 3.00.
            return rate.compareTo(floorRate) >= 0 ? rate : floorRate;
        }
        return BigDecimal.ZERO;
    }

    /**
     * 获取提款单
     */
    private static DynamicObject[] getLoanBills(DynamicObject contractBill) {
        // 过滤审核状态下、未结清、并且已经确认
        QFilter qFilter = new QFilter("sourcebillid", "=", contractBill.getPkValue())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("drawtype", "!=", DrawTypeEnum.CLOSEOUT.getValue())
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        // Selects the draws sourced from this contract that are audited, confirmed and whose draw
        // type is not CLOSEOUT, loading only the drawProps fields.
        DynamicObject[] loanBills = TmcDataServiceHelper.load("cfm_loanbill", String.join(",", drawProps), new QFilter[]{qFilter});
        if (EmptyUtil.isNoEmpty(loanBills)) {
            return loanBills;
        }
        // With no qualifying draws, a registered contract yields an empty array; any other status
        // throws below, which aborts the whole batch before the save in createRateAdjustBill runs.
        if (LoanContractStatusEnum.REGISTERED.getValue().equals(contractBill.getString("contractstatus"))) {
            return new DynamicObject[0];
        }
        throw new KDBizException(ResManager.loadKDString("此合同单下没有符合条件的提款单，请重新选择。", "CfmRateAdjustHelper_2", "tmc-cfm-common", new Object[0]));
    }

}
