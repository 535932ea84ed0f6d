/*
 * Lets a user fill a loan bill's repayment-plan or interest-plan grid from an imported file. An
 * "entryimport" or "intentryimport" operation opens a modal import form, and that form's close
 * callback returns the chosen import method and the parsed rows. The handler then rejects the
 * batch if its bill numbers do not match the open bill, empties or tidies the target grid, and
 * writes each row field by field, collecting per-row errors instead of stopping. For the interest
 * grid it then sorts rows by interest date, chains their start and end dates, and rebuilds each
 * row's interest detail sub-rows from a manual interest calculation. Row writes are bracketed by
 * beginInit and endInit, which are called in different methods and must stay paired.
 */
package kd.tmc.cfm.formplugin.loanbill;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 借款单导入插件
 */
public class LoanBillImportPlugin extends AbstractBasePlugIn {

    /**
     * Resource project name passed to every ResManager.loadKDString call so the localized messages
     * resolve from this plugin's resources.
     */
    private static final String TMC_CFM_FORMPLUGIN = "tmc-cfm-formplugin";

    /**
     * Used only to log per-row import failures at info level.
     */
    private static Log logger = LogFactory.getLog(LoanBillImportPlugin.class);

    /**
     * Maps the two operation keys to the import dialog: "entryimport" requests the repayment plan
     * and "intentryimport" the interest plan; any other key is ignored.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "entryimport":
                showForm(false);
                break;
            case "intentryimport":
                showForm(true);
                break;
        }
    }

    /**
     * Opens the shared "cfm_entryimport" form modally and passes the bill's entity name and the
     * target grid key as custom parameters. The close-callback action id records which plan was
     * requested, because the same form serves both and closedCallBack needs it to pass the right
     * flag back to entryImportDataHandler.
     */
    private void showForm(boolean isIntPlan) {
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("cfm_entryimport");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        String billFormId = this.getView().getFormShowParameter().getFormId();
        Map<String, Object> params = new HashMap<>(16);
        // 当前单据标识、分录标识
        params.put("BillFormId", this.getModel().getDataEntityType().getName());
        params.put("BillEntryId", getEntryPropByFormId(billFormId, isIntPlan));
        showForm.setCustomParams(params);
        showForm.setCloseCallBack(new CloseCallBack(this, isIntPlan ? "cfm_intentryimport" : "cfm_entryimport"));
        this.getView().showForm(showForm);
    }

    /**
     * Null return data means the dialog closed without importing, so nothing changes; an
     * unrecognized action id is also ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // 导入返回的数据
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) e.getReturnData();
        if (data == null)
            return;
        // 还款计划
        if ("cfm_entryimport".equals(e.getActionId())) {
            entryImportDataHandler(data, false);
        } else if ("cfm_intentryimport".equals(e.getActionId())) {
            // 利息计划
            entryImportDataHandler(data, true);
        }
    }

    /**
     * Applies the dialog's result to the grid. "cover" empties the target grid first, "append"
     * keeps existing rows but removes incomplete ones, and any other method leaves the grid as it
     * is. The bill-number checks run before this step, so a rejected import leaves the grid alone.
     */
    private void entryImportDataHandler(Map<String, Object> importReturnData,boolean isIntPlan){
        String formId = this.getView().getFormShowParameter().getFormId();
        String entryProp = getEntryPropByFormId(formId, isIntPlan);
        Object imptMethod = importReturnData.get("imptmethod");
        List<Map<String, String>> rowDatas = (List<Map<String, String>>) importReturnData.get("rowDatas");
        // Collects the distinct non-empty bill numbers from the rows; rows without one take no
        // part in the check.
        Set<String> billnos = rowDatas.stream().map(o -> o.get("billno")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        // Two different bill numbers, such as A and B, stop the whole import with one message and
        // no rows written.
        if (EmptyUtil.isNoEmpty(billnos) && billnos.size() > 1) {
            this.getView().showMessage(ResManager.loadKDString("导入的编码字段存在多个,不能导入。", "LoanBillImportPlugin_10", TMC_CFM_FORMPLUGIN, new Object[0]));
            return;
        }
        // A single bill number must equal the open bill's number; when no row carries one, the
        // import proceeds.
        if (EmptyUtil.isNoEmpty(billnos) && billnos.size() == 1 && !billnos.toArray()[0].equals(this.getModel().getValue("billno"))) {
            this.getView().showMessage(ResManager.loadKDString("存在导入的编码字段与当前单据编号不一致,不能导入。", "LoanBillImportPlugin_11", TMC_CFM_FORMPLUGIN, new Object[0]));
            return;
        }
        // Holds interest dates already seen on the grid so dealImportData can reject an imported
        // date that repeats one; it stays empty for cover and for repayment-plan imports.
        Set<Date> dateSet = new HashSet<>(16);
        if("cover".equals(imptMethod)){
            this.getModel().deleteEntryData(entryProp);
        }else if("append".equals(imptMethod)){
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entryProp);
            // 删除空行数据
            for (int i = entryentity.size()-1; i >= 0; i--) {
                DynamicObject entry = entryentity.get(i);
                // Repayment rows need both an expected repayment date and a draw amount; interest
                // rows (interest flag set, or a form id ending in "_intplan") need an interest
                // date and a calculation amount.
                if (!formId.endsWith("_intplan") && !isIntPlan) {
                    if(EmptyUtil.isAnyoneEmpty(entry.get("exrepaymentdate"), entry.get("exdrawamount"))) {
                        this.getModel().deleteEntryRow(entryProp, i);
                        this.getView().updateView(entryProp);
                    }
                } else {
                    if(EmptyUtil.isAnyoneEmpty(entry.get("interesdate"), entry.get("interestcalamount"))) {
                        this.getModel().deleteEntryRow(entryProp, i);
                        this.getView().updateView(entryProp);
                        continue;
                    }
                    // The date is recorded for every interest row kept, after the emptiness
                    // check.
                    dateSet.add((Date) entry.get("interesdate"));
                }
            }
        }
        // dealImportData opens init mode with beginInit, and endInit closes it here, before the
        // interest date ranges are derived from the newly written rows.
        dealImportData(entryProp, dateSet, rowDatas);
        this.getModel().endInit();
        // 设置区间
        setIntDateRange(entryProp);
        this.getView().updateView(entryProp);
    }


    /**
     * Works on the interest grid only. It sorts the rows that have an interest date in ascending
     * order and gives each one an interval. Row k starts at the interest date of row k-1, and the
     * first row starts at the bill's startintdate, so dates D1<D2<D3 give starts of startintdate,
     * D1 and D2. Each end date is DateUtils.getLastDay applied to the row's own interest date with
     * 1. Rows without an interest date are left out and keep their old range.
     */
    private void setIntDateRange(String entryProp) {
        if (!"interest_entry".equals(entryProp)) {
            return;
        }
        DynamicObjectCollection entryCols = this.getModel().getEntryEntity("interest_entry");
        if (EmptyUtil.isEmpty(entryCols)) {
            return;
        }

        List<DynamicObject> entryList = entryCols.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDate("interesdate")))
                .sorted(Comparator.comparing(o -> o.getDate("interesdate"))).collect(Collectors.toList());
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject curRow = entryList.get(i);
            curRow.set("intenddate", DateUtils.getLastDay(curRow.getDate("interesdate"), 1));

            Date startDate = i == 0 ? (Date) this.getModel().getValue("startintdate")
                    : entryList.get(i - 1).getDate("interesdate");
            curRow.set("intstartdate", startDate);

        }
        //手动调用
        setInterestSubEntry();
    }

    /**
     * 计算结果保存【手动录入】
     */
    private void setInterestSubEntry() {
        // Builds one PlanCallResult per interest row, in grid order, and passes them with the
        // whole bill to InterestCalcHelper.callIntPlanByHand; only the list half of the returned
        // pair is used.
        DynamicObject loanBill = this.getModel().getDataEntity(true);
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("interest_entry");
        List<PlanCallResult> intPlanList = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            PlanCallResult callResult = new PlanCallResult();
            // Rows whose intway LoanBillHelper.isPrePayint accepts are dated at the bill's
            // expiredate instead of their own interest date.
            if (LoanBillHelper.isPrePayint(entry.getString("intway"))) {
                callResult.setBizDate(loanBill.getDate("expiredate"));
            } else {
                callResult.setBizDate(entry.getDate("interesdate"));
            }
            intPlanList.add(callResult);
        }
        Pair<BigDecimal, List<IntBillExtInfo>> intBills = InterestCalcHelper.callIntPlanByHand(loanBill, intPlanList);
        List<IntBillExtInfo> intBillList = intBills.getValue();


        //以计息日期为key
        Map<Date, IntBillExtInfo> bizDate2IntDetailMap = intBillList.stream().collect(Collectors.toMap(r -> r.getBizDate(), r -> r));

        // Results are keyed by business date, and Collectors.toMap throws IllegalStateException if
        // two results share a date. Each row looks up its own interest date, and a row with no
        // matching result keeps its existing sub-rows untouched.
        for (DynamicObject entry : entrys) {
            IntBillExtInfo intBillExtInfo = bizDate2IntDetailMap.get(entry.getDate("interesdate"));
            if (EmptyUtil.isEmpty(intBillExtInfo)) {
                continue;
            }
            DynamicObjectCollection interestSubEntryDC = entry.getDynamicObjectCollection("interest_subentry");
            // Clearing first makes the sub-entry an exact copy of the calculation's details, so
            // repeated imports do not pile up old sub-rows.
            interestSubEntryDC.clear();
            for (IntBillDetailExtInfo detail : intBillExtInfo.getExtDetails()) {
                DynamicObject interestSubEntryDO = interestSubEntryDC.addNew();

                interestSubEntryDO.set("seq", detail.getSeq());
                interestSubEntryDO.set("intereststartdate", detail.getBeginDate());
                interestSubEntryDO.set("interestenddate", detail.getEndDate());
                interestSubEntryDO.set("interestdate", detail.getDays());
                interestSubEntryDO.set("interestbalance", detail.getPrinciple());
                interestSubEntryDO.set("interestrate", detail.getRate());
                interestSubEntryDO.set("interestdays", detail.getBasisDay());
                interestSubEntryDO.set("interestamount", detail.getAmount());

                interestSubEntryDO.set("interestway", detail.getIntType().getValue());
                interestSubEntryDO.set("floatrate", detail.getFloatRate());
                // The benchmark rate is derived as the total rate minus the floating rate; for
                // example, 4.35 minus 0.50 gives 3.85.
                interestSubEntryDO.set("benchmarkrate", detail.getRate().subtract(detail.getFloatRate()));
                interestSubEntryDO.set("floatint", detail.getFloatInt());
                interestSubEntryDO.set("benchmarkint", detail.getBenchmarkInt());
                interestSubEntryDO.set("lasttotalint", detail.getLastTotalInt());
                interestSubEntryDO.set("curtotalint",detail.getCurTotalInt());
                interestSubEntryDO.set("confirmratedate", detail.getBeginConfirmDate());
                interestSubEntryDO.set("lookdays", detail.getConfirmDays());
            }
        }
    }


    /**
     * Writes each imported row into a new grid row. Only the two description keys, the two
     * account-number keys, decimal properties and the two date keys are written; other keys in the
     * row map are not set. A failure deletes that row and adds a line to errorInfo, so good rows
     * still import and all problems are shown together at the end.
     */
    private void dealImportData(String entryProp, Set<Date> dateSet, List<Map<String, String>> rowDatas) {
        StringBuilder errorInfo = new StringBuilder();
        // 开始数据初始化
        this.getModel().beginInit();
        rows:
        for (Map<String, String> row : rowDatas) {
            // The returned index is the new row's position, used for every setValue and for
            // deleting the row on failure.
            int newRowIndex = this.getModel().createNewEntryRow(entryProp);
            try {
                for (Map.Entry<String, String> field : row.entrySet()) {
                    String key = field.getKey();
                    String value = field.getValue();

                    IDataEntityProperty property = this.getModel().getProperty(key);
                    // Description text is cut to the property's maximum length with a warning, but
                    // the row is kept; a 300-character value against a 255 limit keeps the first
                    // 255 characters.
                    if ("repaymentdesc".equals(key) || "instdescription".equals(key)) {
                        TextAreaProp text = new TextAreaProp();
                        if (property instanceof TextAreaProp) {
                            text = (TextAreaProp) property;
                        }
                        // 任意行的字段数据超出最大允许值，则该行的该字段提示信息，并自动截取前X个字符
                        if (text.getMaxLenth() > 0 && EmptyUtil.isNoEmpty(value) && value.length() > text.getMaxLenth()) {
                            value = value.substring(0, text.getMaxLenth());
                            String maxTip = String.format(ResManager.loadKDString("第%1$s行：%2$s。字段数据超出最大限制，已截取有效部分。",
                                    "LoanBillImportPlugin_2", TMC_CFM_FORMPLUGIN, new Object[0]), row.get("excelrow"), property.getDisplayName().getLocaleValue());
                            errorInfo.append(maxTip).append("\n");
                        }
                        this.getModel().setValue(key, value, newRowIndex);
                    }
                    // 还款账户/收息账户
                    if ("repayaccount.bankaccountnumber".equals(key)
                            || "intaccount.bankaccountnumber".equals(key)) {
                        if (EmptyUtil.isEmpty(value)) {
                            throw new KDBizException(ResManager.loadKDString("还款/付息账户不能为空。", "LoanBillImportPlugin_12", TMC_CFM_FORMPLUGIN, new Object[0]));
                        }
                        QFilter[] filter = {new QFilter("bankaccountnumber", "=", value)};
                        DynamicObject account = TmcDataServiceHelper.loadSingle("bd_accountbanks", "id,bankaccountnumber,name", filter);
                        if (EmptyUtil.isEmpty(account)) {
                            throw new KDBizException(ResManager.loadKDString("填入的还款/付息账户不存在。", "LoanBillImportPlugin_13", TMC_CFM_FORMPLUGIN, new Object[0]));
                        }
                        if ("repayaccount.bankaccountnumber".equals(key)) {
                            this.getModel().setValue("repayaccount", account, newRowIndex);
                        } else {
                            this.getModel().setValue("intaccount", account, newRowIndex);
                        }
                    }
                    // Amounts must be numeric, positive and at most 9999999999999.99. "0" or "-1"
                    // fail with the positive-amount message, and text such as "abc" makes new
                    // BigDecimal throw NumberFormatException, which the outer catch reports with
                    // its message.
                    if (property instanceof DecimalProp) {
                        if (EmptyUtil.isEmpty(value)) {
                            throw new KDBizException(ResManager.loadKDString("金额数据必须大于0。", "LoanBillImportPlugin_3", TMC_CFM_FORMPLUGIN, new Object[0]));
                        }
                        BigDecimal amount = new BigDecimal(value);
                        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                            throw new KDBizException(ResManager.loadKDString("金额数据必须大于0。", "LoanBillImportPlugin_3", TMC_CFM_FORMPLUGIN, new Object[0]));
                        }
                        if (amount.compareTo(new BigDecimal("9999999999999.99")) > 0) {
                            throw new KDBizException(ResManager.loadKDString("金额数值不能大于9999999999999.99。", "LoanBillImportPlugin_8", TMC_CFM_FORMPLUGIN, new Object[0]));
                        }
                        this.getModel().setValue(key, amount, newRowIndex);
                    }

                    // Dates must use yyyy-MM-dd; text that cannot be parsed is reported with the
                    // field's display name by the inner generic catch.
                    if ("exrepaymentdate".equals(key) || "interesdate".equals(key)) {
                        try {
                            if (EmptyUtil.isEmpty(value)) {
                                throw new KDBizException(ResManager.loadKDString("预计付/收息日期不能为空。", "LoanBillImportPlugin_9", TMC_CFM_FORMPLUGIN, new Object[0]));
                            }
                            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                            Date date = sf.parse(value);
                            if ("interesdate".equals(key)) {
                                // HashSet.add returns false for a date already present, whether it
                                // came from the existing grid or from an earlier imported row, so
                                // when two rows share an interest date the second is rejected.
                                boolean add = dateSet.add(date);
                                if (!add) {
                                    throw new KDBizException(ResManager.loadKDString("预计付/收息日期不允许相等。", "LoanBillImportPlugin_7", TMC_CFM_FORMPLUGIN, new Object[0]));
                                }
                                // A non-empty message from
                                // LoanBillFormHelper.getValidRepayDateResult rejects the date and
                                // becomes the row's error text.
                                String validRepayDateResult = LoanBillFormHelper.getValidRepayDateResult(this.getModel(), date);
                                if (EmptyUtil.isNoEmpty(validRepayDateResult)) {
                                    throw new KDBizException(validRepayDateResult);
                                }
                            }
                            this.getModel().setValue(key, date, newRowIndex);
                        } catch (KDBizException bizExp) {
                            this.getModel().deleteEntryRow(entryProp, newRowIndex);
                            String tips = String.format(ResManager.loadKDString("第%1$s行：%2$s",
                                    "LoanBillImportPlugin_5", TMC_CFM_FORMPLUGIN, new Object[0]), row.get("excelrow"), bizExp.getMessage());
                            errorInfo.append(tips).append("\n");
                            continue rows;
                        } catch (Exception e) {
                            this.getModel().deleteEntryRow(entryProp, newRowIndex);
                            String importTip = String.format(ResManager.loadKDString("第%1$s行“%2$s”字段，输入数据格式有误。",
                                    "LoanBillImportPlugin_4", TMC_CFM_FORMPLUGIN, new Object[0]), row.get("excelrow"), property.getDisplayName().getLocaleValue());
                            errorInfo.append(importTip).append("\n");
                            continue rows;
                        }
                    }
                }
                // 设置修改人及修改时间
                if ("repayplan_entry".equals(entryProp)) {
                    QFilter modifyerFilter = new QFilter("id", "=", RequestContext.get().getCurrUserId());
                    DynamicObject bosUser = TmcDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{modifyerFilter});
                    this.getModel().setValue("repaymentmodifier", bosUser, newRowIndex);
                    this.getModel().setValue("repaymentmodifytime", new Date(), newRowIndex);

                }
                // On the "cim_invest_loanb_intplan" form only, interest rows take the bill
                // header's accountbank as their interest account.
                if ("interest_entry".equals(entryProp) && "cim_invest_loanb_intplan".equals(this.getView().getFormShowParameter().getFormId())) {
                    DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
                    this.getModel().setValue("intaccount", accountBank, newRowIndex);
                }
            } catch (KDBizException bizExp) {
                this.getModel().deleteEntryRow(entryProp, newRowIndex);
                String tips = String.format(ResManager.loadKDString("第%1$s行：%2$s",
                        "LoanBillImportPlugin_5", TMC_CFM_FORMPLUGIN, new Object[0]), row.get("excelrow"), bizExp.getMessage());
                errorInfo.append(tips).append("\n");
                logger.info("EntryImport >> data >> " + bizExp);
            } catch (Exception e) {
                this.getModel().deleteEntryRow(entryProp, newRowIndex);
                String tips = String.format(ResManager.loadKDString("第%1$s行：%2$s",
                        "LoanBillImportPlugin_5", TMC_CFM_FORMPLUGIN, new Object[0]), row.get("excelrow"), e.getMessage());
                errorInfo.append(tips).append("\n");
                logger.info("EntryImport >> data >> " + e.getMessage());
            }
        }
        // One message carries all collected row errors as its detail text; nothing is shown when
        // every row succeeded.
        if (EmptyUtil.isNoEmpty(errorInfo.toString())) {
            this.getView().showMessage(ResManager.loadKDString("部分数据导入异常, 请点击\"展示详情\"查看。",
                    "LoanBillImportPlugin_6", TMC_CFM_FORMPLUGIN, new Object[0]), errorInfo.toString(), MessageTypes.Default);
        }
    }

    /**
     * Maps a form id and a plan flag to a grid key. It returns repayplan_entry only for a
     * non-interest request on a form whose id does not end in "_intplan"; every other case,
     * including "entryimport" on an _intplan form, gives interest_entry.
     */
    private String getEntryPropByFormId(String billFormId, boolean isIntPlan) {
        if (!billFormId.endsWith("_intplan") && !isIntPlan) {
            return "repayplan_entry";
        } else {
            return "interest_entry";
        }
    }

}
