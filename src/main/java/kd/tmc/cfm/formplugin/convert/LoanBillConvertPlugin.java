/*
 * Completes each loan bill produced by converting a loan contract: it fills interest rates, the
 * interest start date, term, draw amounts, the bill id and number, credit limit, guarantee and
 * surety rows, syndicate rows and draw plan data. afterConvert calls the rate pass and then the
 * push pass on every target bill, and both change the same DynamicObject in place. The rate pass
 * first sets startintdate by getStartIntDate, so it prices the bill from the date the push pass
 * keeps. Within the push pass, pushFromDrawPlan runs last and may overwrite bizdate,
 * drawamount and convertdrawamt that earlier steps set or cleared.
 */
package kd.tmc.cfm.formplugin.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.AdjustEleEnum;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.DrawWayEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.helper.CfmRateAdjustHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.repository.RateAdjustBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BillSourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款单转单插件
 */

public class LoanBillConvertPlugin extends AbstractConvertPlugIn {

    //担保信息
    private final String[] GUARANTEE_USE_PROPS = new String[]{
            "gcomment", "gcontract", "gcontract.amount", "gcontract.currency",
            "gratio", "gamount", "gcreditor","gcreditortype","gcreditortext"};

    /**
     * Handles only target entities of the main entity type, one bill at a time. A KDBizException
     * thrown by either pass propagates out of this event.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        //目标单据数据包
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();

        //目标单据数据包
        ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey(this.getTgtMainType().getName());
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // The rate pass runs before the push pass and sets startintdate by getStartIntDate
            // itself.
            dealContractRateAdjustBiz(extendedDataEntity);
            dealBotpPushBiz(extendedDataEntity);
        }

    }

    //若该合同下存在生效日不晚于开始计息日的已审核合同调息单，则取最近一张调息单调整后的利率信息；若不存在，浮动利率按参考利率取值。
    public void dealContractRateAdjustBiz(ExtendedDataEntity extendedDataEntity) {
        DynamicObject convertLoanBillDO = extendedDataEntity.getDataEntity();
        Date startIntDate = getStartIntDate(convertLoanBillDO, convertLoanBillDO.getDynamicObject("loancontractbill"));
        convertLoanBillDO.set("startintdate", startIntDate);
        String interestType = convertLoanBillDO.getString("interesttype");
        // Assumes the converted bill already references its loan contract; that contract's key
        // limits the adjustment search.
        Object contractPkValue = convertLoanBillDO.getDynamicObject("loancontractbill").getPkValue();
        QFilter adjustEffectDateFilter = new QFilter("loancontractbill", "=", contractPkValue) //该合同下
                .and("adjustele", "=", AdjustEleEnum.ADJUSTCONTRACT.getValue())                                         //要素调整是合同利率
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())                                                 //已审核
                .and("adjusteffectdate", "<=", startIntDate);                                                           //生效日期<=开始计息日
        // Sorting by effective date descending makes index 0 the latest adjustment that qualifies.
        // Example: adjustments effective on day 10 and day 20 with a start date of day 25 both
        // match, and the day-20 one is used.
        DynamicObject[] rateAdjustBillDOs = RateAdjustBillRepository.loadByFilter(adjustEffectDateFilter,
                "adjusteffectdate,afterinterestrate,afterrefrate,afterratesign,afterratefloatpoint,afterrateadjustkey,afterrateadjustval,afterfloorrate", "adjusteffectdate desc");
        if (EmptyUtil.isNoEmpty(rateAdjustBillDOs)) {
            DynamicObject rateAdjustBillDO = rateAdjustBillDOs[0];
            // Floating bills copy only the reference rate and spread terms from the adjustment;
            // loanrate is then derived again from market data instead of being taken from
            // afterinterestrate.
            if (InterestTypeEnum.FLOAT.getValue().equals(interestType)) { //浮动利率
                convertLoanBillDO.set("referencerate", rateAdjustBillDO.getDynamicObject("afterrefrate"));
                convertLoanBillDO.set("ratesign", rateAdjustBillDO.getString("afterratesign"));
                convertLoanBillDO.set("ratefloatpoint", rateAdjustBillDO.getBigDecimal("afterratefloatpoint"));
                convertLoanBillDO.set("rateadjustcycletype", rateAdjustBillDO.getString("afterrateadjustkey"));
                convertLoanBillDO.set("rateadjustcycle", rateAdjustBillDO.getBigDecimal("afterrateadjustval"));
                convertLoanBillDO.set("floorrate", rateAdjustBillDO.getBigDecimal("afterfloorrate"));
                validAndSetLoanRate(convertLoanBillDO);
            } else { //!浮动利率
                // A fixed rate takes the adjusted rate as both the current rate and the starting
                // rate.
                convertLoanBillDO.set("loanrate", rateAdjustBillDO.getBigDecimal("afterinterestrate"));
                convertLoanBillDO.set("startloanrate", rateAdjustBillDO.getBigDecimal("afterinterestrate"));
            }
        } else {
            // With no qualifying adjustment, a fixed bill keeps its converted rates, but a
            // floating bill still needs its rate derived from the reference rate and fails if none
            // is found.
            if (InterestTypeEnum.FLOAT.getValue().equals(interestType)) { //浮动利率
                validAndSetLoanRate(convertLoanBillDO);
            }
        }
    }

    //other biz for botp push convert
    private void dealBotpPushBiz(ExtendedDataEntity extendedDataEntity) {
        DynamicObject convertLoanBillDO = extendedDataEntity.getDataEntity();
        // The contract reference is required by every later step in this method.
        DynamicObject srcBill = convertLoanBillDO.getDynamicObject("loancontractbill");
        //需要先设置计息日，后面有几个字段根据计息日带出的
        convertLoanBillDO.set("startintdate", getStartIntDate(convertLoanBillDO, srcBill));

        String loanType = convertLoanBillDO.getString("loantype");
        // Only bond-type loans take basis and reset days from the product factory.
        if(LoanTypeEnum.isBond(loanType)) {
            dealBondInfo(convertLoanBillDO);
        }

        // 查找合同下已放款的借款单
        QFilter contractFilter = new QFilter("loancontractbill", "=", srcBill.getLong("id"));

        //校验合同是否还允许放款
        validCycleLoan( convertLoanBillDO,  srcBill,  contractFilter);

        // 期限=（调整后到期日-计息日）
        this.callTerm(convertLoanBillDO, srcBill);

        //转单后，进行放款时直接赋值
        convertLoanBillDO.set("convertdrawamt",convertLoanBillDO.getBigDecimal("drawamount"));

        // For staged drawing, the converted amounts are cleared. notrepayamount is copied just
        // below, before pushFromDrawPlan may fill drawamount from a draw plan, so it keeps the
        // value it had at that point.
        String drawWay = convertLoanBillDO.getString("drawway");
        if(StringUtils.equals(drawWay, DrawWayEnum.STAGE.getValue())){
            convertLoanBillDO.set("drawamount",null);
            convertLoanBillDO.set("convertdrawamt",null);
        }
        // 未还金额默认等于放款金额
        convertLoanBillDO.set("notrepayamount",convertLoanBillDO.get("drawamount"));

        // 从初始化缓存中读取借款单id和单号
        dealLoanCacheInfo(convertLoanBillDO);

        //根据信用额度维护情况带出信用额度
        dealCreditLimitAndSL(convertLoanBillDO, srcBill, loanType);

        // 转借款单担保信息自动带出
        dealSurety(convertLoanBillDO, srcBill);

        //根据合同工作日历更新利率调整日期
        this.resetRateResetCycleDate(convertLoanBillDO, srcBill);

        //生成的借款单绑定放款计划
        pushFromDrawPlan(convertLoanBillDO, srcBill);
    }

    /**
     * 按合同带出担保单据
     * @param convertLoanBill   转单目标对象
     * @param srcBill  上游对象
     */
    private void dealSurety(DynamicObject convertLoanBill, DynamicObject srcBill) {
        // 查找合同作为债务关联的担保单据
        DynamicObject[] suretyBills = SuretyHelper.loadSuretyBillsByDebit(srcBill.getLong("id"));
        // Each surety bill linked to the contract as a debt adds one row. Rows are appended, so
        // any rows the conversion already made stay, and the new rows are marked as hand-entered.
        if(EmptyUtil.isNoEmpty(suretyBills)){
            DynamicObjectCollection rows = convertLoanBill.getDynamicObjectCollection("entry_surety");
            for(DynamicObject suretyBill : suretyBills){
                DynamicObject row = rows.addNew();
                row.set("suretybill", suretyBill);
                row.set("suretyfinorg", suretyBill.get("finorginfo"));
                row.set("suretyfinorgother", suretyBill.get("finorgother"));
                row.set("suretyinvestorgtype", suretyBill.get("investorgtype"));
                row.set("suretycurrency", suretyBill.get("currency"));
                row.set("suretysurplusamount", suretyBill.get("surplusamount"));
                row.set("suretyamount", suretyBill.getBigDecimal("amount"));
                row.set("suretyaccount", suretyBill.get("settleaccount"));
                row.set("suretyintdate", suretyBill.getDate("intdate"));
                row.set("suretyterm", suretyBill.getString("term"));
                row.set("suretyexpiredate", suretyBill.getDate("expiredate"));
                row.set("suretysource", BillSourceEnum.HAND.getValue());
            }
        }
    }

    /**
     * Runs only for bond loans. The factory's basis replaces the bill's basis when the factory has
     * one and it differs. Reset days are filled only when the bill's own value counts as empty.
     */
    private void dealBondInfo(DynamicObject loanBill){
        // 基准天数
        DynamicObject factory = loanBill.getDynamicObject("productfactory");
        if(EmptyUtil.isNoEmpty(factory)){
            String productBasis = factory.getString("basis");
            String initBasis = loanBill.getString("basis");
            if(EmptyUtil.isNoEmpty(productBasis) && !productBasis.equals(initBasis)){
                loanBill.set("basis", productBasis);
            }
            // 利率调整周期
            int factoryResetDays = factory.getInt("rateresetdays");
            if(EmptyUtil.isEmpty(loanBill.getInt("rateresetdays")) && EmptyUtil.isNoEmpty(factoryResetDays)){
                loanBill.set("rateresetdays", factoryResetDays);
            }
        }
    }


    /**
     * Loads the stored contract to read its work calendar and passes it to LoanBillHelper to
     * recompute the rate adjustment date. productfactory is loaded but not used here.
     */
    private void resetRateResetCycleDate(DynamicObject loanBillDO, DynamicObject contractBillF7) {

        DynamicObject contractBill = TmcDataServiceHelper.loadSingle(contractBillF7.getPkValue(),
                "cfm_loancontractbill", "workcalendar,productfactory");
        DynamicObjectCollection workCalendar = contractBill.getDynamicObjectCollection("workcalendar");
        LoanBillHelper.updateRateadjustDate(loanBillDO, workCalendar);

    }

    private void dealCreditLimitAndSL(DynamicObject convertLoanBillDO, DynamicObject srcBill, String loanType) {
        //清空转换带出的信用额度
        DynamicObject creditLimit = convertLoanBillDO.getDynamicObject("creditlimit");
        // Any credit limit carried over by the conversion is always cleared. One is set again only
        // when that value was null, the loan and creditor types qualify as a credit loan, and the
        // contract has a loan application.
        convertLoanBillDO.set("creditlimit", null);
        String creditorType = convertLoanBillDO.getString("creditortype");
        // applyCreditLimit stays null unless an application credit limit is found, and a null
        // value makes the guarantee step use the contract's guarantees alone.
        DynamicObject conBill, applyBill, applyCreditLimit = null;
        //满足信用借款类型时，借款单上的信用额度取立项单上的信用额度
        if (creditLimit == null && CfmContractBillHelper.creditLoanType(loanType, creditorType)) {
            // Reloads the contract by key to read its loanapply reference, then reloads that
            // application to get its credit limit.
            conBill = TmcDataServiceHelper.loadSingle("cfm_loancontractbill", "loanapply", new QFilter[]{new QFilter("id", "=", srcBill.getPkValue())});
            applyBill = conBill.getDynamicObject("loanapply");
            if(EmptyUtil.isNoEmpty(applyBill)){
                applyBill = TmcDataServiceHelper.loadSingle(applyBill.getLong("id"), "cfm_loan_apply", "id,creditlimit");
                applyCreditLimit = applyBill.getDynamicObject("creditlimit");
                convertLoanBillDO.set("creditlimit", applyCreditLimit);
            }
        }

        // Guarantee rows are built before pushFromDrawPlan runs, so they use whatever drawamount
        // the bill holds at this point, which is null for staged drawing.
        creditLimitLinkGuarantee(convertLoanBillDO, srcBill, applyCreditLimit);

        //银团以合同为主
        if (BizTypeEnum.SL.getValue().equals(srcBill.get("loantype"))) {
            // A full reload provides the contract's syndicate rows, which the converted reference
            // may not carry.
            srcBill = BusinessDataServiceHelper.loadSingle(srcBill.getPkValue(), "cfm_loancontractbill");
            DynamicObjectCollection loanBillEntry = convertLoanBillDO.getDynamicObjectCollection("banksyndicate_entry");
            DynamicObjectCollection entrys = srcBill.getDynamicObjectCollection("banksyndicate_entry");
            // One id is generated for each contract row ahead of time, so each new syndicate row
            // gets its own id in the same order.
            long[] ids = DB.genLongIds("", entrys.size());
            int i = 0;
            for (DynamicObject contractEntryRow : entrys) {
                DynamicObject loanBillEntryRow = loanBillEntry.addNew();
                loanBillEntryRow.set("e_bankrole", contractEntryRow.get("e_bankrole"));
                loanBillEntryRow.set("e_bank", contractEntryRow.get("e_bank"));
                // The contract's share becomes the row's contract amount. e_shareamount itself is
                // set later by setShareAmount when a pending draw plan exists.
                loanBillEntryRow.set("e_contractamount", contractEntryRow.getBigDecimal("e_shareamount"));
                loanBillEntryRow.set("e_bankdescription", contractEntryRow.get("e_bankdescription"));
                loanBillEntryRow.set("id", ids[i]);
                i ++;
            }
        }
    }

    /**
     * Reads an entry keyed by source bill id from the init cache. When the entry is present, the
     * bill takes the cached id and bill number.
     */
    private void dealLoanCacheInfo(DynamicObject convertLoanBillDO) {
        IAppCache iAppCache = TmcAppCache.get("cfm", "initbill", "init");
        // 从缓存里读取单号、id值
        Map<String, String> loanBillInfo = (Map<String, String>) iAppCache.get("tmc_cfm_init_loanbill:" + convertLoanBillDO.getString("sourcebillid"), Map.class);
        if (loanBillInfo != null && loanBillInfo.size() > 0 ) {
            String loanId = loanBillInfo.get("loanBillId");
            // An empty id or "0" is ignored, so the bill keeps the id it already has.
            if (!EmptyUtil.isEmpty(loanId) && !"0".equals(loanId)) {
                convertLoanBillDO.set("id", Long.valueOf(loanId));
            }
            String loanNo = loanBillInfo.get("loanBillNo");
            if (!EmptyUtil.isEmpty(loanNo)) {
                convertLoanBillDO.set("billno", loanNo);
            }
            // Removing the entry makes it single use, so a later conversion of the same source
            // cannot take the same id and number again.
            iAppCache.remove("tmc_cfm_init_loanbill:" + convertLoanBillDO.getString("sourcebillid"));
        }
    }

    private void validCycleLoan(DynamicObject convertLoanBillDO, DynamicObject srcBill, QFilter contractFilter) {
        // Reads the cycle-loan flag from the contract's record under the ifm entity, so a record
        // with the same id must exist there.
        DynamicObject ifmContract = QueryServiceHelper.queryOne("ifm_loancontractbill", "id, iscycleloan", new QFilter[]{new QFilter("id", "=", srcBill.getLong("id"))});
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(convertLoanBillDO.getString("datasource"));
        // Without cycle lending, any existing one-time loan bill under the contract blocks this
        // conversion. Staged bills never block.
        if (!ifmContract.getBoolean("iscycleloan")) {//非循环贷款的情况下 只能放一次款
            QFilter loanExistFilter = new QFilter("drawway", "=", DrawWayEnum.ONCE.getValue()).and(contractFilter);
            DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill","id,loancontractbill.id", new QFilter[] {loanExistFilter});
            if (EmptyUtil.isNoEmpty(loanBills)) { //throw 信息
                throw new KDBizException(bizResource.getCbOnlyOnceLoan());
            }
        }else {//可循环放款的情况下 不能存在放款方式为一次性且放款类型不为结清票据的借款单
            // With cycle lending, only one-time bills whose draw type is not close-out block it,
            // so close-out bills and staged bills are allowed.
            QFilter loanExistFilter = new QFilter("drawway", "=", DrawWayEnum.ONCE.getValue()).and(contractFilter);
            QFilter notCloseOut = new QFilter("drawtype", "!=", DrawTypeEnum.CLOSEOUT.getValue());
            loanExistFilter.and(notCloseOut); //放款方式为一次性，放款类型不为结清票据
            if (TmcDataServiceHelper.exists("cfm_loanbill",new QFilter[]{loanExistFilter})){  //throw 信息
                throw new KDBizException(bizResource.getCbOnlyOnceLoan());
            }
        }
    }

    /**
     * Requires both a reference rate and a start date. The market data query covers just the start
     * date, and an empty result fails with the same message as a missing reference.
     */
    private void validAndSetLoanRate(DynamicObject convertLoanBillDO) {
        DynamicObject refindex = convertLoanBillDO.getDynamicObject("referencerate");
        Date startIntDate = convertLoanBillDO.getDate("startintdate");
        if (!EmptyUtil.isEmpty(refindex) && !EmptyUtil.isEmpty(startIntDate)) {
            Map<Date, BigDecimal> rateDatas = MarketDataServiceHelper.referRate(refindex.getString("number"), startIntDate, startIntDate);
            if (EmptyUtil.isEmpty(rateDatas) || rateDatas.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("请维护基础资料应用下的参考利率数据。", "LoanBillConvertPlugin_0", "tmc-cfm-formplugin"));
            } else {
                // The year rate for the start date becomes both the current and the starting loan
                // rate.
                BigDecimal loanDateYearRate = CfmRateAdjustHelper.getLoanDateYearRate(convertLoanBillDO, startIntDate);
                convertLoanBillDO.set("loanrate", loanDateYearRate);
                convertLoanBillDO.set("startloanrate", loanDateYearRate);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("请维护基础资料应用下的参考利率数据。", "LoanBillConvertPlugin_0", "tmc-cfm-formplugin"));
        }
    }

    /**
     * Computes the term from the interest start date to the expiry date after working-day
     * adjustment. The adjusted date is used only for this calculation and is not written back to
     * expiredate.
     */
    private void callTerm(DynamicObject loanBill, DynamicObject loanContractBill) {
        Date expireDate = loanBill.getDate("expiredate");
        Date bizDate = loanBill.getDate("startintdate");
        if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(expireDate)) {
            // Uses the work calendar on the contract reference as passed in, unlike
            // resetRateResetCycleDate, which reloads the contract.
            DynamicObjectCollection workCalendars = loanContractBill.getDynamicObjectCollection("workcalendar");
            DynamicObject productFactory = loanBill.getDynamicObject("productfactory");
            if (EmptyUtil.isNoEmpty(productFactory)) {
                // Enum valueOf needs the factory's rule text to match a constant name exactly.
                // Without a factory, the date is not adjusted.
                expireDate = TermHelper.callAdjustSettleDate(workCalendars, expireDate, AdjustMethodEnum.valueOf(productFactory.getString("loanexpireadjustrule")));
            } else {
                expireDate = TermHelper.callAdjustSettleDate(workCalendars, expireDate, AdjustMethodEnum.no_adjust);
            }
            // Example: a start date of the 15th and an adjusted expiry on the 15th one year later
            // give a difference of one year, zero months and zero days, stored as term.
            loanBill.set("term", DateUtils.getDiff_ymd(bizDate, expireDate));
        }
    }

    /**
     * 计算开始计息日
     * @param loanBill 本单
     * @param loanContract  合同
     * @return 开始计息日
     */
    public static Date getStartIntDate(DynamicObject loanBill, DynamicObject loanContract) {
        //按产品工厂的计息日生效规则取合同生效日或借款单业务日期
        DynamicObject factory = loanBill.getDynamicObject("productfactory");
        // Falls back to the converted startintdate when there is no product factory or the rule
        // matches no case.
        Date effectDate = loanBill.getDate("startintdate");
        if (EmptyUtil.isNoEmpty(factory)) {
            String effectDateRule = factory.getString("intdateeffectrule");
            // A switch on a String requires the rule to be non-null. Both IOU and issue rules take
            // the bill's business date, and the contract-effect rule takes the contract's start
            // date.
            switch (effectDateRule) {
                case "iousintdate":
                case "loanissuedate":
                    effectDate = loanBill.getDate("bizdate");
                    break;
                case "contracteffectdate":
                    effectDate = loanContract.getDate("startdate");
                    break;
            }
        }
        return effectDate;
    }

    /**
     * 带入合同对应的担保信息
     * @param convertLoanBillDO 借款单
     * @param srcBill  商业合同
     * @param applyCreditLimit 借款单绑定的额度信息
     */
    private void creditLimitLinkGuarantee(DynamicObject convertLoanBillDO, DynamicObject srcBill, DynamicObject applyCreditLimit) {
        // Guarantee usage records are looked up by the contract's key stored in gsrcbillid.
        QFilter qFilter = new QFilter("gsrcbillid", "=", srcBill.getPkValue());  //gsrcbillid 商业合同id

        //根据商业合同查出所有的担保信息
        DynamicObject[] conGuaranteeArr = BusinessDataServiceHelper.load(
               "gm_guaranteeuse", String.join(",", GUARANTEE_USE_PROPS),
                new QFilter[]{qFilter}, "id");

        // 信用额度为空的时候，带入商业合同的担保信息
        if (applyCreditLimit == null) {
            // Without an application credit limit, only the contract's guarantees become rows.
            batchCreateNewEntryRow(convertLoanBillDO, Arrays.asList(conGuaranteeArr));
            return;
        }

        // 以信用额度为基础带入担保信息
        Set<Object> contractIds = Arrays.stream(conGuaranteeArr).filter(o -> o.getDynamicObject("gcontract") != null)
                .map(o -> o.getDynamicObject("gcontract").getLong("id")).collect(Collectors.toSet());
        // 获取额度下商业合同未包含、且被担保方为当前组织的担保合同
        qFilter = new QFilter("gsrcbillid", "=", applyCreditLimit.getPkValue()).and("gcontract", "not in", contractIds)
                .and("gcontract.entry_guaranteedorg.b_guaranteedorg", "=", convertLoanBillDO.getDynamicObject("org").getLong("id"));
        // Finds guarantees under the credit limit whose contracts the commercial contract does not
        // already cover and whose guaranteed org is the bill's org. The bill's org must therefore
        // be set.
        DynamicObject[] limitGuaranteeArr = BusinessDataServiceHelper.load(
                "gm_guaranteeuse", String.join(",", GUARANTEE_USE_PROPS),
                new QFilter[]{qFilter}, "id");

        // 额度没有则直接拷贝
        if (EmptyUtil.isEmpty(limitGuaranteeArr)) {
            // When the limit adds nothing new, the result is the same as having no limit.
            batchCreateNewEntryRow(convertLoanBillDO, Arrays.asList(conGuaranteeArr));
            return;
        }

        // 债权方属性同步
        for (DynamicObject limitGuarantee : limitGuaranteeArr) {
            // These are changes in memory to the loaded records, so the rows built for limit
            // guarantees carry the loan bill's own creditor instead of the stored one.
            limitGuarantee.set("gcreditortype", convertLoanBillDO.getString("creditortype"));
            limitGuarantee.set("gcreditor", convertLoanBillDO.getString("creditor"));
            limitGuarantee.set("gcreditortext", convertLoanBillDO.getString("textcreditor"));
        }
        // Contract guarantees come first and limit guarantees after them, and rows are added in
        // that order.
        List<DynamicObject> guarantees = Stream.concat(Arrays.stream(conGuaranteeArr), Arrays.stream(limitGuaranteeArr))
                .collect(Collectors.toList());
        batchCreateNewEntryRow(convertLoanBillDO, guarantees);
    }

    /**
     * Builds one guarantee row per usage record. It first works out whether each record's
     * guarantee contract is a credit guarantee by looking up the contract's guarantee variety.
     * When two records share a contract, the last variety wins.
     */
    private void batchCreateNewEntryRow(DynamicObject convertLoanBill, List<DynamicObject> guaranteeUseBillArr) {
        if (EmptyUtil.isEmpty(guaranteeUseBillArr)) {
            return;
        }

        // 构建担保合同-担保品种映射
        Map<Long, Long> contractToVisMap = guaranteeUseBillArr.stream()
                .filter(o -> o.getDynamicObject("gcontract") != null && o
                        .getDynamicObject("gcontract").getDynamicObject("guaranteevarieties") != null)
                .collect(Collectors.toMap(o -> o.getDynamicObject("gcontract").getLong("id"),
                        v -> v.getDynamicObject("gcontract").getDynamicObject("guaranteevarieties").getLong("id"), (v1, v2) -> v2));
        // 构建担保品种-是否信用担保映射
        Map<Object, DynamicObject> guaranteeMaps =
                TmcDataServiceHelper.loadFromCache("gm_guaranteevarieties", "creditguarantee",
                new QFilter[]{new QFilter("id", "in", contractToVisMap.values())});
        // 构建担保合同-是否信用担保映射
        Map<Long, Boolean> contractToGuaranteeMap = new HashMap<>(contractToVisMap.size());
        // A contract whose variety is not found in the cache counts as not a credit guarantee.
        for (Map.Entry<Long, Long> entry : contractToVisMap.entrySet()) {
            DynamicObject guaranteeVariety = guaranteeMaps.get(entry.getValue());
            contractToGuaranteeMap.put(entry.getKey(), guaranteeVariety != null ? guaranteeVariety.getBoolean("creditguarantee") : false);
        }

        for (DynamicObject guaranteeUseBill : guaranteeUseBillArr) {
            // Records without a ratio are skipped, because the row amount is derived from the
            // ratio.
            if (EmptyUtil.isEmpty(guaranteeUseBill.get("gratio"))) {
                continue;
            }
            createNewEntryRow(convertLoanBill, guaranteeUseBill, contractToGuaranteeMap);
        }
    }

    private void createNewEntryRow(DynamicObject convertLoanBill, DynamicObject guaranteeUseBill, Map<Long, Boolean> contractToGuaranteeMap) {

        DynamicObject guaranteeCon = guaranteeUseBill.getDynamicObject("gcontract");
        // A record without a contract is looked up under key 0, which is never mapped, so it
        // counts as not a credit guarantee.
        Boolean isGuarantee = contractToGuaranteeMap.getOrDefault(guaranteeCon != null ? guaranteeCon.getLong("id") : 0L, false);
        // On bond loan bills, a credit guarantee is added only when at least one investor row has
        // a credit limit.
        if("cfm_loanbill_bond".equals(convertLoanBill.getDynamicObjectType().getName()) && isGuarantee){
            // 债券借款单的投资人分录没有额度信息时，不带入信用担保合同
            DynamicObjectCollection investEntrys = convertLoanBill.getDynamicObjectCollection("investor_entry");
            long limitCount = investEntrys.stream().filter(o -> o.getDynamicObject("e_creditlimit") != null).count();
            if(limitCount == 0){
                return;
            }
        }
        DynamicObject guaranteeRow = convertLoanBill.getDynamicObjectCollection("entry_gcontract").addNew();
        guaranteeRow.set("gcontract", guaranteeCon);
        guaranteeRow.set("gcreditguarantee", isGuarantee);
        //计算说明：放款金额*担保比例/100；借款单金额：drawamount
        BigDecimal amount = convertLoanBill.getBigDecimal("drawamount");
        guaranteeRow.set("gratio", guaranteeUseBill.get("gratio"));
        guaranteeRow.set("gcontractamount", guaranteeUseBill.get("gcontract.amount"));
        guaranteeRow.set("gcontractcurrency", guaranteeUseBill.get("gcontract.currency"));
        // The amount is drawamount times ratio over 100. Example: 1,000,000 × 30 / 100 = 300,000.
        // Dividing by 100 always ends, so the scale-less divide cannot throw. An empty drawamount,
        // as with staged drawing at this stage, copies the record's own gamount.
        guaranteeRow.set("gamount", EmptyUtil.isEmpty(amount) ? guaranteeUseBill.getBigDecimal("gamount") : amount.multiply(guaranteeUseBill.getBigDecimal("gratio")).divide(Constants.ONE_HUNDRED));
        guaranteeRow.set("gcomment", guaranteeUseBill.get("gcomment"));
        guaranteeRow.set("gsrcbilltype", convertLoanBill.getDataEntityType().getName());
        // dealLoanCacheInfo has already run, so a cached id is the one recorded here.
        guaranteeRow.set("gsrcbillid", convertLoanBill.getPkValue());
        // 汇率：借款单币别对应的汇率
        DynamicObject bizCurrency = convertLoanBill.getDynamicObject("currency");
        DynamicObject guaranteeUseCurrency = guaranteeUseBill.getDynamicObject("gcontract.currency");
        // With no bill currency, the rate is 1. When a bill currency is set, the guarantee
        // contract's currency must be set too for the comparison.
        boolean diffCurrency = bizCurrency != null && !guaranteeUseCurrency.getPkValue().equals(bizCurrency.getPkValue());
        BigDecimal rate;
        if(diffCurrency){
            // 查询汇率
            DynamicObject company = convertLoanBill.getDynamicObject("org");
            // Investment loan bills convert at the creditor org's rate instead of the bill org's
            // rate.
            if("cim_invest_loanbill".equals(convertLoanBill.getDynamicObjectType().getName())){
                company = convertLoanBill.getDynamicObject("creditorg");
            }
            // The rate converts from the bill currency to the guarantee currency as of the current
            // date.
            rate = TmcBusinessBaseHelper.getExchangeRate(bizCurrency.getLong("id"), guaranteeUseCurrency.getLong("id"), company.getLong("id"), DateUtils.getCurrentDate());
        }else{
            rate = BigDecimal.ONE;
        }
        guaranteeRow.set("gexchrate", rate);

        //多债权方的单据按担保使用记录带出债权方
        if(GuaranteeUseHelper.getMultiCreditorFlag(convertLoanBill.getDataEntityType().getName())){
            // Multi-creditor bills copy the creditor from the usage record. For limit guarantees
            // this is the bill's own creditor, set earlier in creditLimitLinkGuarantee.
            guaranteeRow.set("gcreditortype", guaranteeUseBill.getString("gcreditortype"));
            guaranteeRow.set("gcreditor", guaranteeUseBill.getLong("gcreditor"));
            guaranteeRow.set("gcreditortext", guaranteeUseBill.getString("gcreditortext"));
        }
    }

    /**
     * 按合同的第一条待放款计划带出借款单放款信息
     *
     * @param loanBill 借款单
     * @param contractBill 合同
     */
    private void pushFromDrawPlan(DynamicObject loanBill, DynamicObject contractBill) {
        // Loads the contract from cache to read its draw plan rows and its not-drawn amount.
        contractBill = TmcDataServiceHelper.loadSingleFromCache(contractBill.getPkValue(), "cfm_loancontractbill");
        DynamicObjectCollection drawPlans = contractBill.getDynamicObjectCollection("drawdownplan_entry");
        if (EmptyUtil.isEmpty(drawPlans)) {
            return;
        }
        // 放款状态为待放款
        Optional<DynamicObject> firstPlan = drawPlans.stream().filter(v -> "0".equals(v.getString("e_drawstate"))).findFirst();
        // Only the first plan in row order whose state is "0" is used. When none qualifies, the
        // bill keeps its earlier values.
        if (firstPlan.isPresent()) {
            DynamicObject plan = firstPlan.get();
            // bizdate changes here after getStartIntDate has already run, so startintdate is not
            // recomputed from the plan date.
            loanBill.set("bizdate", plan.getDate("e_plandrawdate"));
            loanBill.set("drawamount", plan.getBigDecimal("e_plandrawamt"));
            // A convert rate of 1 keeps convertdrawamt equal to the planned amount.
            loanBill.set("convertrate", BigDecimal.ONE);
            loanBill.set("convertdrawamt", plan.getBigDecimal("e_plandrawamt"));

            // Investment-sourced bills store the plan's bank account in the loaner account field;
            // other bills store it in accountbank.
            String proName = DataSourceEnum.isInvest(loanBill.getString("datasource")) ? "loaneracctbank" : "accountbank";
            loanBill.set(proName, plan.getDynamicObject("e_drawacctbank"));
            // The contract's not-drawn amount is the denominator setShareAmount uses to split the
            // draw among banks.
            loanBill.set("notdrawamount", contractBill.getBigDecimal("notdrawamount"));

            //逐笔的回填利率调整提醒日
            if (EmptyUtil.isEmpty(loanBill.getDate("rateadjustdate"))
                    && InterestTypeEnum.isFloat(loanBill.getString("interesttype"))
                    && RateAdjustStyleEnum.isCycle(loanBill.getString("rateadjuststyle"))) {
                // Fills the adjustment date only when none is set, the rate floats and adjustment
                // is cyclic.
                loanBill.set("rateadjustdate", plan.getDate("e_plandrawdate"));
            }

            // 银团回写放款金额
            setShareAmount(loanBill);
        }
    }

    // 银团回写放款金额
    private void setShareAmount(DynamicObject loanBill) {
        //判断业务类型是否为银团
        if (!BizTypeEnum.isSL(loanBill.getString("loantype"))) {
            // Only syndicated loans have bank shares to split.
            return;
        }
        // 借款单银团分录行
        DynamicObjectCollection loanBillEntrys = loanBill.getDynamicObjectCollection("banksyndicate_entry");
        BigDecimal notDrawAmount = loanBill.getBigDecimal("notdrawamount");
        // An empty contract not-drawn amount leaves the rows untouched, which also avoids dividing
        // by it.
        if (EmptyUtil.isEmpty(notDrawAmount)) {
            return;
        }
        // 获取银团各参与行未放款金额
        Map<Long, BigDecimal> slBankNotdrawamount = LoanBillHelper.getSlBankNotdrawamount(loanBill.getLong("sourcebillid"), 0L);

        BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
        // Rounding HALF_UP to 18 decimals keeps the ratio precise before each share is
        // rounded to currency precision.
        BigDecimal ratio = drawAmount.divide(notDrawAmount, 18, RoundingMode.HALF_UP);
        DynamicObject currency = loanBill.getDynamicObject("currency");
        // Amounts use the currency's precision, or 2 places when the bill has no currency.
        int amtPrecision = currency != null ? currency.getInt("amtprecision") : 2;
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject loanBillEntryRow : loanBillEntrys) {
            // Credit fields on each row are reset, and the credit amount becomes zero.
            loanBillEntryRow.set("e_bankcreditlimit", null);
            loanBillEntryRow.set("e_bankcreditcurrency", null);
            loanBillEntryRow.set("e_bankcreditamt", BigDecimal.ZERO);

            DynamicObject bank = loanBillEntryRow.getDynamicObject("e_bank");
            // A bank missing from the not-drawn map gets zero, so its share is also zero.
            BigDecimal bankNotDrawamount = slBankNotdrawamount.getOrDefault(bank.getLong("id"), BigDecimal.ZERO);
            loanBillEntryRow.set("e_notdrawamount", bankNotDrawamount);

            // A bank whose not-drawn amount equals the contract's not-drawn amount takes the whole
            // draw, with no rounding.
            if (notDrawAmount.compareTo(bankNotDrawamount) == 0) {
                loanBillEntryRow.set("e_shareamount", drawAmount);
                totalAmount = totalAmount.add(drawAmount);
                continue;
            }
            // Example: not-drawn 900, draw 100, ratio 0.111…; three banks with 300 each get 33.33,
            // the total is 99.99, and the rounding gap is 0.01.
            BigDecimal shareAmount = ratio.multiply(bankNotDrawamount).setScale(amtPrecision, RoundingMode.HALF_UP);
            loanBillEntryRow.set("e_shareamount", shareAmount);
            totalAmount = totalAmount.add(shareAmount);
        }
        // 大尾差处理
        BigDecimal subAmount = drawAmount.subtract(totalAmount);
        // The lead bank is the first row whose role is "MB". Without such a row, the rounding gap
        // stays unassigned.
        DynamicObject mbEntry = loanBillEntrys.stream().filter(o -> "MB".equals(o.getString("e_bankrole"))).findFirst().orElse(null);

        if (mbEntry != null) {
            BigDecimal mbAmount = mbEntry.getBigDecimal("e_notdrawamount");
            BigDecimal shareAmt = mbEntry.getBigDecimal("e_shareamount").add(subAmount);
            // The lead bank takes the gap when its not-drawn amount is positive and still exceeds
            // its new share. Example: 300 > 33.34, so it ends with 33.34. Otherwise the gap is
            // spread over the other banks.
            if (mbAmount.compareTo(BigDecimal.ZERO) > 0 && mbAmount.compareTo(shareAmt) > 0) {
                mbEntry.set("e_shareamount", shareAmt);
            } else {
                setScaleAmount(loanBillEntrys, subAmount);
            }
        }
    }

    // 大尾差分摊
    private void setScaleAmount(DynamicObjectCollection loanBillEntrys, BigDecimal subAmount) {
        // Spreads the gap over non-lead rows in order, giving each at most its remaining headroom
        // (not-drawn minus share). Whatever is left after the last row stays unassigned.
        for (DynamicObject loanBillEntry : loanBillEntrys) {
            if (EmptyUtil.isEmpty(subAmount)) {
                break;
            }
            // mb不参与分摊
            if ("MB".equals(loanBillEntry.getString("e_bankrole"))) {
                continue;
            }
            BigDecimal notAmount = loanBillEntry.getBigDecimal("e_notdrawamount");
            BigDecimal shareAmount = loanBillEntry.getBigDecimal("e_shareamount");
            BigDecimal eAmount = notAmount.subtract(shareAmount);

            // A zero or negative gap, or a row with enough headroom, takes the whole remaining
            // gap, and the loop stops.
            if (subAmount.compareTo(BigDecimal.ZERO) <= 0 || eAmount.compareTo(subAmount) >= 0) {
                loanBillEntry.set("e_shareamount", shareAmount.add(subAmount));
                break;
            } else {
                // Otherwise the row is filled up to its not-drawn amount and the rest carries on.
                // Example: gap 5 and headroom 3 add 3 to this row and carry 2 to the next.
                subAmount = subAmount.subtract(eAmount);
                loanBillEntry.set("e_shareamount", shareAmount.add(eAmount));
            }
        }
    }

}
