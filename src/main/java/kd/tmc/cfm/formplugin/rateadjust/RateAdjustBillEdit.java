/*
 * Form logic for editing a rate-adjustment bill: a header that points at a loan contract, and an
 * "entry" grid with one row per drawdown (loan bill) under that contract. Picking a contract (by
 * hand, or through the RATEADJUSTBILLEDIT_CONTRACTID custom parameter on a new bill) fills the
 * header from the contract and rebuilds the grid from audited, confirmed loan bills, including
 * each loan's last adjustment. After that, propertyChanged routes every edit. Header "after"
 * values are pushed down to the rows, and any change to a row's rate inputs recomputes that row's
 * afteradjustrate through CreateRateAdjustBill.getAfterAdjustRate. setLocked sets each row's
 * enabled cells after binding and after every rebuild.
 */
package kd.tmc.cfm.formplugin.rateadjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.AdjustEleEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.helper.CfmRateAdjustHelper;
import kd.tmc.cfm.common.helper.RateAdjustHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 利率调整单编辑界面插件
 */
public class RateAdjustBillEdit extends AbstractBasePlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    private static Log logger = LogFactory.getLog(RateAdjustBillEdit.class);
    /**
     * Maps each header "after" field to the entry field that syncAfterFieldToEntry overwrites on
     * every row. For example, afterinterestrate goes to afterlloanrate. A header field missing
     * from this map would give setValue a null field name.
     */
    private static final Map<String, String> headEntryFieldMap = new HashMap<>(16);

    static {
        headEntryFieldMap.put("afterinterestrate", "afterlloanrate");
        headEntryFieldMap.put("afterratesign", "afterlratesign");
        headEntryFieldMap.put("afterratefloatpoint", "afterlratefloatpoint");
        headEntryFieldMap.put("afterfloorrate", "afterlfloorrate");
        headEntryFieldMap.put("rateadjuststyle", "loanrateadjuststyle");
    }

    /**
     * The only loan-bill fields getLoanBills loads. Any field that initLoanHeadAndEntryVal,
     * setRowInfo or getAfterAdjustRate reads from those loaded bills has to be listed here.
     */
    private static final String[] drawProps = new String[]{"id", "billno", "loanrate", "ratesign", "startloanrate", "repaymentway", "ratefloatpoint", "drawamount", "notrepayamount", "settleintmode",
            "interestsettledplan", "interesttype", "rateresetdays", "rateadjuststyle", "loantype", "referencerate", "rateadjustcycletype", "rateadjustcycle", "currency", "issofrrate", "datasource", "floorrate"};

    /**
     * Base-data fields whose F7 lookup is filtered in beforeF7Select. The contract lookup and the
     * two reference-rate lookups get different filters.
     */
    private static String[] beforeF7_PROPS = new String[]{"loancontractbill", "afterrefrate", "afterlrefrate"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entry = getView().getControl("entry");
        entry.addHyperClickListener(this);
        // The null check lets this plugin serve bill variants whose layout lacks one of these
        // controls.
        for (String prop : beforeF7_PROPS) {
			BasedataEdit control = getControl(prop);
			if (control != null) {
				control.addBeforeF7SelectListener(this);
			}
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is used, so a batch change that touches several
        // rows at once is handled as a change to the first row only.
        Object newVal = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String propName = e.getProperty().getName();
        switch (propName) {
            case "loancontractbill":
                // 合同变更，初始化表头和分录信息
                this.initLoanHeadAndEntryVal();
                break;
            case "lisadjust":
                // 是否调整, 调整要素不同的初始化规则也不同
                this.setRowInfo(rowIndex, newVal);
                break;
            case "adjustele":
                // 调整要素变化, 分录重新初始化并重置结息方式
                this.initLoanHeadAndEntryVal();
                // The rows are rebuilt before resetSettlement. Its writes to settleintmode and
                // interestsettledplan then fire their own cases, so those cases see the new rows.
                this.resetSettlement();
                break;
            case "afterinterestrate":
            case "afterratesign":
            case "afterratefloatpoint":
            case "rateadjuststyle":
            case "afterfloorrate":
                // 表头调整后字段同步到分录对应的调整后字段
                this.syncAfterFieldToEntry(propName, newVal);
                break;
            case "settleintmode":
                // 结息方式变化→分录调整后结息方式
                this.headSettleIntModeEvt(newVal);
                break;
            case "interestsettledplan":
                // 结息规则变化→分录调整后结息规则
                this.interestSettledPlanEvt(newVal);
                break;
            case "afterrefrate":
                // 参考利率→分录参考利率、调整后参考利率、调整后利率
                this.afterRefRateEvt(newVal);
                break;
            case "lsettleintmode":
                this.settleIntModeEvt(rowIndex, newVal);
                break;
            case "afterlloanrate":
            case "afterlratesign":
            case "afterlrefrate":
            case "afterlratefloatpoint":
            case "afterlfloorrate":
                // 调整利率相关字段变化设置调整后利率
                this.setAfterAdjustRate(rowIndex);
                break;
            case "ladjusteffectdate":
                // 分录调整日期变化，设置调整后利率和利率调整日期
                setAfterAdjustRate(rowIndex);
                // The date is read back from the model instead of using newVal, and it is copied
                // to lrateadjustdate on every edit. The header path in setRateAdjustDate copies it
                // only for cycle-adjusted loans.
                Date adjustEffectDate = (Date) this.getModel().getValue("ladjusteffectdate", rowIndex);
                getModel().setValue("lrateadjustdate", adjustEffectDate, rowIndex);
                break;
            case "adjusteffectdate":
                // 表头调整日期变化，重算调整后利率并同步分录日期
                this.setAfterAdjustRate();
                this.setRateAdjustDate((Date) newVal);
                break;
            case "issofrrate":
                // 表头是否sofr利率变化，设置表头调整后下限利率，并同步到分录是否sofr利率
                DynamicObject contractBill = (DynamicObject) getModel().getValue("loancontractbill");
                // A null new value counts as "not SOFR". The header floor rate then falls back to
                // the contract's floorrate, or zero while no contract is chosen.
                boolean isSofrRate = Objects.nonNull(newVal) && (boolean) newVal;
                BigDecimal afterFloorRateDef = isSofrRate || Objects.isNull(contractBill) ? BigDecimal.ZERO : contractBill.getBigDecimal("floorrate");
                // The floor rate is written without a change event, so the afterfloorrate case
                // does not copy it to the rows. The lissofrrate writes that follow give each row
                // its own default instead: zero for SOFR, otherwise that row's lfloorrate.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "afterfloorrate", afterFloorRateDef);
                afterRateAdjustKeyValEvt("lissofrrate", newVal);
                break;
            case "afterrateadjustkey":
                // 表头调整后利率重定关键字→分录调整后利率重定关键字
                afterRateAdjustKeyValEvt("afterlrateadjustkey", newVal);
                break;
            case "afterrateadjustval":
                // 表头调整后利率重定关键字值→分录调整后利率重定关键字值
                afterRateAdjustKeyValEvt("afterlrateadjustval", newVal);
                break;
            case "lissofrrate":
                // 分录是否sofr利率变化，设置分录调整后下限利率
                DynamicObject rowInfo = getModel().getEntryRowEntity("entry", rowIndex);
                BigDecimal afterLFloorRateDef = (Objects.nonNull(newVal) && (boolean) newVal) ? BigDecimal.ZERO : rowInfo.getBigDecimal("lfloorrate");
                getModel().setValue("afterlfloorrate", afterLFloorRateDef, rowIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object contractId = formShowParameter.getCustomParam("RATEADJUSTBILLEDIT_CONTRACTID");
        // The contract id arrives only when another page opens this bill for a given contract. The
        // contract is set without a data-changed event, and the header and rows are then filled
        // directly, followed by today's date as the effective date.
        if (EmptyUtil.isNoEmpty(contractId)) {
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "loancontractbill", contractId);
            this.initLoanHeadAndEntryVal();
            this.initLoanEffectDateVal();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setLocked();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        if (StringUtils.equals(key, "loancontractbill")) {
            // 合同状态及单据状态
            QFilter qFilter = new QFilter("contractstatus", "=", LoanContractStatusEnum.EXECUTING.getValue());
            qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));

            // 结算中心单据只能引用结算中心的合同，其余单据按业务类型、数据源过滤且只能引用非结算中心的合同
            String formId = ((BillView) this.getView()).getFormId();
            // The bill's form id selects the filter family. The settlement-centre variant allows
            // only settlement-centre contracts, and every other variant excludes them.
            if (StringUtils.equals("ifm_rateadjustbill", formId)) {
                qFilter.and(new QFilter("creditortype", "=", CreditorTypeEnum.SETTLECENTER.getValue()));
            } else {
                String bizType = (String) this.getView().getFormShowParameter().getCustomParam("biztype");
                if (EmptyUtil.isNoEmpty(bizType)) {
                    // The custom param is a comma-separated list of loan types. For example, "a,b"
                    // becomes the filter loantype in (a, b). An empty param adds no loan-type
                    // condition.
                    String[] bizTypes = bizType.split(",");
                    if (EmptyUtil.isNoEmpty(bizTypes)) {
                        qFilter.and(new QFilter("loantype", "in", bizTypes));
                    }
                }
                qFilter.and(new QFilter("datasource", "=", getDataSource()));
                qFilter.and(new QFilter("creditortype", "!=", CreditorTypeEnum.SETTLECENTER.getValue()));
            }

            // 债券不过滤，其余只有利率类型为浮动利率、协议定价才能被筛选出来
            if (!StringUtils.equals("cfm_rateadjustbill_bond", formId)) {
                QFilter floatFilter = new QFilter("interesttype", "=", InterestTypeEnum.FLOAT.getValue());
                QFilter agreeFilter = new QFilter("interesttype", "=", InterestTypeEnum.AGREE.getValue());
                QFilter interestTypeFilter = floatFilter.or(agreeFilter);
                qFilter.and(interestTypeFilter);
            }

            // 排除已存在未审核利率调整单的合同
            QFilter adjustFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
            // Loads every cfm_rateadjustbill whose billstatus is not audited. The contracts of
            // those bills are then left out of the lookup, so a contract cannot sit on two open
            // adjustment bills at once.
            DynamicObject[] rateAdjustBills = TmcDataServiceHelper.load("cfm_rateadjustbill", "id,loancontractbill", new QFilter[]{adjustFilter});
            if (EmptyUtil.isNoEmpty(rateAdjustBills)) {
                List<Object> contractIds = new ArrayList<>(10);
                for (DynamicObject rateAdjustBill : rateAdjustBills) {
                    DynamicObject loanContractBill = rateAdjustBill.getDynamicObject("loancontractbill");
                    if (EmptyUtil.isNoEmpty(loanContractBill)) {
                        contractIds.add(loanContractBill.getPkValue());
                    }
                }
                // A contract referenced by several open bills appears several times in the list.
                // The "not in" condition gives the same result either way.
                qFilter.and(new QFilter("id", "not in", contractIds));
            }
            this.setContractMainOrgQFilter(qFilter, formId);

            logger.info("合同F7的过滤条件为qFilter: " + qFilter.toString());
            sp.getListFilterParameter().setFilter(qFilter);
        } else if (StringUtils.equals("afterrefrate", key) || StringUtils.equals("afterlrefrate", key)) {
            // The reference-rate lookups are narrowed to the header currency. With no currency
            // set, the Optional is empty and the list is left unfiltered.
            Optional.ofNullable((DynamicObject) this.getModel().getValue("currency"))
                    .map(r -> r.getLong("id")).ifPresent(id -> {
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("currency", "=", id));
            });
        }
    }

    /**
     * 合同F7按主业务组织权限追加过滤条件
     */
    void setContractMainOrgQFilter(QFilter qFilter, String formId) {
        String appId = this.getView().getFormShowParameter().getAppId();
        // Chooses the contract entity used for the main-organisation permission check by the
        // form-id prefix. For example, cim_rateadjustbill checks cim_invest_contract,
        // ifm_rateadjustbill checks ifm_loancontractbill, and every other form, including
        // cfm_rateadjustbill_bond, checks cfm_loancontractbill.
        String entityNumber = "cfm_loancontractbill";
        if (formId.startsWith("cim_")) {
            entityNumber = "cim_invest_contract";
        } else if (formId.startsWith("ifm_")) {
            entityNumber = "ifm_loancontractbill";
        }
        QFilter mainOrgFilter = TmcOrgDataHelper.getOtherBillAuthMainOrgFilter(appId, this.getModel().getDataEntityType().getName(), entityNumber);
        qFilter.and(mainOrgFilter);
    }

    /**
     * Maps the form id to the contract datasource used in the lookup filter. Any form not named
     * here, including cfm_rateadjustbill, gets "cfm".
     */
    private String getDataSource() {
        String dataSource = "cfm";
        String formId = ((BillView) this.getView()).getFormId();
        if (StringUtils.equals("cim_rateadjustbill", formId)) {
            dataSource = "invest";
        } else if (StringUtils.equals("ifm_rateadjustbill", formId)) {
            dataSource = "ifm";
        } else if (StringUtils.equals("cfm_rateadjustbill_bond", formId)) {
            dataSource = "bond";
        }
        return dataSource;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();
        // A negative row index means the click did not land on a grid row. Only the loan-bill link
        // cell opens anything.
        if (rowIndex > -1 && StringUtils.equals(key, "ldrawbill")) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entry", rowIndex);
            DynamicObject ldrawBill = entryRowEntity.getDynamicObject("ldrawbill");
            if (EmptyUtil.isEmpty(ldrawBill)) {
                this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "RateAdjustBillEdit_1", "tmc-cfm-formplugin", new Object[0]));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            // The loan bill opens in a new main tab, using the form id that the helper derives
            // from this view.
            showParameter.setFormId(CfmRateAdjustHelper.getFormEntityFromRateAdjustBill(this.getView()));
            showParameter.setPkId(ldrawBill.getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    private void setRowInfo(int rowIndex, Object newVal) {
        DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", rowIndex);
        DynamicObject loanBill = rowInfo.getDynamicObject("ldrawbill");
        // 调整要素为借款单的时候
        if (AdjustEleEnum.ADJUSTLOAN.getValue().equals(getModel().getValue("adjustele"))) {
            // setDefaultVal acts only when the row is switched off, restoring the row's original
            // values. Switching it on keeps the current after-values.
            this.setDefaultVal(loanBill, rowInfo, rowIndex, (boolean) newVal);
            // The rate-reset date is editable only for a row that is being adjusted and whose
            // loan, or the header when converting to floating, uses cycle adjustment.
            this.getView().setEnable(checkAdjustStyle(loanBill) && (boolean) newVal, rowIndex, "lrateadjustdate");
            // 结息方式为“按固定频率结息”
            boolean isGdpljx = SettleIntModeEnum.isGdpljx(rowInfo.getString("lsettleintmode"));
            // 借款单利率类型
            String interestType = loanBill.getString("interesttype");
            // 利率& 基本利率
            BigDecimal startInterestRate = loanBill.getBigDecimal("startloanrate");
            BigDecimal loanRate = loanBill.getBigDecimal("loanrate");

            // A zero-rate loan is a fixed or agreed loan whose start rate and current rate are
            // both zero. For example, a fixed loan at 0 and 0 gives true, while a floating loan at
            // 0 gives false. Only such loans can have their settle mode or interest plan edited.
            boolean is0Rate = (InterestTypeEnum.isFixed(interestType) || InterestTypeEnum.isAgree(interestType))
                    && 0 == startInterestRate.compareTo(BigDecimal.ZERO) && 0 == loanRate.compareTo(BigDecimal.ZERO);
            this.getView().setEnable((boolean) newVal && is0Rate && isGdpljx, rowIndex, "linterestsettledplan");
            // 还款方式为自定义还款
            boolean isZdyhk = RepaymentWayEnum.isZdyhk(loanBill.getString("repaymentway"));
            this.getView().setEnable((boolean) newVal && is0Rate && isZdyhk, rowIndex, "lsettleintmode");
            // 设置调整后利率值
            setAfterAdjustRate(rowIndex);
        } else {
            // 调整要素为合同的时候
            this.setDefaultVal(loanBill, rowInfo, rowIndex, (boolean) newVal);
            // At contract level, switching a row on takes the header afterinterestrate. Switching
            // it off is handled by setDefaultVal above, which restores the row's own lloanrate.
            if ((boolean) newVal) {
                // 调整后分录利率取调整后表头利率
                getModel().setValue("afterlloanrate", getModel().getValue("afterinterestrate"), rowIndex);
            }
        }
    }

    /**
     * 借款单调整状态为不调整时，带出借款单原始值到借款单调整后字段
     */
    private void setDefaultVal(DynamicObject loanBill, DynamicObject rowInfo, int rowIndex, boolean isAdjust) {
        // These setValue calls fire propertyChanged themselves, so the order matters. The
        // lissofrrate write can set afterlfloorrate to zero for a SOFR loan. The final
        // afterlfloorrate write then puts the row's original lfloorrate back, and that value wins.
        if (!isAdjust) {
            getModel().setValue("afterlloanrate", rowInfo.get("lloanrate"), rowIndex);
            getModel().setValue("afterlratesign", rowInfo.get("lratesign"), rowIndex);
            getModel().setValue("afterlratefloatpoint", rowInfo.get("lratefloatpoint"), rowIndex);
            getModel().setValue("afterlrefrate", rowInfo.get("lrefrate"), rowIndex);
            getModel().setValue("afterlrateadjustkey", rowInfo.get("lrateadjustkey"), rowIndex);
            getModel().setValue("afterlrateadjustval", rowInfo.get("lrateadjustval"), rowIndex);
            getModel().setValue("lsettleintmode", loanBill.getString("settleintmode"), rowIndex);
            getModel().setValue("linterestsettledplan", loanBill.get("interestsettledplan"), rowIndex);
            getModel().setValue("lissofrrate", loanBill.get("issofrrate"), rowIndex);
            getModel().setValue("afterlfloorrate", rowInfo.get("lfloorrate"), rowIndex);
            // The rate-reset date is reset to the header date only for cycle-adjusted loans. Other
            // rows keep whatever lrateadjustdate they had.
            if (checkAdjustStyle(loanBill)) {
                Date adjustEffectDate = (Date) getModel().getValue("adjusteffectdate");
                getModel().setValue("lrateadjustdate", adjustEffectDate, rowIndex);
            }
        }
    }

    /**
     * adjusteffectdate
     * 调整日期默认当前日期
     */
    private void initLoanEffectDateVal() {
        // The date is written without a data-changed event, so the adjusteffectdate case does not
        // run on a new bill. The rows keep the dates built for them from each loan's history.
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "adjusteffectdate", DateUtils.getCurrentDate());
    }

    /**
     * 表头：取合同表头信息带出默认值
     * 分录：根据合同查询已审核、已确认的借款单，带出其相关信息，并调用 CreateRateAdjustBill.getAfterAdjustRate() 计算调整后利率
     */
    private void initLoanHeadAndEntryVal() {
        // 1. 表头字段赋值
        DynamicObject contractBill = (DynamicObject) getModel().getValue("loancontractbill");
        // With no contract, the method returns before anything is touched, including the existing
        // rows.
        if (EmptyUtil.isEmpty(contractBill)) {
            return;
        }
        //生产单元
        getModel().setValue("productfactory", contractBill.getLong("productfactory.id"));
        //合同信息带出表头字段
        getModel().setValue("org", contractBill.getDynamicObject("org"));
        // 债券单据不带出债权单位
        String formId = ((BillView) this.getView()).getFormId();
        if (!StringUtils.equals("cfm_rateadjustbill_bond", formId)) {
            getModel().setValue("creditorg", contractBill.getDynamicObject("creditorg"));
        }
        getModel().setValue("creditortype", contractBill.getString("creditortype"));
        getModel().setValue("interestrate", contractBill.getBigDecimal("interestrate"));
        // A floating contract leaves afterinterestrate unchanged. Every other interest type starts
        // with the contract rate, so before and after are equal until the user edits one.
        if (!InterestTypeEnum.isFloat(contractBill.getString("interesttype"))) {
            // 合同利率类型为非浮动利率时，调整后利率默认为合同利率
            getModel().setValue("afterinterestrate", contractBill.getBigDecimal("interestrate"));
        }
        getModel().setValue("refrate", Long.valueOf(contractBill.getLong("referencerate.id")));
        // The reference rate is set silently to avoid the afterrefrate case. That case would
        // rewrite every row's reference rate and recompute rows that the code below is about to
        // delete and rebuild.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "afterrefrate", contractBill.getLong("referencerate.id"));
        getModel().setValue("rateadjustkey", contractBill.getString("rateadjustcycletype"));
        getModel().setValue("rateadjustval", contractBill.getInt("rateadjustcycle"));
        getModel().setValue("afterrateadjustkey", contractBill.getString("rateadjustcycletype"));
        getModel().setValue("afterrateadjustval", contractBill.getInt("rateadjustcycle"));
        getModel().setValue("ratesign", contractBill.getString("ratesign"));
        getModel().setValue("ratefloatpoint", contractBill.getBigDecimal("ratefloatpoint"));
        getModel().setValue("afterratesign", contractBill.getString("ratesign"));
        // The sign is carried over from the contract, but the float point starts at zero.
        getModel().setValue("afterratefloatpoint", 0);
        getModel().setValue("currency", contractBill.getDynamicObject("currency"));
        getModel().setValue("amount", contractBill.getBigDecimal("amount"));
        getModel().setValue("drawamount", contractBill.getBigDecimal("drawamount"));
        getModel().setValue("notrepayamount", contractBill.getBigDecimal("notrepayamount"));
        getModel().setValue("repaymentway", contractBill.getString("repaymentway"));
        getModel().setValue("beforeinteresttype", contractBill.getString("interesttype"));
        //合同利率下限表头调整后
        getModel().setValue("afterfloorrate", contractBill.getBigDecimal("floorrate"));

        // 2. 子单据体字段赋值 --> 因为调整要素可以切换，所以这边每次先清空分录再赋值
        this.getModel().deleteEntryData("entry");
        DynamicObject[] loanBills = getLoanBills(contractBill);
        if (EmptyUtil.isEmpty(loanBills)) {
            return;
        }
        // Per loan id, this holds the latest earlier adjustment. The loop reads its adjustdate,
        // ratesign, ratefloatpoint, referencerate, loanrate and an optional floorrate. Loans with
        // no entry keep the values from their own loan bill.
        Map<Long, Map<String, Object>> loanIdAdjustInfoMap = RateAdjustHelper.getLoanIdAdjustInfoMap(loanBills);
        boolean isAdjustToFloat = (boolean) getModel().getValue("isadjusttofloat");
        TableValueSetter vs = this.getTVS();
        for (DynamicObject loanBill : loanBills) {
            Date adjustDate = new Date();
            long loanId = loanBill.getLong("id");
            String rateSign = loanBill.getString("ratesign");
            BigDecimal rateFloatPoint = loanBill.getBigDecimal("ratefloatpoint");
            DynamicObject referenceRate = loanBill.getDynamicObject("referencerate");
            BigDecimal floorRate = loanBill.getBigDecimal("floorrate");
            String afterRateSign = rateSign;
            BigDecimal afterRateFloatPoint = rateFloatPoint;
            DynamicObject afterRefRate = referenceRate;
            BigDecimal afterFloorRate = floorRate;
            String rateAdjustCycleType = loanBill.getString("rateadjustcycletype");
            int rateAdjustCycle = loanBill.getInt("rateadjustcycle");
            BigDecimal beforeLoanRate = loanBill.getBigDecimal("loanrate");
            BigDecimal afterLoanRate = beforeLoanRate;
            if (EmptyUtil.isNoEmpty(loanIdAdjustInfoMap.get(loanId))) {
                Map<String, Object> adjustInfoMap = loanIdAdjustInfoMap.get(loanId);
                // A new adjustment takes effect the day after the last one. For example, a last
                // adjustdate of day N gives this row day N+1.
                adjustDate = DateUtils.getNextDay((Date) adjustInfoMap.get("adjustdate"), 1);
                afterRateSign = adjustInfoMap.get("ratesign").toString();
                afterRateFloatPoint = (BigDecimal) adjustInfoMap.get("ratefloatpoint");
                referenceRate = (DynamicObject) adjustInfoMap.get("referencerate");
                afterLoanRate = (BigDecimal) adjustInfoMap.get("loanrate");
                // A previous adjustment without a floorrate key gives a floor rate of zero, not
                // the loan's own floor rate.
                afterFloorRate = adjustInfoMap.containsKey("floorrate") ? (BigDecimal) adjustInfoMap.get("floorrate") : BigDecimal.ZERO;
            }

            DynamicObject interestSettledPlan = loanBill.getDynamicObject("interestsettledplan");
            // The row's afteradjustrate is computed once here from the same after-values placed in
            // the row. Later edits recompute it through setAfterAdjustRate(int).
            BigDecimal afterAdjustRate = CreateRateAdjustBill.getAfterAdjustRate(loanBill, afterLoanRate, adjustDate,
                    referenceRate, afterRateSign, afterRateFloatPoint, isAdjustToFloat, afterFloorRate);

            // The values must stay in exactly the order of the fields added in getTVS, which has
            // 26 columns. Both lloanrate and afterlloanrate start as afterLoanRate, so a new row
            // shows no difference until it is edited.
            vs.addRow(new Object[]{
                    loanId,                                         //借款单
                    loanBill.getBigDecimal("drawamount"),//借据金额
                    loanBill.getBigDecimal("notrepayamount"), //未还本金
                    loanBill.getDynamicObject("currency").getLong("id"),//币种
                    true,//是否调整 默认是
                    adjustDate, //调整日期
                    afterLoanRate, //原利率
                    afterLoanRate, //调整后利率
                    afterRateSign,     //原利率加减
                    afterRateFloatPoint, //原利率浮动点
                    afterRateSign,     //调整后利率加减
                    afterRateFloatPoint, //调整后利率浮动点
                    afterFloorRate,       //原下限利率
                    afterFloorRate,    //调整后下限利率
                    EmptyUtil.isNoEmpty(referenceRate) ? referenceRate.getLong("id") : null,          //原参考利率
                    EmptyUtil.isNoEmpty(referenceRate) ? referenceRate.getLong("id") : null,          //调整后参考利率
                    loanBill.getBoolean("issofrrate"),        //是否sofr利率
                    loanBill.getString("rateadjuststyle"),    //利率调整方式
                    rateAdjustCycleType,                                 //原利率重定关键字
                    rateAdjustCycle,                                     //原利率重定关键字值
                    rateAdjustCycleType,                                 //调整后利率重定关键字
                    rateAdjustCycle,                                     //调整后利率重定关键字值
                    loanBill.getString("settleintmode"),      //调整后结息方式
                    EmptyUtil.isNoEmpty(interestSettledPlan) ? interestSettledPlan.getPkValue() : null, //调整后结息规则
                    checkAdjustStyle(loanBill) ? adjustDate : null,      //利率调整日期
                    afterAdjustRate
            });
        }
        // Rows are created in bulk between beginInit and endInit, and updateView then makes the
        // grid show them. Per-row enabled states are applied afterwards by setLocked, because the
        // rows did not exist before.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.batchCreateNewEntryRow("entry", vs);
        model.endInit();
        this.getView().updateView("entry");

        this.setLocked();
    }

    private void setLocked() {
        // Runs after data binding and after each rebuild, and sets three cells per row by row
        // index. It assumes every row has an ldrawbill.
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            boolean isAdjust = entry.getBoolean("lisadjust");
            boolean isGdpljx = SettleIntModeEnum.isGdpljx(entry.getString("lsettleintmode"));
            DynamicObject loanBill = entry.getDynamicObject("ldrawbill");
            String interestType = loanBill.getString("interesttype");
            BigDecimal startInterestRate = loanBill.getBigDecimal("startloanrate");
            BigDecimal loanRate = loanBill.getBigDecimal("loanrate");
            boolean is0Rate = (InterestTypeEnum.isFixed(interestType) || InterestTypeEnum.isAgree(interestType))
                    && 0 == startInterestRate.compareTo(BigDecimal.ZERO) && 0 == loanRate.compareTo(BigDecimal.ZERO);
            this.getView().setEnable(isAdjust && is0Rate && isGdpljx, i, "linterestsettledplan");
            boolean isZdyhk = RepaymentWayEnum.isZdyhk(loanBill.getString("repaymentway"));
            this.getView().setEnable(isAdjust && is0Rate && isZdyhk, i, "lsettleintmode");
            // Unlike setRowInfo, this enables lrateadjustdate by adjustment style alone, whether
            // or not the row is marked for adjustment.
            boolean isEnable = checkAdjustStyle(loanBill);
            this.getView().setEnable(isEnable, i, "lrateadjustdate");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Before an unaudit, the current bill's form id is placed in the operation options under
        // RATEADJUSTBILL_FORMID for the operation side to read.
        if (StringUtils.equals("unaudit", operateKey)) {
            // 反审核时传递当前操作的单据formId
            formOperate.getOption().setVariableValue("RATEADJUSTBILL_FORMID", CfmRateAdjustHelper.getFormIdFromView(this.getView()));
        }
    }

    /**
     * 分录-结息方式事件
     */
    private void settleIntModeEvt(int rowIndex, Object newVal) {
        // A cleared settle mode changes nothing. Fixed-frequency settlement unlocks the interest
        // plan, and any other mode locks it. Settling interest with principal also clears the
        // plan.
        if (EmptyUtil.isNoEmpty(newVal)) {
            // 调整后结息为按固定频率结息时，调整后结息规则可录入；为利随本清时清空结息规则
            this.getView().setEnable(SettleIntModeEnum.isGdpljx(newVal.toString()), rowIndex, "linterestsettledplan");
            if (SettleIntModeEnum.isLsbq(newVal.toString())) {
                getModel().setValue("linterestsettledplan", null, rowIndex);
            }
        }
    }

    /**
     * 调整要素变化时 结息方式初始化为按固定频率结息，结息规则清空
     */
    private void resetSettlement() {
        // Both writes fire their own propertyChanged cases. At contract level, the new settle mode
        // then reaches the zero-rate, custom-repayment rows, and the plan is cleared at the
        // header.
        this.getModel().setValue("settleintmode", SettleIntModeEnum.gdpljx.getValue());
        this.getModel().setValue("interestsettledplan", null);
    }

    /**
     * 调整要素为合同时，表头调整后字段同步到分录对应字段
     */
    private void syncAfterFieldToEntry(String propName, Object newVal) {
        // Sync happens only when the adjustment element is the contract. It overwrites every row,
        // including rows not marked for adjustment. Writing afterlloanrate, for instance, fires
        // that row's afterlloanrate case and recomputes its afteradjustrate.
        if (AdjustEleEnum.ADJUSTCONTRACT.getValue().equals(getModel().getValue("adjustele"))) {
            int entryRowCount = getModel().getEntryRowCount("entry");
            for (int i = 0; i < entryRowCount; i++) {
                getModel().setValue(headEntryFieldMap.get(propName), newVal, i);
            }
        }
    }

    /**
     * 表头参考利率
     * 默认值 分录中参考利率赋值
     */
    private void afterRefRateEvt(Object newVal) {
        // When converting to floating, the original reference rate at the header and on each row
        // is replaced too, not only the after value.
        boolean isAdjustToFloat = (boolean) getModel().getValue("isadjusttofloat");
        if (isAdjustToFloat) {
            getModel().setValue("refrate", newVal);
        }
        int entryRowCount = getModel().getEntryRowCount("entry");
        for (int i = 0; i < entryRowCount; i++) {
            getModel().setValue("afterlrefrate", newVal, i);
            if (isAdjustToFloat) {
                getModel().setValue("lrefrate", newVal, i);
            }
        }
        // Each afterlrefrate write has already fired a per-row recompute. This final pass runs
        // once more after the lrefrate values are also in place.
        setAfterAdjustRate();
    }

    /**
     * 设置调整后利率
     */
    private void setAfterAdjustRate() {
        int entryRowCount = getModel().getEntryRowCount("entry");
        for (int i = 0; i < entryRowCount; i++) {
            setAfterAdjustRate(i);
        }
    }

    private void setRateAdjustDate(Date adjustEffectDate) {
        int entryRowCount = getModel().getEntryRowCount("entry");
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject loanBill = (DynamicObject) getModel().getValue("ldrawbill", i);
            // The rate-reset date follows the header date only for cycle-adjusted loans, while
            // ladjusteffectdate is copied to every row.
            if (checkAdjustStyle(loanBill)) {
                getModel().setValue("lrateadjustdate", adjustEffectDate, i);
            }
            // 同步分录调整日期
            getModel().setValue("ladjusteffectdate", adjustEffectDate, i);
        }
    }

    /**
     * 表头调整后结息方式
     */
    private void headSettleIntModeEvt(Object newVal) {
        if (AdjustEleEnum.ADJUSTCONTRACT.getValue().equals(getModel().getValue("adjustele"))) {
            int entryRowCount = getModel().getEntryRowCount("entry");
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject loanBill = (DynamicObject) getModel().getValue("ldrawbill", i);
                // Here "zero rate" checks only the start rate and current rate, without the
                // interest-type test that setRowInfo and setLocked apply.
                boolean is0Rate = 0 == loanBill.getBigDecimal("startloanrate").compareTo(BigDecimal.ZERO)
                        && 0 == loanBill.getBigDecimal("loanrate").compareTo(BigDecimal.ZERO);
                if (is0Rate) {
                    if (RepaymentWayEnum.isZdyhk(loanBill.getString("repaymentway"))) {
                        getModel().setValue("lsettleintmode", newVal, i);
                    }
                }
            }
            // Clearing the header plan fires the interestsettledplan case, which pushes null into
            // the interest plan of the matching rows.
            getModel().setValue("interestsettledplan", null);
        }
    }

    /**
     * 调整后结息规则
     */
    private void interestSettledPlanEvt(Object newVal) {
        if (AdjustEleEnum.ADJUSTCONTRACT.getValue().equals(getModel().getValue("adjustele"))) {
            int entryRowCount = getModel().getEntryRowCount("entry");
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject loanBill = (DynamicObject) getModel().getValue("ldrawbill", i);
                String settleintMode = (String) getModel().getValue("lsettleintmode", i);
                // A row receives the header plan only if its loan is zero-rate and either the loan
                // itself settles at a fixed frequency, or the loan uses custom repayment and the
                // row's current settle mode is fixed frequency. For example, custom repayment with
                // the row switched to fixed frequency qualifies.
                boolean is0Rate = 0 == loanBill.getBigDecimal("startloanrate").compareTo(BigDecimal.ZERO)
                        && 0 == loanBill.getBigDecimal("loanrate").compareTo(BigDecimal.ZERO);
                // repaymentway=zdyhk and settleintmode=gdpljx
                boolean isZdyhk = RepaymentWayEnum.isZdyhk(loanBill.getString("repaymentway"));
                boolean isGdpljx = SettleIntModeEnum.isGdpljx(loanBill.getString("settleintmode"));
                boolean isZdyhkAndGdpljx = isZdyhk && SettleIntModeEnum.isGdpljx(settleintMode);
                if (is0Rate && (isGdpljx || isZdyhkAndGdpljx)) {
                    getModel().setValue("linterestsettledplan", newVal, i);
                }
            }
        }
    }

    /**
     * Copies one header value to the same field on every row, whatever the adjustment element.
     */
    private void afterRateAdjustKeyValEvt(String prop, Object newVal) {
        int entryRowCount = getModel().getEntryRowCount("entry");
        for (int i = 0; i < entryRowCount; i++) {
            getModel().setValue(prop, newVal, i);
        }
    }

    /**
     * 设置调整后的利率
     * 调整时根据分录的调整后利率、调整日期等调用 CreateRateAdjustBill.getAfterAdjustRate() 重新计算；
     * 不调整时取借款单当前已生效的最新利率
     */
    private void setAfterAdjustRate(int rowIndex) {
        // lisadjust is read and cast before the loan check, so it must hold a boolean for every
        // row index passed in.
        boolean isAdjust = (boolean) getModel().getValue("lisadjust", rowIndex);
        DynamicObject loanBill = (DynamicObject) getModel().getValue("ldrawbill", rowIndex);
        if (EmptyUtil.isEmpty(loanBill)) {
            return;
        }
        // 是否调整
        if (isAdjust) {
            // Every input comes from the row's current "after" fields, plus the header's
            // isadjusttofloat. The result is the same calculation as in initLoanHeadAndEntryVal,
            // but with edited values.
            BigDecimal afterLoanRate = (BigDecimal) getModel().getValue("afterlloanrate", rowIndex);
            Date adjustEffectDate = (Date) getModel().getValue("ladjusteffectdate", rowIndex);
            DynamicObject afterRefRate = (DynamicObject) getModel().getValue("afterlrefrate", rowIndex);
            String afterRateSign = (String) getModel().getValue("afterlratesign", rowIndex);
            BigDecimal afterRateFloatPoint = (BigDecimal) getModel().getValue("afterlratefloatpoint", rowIndex);
            boolean isAdjustToFloat = (boolean) getModel().getValue("isadjusttofloat");
            BigDecimal afterFloorRate = (BigDecimal) getModel().getValue("afterlfloorrate", rowIndex);
            BigDecimal afterAdjustRate = CreateRateAdjustBill.getAfterAdjustRate(loanBill, afterLoanRate, adjustEffectDate,
                    afterRefRate, afterRateSign, afterRateFloatPoint, isAdjustToFloat, afterFloorRate);
            getModel().setValue("afteradjustrate", afterAdjustRate, rowIndex);
        } else {
            // A row not being adjusted shows the loan's rate in force today. The query returns one
            // record per rate-adjustment entry whose effective date is today or earlier.
            QFilter qfilter = new QFilter("id", "=", loanBill.getLong("id"))
                    .and("rateadjust_entry.ra_effectdate", "<=", DateUtils.getCurrentDate());
            DynamicObjectCollection queryDatas = QueryServiceHelper.query("cfm_loanbill",
                    "id,rateadjust_entry.ra_effectdate,rateadjust_entry.ra_yearrate", qfilter.toArray());
            //取生效日期最晚的利率
            Map<Long, DynamicObject> idObjMap = queryDatas.stream().collect(Collectors.toMap(o -> o.getLong("id"),
                    Function.identity(), (a, b) -> a.getDate("rateadjust_entry.ra_effectdate").compareTo(b.getDate("rateadjust_entry.ra_effectdate")) >= 0 ? a : b));
            DynamicObject rateObj = idObjMap.get(loanBill.getLong("id"));
            if (EmptyUtil.isNoEmpty(rateObj)) {
                getModel().setValue("afteradjustrate", rateObj.getBigDecimal("rateadjust_entry.ra_yearrate"), rowIndex);
            } else {
                // A loan with no entry effective yet shows zero.
                getModel().setValue("afteradjustrate", 0, rowIndex);
            }
        }
    }

    /**
     * 判断利率调整方式是否为周期调整：调整为浮动利率时看表头利率调整方式，或借款单利率调整方式为周期调整
     */
    private boolean checkAdjustStyle(DynamicObject loanBill) {
        // Cycle adjustment counts if the header converts to floating with a cycle style, or if the
        // loan's own style is cycle. Either one is enough.
        boolean isAdjustToFloat = (boolean) getModel().getValue("isadjusttofloat");
        String rateAdjustStyle = (String) getModel().getValue("rateadjuststyle");
        return (isAdjustToFloat && RateAdjustStyleEnum.isCycle(rateAdjustStyle)) || RateAdjustStyleEnum.isCycle(loanBill.getString("rateadjuststyle"));
    }

    /**
     * Field order here fixes the column order of every row array built in initLoanHeadAndEntryVal.
     * Adding a field means adding a value at the same position there.
     */
    private TableValueSetter getTVS() {
        TableValueSetter vs = new TableValueSetter();
        vs.addField("ldrawbill")
                .addField("ldrawamount")
                .addField("lnotrepayamount")
                .addField("loancurrency")
                .addField("lisadjust")
                .addField("ladjusteffectdate")
                .addField("lloanrate")
                .addField("afterlloanrate")
                .addField("lratesign")
                .addField("lratefloatpoint")
                .addField("afterlratesign")
                .addField("afterlratefloatpoint")
                .addField("lfloorrate")
                .addField("afterlfloorrate")
                .addField("lrefrate")
                .addField("afterlrefrate")
                .addField("lissofrrate")
                .addField("loanrateadjuststyle")
                .addField("lrateadjustkey")
                .addField("lrateadjustval")
                .addField("afterlrateadjustkey")
                .addField("afterlrateadjustval")
                .addField("lsettleintmode")
                .addField("linterestsettledplan")
                .addField("lrateadjustdate")
                .addField("afteradjustrate");
        return vs;
    }

    /**
     * 获取借款单数据
     */
    private DynamicObject[] getLoanBills(DynamicObject contractBill) {
        // A loan bill qualifies if it was generated from this contract, is audited, is not a
        // close-out draw, and is confirmed. Bills that fail any of these get no row.
        QFilter qFilter = new QFilter("sourcebillid", "=", contractBill.getPkValue())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("drawtype", "!=", DrawTypeEnum.CLOSEOUT.getValue())
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        // Only the drawProps fields are loaded, so the row-building code can read no other
        // loan-bill field.
        return TmcDataServiceHelper.load("cfm_loanbill", String.join(",", drawProps), new QFilter[]{qFilter});
    }
}
