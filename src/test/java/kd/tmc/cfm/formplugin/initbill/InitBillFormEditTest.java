/*
 * Drives the loan initialization bill the way a user does and checks the model values, visibility
 * and tip messages that result. Each test reloads a JSON fixture into the Store, then opens bill
 * 300, 310 or 320 through FormView. It clicks a loan row and works on the row's repayment,
 * interest-period, syndicate and bank-role entries. Row index -1 addresses a header field, and
 * other indexes address the entry named or the loan row. Amounts are compared by value and dates
 * as formatted text, so scale and time of day never decide a result.
 */
package kd.tmc.cfm.formplugin.initbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

/** The loan rows of the loan initialization bill: interest panel, repayments, interest periods and bank shares. */
class InitBillFormEditTest {

    @BeforeEach
    void load() throws Exception {
        // Resetting before loading gives every test the same bills, so edits and saves made in one
        // test never show in another.
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/initbillform.json"));
    }

    /** Opens the stored bill with the loan row clicked. */
    private static FormView openOnRow(long pk, int row) {
        FormView view = FormView.open("cfm_initbill", pk, null, null, null);
        // Clicking the row first loads that loan's detail entries and interest panel; clearing the
        // messages afterwards means later contains checks only see tips raised by the test's own
        // actions.
        view.userRowClick("loanentry", row);
        view.getMessages().clear();
        return view;
    }

    private static DynamicObject inst(FormView view, int row) {
        // The interest-period rows read here belong to the loan row last clicked, so after a click
        // on another loan row the same index points at different data.
        return view.getModel().getEntryRowEntity("interestsubentry", row);
    }

    private static String date(Object d) {
        // Keeps null as null so an empty date cell compares equal to a null expectation instead of
        // failing inside the formatter.
        return d == null ? null : Values.formatDate((Date) d);
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "300000" matches 300000.00; a null or non-decimal actual
        // value throws rather than failing the assertion.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    @Test
    void clickingALoanRowShowsItsInterestPanelAndRecomputesWithoutMarkingTheBill() {
        // A bill opened without a key has no clicked loan row, so the interest panel starts
        // hidden.
        assertFalse(FormView.open("cfm_initbill", null, null, null, null).isVisible("instinfoap"));
        FormView view = openOnRow(300, 0);
        IDataModel model = view.getModel();
        // Zeroing the amount and then marking the model clean lets the next click prove two
        // things: the amount is recomputed back to 1000000, and that recomputation does not flag
        // the bill as changed.
        model.getEntryRowEntity("loanentry", 0).set("canrepayamount", BigDecimal.ZERO);
        model.setDataChanged(false);
        view.userRowClick("loanentry", 1);
        // fixed rate 0 on row 1: its interest rows go and the panel hides
        assertFalse(view.isVisible("instinfoap"));
        assertEquals(0, model.getEntryRowCount("interestsubentry"));
        assertAmount("1000000", model.getValue("canrepayamount", 0));
        assertFalse(model.getDataChanged());
        // deleting the selected row hands the selection to row 0 (rate 3.65)
        assertTrue(view.userDeleteRow("loanentry", 1));
        assertTrue(view.isVisible("instinfoap"));
    }

    @Test
    void theBasisOptionsFollowTheInterestCalculationMethod() {
        FormView view = openOnRow(300, 0);
        IDataModel model = view.getModel();
        List<String> items = ((ComboEdit) view.getControl("basis")).getComboItems().stream().map(ComboItem::getValue)
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("act365", "act360", "actact"), items);
        assertEquals("act360", model.getValue("basis"));
        // Changing the header method switches the header basis away from the day-count options
        // listed above. Changing the row method switches loan_basis on row 0.
        view.userSetValue("intcalmethod", "month", -1);
        assertEquals("30360", model.getValue("basis"));
        view.userSetValue("loanintcalmethod", "day", 0);
        assertEquals("act365", model.getValue("loan_basis", 0));
    }

    @Test
    void aRepeatedPayDateIsRefused() {
        FormView view = openOnRow(300, 0);
        // Repayment row 0 already holds 2024-07-01, so the set returns false and row 1 keeps its
        // old date.
        assertFalse(view.userSetValue("exrepaymentdate", "2024-07-01", 1));
        assertEquals("2025-01-01", date(view.getModel().getValue("exrepaymentdate", 1)));
        assertTrue(view.getMessages().contains("tip: 实还日期不能重复。"));
    }

    @Test
    void aSettlementDateNotAfterThePeriodStartIsRefused() {
        FormView view = openOnRow(300, 0);
        // A refused set returns false and leaves the settlement date at 2024-04-01.
        assertFalse(view.userSetValue("instdate", "2024-01-01", 0));
        assertEquals("2024-04-01", date(inst(view, 0).getDate("instdate")));
        assertTrue(view.getMessages().contains("tip: 结息日期应晚于本次利息起算日。"));
    }

    @Test
    void aLastWithholdingEndNotAfterTheInterestStartIsRefused() {
        FormView view = openOnRow(300, 0);
        assertFalse(view.userSetValue("endpreinstdate", "2024-01-01", 0));
        assertNull(view.getModel().getValue("endpreinstdate", 0));
        assertTrue(view.getMessages().contains("tip: “上次预提结束日”应晚于“起息日期”。"));
    }

    @Test
    void theRepaymentWayAndSettleModeSetTheRowsPlans() {
        FormView view = openOnRow(300, 0);
        IDataModel model = view.getModel();
        // One repayment way chooses both the stage plan (71) and the settle mode. The next way
        // clears the plan and falls back to gdpljx.
        view.userSetValue("loan_repaymentway", "dqhblsbq", 0);
        assertEquals(71L, ((DynamicObject) model.getValue("loan_stageplan", 0)).getPkValue());
        assertEquals("lsbq", model.getValue("loan_settleintmode", 0));
        view.userSetValue("loan_repaymentway", "bqhbdqhx", 0);
        assertNull(model.getValue("loan_stageplan", 0));
        assertEquals("gdpljx", model.getValue("loan_settleintmode", 0));
        // Switching to ykx drops the settlement plan and turns the interest row into a prepayint
        // row.
        view.userSetValue("loan_settleintmode", "ykx", 0);
        assertNull(model.getValue("loan_interestsettledplan", 0));
        assertEquals("prepayint", inst(view, 0).getString("instctg"));
    }

    @Test
    void aPaidRepaymentUpdatesTheRowsPrincipalInterestAndDates() {
        FormView view = openOnRow(300, 0);
        IDataModel model = view.getModel();
        // Marking repayment 0 paid moves its 300000 out of the outstanding 1000000, leaving
        // 700000, and takes its date 2024-07-01 as the last repay date.
        view.userSetValue("repaystate", "payed", 0);
        assertAmount("300000", model.getValue("repayamount", 0));
        assertAmount("700000", model.getValue("canrepayamount", 0));
        assertEquals("2024-07-01", date(model.getValue("repaydate", 0)));
        // 700000 x 3.65% x 275 days (2024-04-01 to expiry) / 360
        assertAmount("19517.36", model.getValue("canpayinstamt", 0));
        // Moving expiry to 2025-04-01 stretches the period to 365 days: 700000 × 3.65% × 365 / 360
        // = 25904.86.
        view.userSetValue("expiredate", "2025-04-01", 0);
        assertAmount("25904.86", model.getValue("canpayinstamt", 0));
        // A new repayment row starts with no pay date, so it cannot collide with the dates already
        // entered.
        view.userAddRow("repaysubentry");
        assertNull(model.getValue("exrepaymentdate", 2));
    }

    @Test
    void interestPaidWithARepaymentFollowsItAsAnInterestRow() {
        FormView view = openOnRow(300, 0);
        IDataModel model = view.getModel();
        // Paying interest with repayment 0 appends an interest row after the existing one. It runs
        // from 2024-04-01 to the day before the 2024-07-01 pay date.
        view.userSetValue("ispayinst", "true", 0);
        view.userSetValue("actintamt", "5000", 0);
        DynamicObject row = inst(view, 1);
        assertEquals("payprinandinte", row.getString("instctg"));
        assertEquals("payed", row.getString("inststate"));
        assertEquals("2024-04-01", date(row.getDate("inststartdate")));
        assertEquals("2024-06-30", date(row.getDate("instenddate")));
        assertAmount("5000", row.getBigDecimal("instamount"));
        // 14100 is the existing 9100 plus the new 5000; deleting the repayment below drops the
        // total back to 9100.
        assertAmount("14100", model.getValue("totalinstamt", 0));
        // The linked interest row follows its repayment, so a new pay date becomes its settlement
        // date.
        view.userSetValue("exrepaymentdate", "2024-08-01", 0);
        assertEquals("2024-08-01", date(inst(view, 1).getDate("instdate")));
        view.userDeleteRow("repaysubentry", 0);
        assertEquals(1, model.getEntryRowCount("interestsubentry"));
        assertAmount("9100", model.getValue("totalinstamt", 0));
    }

    @Test
    void aZeroFixedRateDropsTheInterestRowsAndWithholdingFollowsThePositiveRate() {
        FormView view = openOnRow(300, 0);
        IDataModel model = view.getModel();
        // A zero rate removes all interest rows and the settlement plan and hides the panel.
        view.userSetValue("loanrate", "0", 0);
        assertEquals(0, model.getEntryRowCount("interestsubentry"));
        assertNull(model.getValue("loan_interestsettledplan", 0));
        assertFalse(view.isVisible("instinfoap"));
        // With the rate still zero, ykx creates nothing. The positive rate then builds one
        // prepayint row spanning the whole 366-day term of 2024.
        view.userSetValue("loan_settleintmode", "ykx", 0);
        view.userSetValue("loanrate", "3.6", 0);
        DynamicObject row = inst(view, 0);
        assertEquals("prepayint", row.getString("instctg"));
        assertEquals("2024-01-01", date(row.getDate("inststartdate")));
        assertEquals("2025-01-01", date(row.getDate("instdate")));
        // 1000000 x 3.6% x 366 days / 360
        assertAmount("36600", row.getBigDecimal("instamount"));
        assertAmount("36600", model.getValue("totalinstamt", 0));
    }

    @Test
    void bankRowsMirrorTheSyndicateByPosition() {
        FormView view = openOnRow(310, 0);
        IDataModel model = view.getModel();
        // Syndicate and bank-role rows are paired by index, so the bank set on syndicate row 1
        // lands on bank row 1.
        view.userSetValue("e_bank", "33", 1);
        assertEquals(33L, model.getEntryRowEntity("bankroleentry", 1).getDynamicObject("bank").getPkValue());
        view.userAddRow("banksyndicate_entry");
        assertEquals(3, model.getEntryRowCount("bankroleentry"));
        // Deleting syndicate row 0 deletes bank row 0, so the PB row moves up to index 0.
        view.userDeleteRow("banksyndicate_entry", 0);
        assertEquals(2, model.getEntryRowCount("bankroleentry"));
        assertEquals("PB", model.getValue("bankrole", 0));
        // An insert made through the model, not by the user, still inserts a bank row, pushing PB
        // back to index 1.
        model.insertEntryRow("banksyndicate_entry", 0);
        assertEquals(3, model.getEntryRowCount("bankroleentry"));
        assertEquals("PB", model.getValue("bankrole", 1));
    }

    @Test
    void bankSharesAreRecomputedFromTheSyndicateAndTheLastTakesTheRest() {
        FormView view = openOnRow(310, 0);
        IDataModel model = view.getModel();
        // Shares split the row's draw of 1000 in proportion to the syndicate shares: 600 / (600 +
        // 800) × 1000 = 428.57, and the last row takes the rest, 1000 − 428.57 = 571.43.
        view.userSetValue("e_shareamount", "800", 1);
        assertAmount("428.57", model.getValue("shareamount", 0));
        assertAmount("571.43", model.getValue("shareamount", 1));
        // Editing a share directly leaves the last row the remainder: 1000 − 300 = 700.
        view.userSetValue("shareamount", "300", 0);
        assertAmount("700", model.getValue("shareamount", 1));
        // A new draw amount reapplies the proportions: 600 / 1400 × 2000 = 857.14.
        view.userSetValue("drawamount", "2000", 0);
        assertAmount("857.14", model.getValue("shareamount", 0));
    }

    @Test
    void resetIsRefusedUnlessTheLoanIsASyndicate() {
        FormView view = openOnRow(310, 0);
        IDataModel model = view.getModel();
        // Reset rebuilds the zeroed share from the syndicate and returns a result. Once the loan
        // type is plain loan, reset returns null.
        model.getEntryRowEntity("bankroleentry", 0).set("shareamount", BigDecimal.ZERO);
        assertNotNull(view.userOperation("reset"));
        assertAmount("600", model.getValue("shareamount", 0));
        view.userSetValue("loantype", "loan", -1);
        assertNull(view.userOperation("reset"));
    }

    @Test
    void aNewInterestStartRepricesAFloatRowAndMovesTheWithholdingPeriod() {
        FormView view = openOnRow(310, 0);
        IDataModel model = view.getModel();
        view.userSetValue("loan_settleintmode", "ykx", 0);
        // The new start takes the quote dated 2024-06-20: 3.35 + 0.50 = 3.85. The withholding row
        // restarts on the same day and the last withholding end is cleared.
        view.userSetValue("startinstdate", "2024-07-01", 0);
        // quote of 2024-06-20 (3.35) plus 50 points
        assertAmount("3.85", model.getValue("loanrate", 0));
        assertEquals("2024-07-01", date(inst(view, 0).getDate("inststartdate")));
        assertNull(model.getValue("endpreinstdate", 0));
    }

    @Test
    void interestPeriodsAreChainedBySettlementDate() {
        FormView view = openOnRow(300, 0);
        IDataModel model = view.getModel();
        // A new interest row starts on the previous row's settlement date.
        view.userAddRow("interestsubentry");
        assertEquals("2024-04-01", date(inst(view, 1).getDate("inststartdate")));
        view.userSetValue("instdate", "2024-07-01", 1);
        // A period ends the day before its settlement date: 2024-07-01 gives 2024-06-30.
        assertEquals("2024-06-30", date(inst(view, 1).getDate("instenddate")));
        view.userAddRow("interestsubentry");
        assertEquals("2024-07-01", date(inst(view, 2).getDate("inststartdate")));
        // Deleting the middle row re-chains the next one to start where row 0 settles.
        view.userDeleteRow("interestsubentry", 1);
        assertEquals("2024-04-01", date(inst(view, 1).getDate("inststartdate")));
        assertEquals(2, model.getEntryRowCount("interestsubentry"));
        // Reopens the bill, so the rows added above are gone; a rate change with no interest start
        // still leaves row 0 settling on 2024-04-01.
        view = openOnRow(300, 0);
        view.userSetValue("startinstdate", null, 0);
        view.userSetValue("loanrate", "4", 0);
        assertEquals("2024-04-01", date(inst(view, 0).getDate("instdate")));
    }

    @Test
    void anInterestRowOfARepaymentCannotBeDeletedButAnOrdinaryOneIs() {
        FormView view = openOnRow(300, 0);
        view.userSetValue("ispayinst", "true", 0);
        view.userSetValue("actintamt", "5000", 0);
        // Row 1 is the payprinandinte row made by the repayment, so deletion is refused with a tip
        // and returns null.
        view.userRowClick("interestsubentry", 1);
        assertNull(view.userOperation("deleteinstentry"));
        assertTrue(view.getMessages().contains("tip: 本金利息一起还的利息记录随还款计划维护，不能删除。"));
        // The ordinary row 0 can be deleted, which leaves the repayment's row at index 0.
        view.userRowClick("interestsubentry", 0);
        assertNotNull(view.userOperation("deleteinstentry"));
        assertEquals("payprinandinte", inst(view, 0).getString("instctg"));
        assertEquals(1, view.getModel().getEntryRowCount("interestsubentry"));
    }

    @Test
    void anInterestRowSelectedUnderOneLoanRowIsNotCheckedUnderAnother() {
        FormView view = openOnRow(300, 0);
        // The interest-row selection made under loan row 0 is not checked once loan row 1 is
        // clicked, so the delete goes through.
        view.userRowClick("interestsubentry", 0);
        view.userRowClick("loanentry", 1);
        assertNotNull(view.userOperation("deleteinstentry"));
    }

    @Test
    void aWithholdingInterestRowCannotBeDeleted() {
        FormView view = openOnRow(310, 0);
        // Under ykx, row 0 is a withholding row and is refused for deletion.
        view.userSetValue("loan_settleintmode", "ykx", 0);
        view.userRowClick("interestsubentry", 0);
        assertNull(view.userOperation("deleteinstentry"));
        assertTrue(view.getMessages().contains("tip: 预扣息的利息记录随利率和结息方式维护，不能删除。"));
    }

    @Test
    void headerValuesFillTheRowsAndANewSyndicateRowGetsBanksAndLinkedGuarantees() {
        FormView view = openOnRow(300, 1);
        IDataModel model = view.getModel();
        // Clearing first makes the next set a change from empty; the header reference rate then
        // fills loan row 1.
        view.userSetValue("referencerate", null, -1);
        view.userSetValue("referencerate", "51", -1);
        assertEquals(51L, ((DynamicObject) model.getValue("loan_referencerate", 1)).getPkValue());
        // The header stage plan reaches row 1 only after that row's repayment way is set to debx.
        view.userSetValue("stageplan", null, -1);
        view.userSetValue("loan_repaymentway", "debx", 1);
        view.userSetValue("stageplan", "71", -1);
        assertEquals(71L, ((DynamicObject) model.getValue("loan_stageplan", 1)).getPkValue());

        FormView sl = openOnRow(310, 0);
        // A new row on syndicate bill 310 copies the repayment way and two bank rows. It gets
        // guarantee 91 with an amount of 360 that is auto-shown, and exactly one guarantee-use
        // record for bill 310 exists in the Store.
        sl.userAddRow("loanentry");
        DynamicObject loan = sl.getModel().getEntryRowEntity("loanentry", 1);
        assertEquals("bqhblsbq", loan.getString("loan_repaymentway"));
        assertEquals(2, loan.getDynamicObjectCollection("bankroleentry").size());
        DynamicObject gm = loan.getDynamicObjectCollection("gmsubentry").get(0);
        assertEquals(91L, gm.getDynamicObject("gcontract").getPkValue());
        assertAmount("360", gm.getBigDecimal("gamount"));
        assertTrue(gm.getBoolean("gautoshow"));
        assertEquals(1, Store.get().load("gm_guaranteeuse", new QFilter[]{new QFilter("gsrcbillid", "=", 310L)}, "id").size());
    }

    @Test
    void aNewLoanRowKeepsTheFloatRateTheBankSharesAndTheFixedSettleModeAndPlan() {
        // Bill 320 is opened without a row click; its new row prices the float rate as 3.45 − 0.25
        // = 3.2 and keeps bank row 1's share of 400.
        FormView sl = FormView.open("cfm_initbill", 320L, null, null, null);
        sl.userAddRow("loanentry");
        DynamicObject loan = sl.getModel().getEntryRowEntity("loanentry", 0);
        // 3.45 less 25 points
        assertAmount("3.2", loan.getBigDecimal("loanrate"));
        assertAmount("400", loan.getDynamicObjectCollection("bankroleentry").get(1).getBigDecimal("shareamount"));
        FormView fixed = openOnRow(300, 0);
        // A new row on fixed-rate bill 300 becomes index 2 and takes gdpljx with settlement plan
        // 72.
        fixed.userAddRow("loanentry");
        loan = fixed.getModel().getEntryRowEntity("loanentry", 2);
        assertEquals("gdpljx", loan.getString("loan_settleintmode"));
        assertEquals(72L, loan.getDynamicObject("loan_interestsettledplan").getPkValue());
    }

    @Test
    void anotherInterestTypeZeroesTheRatesAndClearsFixedInterest() {
        FormView view = openOnRow(300, 0);
        IDataModel model = view.getModel();
        view.userSetValue("ispayinst", "true", 0);
        // A different interest type sets both rates to 0. It unticks paying interest with
        // repayment, which removes the interest rows.
        view.userSetValue("interesttype", "agree", -1);
        assertAmount("0", model.getValue("loanrate", 0));
        assertAmount("0", model.getValue("loanfloorrate", 0));
        assertFalse((Boolean) model.getValue("ispayinst", 0));
        assertEquals(0, model.getEntryRowCount("interestsubentry"));
    }

    @Test
    void savingTellsWhenPlansWereGeneratedAndLeavesTheBillClean() {
        FormView view = openOnRow(300, 0);
        // Saving bill 300 reports that plans were generated for loan rows without repayments, and
        // leaves the model marked unchanged.
        view.userOperation("save");
        assertTrue(view.getMessages().contains("tip: 未录入还款计划的提款单放款已自动生成还款计划。"));
        assertFalse(view.getModel().getDataChanged());
        view.getMessages().clear();
        // Without loan row 1, no row lacks repayments, so the second save raises no such tip.
        view.userDeleteRow("loanentry", 1);
        view.userOperation("save");
        assertFalse(view.getMessages().contains("tip: 未录入还款计划的提款单放款已自动生成还款计划。"));
    }

    @Test
    void savingStoresAPlanForALoanRowWithoutRepayments() {
        // The stored plan for loan row 1 is a single repayment of the whole draw, 200000, on
        // 2025-03-01.
        assertTrue(openOnRow(300, 1).userOperation("save").isSuccess());
        DynamicObject repay = Store.get().find("cfm_initbill", 300L).getDynamicObjectCollection("loanentry").get(1)
                .getDynamicObjectCollection("repaysubentry").get(0);
        assertEquals("2025-03-01", date(repay.getDate("exrepaymentdate")));
        assertAmount("200000", repay.getBigDecimal("exdrawamount"));
    }
}
