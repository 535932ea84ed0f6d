/*
 * Tests the import of repayment and interest plan rows into a loan bill's plan forms. importRows
 * runs an import operation, which opens a modal import form, then closes that form with the method
 * and the rows, so the bill form's close callback does the import; it returns the bill form's
 * messages. Cover replaces the grid with the accepted rows and append adds them. A bad row is left
 * out and gets a line in one combined message, while the other rows still go in. The tests cover
 * rejection rules, bill number matching, interest period chaining and calculated interest.
 */
package kd.tmc.cfm.formplugin.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Importing repayment and interest plan rows into a loan bill's plan forms. */
class LoanBillImportPluginTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/loanbill_import.json"));
    }

    static Map<String, String> row(String... keyValues) {
        Map<String, String> row = new LinkedHashMap<>();
        // Arguments come as key, value pairs and the map keeps their order; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put(keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /** Runs the import operation and closes the import form with the method and rows; returns the bill form's messages. */
    @SafeVarargs
    static List<String> importRows(FormView view, String op, String method, Map<String, String>... rows) {
        // Messages are cleared first, so the result holds only this import's messages.
        view.getMessages().clear();
        view.userOperation(op);
        Map<String, Object> data = new HashMap<>();
        data.put("imptmethod", method);
        data.put("rowDatas", new ArrayList<>(Arrays.asList(rows)));
        // The import form is the last one shown, so repeated imports on one view each close their
        // own form.
        view.getShown().get(view.getShown().size() - 1).userClose(data);
        return view.getMessages();
    }

    static String day(Object date) {
        // %tF prints a date as year-month-day, so dates compare as text.
        return String.format("%tF", date);
    }

    static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    static String rejected(String... errors) {
        // The expected text of a partly failed import: a fixed header, " / ", each row error on
        // its own line, and a trailing newline.
        return "message: 部分数据导入异常, 请点击\"展示详情\"查看。 / " + String.join("\n", errors) + "\n";
    }

    @Test
    void eachImportOperationOpensTheModalImportFormForItsGrid() {
        FormView repay = FormView.open("cfm_loanbill_repayplan", 10, null, null, null);
        repay.userOperation("entryimport");
        repay.userOperation("intentryimport");
        FormView intPlan = FormView.open("cfm_loanbill_intplan", 10, null, null, null);
        intPlan.userOperation("entryimport");
        // Three forms are checked: both operations on the repayment plan form, and entryimport on
        // the interest plan form.
        List<FormView> shown = Arrays.asList(repay.getShown().get(0), repay.getShown().get(1), intPlan.getShown().get(0));
        String[][] expected = {{"cfm_loanbill_repayplan", "repayplan_entry", "cfm_entryimport"},
                {"cfm_loanbill_repayplan", "interest_entry", "cfm_intentryimport"},
                {"cfm_loanbill_intplan", "interest_entry", "cfm_entryimport"}};
        for (int i = 0; i < expected.length; i++) {
            FormShowParameter p = shown.get(i).getFormShowParameter();
            // All three open cfm_entryimport modally and differ only in grid and callback action
            // id, so intentryimport on the repayment form targets interest_entry with action
            // cfm_intentryimport.
            assertEquals("cfm_entryimport", p.getFormId());
            assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
            assertEquals(expected[i][0], p.getCustomParam("BillFormId"));
            assertEquals(expected[i][1], p.getCustomParam("BillEntryId"));
            assertEquals(expected[i][2], p.getCloseCallBack().getActionId());
        }
        // closing the import form without data imports nothing
        repay.getShown().get(0).userClose(null);
        assertEquals(1, repay.getModel().getEntryRowCount("repayplan_entry"));
    }

    @Test
    void coverReplacesTheRepaymentPlanWithRowsStampedByTheUser() {
        FormView view = FormView.open("cfm_loanbill_repayplan", 10, null, null, null);
        // excelrow is the spreadsheet row that messages name, here row 2.
        List<String> messages = importRows(view, "entryimport", "cover", row("excelrow", "2", "billno", "LB-10",
                "exrepaymentdate", "2024-06-30", "exdrawamount", "500000", "repayaccount.bankaccountnumber", "6222001",
                "repaymentdesc", StringUtils.repeat('d', 300)));
        IDataModel model = view.getModel();
        assertEquals(1, model.getEntryRowCount("repayplan_entry"));
        assertEquals("2024-06-30", day(model.getValue("exrepaymentdate", 0)));
        assertAmount("500000", model.getValue("exdrawamount", 0));
        // Account number 6222001 is looked up and resolves to account 51.
        assertEquals(51L, ((DynamicObject) model.getValue("repayaccount", 0)).getPkValue());
        // Each imported row is stamped with the current user, 1 here, and a modify time.
        assertEquals(1L, ((DynamicObject) model.getValue("repaymentmodifier", 0)).getPkValue());
        assertNotNull(model.getValue("repaymentmodifytime", 0));
        // a description over its max length is cut, with a warning, and the row kept
        assertEquals(StringUtils.repeat('d', 255), model.getValue("repaymentdesc", 0));
        assertEquals(Collections.singletonList(rejected("第2行：repaymentdesc。字段数据超出最大限制，已截取有效部分。")), messages);
    }

    @Test
    void appendDropsIncompleteRowsAndChainsTheInterestPeriodsWithTheirCalculatedInterest() {
        FormView view = FormView.open("cfm_loanbill_intplan", 10, null, null, null);
        // Only the date and the calculated amount are given; the period dates and interest
        // sub-rows are derived.
        List<String> messages = importRows(view, "intentryimport", "append",
                row("excelrow", "2", "billno", "LB-10", "interesdate", "2024-06-21", "interestcalamount", "12000"));
        assertEquals(Collections.emptyList(), messages);
        IDataModel model = view.getModel();
        // The two existing rows plus the one imported row make three.
        assertEquals(3, model.getEntryRowCount("interest_entry"));
        // rows by date: pre-paid 02-01, 03-21, then the imported 06-21
        assertEquals("2024-01-01", day(model.getValue("intstartdate", 1)));
        assertEquals("2024-01-31", day(model.getValue("intenddate", 1)));
        assertEquals("2024-02-01", day(model.getValue("intstartdate", 0)));
        assertEquals("2024-03-20", day(model.getValue("intenddate", 0)));
        // Each period starts on the previous row's planned date and ends the day before its own
        // date, and the earliest period starts at the start of the loan.
        assertEquals("2024-03-21", day(model.getValue("intstartdate", 2)));
        assertEquals("2024-06-20", day(model.getValue("intenddate", 2)));

        // 1000000 x 3.65% x 80 / 365 from the start
        DynamicObject first = model.getEntryRowEntity("interest_entry", 0).getDynamicObjectCollection("interest_subentry").get(0);
        assertEquals("2024-01-01", day(first.getDate("intereststartdate")));
        assertEquals(80, first.getInt("interestdate"));
        // 1000000 × 0.0365 = 36500 a year, and 36500 × 80 / 365 = 8000.
        assertAmount("8000", first.getBigDecimal("interestamount"));
        // the repayment of 400000 on 05-01 cuts the period: 41 days on 1000000, 51 days on 600000
        List<DynamicObject> imported = model.getEntryRowEntity("interest_entry", 2).getDynamicObjectCollection("interest_subentry");
        assertEquals(2, imported.size());
        assertEquals("2024-04-30", day(imported.get(0).getDate("interestenddate")));
        // 36500 × 41 / 365 = 4100 on the full balance.
        assertAmount("4100", imported.get(0).getBigDecimal("interestamount"));
        assertEquals("2024-05-01", day(imported.get(1).getDate("intereststartdate")));
        assertAmount("600000", imported.get(1).getBigDecimal("interestbalance"));
        // 600000 × 0.0365 × 51 / 365 = 3060, and curtotalint adds up the sub-rows: 4100 + 3060 =
        // 7160.
        assertAmount("3060", imported.get(1).getBigDecimal("interestamount"));
        assertAmount("7160", imported.get(1).getBigDecimal("curtotalint"));
        // interestdays holds the 365-day year basis, not the day count of the sub-row.
        assertEquals(365, imported.get(1).getInt("interestdays"));
        // the pre-paid row is calculated at the expiry date, which no row carries, so it keeps its sub-rows
        assertEquals(0, model.getEntryRowEntity("interest_entry", 1).getDynamicObjectCollection("interest_subentry").size());
    }

    @Test
    void rowsForAnotherBillOrForSeveralBillsAreNotImported() {
        FormView view = FormView.open("cfm_loanbill_repayplan", 10, null, null, null);
        // Two bill numbers in one import refuse the whole import with a plain message, and no row
        // goes in.
        assertEquals(Collections.singletonList("message: 导入的编码字段存在多个,不能导入。"), importRows(view, "entryimport", "cover",
                row("excelrow", "2", "billno", "LB-10", "exrepaymentdate", "2024-06-30", "exdrawamount", "1"),
                row("excelrow", "3", "billno", "LB-11", "exrepaymentdate", "2024-07-30", "exdrawamount", "1")));
        // A single row for another bill refuses the import as well.
        assertEquals(Collections.singletonList("message: 存在导入的编码字段与当前单据编号不一致,不能导入。"), importRows(view, "entryimport", "append",
                row("excelrow", "2", "billno", "LB-11", "exrepaymentdate", "2024-06-30", "exdrawamount", "1")));
        // Its messages are not checked; the repayment plan below keeps its one row and its date,
        // so neither refused import replaced it.
        importRows(view, "intentryimport", "append", row("excelrow", "2", "billno", "LB-11"));
        assertEquals(3, view.getModel().getEntryRowCount("interest_entry"));
        assertEquals(1, view.getModel().getEntryRowCount("repayplan_entry"));
        assertEquals("2024-05-01", day(view.getModel().getValue("exrepaymentdate", 0)));
    }

    @Test
    void anAmountNotAboveZeroOrOverTheMaximumRejectsItsRow() {
        FormView view = FormView.open("cfm_loanbill_repayplan", 10, null, null, null);
        // Zero fails the greater-than-zero rule and 10000000000000 is over the maximum, while
        // 9999999999999.99, exactly at the maximum, is accepted.
        assertEquals(Collections.singletonList(rejected("第2行：金额数据必须大于0。", "第3行：金额数值不能大于9999999999999.99。")),
                importRows(view, "entryimport", "cover",
                        row("excelrow", "2", "exrepaymentdate", "2024-06-30", "exdrawamount", "0"),
                        row("excelrow", "3", "exrepaymentdate", "2024-07-30", "exdrawamount", "10000000000000"),
                        row("excelrow", "4", "exrepaymentdate", "2024-08-30", "exdrawamount", "9999999999999.99")));
        // Cover left only the accepted row 4.
        assertEquals(1, view.getModel().getEntryRowCount("repayplan_entry"));
        assertEquals("2024-08-30", day(view.getModel().getValue("exrepaymentdate", 0)));
    }

    @Test
    void aDateNotWrittenYearMonthDayRejectsItsRow() {
        FormView view = FormView.open("cfm_loanbill_repayplan", 10, null, null, null);
        assertEquals(Collections.singletonList(rejected("第2行“exrepaymentdate”字段，输入数据格式有误。")),
                importRows(view, "entryimport", "cover", row("excelrow", "2", "exdrawamount", "5", "exrepaymentdate", "30.06.2024")));
        // The plan had one row before this import; cover removed it even though the only imported
        // row was rejected.
        assertEquals(0, view.getModel().getEntryRowCount("repayplan_entry"));
    }

    @Test
    void anAccountNumberWithoutAnAccountRejectsItsRow() {
        FormView view = FormView.open("cfm_loanbill_intplan", 10, null, null, null);
        // An account number that matches no account rejects the row instead of leaving its account
        // empty.
        assertEquals(Collections.singletonList(rejected("第2行：填入的还款/付息账户不存在。")), importRows(view, "intentryimport", "cover",
                row("excelrow", "2", "interesdate", "2024-06-21", "interestcalamount", "1", "intaccount.bankaccountnumber", "999")));
        assertEquals(0, view.getModel().getEntryRowCount("interest_entry"));
    }

    @Test
    void anInterestDateAlreadyPlannedOrOutsideTheBillsTermRejectsItsRow() {
        FormView view = FormView.open("cfm_loanbill_intplan", 10, null, null, null);
        // Rows 2 and 3 repeat dates already in the plan, row 4 is not after the interest start
        // date, and row 5 is past the expiry date, so all four are rejected.
        assertEquals(Collections.singletonList(rejected("第2行：预计付/收息日期不允许相等。", "第3行：预计付/收息日期不允许相等。",
                "第4行：计划日期必须晚于起息日。", "第5行：计划日期不能晚于到期日。")), importRows(view, "intentryimport", "append",
                row("excelrow", "2", "interesdate", "2024-03-21", "interestcalamount", "1"),
                row("excelrow", "3", "interesdate", "2024-02-01", "interestcalamount", "1"),
                row("excelrow", "4", "interesdate", "2024-01-01", "interestcalamount", "1"),
                row("excelrow", "5", "interesdate", "2025-01-01", "interestcalamount", "1")));
        // Append kept the two existing rows.
        assertEquals(2, view.getModel().getEntryRowCount("interest_entry"));
    }

    @Test
    void interestRowsOfAnInvestmentLoanTakeTheBillsAccount() {
        FormView view = FormView.open("cim_invest_loanb_intplan", 10, null, null, null);
        importRows(view, "entryimport", "cover", row("excelrow", "2", "interesdate", "2024-04-01", "interestcalamount", "10"));
        // The investment-loan interest plan fills each imported row's account from the bill,
        // account 52, while the cfm interest plan leaves it empty.
        assertEquals(52L, ((DynamicObject) view.getModel().getValue("intaccount", 0)).getPkValue());
        assertNull(FormView.open("cfm_loanbill_intplan", 10, null, null, null).getModel().getValue("intaccount", 0));
    }
}
