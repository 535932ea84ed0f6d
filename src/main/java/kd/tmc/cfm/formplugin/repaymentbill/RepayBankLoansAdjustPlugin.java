/*
 * Dialog for editing how one repayment bill's repayment is split across syndicated loan banks,
 * with the bill id passed in as the custom parameter repaymentId. afterBindData loads the bill's
 * slentryentity rows into the form and fills the not-repaid and can-repay amounts from other
 * submitted repayment bills on the same loans. An edit of s_repayamount is refused when it exceeds
 * the row's can-repay amount. On btnok the total is checked against totalamt, and the rows are
 * sent as BankLoansBean JSON to the bill's adjustbankloans operation. The dialog then returns
 * "success" to its parent and closes.
 */
package kd.tmc.cfm.formplugin.repaymentbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.BankLoansBean;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银团还款明细-还款金额调整插件
 */
public class RepayBankLoansAdjustPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the click handler would never see btnok.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        loadBankLoans();
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        if (EmptyUtil.equals(source.getKey(), "s_repayamount")) {
            dealPayAmountPostBack(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if("btnok".equals(key)){
            clickEvt();
        }
    }

    /**
     * 装载银团还款明细
     */
    private void loadBankLoans() {
        // Without a repaymentId the dialog stays empty and totalamt is never set.
        Object repaymentId = getView().getFormShowParameter().getCustomParams().getOrDefault("repaymentId", null);
        if (EmptyUtil.isEmpty(repaymentId)){
            return;
        }
        // The aliases flatten entry fields, so each returned row is one slentryentity line with
        // the bill's loancurrency repeated on it.
        String queryFields = "slentryentity," +
                "slentryentity.s_loanbillno as s_loanbillno," +
                "slentryentity.s_bankrole as s_bankrole," +
                "slentryentity.s_bank as s_bank," +
                "slentryentity.s_loanamount as s_loanamount," +
                "slentryentity.s_notrepayamount as s_notrepayamount," +
                "slentryentity.s_repayamount as s_repayamount," +
                "loancurrency";
        DynamicObjectCollection repaymentBillColl = QueryServiceHelper.query("cfm_repaymentbill", queryFields, new QFilter[]{
                new QFilter("id", "=", repaymentId)
        });
        updateSlBankLoans(repaymentBillColl);
        // 总计值
        updateTotalAmt(repaymentBillColl);

    }

    /**
     * 填充银团借款
     * @param repaymentBillColl 还款单
     */
    private void updateSlBankLoans(DynamicObjectCollection repaymentBillColl) {
        TableValueSetter vs = new TableValueSetter();
        vs.addField("s_loanbillno");
        vs.addField("s_bankrole");
        vs.addField("s_bank");
        vs.addField("s_loanamount");
        vs.addField("s_notrepayamount");
        vs.addField("s_repayamount");
        vs.addField("loancurrency");

        for (DynamicObject entryRow : repaymentBillColl) {
            vs.addRow(entryRow.get("s_loanbillno"),
                    entryRow.get("s_bankrole"),
                    entryRow.get("s_bank"),
                    entryRow.get("s_loanamount"),
                    entryRow.get("s_notrepayamount"),
                    entryRow.get("s_repayamount"),
                    entryRow.get("loancurrency"));
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Rows must exist in the model before updateCanRepayAmount runs, since it reads loan, bank
        // and loan amount back from them.
        model.batchCreateNewEntryRow("slentryentity", vs);
        updateCanRepayAmount();
        getView().updateView("slentryentity");
    }

    /**
     * 当前还款单总额
     * @param repaymentBillColl 还款单
     */
    private void updateTotalAmt(DynamicObjectCollection repaymentBillColl) {
        // Sums the stored per-bank amounts, for example 300 + 700 = 1000, and this total becomes
        // the upper limit checked in validate.
        BigDecimal totalAmount = repaymentBillColl.stream().map(v -> v.getBigDecimal("s_repayamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        getModel().setValue("totalamt", totalAmount);
    }

    private void dealPayAmountPostBack(BeforeFieldPostBackEvent e) {
        Object value = e.getValue();
        if(EmptyUtil.isEmpty(value)){
            return;
        }
        BigDecimal repayAmount = new BigDecimal(value.toString());
        // The current row is taken to be the row whose amount is being posted back.
        int rowIndex = getModel().getEntryCurrentRowIndex("slentryentity");
        BigDecimal canRepayAmount = (BigDecimal)getModel().getValue("s_canrepayamount", rowIndex);
        // With a can-repay amount of 500, entering 600 is refused while exactly 500 is accepted.
        if(canRepayAmount.compareTo(repayAmount) < 0){
            getView().showTipNotification(ResManager.loadKDString("还款金额不可超过对应的可还款金额，请检查。", "RepayBankLoansAdjustPlugin_0", "tmc-cfm-formplugin"));
            // Cancelling keeps the previous value, and updateView redraws the cell so that the
            // refused input disappears.
            e.setCancel(true);
            getView().updateView("s_repayamount", rowIndex);
        }
    }

    /**
     * 点击确认按钮
     */
    private void clickEvt() {
        String errorMsg = validate();
        if(EmptyUtil.isNoEmpty(errorMsg)){
            getView().showTipNotification(errorMsg);
            return;
        }
        doAdjustAndCloseForm();
    }

    private String validate(){
        DynamicObjectCollection entry = getModel().getEntryEntity("slentryentity");
        BigDecimal totalAmount = (BigDecimal)getModel().getValue("totalamt");
        BigDecimal sumAmount = BigDecimal.ZERO;
        // 校验明细行的金额之和不能超过对应还款单中的还款金额
        for (int i = 0; i < entry.size(); i++) {
            // Every row counts here, including rows with no loan or bank that getBankLoans later
            // leaves out.
            sumAmount = sumAmount.add(entry.get(i).getBigDecimal("s_repayamount"));
        }
        // Only a sum above totalamt is rejected; a smaller sum passes this check.
        if(sumAmount.compareTo(totalAmount) > 0){
            return ResManager.loadKDString("银团还款明细中的还款金额合计值需等于对应还款单中还款金额。", "RepayBankLoansAdjustPlugin_1", "tmc-cfm-formplugin");
        }
        return "";

    }

    private void doAdjustAndCloseForm() {
        Long repaymentId = (Long) getView().getFormShowParameter().getCustomParams().get("repaymentId");
        List<BankLoansBean> bankLoans = getBankLoans(repaymentId);
        OperateOption operateOption = OperateOption.create();
        // The beans reach the operation only through this option variable, as a JSON string under
        // the key adjustbankloans.
        operateOption.setVariableValue("adjustbankloans", SerializationUtils.toJsonString(bankLoans));
        TmcOperateServiceHelper.execOperate("adjustbankloans", "cfm_repaymentbill", new Object[]{repaymentId}, operateOption);
        // 关闭界面传回数据给父界面
        getView().returnDataToParent("success");
        getView().close();
    }

    /**
     * 从页面获取银团还款明细数据
     */
    private List<BankLoansBean> getBankLoans(Long repaymentId) {
        DynamicObjectCollection bankLoans = getModel().getEntryEntity("slentryentity");
        List<BankLoansBean> bankLoansBeanList = new ArrayList<>();
        for (DynamicObject bankLoan : bankLoans) {
            DynamicObject loanBill = bankLoan.getDynamicObject("s_loanbillno");
            DynamicObject bank = bankLoan.getDynamicObject("s_bank");
            // Rows lacking a loan bill or a bank are left out of the adjustment.
            if (EmptyUtil.isAnyoneEmpty(loanBill, bank)) {
                continue;
            }
            BankLoansBean bankLoansBean = new BankLoansBean()
                    .setRepaymentId(repaymentId)
                    .setLoanBillId(loanBill.getLong("id"))
                    .setBankId(bank.getLong("id"))
                    .setAmount(bankLoan.getBigDecimal("s_repayamount"));
            bankLoansBeanList.add(bankLoansBean);
        }
        return bankLoansBeanList;
    }

    /**
     * 未还金额和可还金额处理
     */
    public void updateCanRepayAmount() {
        // The current bill is excluded from the query below, so its own amounts never reduce what
        // it may repay.
        Object repaymentId = getView().getFormShowParameter().getCustomParams().getOrDefault("repaymentId", null);
        DynamicObjectCollection slBankEntry = getModel().getEntryEntity("slentryentity");
        Set<Long> loanBillIds = BusinessHelper.getEntryBillIds(slBankEntry, "s_loanbillno");
        // Reads every per-bank repay line of other repayment bills that reference the same loans,
        // leaving out bills still in saved status.
        DataSet repaySlBankDs = QueryServiceHelper.queryDataSet(
                "getRepaySlBanks",
                "cfm_repaymentbill",
                "billstatus,confirmstatus,slentryentity.s_loanbillno loanid,slentryentity.s_bank bankid,slentryentity.s_repayamount srepayamount",
                new QFilter[]{
                        new QFilter("slentryentity.s_loanbillno","in",loanBillIds),
                        new QFilter("billstatus","!=",BillStatusEnum.SAVE.getValue()),
                        new QFilter("id","!=",repaymentId)
                },null);
        // Both maps come from the same DataSet and differ only in the flag: the true map feeds the
        // not-repaid amount and the false map feeds the can-repay amount.
        Map<String, BigDecimal> slBankRepayedMap = RepaymentbillHelper.getRepaySlBanks(repaySlBankDs, true);
        Map<String, BigDecimal> slBankRepayMap = RepaymentbillHelper.getRepaySlBanks(repaySlBankDs, false);

        int entryRowCount = getModel().getEntryRowCount("slentryentity");
        for (int i = 0; i < entryRowCount; i++) {

            DynamicObject loanBill = (DynamicObject)getModel().getValue("s_loanbillno",i);
            DynamicObject bank = (DynamicObject)getModel().getValue("s_bank",i);
            if (EmptyUtil.isAnyoneEmpty(loanBill, bank)) {
               continue;
            }
            long billId = loanBill.getLong("id");
            long bankId = bank.getLong("id");
            // Keys are the loan id and bank id joined as text; for example, loan 12 with bank 34
            // gives "1234". A missing key counts as zero.
            BigDecimal bankRepayedAmount = slBankRepayedMap.getOrDefault(String.valueOf(billId) + bankId, BigDecimal.ZERO);
            BigDecimal bankRepayAmount = slBankRepayMap.getOrDefault(String.valueOf(billId) + bankId, BigDecimal.ZERO);
            BigDecimal loanAmount = (BigDecimal)getModel().getValue("s_loanamount",i);
            // For example, loan amount 1000 and repaid 400 give a not-repaid amount of 600, and a
            // repay total of 550 gives a can-repay amount of 450. Values are written through
            // setValWithoutDataChanged.
            TmcViewInputHelper.setValWithoutDataChanged(getModel(),"s_notrepayamount",loanAmount.subtract(bankRepayedAmount),i);
            TmcViewInputHelper.setValWithoutDataChanged(getModel(),"s_canrepayamount",loanAmount.subtract(bankRepayAmount),i);
        }
    }
}
