/*
 * Fills in computed columns on each page of a contract list after the base provider has loaded it.
 * getData loads the page and checks which computed columns are present and visible. For the
 * current rate it first builds per-contract floating-rate terms, fixed rates from extension and
 * rate-adjustment bills, and today's market values for the reference rates in those terms.
 * getLatestRate then combines them row by row. The blended cost rate comes from CompCostService,
 * and term and end date are blanked for no-fixed-term contracts and perpetual bonds. All helpers
 * read the property set of the page's first row and change the loaded rows in place.
 */
package kd.tmc.cfm.formplugin.contractbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.DecimalProp;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.ReferenceRateCalBean;
import kd.tmc.cfm.common.enums.AdjustEleEnum;
import kd.tmc.cfm.common.enums.ContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateSignEnum;
import kd.tmc.cfm.common.repository.RateAdjustBillRepository;
import kd.tmc.cfm.formplugin.helper.CfmFormHelper;
import kd.tmc.cfm.mservice.api.CompCostService;
import kd.tmc.cfm.mservice.compcost.CompCostServiceImpl;
import kd.tmc.fbp.common.bean.CompCostBean;
import kd.tmc.fbp.common.bean.CompCostRateBean;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 贷款合同列表数据提供者
 */
public class ContractListDataProvider extends ListDataProvider {

    /**
     * Shared by all instances; getData writes the per-row rate failures and the page timing here.
     */
    private static final Log logger = LogFactory.getLog(ContractRateList.class);
    /**
     * getData reads the bill form id and column visibility from this list, so it must be set,
     * through the one-argument constructor or directly, before a page is loaded.
     */
    public BillList billList;

    public ContractListDataProvider(BillList billList) {
        this.billList = billList;
    }

    public ContractListDataProvider() { }

    /**
     * Loads the raw page from the base provider; getData calls this instead of super.getData so
     * the raw load is a separate overridable step.
     */
    public DynamicObjectCollection getParentData(int start, int limit){
        return super.getData(start,limit);
    }
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        long t1 = System.currentTimeMillis();
        // An empty page is returned as it is, before any property or column checks, so the later
        // get(0) always has a row.
        DynamicObjectCollection thisPageListDatas = getParentData(start,limit);
        if(EmptyUtil.isEmpty(thisPageListDatas)){
            return thisPageListDatas;
        }
        String billFormId = billList.getBillFormId();
        List<ListField> listFieldsObj = getListFields();
        Set<String> listFields = listFieldsObj.stream().map(ListField::getFieldName)
                .collect(Collectors.toSet());
        // The property set of the first row stands for the whole page; every containsKey check
        // below assumes all rows share one type.
        DataEntityPropertyCollection properties = thisPageListDatas.get(0).getDynamicObjectType().getProperties();

        // 表中的最新利率,借款合同协议利率
        boolean isDynCalNewRateVal = listFields.contains("latestrate")
                && properties.containsKey("latestrate")
                && properties.containsKey("loantype")
                && properties.containsKey("interesttype")
                && properties.containsKey("contractstatus")
                && CfmFormHelper.getListColumnVisible(billList,"latestrate");
        Map<Long,BigDecimal> idFixedRateMap = null;
        Map<Long,ReferenceRateCalBean> floatRateAdjustIdMap = null;
        Map<String, Map<Date, BigDecimal>> referRateMap = null;
        // The order matters: getLatestReferRateNum reads the reference rate numbers out of the
        // floating-rate map built first, and all three maps stay null when the column is hidden or
        // a property is missing.
        if(isDynCalNewRateVal){
            // 获取浮动利率调息单
            floatRateAdjustIdMap = getFloatRateAdjustIdMapByContractId(thisPageListDatas, properties);
            // 获取借款合同固定利率(展期/调息单最新)
            idFixedRateMap = getFixRateByExtendAndAdjust(thisPageListDatas);
            // 获取参考利率最新、未失效的利率
            referRateMap = getLatestReferRateNum(floatRateAdjustIdMap);
        }

        // 前列表中的合同综合成本率
        Map<Long, BigDecimal> rateMap = null;
        boolean isDynCalCostrateVal = listFields.contains("compcostrate") && CfmFormHelper.getListColumnVisible(billList,"compcostrate");
        if (isDynCalCostrateVal) {
            // 如果数据实体中没有该字段,那么先获取动态属性
            if (!properties.containsKey("compcostrate")) {
                // Adds the property to the page's shared row type once, so the later set of
                // "compcostrate" on every row has a property to write to.
                this.addDynamicProp(thisPageListDatas);
            }
            // 获取每一页所有合同的综合成本率
            List<Object> ids = thisPageListDatas.stream().map(v -> v.get("id"))
                    .collect(Collectors.toList());
            // 计算综合成本
            CompCostService compCostService = new CompCostServiceImpl();
            // Cost is computed for every contract id on the page, and the rate list is derived
            // from those cost results.
            List<CompCostBean> costBeans = compCostService.calcCompCostForContract(ids);
            List<CompCostRateBean> rateBeans = compCostService.calCompCostRateForContract(costBeans);
            // Collectors.toMap throws if two rate beans carry the same bill id, so this step
            // assumes one rate per contract.
            rateMap = rateBeans.stream().collect(Collectors.toMap(CompCostRateBean::getBillId, CompCostRateBean::getRateAmt));
        }
        // Bond contracts are told apart by entity type name, while setNoFixedTerm decides by bill
        // form id; the two checks are separate.
        boolean isLoanContractBond = "cfm_loancontract_bo".equals(this.getEntityType().getName());
        for (DynamicObject contract : thisPageListDatas) {
            if(!isLoanContractBond){
                // 动态的设置"当前执行利率"字段(latestrate:当前执行利率，贷款合同/融资合同 通用)
                if(isDynCalNewRateVal){
                    try {
                        // A null result leaves the value that was loaded with the row in place
                        // rather than clearing it.
                        BigDecimal latestRate = this.getLatestRate(contract, properties, idFixedRateMap, referRateMap, floatRateAdjustIdMap);
                        if(null != latestRate){
                            contract.set("latestrate",latestRate);
                        }
                    } catch (Exception e) {
                        // A failure on one row is logged with its bill number and the loop goes
                        // on, so one bad contract does not stop the page from loading.
                        logger.error(ResManager.loadKDString("合同编码“%s”的最新利率赋值报错。", "ContractListDataProvider_01", "tmc-cfm-formplugin",new Object[]{contract.get("billno")}), e);
                    }
                }

                 // 合同借款到期日置空(贷款合同 借款单)
                 setNoFixedTerm(contract, properties, billFormId);
            }

            // cfm_loancontract_bo(贷款合同-债券融资) 存在永续债且为永续债时，合同借款期限，借款到期日为空，融资品种存在永续债标识
            if(isLoanContractBond) {
                perpetualBond(contract, properties);
            }

            // "综合成本率"字段在借款合同界面和融资合同界面的显示值从同一个取值字段上取(动态赋值)
            if(isDynCalCostrateVal){
                // Rows whose id has no entry in rateMap get null for the cost rate.
                contract.set("compcostrate", rateMap.get(contract.getLong("id")));
            }
        }

        long t2 = System.currentTimeMillis();
        // Logs the whole time spent on the page, from the raw load to the last row.
        logger.info("页面动态计算用时： {} ms",(t2-t1));

        return thisPageListDatas;
    }


    /**
     * 为当前页数据动态增加综合成本率字段
     */
    public void addDynamicProp(DynamicObjectCollection rows){
        // The property is added to the collection's type, which its rows share, not to one row.
        DataEntityPropertyCollection properties = rows.getDynamicObjectType().getProperties();
        DecimalProp addProp = new DecimalProp();
        addProp.setName("compcostrate");
        addProp.setDisplayName(new LocaleString("compcostrate"));
        properties.add(addProp);
    }


    /**
     * 合同借款到期日置空(贷款合同 借款单)
     *
     * @param contract      每笔借款合同
     * @param properties    借款单合同属性字段
     * @param billFormId    开单类型
     */
    public void setNoFixedTerm(DynamicObject contract, DataEntityPropertyCollection properties, String billFormId) {
        // 不固定期限合同借款到期日置空
        if (!billFormId.equals("fl_leasecontractbill") && !billFormId.equals("cfm_loancontract_bo")) {
            // Applies only when the row type has the flag and it is true; each target field is
            // then cleared only if it exists on the type.
            if (properties.containsKey("isnofixedterm") && contract.getBoolean("isnofixedterm")) {
                if (properties.containsKey("enddate")) {
                    contract.set("enddate", null);
                }
                if(properties.containsKey("term")) {
                    // The term is set to a single space, not null, unlike perpetualBond, which
                    // sets it to null.
                    contract.set("term", " ");
                }
            }
        }
    }


    /**
     * 贷款合同协议利率赋值规则
     *
     * @param contract      每笔借款合同
     * @param properties    借款单合同属性字段
     * @param idFixedRateMap 借款合同Id对应的固定利率 基于展期单&调整息单的计息日期获取最新利率 map
     * @param referRateMap 浮动利率参考利率
     * @param floatRateAdjustIdMap 借款合同Id对应的浮动利率属性
     */
    public BigDecimal getLatestRate(DynamicObject contract,
                             DataEntityPropertyCollection properties,
                             Map<Long,BigDecimal> idFixedRateMap,
                             Map<String, Map<Date, BigDecimal>> referRateMap,
                             Map<Long, ReferenceRateCalBean> floatRateAdjustIdMap) {
        // 当前借款合同是已结清状态/债券时最新利率为空
        if (ContractStatusEnum.isDone(contract.getString("contractstatus")) || LoanTypeEnum.isBond(contract.getString("loantype"))) {
            // Settled contracts and bond loans get no current rate whatever their interest type.
            return null;
        } else {
            // 固息：展期时修改了利率，取展期单对应的利率，没有则取借款合同利率
            if (!InterestTypeEnum.isFloat(contract.getString("interesttype"))) {
                if (EmptyUtil.isNoEmpty(idFixedRateMap) && idFixedRateMap.get(contract.getLong("id")) != null) {
                    // A fixed rate from an extension or adjustment bill takes priority; for
                    // example, a contract with start rate 4.2 and an entry of 3.9 in the map shows
                    // 3.9.
                    return idFixedRateMap.get(contract.getLong("id")) ;
                } else {
                    // With no map entry, for example when no audited bill changed the rate, the
                    // contract's own start rate is shown.
                    return contract.getBigDecimal("startinterestrate");
                }
                // 浮息：参考利率加减点后与保底利率取大
            } else {
                if (!properties.containsKey("referencerate") || !properties.containsKey("ratesign") ||
                        !properties.containsKey("ratefloatpoint") || !properties.containsKey("floorrate")) {
                    // Without all four floating-rate properties the current rate cannot be built,
                    // so it stays null.
                    return null;
                }

                if (EmptyUtil.isEmpty(floatRateAdjustIdMap)) {
                    return null;
                }

                ReferenceRateCalBean referenceRateInfo = floatRateAdjustIdMap.get(contract.getLong("id"));
                if (EmptyUtil.isEmpty(referenceRateInfo)) {
                    // A floating contract with no entry in the terms map gets no current rate.
                    return null;
                }

                // 获取参考利率，未找到市场数据则最新利率为空
                if (EmptyUtil.isEmpty(referRateMap)) {
                    return null;
                }
                Map<Date, BigDecimal> refermap = referRateMap.get(referenceRateInfo.getReferenceRateNum());
                // Takes the first value the reference rate's date map yields; a missing map or no
                // value gives zero, which goes to the emptiness check below.
                BigDecimal rate = refermap != null ? refermap.values().stream().findFirst().orElse(BigDecimal.ZERO) : BigDecimal.ZERO;
                if (EmptyUtil.isEmpty(rate)) {
                    return null;
                }

                BigDecimal rateFloatPoint = properties.containsKey("ratefloatpoint") ? referenceRateInfo.getRateFloatPoint() : BigDecimal.ZERO;
                String rateSign = properties.containsKey("ratesign") ? referenceRateInfo.getRateSign() : RateSignEnum.ADD.getValue();

                // 获取利率调整信息
                BigDecimal rateFloat = BigDecimal.ZERO;
                if (EmptyUtil.isNoEmpty(rateFloatPoint) && EmptyUtil.isNoEmpty(rateSign)) {
                    // The float point is divided by 100 at scale 20, half up; for example, 50
                    // becomes 0.5, so with a market rate of 3.45 the sum is 3.95, or 2.95 when the
                    // sign is subtract.
                    rateFloat = rateFloatPoint.divide(new BigDecimal("100"),20, RoundingMode.HALF_UP);
                    if (RateSignEnum.isSubtract(rateSign)) {
                        rateFloat = rateFloat.negate();
                    }
                }

                // 获取最新Rate
                BigDecimal latestRate = rate.add(rateFloat);
                // 最低基准利率
                BigDecimal floorRate = properties.containsKey("floorrate") ? referenceRateInfo.getFloorRate() : BigDecimal.ZERO;
                // A missing floor counts as zero, so only a positive floor can raise the result.
                floorRate = EmptyUtil.isNoEmpty(floorRate) ? floorRate : BigDecimal.ZERO;
                // The larger of the adjusted rate and the floor wins; for example, 2.95 against a
                // floor of 3.0 gives 3.0, and a tie keeps the adjusted rate.
                latestRate = latestRate.compareTo(floorRate) >= 0 ? latestRate : floorRate;

                return latestRate;
            }
        }
    }


    /**
     * cfm_loancontract_bo(贷款合同-债券融资) 存在永续债且为永续债时，合同借款期限，借款到期日为空，融资品种存在永续债标识
     */
    public void perpetualBond(DynamicObject contract, DataEntityPropertyCollection properties) {
        // Row types without a financing product are left as they are.
        if (!properties.containsKey("finproduct")) {
            return;
        }

        DynamicObject financingType = contract.getDynamicObject("finproduct");
        if (EmptyUtil.isEmpty(financingType)){
            return ;
        }

        DataEntityPropertyCollection financingTypeProperties = financingType.getDynamicObjectType().getProperties();
        if (financingTypeProperties.containsKey("perpetualbond")) {
            // Only a financing product with the perpetual flag set clears the term and end date; a
            // product type without the flag changes nothing.
            boolean isPerpetual = financingType.getBoolean("perpetualbond");
            if (!isPerpetual) {
                return;
            }

            if(properties.containsKey("term")) {
                contract.set("term",null);
            }
            if (properties.containsKey("enddate")) {
                contract.set("enddate", null);
            }
        }
    }


    /**
     * 获取固定利率
     * 借款合同中未已结清且固息的合同，按展期单和调息单取最新利率
     *
     * @param  thisPageListDatas   当前页数据
     * @return idRateMap 借款合同Id对应的固定利率 基于展期单&调整息单的计息日期获取最新利率 map
     */
    public Map<Long,BigDecimal> getFixRateByExtendAndAdjust(DynamicObjectCollection thisPageListDatas) {
        Map<Long,BigDecimal> idRateMap = new HashMap<>();

        // 1.过滤出借款合同中的固息且未结清的合同
        Object[] contractIds = thisPageListDatas.stream()
                .filter(o -> !InterestTypeEnum.isFloat(o.getString("interesttype")))
                .filter(o -> !ContractStatusEnum.isDone(o.getString("contractstatus"))).map(o -> o.getLong("id")).toArray();
        if(EmptyUtil.isEmpty(contractIds)) {
            return idRateMap;
        }

        // 2.获取展期单数据（审核且上一展期到期日小于等于当日、借款合同id）
        QFilter extentBillFilter = new QFilter("sourcebillid", "in", contractIds)
                .and("prevrenewalexpiredate", "<=", DateUtils.getCurrentDate())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("isadjustinterestrate", "=", true);
        // Only audited extension bills that changed the rate and whose previous expiry is on or
        // before today are read.
        DynamicObjectCollection extendBillDatas = QueryServiceHelper.query("cfm_contractextendbill","id,sourcebillid,prevrenewalexpiredate,renewalinterestrate",extentBillFilter.toArray());
        // 获取最新展期单Map（借款合同Id 属性 prevrenewalexpiredate 上一展期到期日 计息日期）
        Map<Long, DynamicObject> extendBillMap = extendBillDatas.stream().collect(
                Collectors.toMap(o -> o.getLong("sourcebillid"), Function.identity(),
                        (a, b) -> a.getDate("prevrenewalexpiredate").compareTo(b.getDate("prevrenewalexpiredate")) >= 0 ? a : b));

        // 3.获取调息单数据（审核且生效日小于等于当日，借款合同ID）
        QFilter rateAdjustFilter = new QFilter("loancontractbill", "in", contractIds)
                .and("adjusteffectdate", "<=", DateUtils.getCurrentDate())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("adjustele", "=", AdjustEleEnum.ADJUSTCONTRACT.getValue());
        // Only audited contract-level adjustments already in effect today are read, so future
        // adjustments never set a fixed rate here.
        DynamicObjectCollection rateAdjustDatas = QueryServiceHelper.query("cfm_rateadjustbill","id,loancontractbill,adjusteffectdate,afterinterestrate",rateAdjustFilter.toArray());
        // 获取最新调息单Map（借款合同Id 属性 adjusteffectdate 生效日 计息日期）
        Map<Long, DynamicObject> rateAdjustMap = rateAdjustDatas.stream().collect(
                Collectors.toMap(o -> o.getLong("loancontractbill"), Function.identity(),
                        (a, b) -> a.getDate("adjusteffectdate").compareTo(b.getDate("adjusteffectdate")) >= 0 ? a : b));

        // 4.展期&调息取最新计息利率
        extendBillMap.forEach((k, v) -> {
            boolean hasRenewalinterestrate = EmptyUtil.isNoEmpty(v) && EmptyUtil.isNoEmpty(v.getBigDecimal("renewalinterestrate"));
            boolean hasAfterinterestrate = EmptyUtil.isNoEmpty(rateAdjustMap.get(k)) && EmptyUtil.isNoEmpty(rateAdjustMap.get(k).getBigDecimal("afterinterestrate"));
            // The adjustment rate wins only when both bills have a rate and the extension date
            // comes strictly before the adjustment date; for example, extension on day 10 and
            // adjustment on day 20 gives the adjustment rate, and otherwise the extension rate is
            // used even if it is null.
            idRateMap.put(k, hasRenewalinterestrate &&
                    hasAfterinterestrate &&
                    v.getDate("prevrenewalexpiredate").before(rateAdjustMap.get(k).getDate("adjusteffectdate")) ?
                    rateAdjustMap.get(k).getBigDecimal("afterinterestrate") : v.getBigDecimal("renewalinterestrate"));
            // Each contract already settled from an extension is removed, so the next loop only
            // sees contracts that have adjustments but no extension.
            rateAdjustMap.remove(k);
        });

        // 5.遍历其他调息单
        rateAdjustMap.forEach((k, v) -> {
            // A contract with only an adjustment bill takes its after-adjustment rate, and a null
            // rate adds no entry.
            if (v.getBigDecimal("afterinterestrate") != null) {
                idRateMap.put(k, v.getBigDecimal("afterinterestrate"));
            }
        });
        return idRateMap;
    }


    /**
     * 获取浮动利率最新参考利率
     *
     * @param floatRateAdjustIdMap 借款合同Id对应的浮动利率属性
     */
    public Map<String, Map<Date, BigDecimal>> getLatestReferRateNum(Map<Long, ReferenceRateCalBean> floatRateAdjustIdMap) {
        // 最新参考利率(当天)
        Set<String> referNumSet = new HashSet<>();
        // The set removes repeated reference rate numbers, so each one is fetched from market data
        // only once.
        floatRateAdjustIdMap.forEach((k, v) -> referNumSet.add(v.getReferenceRateNum()));
        // 参考利率取当日市场数据
        Date now = DateUtils.getCurrentDate();
        Map<String, Map<Date, BigDecimal>> referRateMap = new HashMap<>();
        if(EmptyUtil.isNoEmpty(referNumSet)){
            // Asks for market data with today as both start and end; when there are no floating
            // terms this is skipped and an empty map is returned.
            referRateMap = MarketDataHelper.batchReferRate(referNumSet, now, now);
        }
        return referRateMap;
    }

    /**
     * 获取浮动利率 借款合同Id对应的浮动利率 map
     *
     * @param thisPageListDatas  当前页数据
     * @param properties         合同字段
     * @return result 借款合同Id对应的最新的/将来的浮动利率属性 map
     */
    public Map<Long, ReferenceRateCalBean> getFloatRateAdjustIdMapByContractId(DynamicObjectCollection thisPageListDatas, DataEntityPropertyCollection properties) {
        Map<Long, ReferenceRateCalBean> result = new HashMap<>(16);
        // 判断属性字段中是否涵盖需要的值
        if (!properties.containsKey("referencerate") || !properties.containsKey("ratesign") ||
                !properties.containsKey("ratefloatpoint") || !properties.containsKey("floorrate")) {
            // Without all four floating-rate properties no terms are built, so getLatestRate later
            // returns null for every floating row.
            return result;
        }

        // 获取借款合同中件为未结清的浮息合同
        List<DynamicObject> floatNoDoneContracts = thisPageListDatas.stream().
                filter(o1 -> InterestTypeEnum.isFloat(o1.getString("interesttype"))).
                filter(o1 -> !ContractStatusEnum.isDone(o1.getString("contractstatus"))).collect(Collectors.toList());

        // 根据浮息合同Id查找调利率信息单最新/最将来一条记录
        Object[] contractIds = floatNoDoneContracts.stream().map(o1 -> o1.getLong("id")).toArray();
        if(EmptyUtil.isEmpty(contractIds)) {
            // A page with no open floating contracts returns the empty map without querying.
            return result;
        }
        QFilter adjustEffectDateFilter =
                new QFilter("loancontractbill", "in", contractIds).
                        and("adjustele", "=", AdjustEleEnum.ADJUSTCONTRACT.getValue()).
                        and("adjusteffectdate", "is not null", null).
                        and("billstatus", "=", BillStatusEnum.AUDIT.getValue());

        // Reads both the before and after values of each adjustment so either set can be used
        // below, depending on whether the bill is in effect yet.
        DynamicObjectCollection rateAdjustBillDOs = RateAdjustBillRepository.queryByFilter(adjustEffectDateFilter,
                "loancontractbill.id,adjusteffectdate," +
                        "refrate.number,afterrefrate.number," +
                        "ratesign,afterratesign," +
                        "ratefloatpoint,afterratefloatpoint," +
                        "rateadjustkey,afterrateadjustkey," +
                        "rateadjustval,afterrateadjustval," +
                        "floorrate,afterfloorrate",
                "adjusteffectdate desc");

        // 生效日<=当前时间，则取最新的一条调息单数据(生效日期最近的一条)，否则取生效日在今天之后且最早的一条调息单数据
        Map<Long, DynamicObject> idAfterAdjustMap = null, idBeforeAdjustMap = null;

        Date currentDate = DateUtils.getCurrentDate();
        // Both maps are built: a contract with a bill in effect today or earlier takes the past
        // map, any other contract the future map.
        if (EmptyUtil.isNoEmpty(rateAdjustBillDOs)) {
            List<DynamicObject> rateAdjustBillLessTodayDOs = rateAdjustBillDOs.stream().filter(o1 -> o1.getDate("adjusteffectdate") != null && o1.getDate("adjusteffectdate").compareTo(currentDate) <= 0).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(rateAdjustBillLessTodayDOs)) {
                // For bills already in effect, the one with the latest effective date is kept per
                // contract.
                idAfterAdjustMap = rateAdjustBillLessTodayDOs.stream().collect(
                        Collectors.toMap(o1 -> o1.getLong("loancontractbill.id"), Function.identity(),
                                BinaryOperator.maxBy(Comparator.comparing(o1 -> o1.getDate("adjusteffectdate")))));
            }
            List<DynamicObject> rateAdjustBillMoreTodayDOs = rateAdjustBillDOs.stream().filter(o1 -> o1.getDate("adjusteffectdate") != null && o1.getDate("adjusteffectdate").compareTo(currentDate) > 0).collect(Collectors.toList());
            // For bills not yet in effect, the earliest one is kept per contract, and its
            // before values are the terms in force until then.
            idBeforeAdjustMap = rateAdjustBillMoreTodayDOs.stream().collect(
                    Collectors.toMap(o1 -> o1.getLong("loancontractbill.id"), Function.identity(),
                            BinaryOperator.minBy(Comparator.comparing(o1 -> o1.getDate("adjusteffectdate")))));
        }

        // 遍历合同信息，找到其对应的最新或最将来的浮息利率调整属性信息
        for (DynamicObject contractBill : floatNoDoneContracts) {
            // 以合同表为默认的参考利率、加减点、保底利率；当有生效日<=今天的浮息利率调整信息，优先采用其调整后的值，
            // 否则，取生效日在今天之后最早的一条利率调整信息的调整前参考利率、加减点、保底利率
            DynamicObject referenceRateDO = contractBill.getDynamicObject("referencerate");
            // The contract's own reference rate, sign, float point and floor are the defaults that
            // a matching bill replaces.
            String referenceRateNum = EmptyUtil.isNoEmpty(referenceRateDO) ? referenceRateDO.getString("number") : null;
            String rateSign = contractBill.getString("ratesign");
            BigDecimal rateFloatPoint = contractBill.getBigDecimal("ratefloatpoint");
            BigDecimal floorRate = contractBill.getBigDecimal("floorrate");
            if (idAfterAdjustMap != null && idAfterAdjustMap.containsKey(contractBill.getLong("id"))) {
                DynamicObject lessRateAdjustBillDO = idAfterAdjustMap.get(contractBill.getLong("id"));
                if (EmptyUtil.isNoEmpty(lessRateAdjustBillDO)) {
                    // A bill already in effect gives its after-adjustment values.
                    referenceRateNum = lessRateAdjustBillDO.getString("afterrefrate.number");
                    rateSign = lessRateAdjustBillDO.getString("afterratesign");
                    rateFloatPoint = lessRateAdjustBillDO.getBigDecimal("afterratefloatpoint");
                    floorRate = lessRateAdjustBillDO.getBigDecimal("afterfloorrate");
                }
            } else if (idBeforeAdjustMap != null) {
                DynamicObject rateAdjustBillDO = idBeforeAdjustMap.get(contractBill.getLong("id"));
                if (EmptyUtil.isNoEmpty(rateAdjustBillDO)) {
                    // A future bill gives its before-adjustment values, because they still apply
                    // today.
                    referenceRateNum = rateAdjustBillDO.getString("refrate.number");
                    rateSign = rateAdjustBillDO.getString("ratesign");
                    rateFloatPoint = rateAdjustBillDO.getBigDecimal("ratefloatpoint");
                    floorRate = rateAdjustBillDO.getBigDecimal("floorrate");
                }
            }

            // Every open floating contract gets a bean even with no bills, and contracts with no
            // entry in the map used keep their own values; the bean is stamped with today's date.
            ReferenceRateCalBean referenceRateCalBean =
                    new ReferenceRateCalBean(referenceRateNum, rateSign, rateFloatPoint, currentDate, floorRate);
            result.put(contractBill.getLong("id"), referenceRateCalBean);
        }

        return result;
    }

}
