/*
 * Lets the user review and edit how an interest bill's interest is split across bank loan rows,
 * then submits that split. After data binding, the bill id passed in the form's custom parameters
 * is used to query the saved bill. Its loan rows are copied into the slentryentity entry, and its
 * conversion rate is loaded. Editing a row's repayment interest recomputes that row's converted
 * amount from the rate. Clicking btnok turns the complete rows into beans, sends them as JSON to
 * the adjustbankloans operation on the bill, then reports success to the parent and closes.
 */
package kd.tmc.cfm.formplugin.interestbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.BankLoansBean;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *  利息单 银行借款分摊调整
 */
public class InterestBankLoansAdjustPlugin extends AbstractBillPlugIn {

    /**
     * 注册事件监听
     * 
     * @param e 事件
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives the btnok event and the adjustment
        // cannot be submitted.
        this.addClickListeners(new String[] { "btnok" });
    }

    /**
     * 绑定事件
     * 
     * @param e 事件
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Loading runs on every bind and creates rows from the stored bill each time.
        loadBankLoans();
    }

    /**
     * 属性更改事件
     * 
     * @param e 事件
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (propName.equals("s_repayinst")) {
            for (ChangeData changeData : e.getChangeSet()) {
                handleRepayInstChange(changeData.getRowIndex());
            }
        }
    }

    /**
     * 控件点击事件
     * 
     * @param evt 事件
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            doAdjustAndCloseForm();
        }
    }

    /**
     * 处理还款金额发生改变
     */
    private void handleRepayInstChange(int rowIndex) {
        // The converted amount is written back to the changed row, which need not be the current one.
        BigDecimal repayInstAmt = (BigDecimal) this.getModel().getValue("s_repayinst", rowIndex);
        BigDecimal rate = (BigDecimal) this.getModel().getValue("convertrate");
        DynamicObject loanCurrency = (DynamicObject) this.getModel().getValue("loancurrency", rowIndex);
        int currencyPrecision = BusinessHelper.getCurrencyPrecision(loanCurrency);
        // A null repayment counts as zero. The product is rounded half up to the loan currency's
        // precision: 12.345 at rate 1 with precision 2 gives 12.35.
        BigDecimal convertIntAmt = (EmptyUtil.isNoEmpty(repayInstAmt) ? repayInstAmt : BigDecimal.ZERO)
            .multiply(rate).setScale(currencyPrecision, RoundingMode.HALF_UP);// 折本金额
        this.getModel().setValue("s_convertintamt", convertIntAmt, rowIndex);
    }

    /**
     * 加载银行借款
     */
    private void loadBankLoans() {
        // Without an interestId parameter nothing is queried, and the entry keeps whatever binding
        // produced.
        Object interestBillId = getView().getFormShowParameter().getCustomParams().getOrDefault("interestId", null);
        if (EmptyUtil.isEmpty(interestBillId)) {
            return;
        }
        // Querying entry fields flattens the result to one record per loan entry row, with header
        // fields such as convertrate repeated on each. The aliases let updateSlBankLoans read
        // entry values by their plain names.
        String queryFields = "convertrate,convertintamt,actualinstamt,slentryentity,slentryentity.s_loanbillno as s_loanbillno," +
            "slentryentity.s_bankrole as s_bankrole,slentryentity.s_bank as s_bank," +
            "slentryentity.s_loanamount as s_loanamount,slentryentity.s_repayinst as s_repayinst," +
            "slentryentity.s_convertintamt as s_convertintamt," +
            "currency,loancurrency";
        DynamicObjectCollection interestBillColl = QueryServiceHelper.query("cfm_interestbill",
            queryFields, new QFilter[] { new QFilter("id", "=", interestBillId) });
        // If no bill matches the id, the model is left untouched.
        if (EmptyUtil.isEmpty(interestBillColl)) {
            return;
        }
        updateSlBankLoans(interestBillColl);
    }

    /**
     * 更新银行借款
     */
    private void updateSlBankLoans(DynamicObjectCollection interestBillColl) {
        // Fields are added in the same order as the values in each addRow array below; changing
        // one order without the other shifts values into the wrong columns.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("s_loanbillno", new Object[0]);
        vs.addField("s_bankrole", new Object[0]);
        vs.addField("s_bank", new Object[0]);
        vs.addField("s_loanamount", new Object[0]);
        vs.addField("s_repayinst", new Object[0]);
        vs.addField("s_convertintamt", new Object[0]);
        vs.addField("currency", new Object[0]);
        vs.addField("loancurrency", new Object[0]);
        // Each query record becomes one new entry row, carrying its currency and loan currency.
        for (DynamicObject entryRow : interestBillColl) {
            vs.addRow(new Object[] { entryRow.get("s_loanbillno"), entryRow.get("s_bankrole"),
                entryRow.get("s_bank"), entryRow.get("s_loanamount"),
                entryRow.get("s_repayinst"), entryRow.get("s_convertintamt"), entryRow.get("currency"), entryRow.get("loancurrency") });
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow("slentryentity", vs);
        this.getView().updateView("slentryentity");
        // The rate is a header value repeated on every record, so the first record is enough. The
        // caller has already ensured the collection is not empty.
        DynamicObject row = interestBillColl.get(0);
        this.getModel().setValue("convertrate", row.getBigDecimal("convertrate"));
        this.getView().updateView("convertrate");
    }

    /**
     * 调整并且关闭页面
     */
    private void doAdjustAndCloseForm() {
        // The same interestId parameter is read again, here cast directly to Long.
        Long interestBillId =
            (Long) getView().getFormShowParameter().getCustomParams().get("interestId");
        List<BankLoansBean> bankLoans = getBankLoans(interestBillId);
        OperateOption operateOption = OperateOption.create();
        // The rows travel to the operation as a JSON string, under a variable named like the
        // operation key.
        operateOption.setVariableValue("adjustbankloans",
            SerializationUtils.toJsonString(bankLoans));
        TmcOperateServiceHelper.execOperate("adjustbankloans", "cfm_interestbill",
            new Object[] { interestBillId }, operateOption);
        // The parent receives "success" only after execOperate returns without throwing.
        getView().returnDataToParent("success");
        getView().close();
    }

    /**
     * 获取银行借款
     * 
     * @param interestBillId 计息单id
     */
    private List<BankLoansBean> getBankLoans(Long interestBillId) {
        DynamicObjectCollection bankLoans = this.getModel().getEntryEntity("slentryentity");
        List<BankLoansBean> bankLoansBeanList = new ArrayList<>();
        for (DynamicObject bankLoan : bankLoans) {
            DynamicObject loanBill = bankLoan.getDynamicObject("s_loanbillno");
            DynamicObject bank = bankLoan.getDynamicObject("s_bank");
            // Rows missing either a loan bill or a bank are silently left out of the adjustment.
            if (EmptyUtil.isAnyoneEmpty(new Object[] { loanBill, bank })) {
                continue;
            }
            // The amount is the edited repayment interest, and the converted amount is the value
            // kept in step by handleRepayInstChange.
            BankLoansBean bankLoansBean = new BankLoansBean().setInterestBillId(interestBillId)
                .setLoanBillId(loanBill.getLong("id")).setBankId(bank.getLong("id"))
                .setAmount(bankLoan.getBigDecimal("s_repayinst")).setConvertIntAmt(bankLoan.getBigDecimal("s_convertintamt"));
            bankLoansBeanList.add(bankLoansBean);
        }
        return bankLoansBeanList;
    }
}
