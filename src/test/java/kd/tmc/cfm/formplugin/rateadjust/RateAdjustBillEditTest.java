/*
 * Works the rate adjustment bill form through user actions: value edits, F7 pickers, hyperlinks,
 * added rows and operations. It checks header and row values, field enablement, picker lists and
 * messages. Most tests start from withContract, which sets contract level and then picks a
 * contract, so the form fills one row per qualifying draw. The val helper turns any value into
 * comparable text, rows gathers one field over all entry rows, and listed reads the ids on the
 * first page of a picker.
 */
package kd.tmc.cfm.formplugin.rateadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * The rate-adjustment bill worked as a user does. Quotes of LPR: 3.45 from 2020-01-01, 3.10 from 2021-06-01.
 * Contract 100 (float, floor 3.2) has draws 200 (last adjusted 2020-03-01 to +30 points, floor 0 then) and
 * 201 (+50 points, floor 3.7); 202 is closed out, 203 unaudited. Contract 101 is agreed at zero, custom repayment.
 */
class RateAdjustBillEditTest {

    /**
     * Every test starts from freshly loaded data, because tests save bills and change rows.
     */
    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/rateadjust.json"));
    }

    /**
     * Opens a new bill, with no primary key, under app cfm. The optional params carry values such
     * as a contract id or a biztype filter.
     */
    private static FormView open(String form, Map<String, Object> params) {
        return FormView.open(form, null, null, "cfm", params);
    }

    private static FormView withContract(long contract) {
        FormView view = open("cfm_rateadjustbill", null);
        // Order matters: the level must be contract before the pick, because the pick builds the
        // rows for the level set at that moment.
        view.userSetValue("adjustele", "adjustcontract", -1);
        view.userF7("loancontractbill", -1).userPick(contract);
        return view;
    }

    /** A value as text: amounts without trailing zeros, references as their id, dates as days. */
    private static String val(FormView view, String field, int row) {
        // Header fields are read with row -1.
        Object v = view.getModel().getValue(field, row);
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        // Dates print as yyyy-MM-dd. Null prints as the text "null" through String.valueOf, which
        // several assertions expect.
        return v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) v) : String.valueOf(v);
    }

    private static List<String> rows(FormView view, String field) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < view.getModel().getEntryRowCount("entry"); i++) {
            values.add(val(view, field, i));
        }
        return values;
    }

    private static List<Long> listed(ListView list) {
        // Only the first ListView.PAGE rows are read, so a longer list would be cut off.
        return list.getListDataProvider().getData(0, ListView.PAGE).stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void pickingAContractFillsTheHeaderAndOneRowPerQualifyingDrawPricedFromQuotes() {
        FormView view = withContract(100);
        // The header takes contract 100's credit org 12, rate 3.95 and floor 3.2.
        assertEquals("12", val(view, "creditorg", -1));
        assertEquals("3.95", val(view, "interestrate", -1));
        assertEquals("3.2", val(view, "afterfloorrate", -1));
        assertEquals("[200, 201]", rows(view, "ldrawbill").toString());
        // draw 200 goes on the day after its last adjustment, from that adjustment's terms: 3.45 + 0.30
        assertEquals("2020-03-02", val(view, "ladjusteffectdate", 0));
        assertEquals("30", val(view, "lratefloatpoint", 0));
        assertEquals("3.75", val(view, "afteradjustrate", 0));
        // draw 201 is priced today: 3.10 + 0.50 is below its floor
        assertEquals("3.7", val(view, "afteradjustrate", 1));
    }

    @Test
    void aDrawWithoutAnEarlierAdjustmentTakesTodayNotTheDayAfterThePreviousDrawsAdjustment() {
        FormView view = withContract(100);
        // Draw 201 has no earlier adjustment, so it must get today's date and not inherit
        // 2020-03-02 from row 0. This assertion depends on the clock.
        assertEquals("2020-03-02", val(view, "ladjusteffectdate", 0));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), val(view, "ladjusteffectdate", 1));
    }

    @Test
    void aNewBillForAContractIdFillsAtOnceAndChangingAdjustEleRebuildsTheRowsAndResetsTheSettleMode() {
        // The RATEADJUSTBILLEDIT_CONTRACTID param fills the rows on open without any pick, and the
        // effective date defaults to DateUtils.getCurrentDate.
        FormView view = open("cfm_rateadjustbill", Collections.singletonMap("RATEADJUSTBILLEDIT_CONTRACTID", 100L));
        assertEquals("[200, 201]", rows(view, "ldrawbill").toString());
        assertEquals(DateUtils.getCurrentDate(), view.getModel().getValue("adjusteffectdate"));

        // These edits exist so the switch to loan level visibly undoes them: the rows are rebuilt
        // with their original 30 and 50 points, the settle mode returns to gdpljx and the plan is
        // cleared.
        view.userSetValue("afterlratefloatpoint", 10, 0);
        view.userSetValue("settleintmode", "lsbq", -1);
        view.userSetValue("interestsettledplan", 2, -1);
        view.userSetValue("adjustele", "adjustloan", -1);
        assertEquals("[30, 50]", rows(view, "afterlratefloatpoint").toString());
        assertEquals("gdpljx", val(view, "settleintmode", -1));
        assertEquals("null", val(view, "interestsettledplan", -1));
    }

    @Test
    void withoutAContractChangingAdjustEleKeepsTheRows() {
        FormView view = open("cfm_rateadjustbill", null);
        // With no contract picked, switching the level keeps the hand-added row.
        view.userAddRow("entry");
        view.userSetValue("adjustele", "adjustloan", -1);
        assertEquals(1, view.getModel().getEntryRowCount("entry"));
    }

    @Test
    void theContractListShowsExecutingAuditedFloatOrAgreedContractsOfPermittedOrgsWithoutAnOpenAdjustment() {
        // 102 fixed, 103 on an unaudited adjustment, 104 of another org, 106 bond, 107 settle centre, 108 registered
        assertEquals("[100, 101, 105]", listed(open("cfm_rateadjustbill", null).userF7("loancontractbill", -1)).toString());
        FormView loansOnly = open("cfm_rateadjustbill", Collections.singletonMap("biztype", "loan,bond"));
        assertEquals("[100, 101]", listed(loansOnly.userF7("loancontractbill", -1)).toString());
        // the bond form takes bond contracts of any rate type
        assertEquals("[106]", listed(open("cfm_rateadjustbill_bond", null).userF7("loancontractbill", -1)).toString());

        // The reference rate picker on row 0 lists only rate 1.
        assertEquals("[1]", listed(withContract(100).userF7("afterlrefrate", 0)).toString());
    }

    @Test
    void theSettlementCentreAndInvestmentFormsListTheirOwnContracts() {
        // The ifm form lists only 107, and the cim form lists only 109.
        assertEquals("[107]", listed(open("ifm_rateadjustbill", null).userF7("loancontractbill", -1)).toString());
        assertEquals("[109]", listed(open("cim_rateadjustbill", null).userF7("loancontractbill", -1)).toString());
    }

    @Test
    void theDrawLinkOpensTheLoanBillInANewTabAndAnEmptyCellShowsATip() {
        FormView view = withContract(100);
        // Row 1's link opens loan bill 201 in a new main tab. The newest view is the last one in
        // getShown.
        view.userHyperLink("ldrawbill", 1);
        FormView loanBill = view.getShown().get(view.getShown().size() - 1);
        assertEquals("cfm_loanbill", loanBill.getFormId());
        assertEquals(201L, ((BillShowParameter) loanBill.getFormShowParameter()).getPkId());
        assertEquals(ShowType.MainNewTabPage, loanBill.getFormShowParameter().getOpenStyle().getShowType());
        loanBill.userClose(null);

        // The added row has no draw, so its link shows a tip, compared word for word, instead of
        // opening a form.
        view.userAddRow("entry");
        view.userHyperLink("ldrawbill", 2);
        assertEquals("[tip: 您所查询的数据不存在，请检查后再进行操作。]", view.getMessages().toString());
    }

    @Test
    void atContractLevelARowSwitchedOffGetsItsOriginalValuesAndTheRateInForceAndOnAgainTheHeaderRate() {
        FormView view = withContract(100);
        // Header rate 4.1 and 10 points give row 0 3.45 + 0.10 = 3.55. Switching a row off
        // restores row 0's 30 points and loan rate 3.75, and sets the rate in force.
        view.userSetValue("afterinterestrate", 4.1, -1);
        view.userSetValue("afterlratefloatpoint", 10, 0);
        view.userSetValue("afterlratefloatpoint", 10, 1);
        assertEquals("3.55", val(view, "afteradjustrate", 0));
        view.userSetValue("lisadjust", false, 0);
        view.userSetValue("lisadjust", false, 1);
        assertEquals("30", val(view, "afterlratefloatpoint", 0));
        assertEquals("3.75", val(view, "afterlloanrate", 0));
        // no rate of draw 200 is in force yet; draw 201 has 3.55 since 2021-06-01
        assertEquals("[0, 3.55]", rows(view, "afteradjustrate").toString());

        // Switching row 0 back on takes the header rate 4.1 as its loan rate, while the adjusted
        // rate returns to 3.45 + 0.30 = 3.75.
        view.userSetValue("lisadjust", true, 0);
        assertEquals("4.1", val(view, "afterlloanrate", 0));
        assertEquals("3.75", val(view, "afteradjustrate", 0));
    }

    @Test
    void atLoanLevelARowSwitchedOnAgainReenablesItsCycleDateAndRecomputesWhileHeaderTermsStayOff() {
        FormView view = withContract(100);
        // At loan level, switching a row off disables its cycle date and zeroes its rate.
        // Switching it on re-enables the date and reprices it at 3.75.
        view.userSetValue("adjustele", "adjustloan", -1);
        view.userSetValue("lisadjust", false, 0);
        assertFalse(view.isEnabled("lrateadjustdate", 0));
        assertEquals("0", val(view, "afteradjustrate", 0));
        view.userSetValue("lisadjust", true, 0);
        assertTrue(view.isEnabled("lrateadjustdate", 0));
        assertEquals("3.75", val(view, "afteradjustrate", 0));

        // At loan level a header float change does not reach the rows, which keep 30 and 50
        // points.
        view.userSetValue("afterratefloatpoint", 20, -1);
        assertEquals("[30, 50]", rows(view, "afterlratefloatpoint").toString());
    }

    @Test
    void atContractLevelHeaderAfterTermsReachEveryRowAndSofrDropsTheFloors() {
        FormView view = withContract(100);
        // The header's 20 points reach both rows. Row 0 is 3.45 + 0.20 = 3.65. Row 1, priced
        // today, is 3.10 + 0.20 = 3.30, which is lifted to its floor of 3.7.
        view.userSetValue("afterratefloatpoint", 20, -1);
        assertEquals("[20, 20]", rows(view, "afterlratefloatpoint").toString());
        assertEquals("[3.65, 3.7]", rows(view, "afteradjustrate").toString());

        // SOFR sets the header and row floors to 0, so row 1 falls to 3.3. Turning it off restores
        // the header floor 3.2 and the row floors 0 and 3.7.
        view.userSetValue("issofrrate", true, -1);
        assertEquals("0", val(view, "afterfloorrate", -1));
        assertEquals("[0, 0]", rows(view, "afterlfloorrate").toString());
        assertEquals("[3.65, 3.3]", rows(view, "afteradjustrate").toString());
        view.userSetValue("issofrrate", false, -1);
        assertEquals("3.2", val(view, "afterfloorrate", -1));
        assertEquals("[0, 3.7]", rows(view, "afterlfloorrate").toString());
    }

    @Test
    void atContractLevelTheHeaderSettleModeAndPlanReachZeroRateRows() {
        FormView view = withContract(101);
        // Contract 101 has a zero rate, so the header plan 2 is copied to row 0. Then settle mode
        // lsbq is copied to the row and clears both plans.
        view.userSetValue("interestsettledplan", 2, -1);
        assertEquals("2", val(view, "linterestsettledplan", 0));
        view.userSetValue("settleintmode", "lsbq", -1);
        assertEquals("lsbq", val(view, "lsettleintmode", 0));
        assertEquals("null", val(view, "interestsettledplan", -1));
        assertEquals("null", val(view, "linterestsettledplan", 0));
    }

    @Test
    void rateInputsAndDatesRecomputeTheRowsAndTheHeaderDateReachesThem() {
        FormView view = withContract(100);
        // An effect date of 2021-07-01 falls under the 3.10 quote, so row 0 becomes 3.10 + 0.30 =
        // 3.40, and its cycle date follows the new date.
        view.userSetValue("ladjusteffectdate", "2021-07-01", 0);
        assertEquals("3.4", val(view, "afteradjustrate", 0));
        assertEquals("2021-07-01", val(view, "lrateadjustdate", 0));

        // The header date reaches both rows' effect and cycle dates, and both are repriced at the
        // 3.45 quote: 3.75, and 3.45 + 0.50 = 3.95, which is above the 3.7 floor.
        view.userSetValue("adjusteffectdate", "2020-02-01", -1);
        assertEquals("[2020-02-01, 2020-02-01]", rows(view, "ladjusteffectdate").toString());
        assertEquals("[2020-02-01, 2020-02-01]", rows(view, "lrateadjustdate").toString());
        assertEquals("[3.75, 3.95]", rows(view, "afteradjustrate").toString());
    }

    @Test
    void rowsAreEnabledByRuleOnOpenAndByTheRowSettleMode() {
        // Stored bill 300 opens with row 0's settle mode and plan locked but its cycle date
        // editable.
        FormView stored = FormView.open("cfm_rateadjustbill", 300L, null, "cfm", null);
        assertFalse(stored.isEnabled("linterestsettledplan", 0));
        assertFalse(stored.isEnabled("lsettleintmode", 0));
        assertTrue(stored.isEnabled("lrateadjustdate", 0));

        FormView view = withContract(101);
        assertTrue(view.isEnabled("lsettleintmode", 0));
        assertTrue(view.isEnabled("linterestsettledplan", 0));
        // Row settle mode lsbq disables and clears the row plan, and gdpljx enables it again.
        view.userSetValue("lsettleintmode", "lsbq", 0);
        assertFalse(view.isEnabled("linterestsettledplan", 0));
        assertEquals("null", val(view, "linterestsettledplan", 0));
        view.userSetValue("lsettleintmode", "gdpljx", 0);
        assertTrue(view.isEnabled("linterestsettledplan", 0));
    }

    @Test
    void unauditPassesTheFormIdInTheOperationOptions() {
        // Unaudit on a new bond bill must place the form id in the operation variable
        // RATEADJUSTBILL_FORMID. It is read back through Operations.lastOption.
        open("cfm_rateadjustbill_bond", null).userOperation("unaudit");
        assertEquals("cfm_rateadjustbill_bond", Operations.lastOption().getVariableValue("RATEADJUSTBILL_FORMID"));
    }
}
