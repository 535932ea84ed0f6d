/*
 * Drives the loan initialization bill forms (bank, bond, invest and inner finance) against fixture
 * data. The tests check defaults, combo narrowing, F7 list filters, field dependencies, keeping
 * terms and dates in step, rate pricing, guarantees, repayment plans and import. The helpers wrap
 * the view: open sets the request org before opening, get reduces values to comparable forms, set
 * asserts that each edit is accepted, and rows flattens an entry into space-joined strings. open
 * changes the org on the shared RequestContext, so an after-each hook sets it back to 0.
 */
package kd.tmc.cfm.formplugin.initbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

/** The loan initialization bill forms with InitBillEdit. */
class InitBillEditTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/initbill.json"));
    }

    /**
     * Resets the org that open writes to RequestContext; otherwise it would carry into the next
     * test.
     */
    @AfterEach
    void noOrg() {
        RequestContext.get().setOrgId(0);
    }

    /** Opens a form as a user of the organisation, for the business types given (null for none). */
    static FormView open(String form, Object pk, long org, String bizTypes) {
        // The org is set before FormView.open, so the form opens under this org.
        RequestContext.get().setOrgId(org);
        Map<String, Object> params = new HashMap<>();
        // bizTypes is one comma-separated string such as loan,sl and is passed unsplit as biztype.
        // A null leaves the parameter out.
        if (bizTypes != null) {
            params.put("biztype", bizTypes);
        }
        return FormView.open(form, pk, null, null, params);
    }

    static FormView bill() {
        // Existing bill 200, opened under org 0 with no business types, is the base for most
        // tests.
        return open("cfm_initbill", 200L, 0, null);
    }

    static Object get(FormView view, String field, int row) {
        Object v = view.getModel().getValue(field, row);
        // References reduce to their primary key and dates to formatted text, so tests can compare
        // with 41L or 2024-01-01 directly. All other values pass through unchanged.
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof Date ? Values.formatDate((Date) v) : v;
    }

    static Object get(FormView view, String field) {
        // Row -1 reads a header field.
        return get(view, field, -1);
    }

    static void assertAmount(String expected, Object actual) {
        // Compares with compareTo, so 4 matches 4.00; the actual value must be a BigDecimal.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    static void set(FormView view, String field, Object value, int row) {
        // Fails the test, naming the field, if the view refuses the edit. Tests that expect a
        // refusal call userSetValue directly.
        assertTrue(view.userSetValue(field, value, row), field);
    }

    static void set(FormView view, String field, Object value) {
        set(view, field, value, -1);
    }

    static List<Object> ids(ListView list) {
        // Returns the ids on the first page of the list only.
        return list.getListDataProvider().getData(0, ListView.PAGE).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    static List<String> items(FormView view, String combo) {
        ComboEdit edit = view.getControl(combo);
        // Gives null when the combo has no narrowed item list, otherwise the item values in order.
        return edit.getComboItems() == null ? null
                : edit.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    static String text(FormView view, String label) {
        return ((Label) view.getControl(label)).getText();
    }

    static boolean mustInput(FormView view, String key) {
        return view.getControl(key).isMustInput();
    }

    /**
     * Turns each row into the named fields joined by spaces. References become their pk, dates are
     * formatted, and decimals lose trailing zeros, so 100000.00 gives 100000. A null value becomes
     * the text null, as in false null.
     */
    static List<String> rows(FormView view, String entry, String... fields) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            rows.add(Arrays.stream(fields).map(f -> {
                Object v = row.get(f);
                return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue())
                        : v instanceof Date ? Values.formatDate((Date) v)
                        : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
            }).collect(Collectors.joining(" ")));
        }
        return rows;
    }

    // 1
    @Test
    void newBillsTakeTheDefaultsOfTheirDataSourceAndACopyDropsTheAgreedRate() {
        // A bank bill for org 1 with loan,sl starts with source cfm, type loan (the first business
        // type), creditor type bank and currency 1.
        FormView bank = open("cfm_initbill", null, 1, "loan,sl");
        assertEquals(Arrays.asList("cfm", "loan", "bank", 1L), Arrays.asList(get(bank, "datasource"), get(bank, "loantype"),
                get(bank, "creditortype"), get(bank, "currency")));
        assertEquals("loan", get(open("cfm_initbill_b", null, 1, "loan,sl"), "loantype"));
        // entrust gives loan type ec with an inner-unit creditor.
        FormView inner = open("cfm_initbill", null, 1, "entrust");
        assertEquals(Arrays.asList("ec", "innerunit"), Arrays.asList(get(inner, "loantype"), get(inner, "creditortype")));
        FormView bond = open("cfm_initbill_bond", null, 1, null);
        assertEquals(Arrays.asList("bond", "bond", "fixedratebond", "fixed"), Arrays.asList(get(bond, "datasource"),
                get(bond, "loantype"), get(bond, "bondtype"), get(bond, "interesttype")));
        FormView invest = open("cim_invest_initbill", null, 2, null);
        assertEquals(Arrays.asList("invest", "ec", "custom", 2L), Arrays.asList(get(invest, "datasource"),
                get(invest, "loantype"), get(invest, "debtortype"), get(invest, "currency")));

        // Copying bill 201 gives an unsaved bill with pk 0, and its rate type stays fixed.
        FormView copied = open("cfm_initbill", 201L, 0, null);
        copied.userOperation("copy");
        assertEquals("fixed", get(copied, "interesttype"));
        assertEquals(0L, copied.getModel().getDataEntity().getPkValue());
    }

    // 2
    @Test
    void openingNarrowsTheTypesToTheBusinessAndMarksTheRequiredFields() {
        // ec,entrust narrows loantype to those two values and moves the stored loan to ec. The
        // creditor types leave out bank, although the stored value bank stays.
        FormView view = open("cfm_initbill", 200L, 0, "ec,entrust");
        assertEquals(Arrays.asList("ec", "entrust"), items(view, "loantype"));
        assertEquals("ec", get(view, "loantype"));
        assertEquals(Arrays.asList("innerunit", "custom", "other"), items(view, "creditortype"));
        assertEquals("bank", get(view, "creditortype"));
        // Every listed field is required except stageplan.
        for (String key : new String[]{"interesttype", "basis", "repaymentway", "interestrate", "stageplan"}) {
            assertEquals(!"stageplan".equals(key), mustInput(view, key), key);
        }
        assertTrue(items(view, "repaymentway").contains("dqhbdqhx"));
        // With loan,ec the combo holds loan and sl only, and the stored loan stays.
        FormView both = open("cfm_initbill", 200L, 0, "loan,ec");
        assertEquals(Arrays.asList("loan", "sl"), items(both, "loantype"));
        assertEquals("loan", get(both, "loantype"));

        RequestContext.get().setOrgId(0);
        // In view status nothing is narrowed: the type stays loan and the combo has no item list.
        FormView viewed = FormView.open("cfm_initbill", 200L, OperationStatus.VIEW, null,
                Collections.singletonMap("biztype", "ec,entrust"));
        assertEquals("loan", get(viewed, "loantype"));
        assertNull(items(viewed, "loantype"));
    }

    // 3
    @Test
    void panelTitlesFollowTheLoanDateOfTheRow() {
        FormView view = bill();
        // Panel titles are the current row's loan date followed by a fixed suffix; row 0 is
        // current when the form opens.
        assertEquals("2024-01-01放款", text(view, "rp_summary"));
        view.userRowClick("loanentry", 1);
        assertEquals(Arrays.asList("2024-03-01放款", "2024-03-01放款", "2024-03-01放款"),
                Arrays.asList(text(view, "rp_summary"), text(view, "gc_summary"), text(view, "fee_summary")));
        set(view, "loaddate", "2024-03-05", 1);
        assertEquals("2024-03-05放款", text(view, "gc_summary"));

        // A new bond bill hides the repayment and guarantee panels until a loan row is added and
        // clicked. Then they show, and uw_summary gets its fixed text.
        FormView bond = open("cfm_initbill_bond", null, 1, null);
        assertFalse(bond.isVisible("fs_rp"));
        assertFalse(bond.isVisible("fs_gc"));
        bond.userAddRow("loanentry");
        bond.userRowClick("loanentry", 0);
        assertEquals("发行", text(bond, "uw_summary"));
        assertTrue(bond.isVisible("fs_uw"));
        assertTrue(bond.isVisible("fs_rp"));
    }

    // 4
    @Test
    void accountListsShowTheUsableNormalAccountsOfTheRightOrganisation() {
        FormView view = bill();
        // On bill 200 both account lists show only account 41. The lender's account list needs a
        // creditor first.
        assertEquals(Collections.singletonList(41L), ids(view.userF7("accountbank", -1)));
        assertEquals(Collections.singletonList(41L), ids(view.userF7("loadacctbank", 0)));
        assertNull(view.userF7("loaneracctbank", -1));
        assertEquals(Collections.singletonList("tip: 请先选择债权人。"), view.getMessages());

        set(view, "creditortype", "settlecenter");
        set(view, "creditor", 1L);
        // With settlement-centre creditor 1, the lender list shows account 43.
        assertEquals(Collections.singletonList(43L), ids(view.userF7("loaneracctbank", -1)));

        FormView invest = open("cim_invest_initbill", null, 2, null);
        assertEquals(Collections.singletonList(44L), ids(invest.userF7("loadacctbank", -1)));

        view.getMessages().clear();
        set(view, "currency", null);
        // Without a currency no account list opens, and a tip is shown instead.
        assertNull(view.userF7("accountbank", -1));
        assertEquals(Collections.singletonList("tip: 请先选择币别。"), view.getMessages());
    }

    // 4
    @Test
    void rateAndProductListsFollowCurrencyAndLoanType() {
        FormView view = bill();
        // Bill 200 gives reference rate 51 and product 61. The bond type gives product 62, and
        // with no type there is a tip and no list.
        assertEquals(Collections.singletonList(51L), ids(view.userF7("referencerate", -1)));
        assertEquals(Collections.singletonList(61L), ids(view.userF7("finproduct", -1)));
        set(view, "loantype", "bond");
        assertEquals(Collections.singletonList(62L), ids(view.userF7("finproduct", -1)));
        set(view, "loantype", null);
        assertNull(view.userF7("finproduct", -1));
        assertTrue(view.getMessages().get(0).startsWith("tip: 请先选择"));

        FormView ifm = open("ifm_initbill", null, 1, null);
        set(ifm, "loantype", "loan");
        // On the inner finance bill the product list for loan also holds 1, 62 and 63.
        assertEquals(Arrays.asList(1L, 61L, 62L, 63L), ids(ifm.userF7("finproduct", -1)));
    }

    // 5
    @Test
    void badTermsAndEarlyEndDatesAreRefused() {
        FormView view = bill();
        // Refused edits leave the old values, term 1y0m0d and end date 2025-01-01. Messages keep
        // the order of the edits.
        assertFalse(view.userSetValue("term", "1x", -1));
        assertFalse(view.userSetValue("loanterm", "abc", 1));
        assertFalse(view.userSetValue("enddate", "2023-12-01", -1));
        assertEquals(Arrays.asList("1y0m0d", "2025-01-01"), Arrays.asList(get(view, "term"), get(view, "enddate")));
        assertTrue(view.getMessages().contains("tip: 合同结束日期不能小于合同开始日期。"));
        assertTrue(view.getMessages().get(0).startsWith("tip: 期限格式不正确"));
    }

    // 6
    @Test
    void repaymentWaySettleModeAndRateTypeKeepPlansAndRequiredFieldsInLine() {
        FormView view = bill();
        set(view, "repaymentway", "dqhbdqhx");
        assertNull(get(view, "stageplan"));
        assertNull(get(view, "interestsettledplan"));
        assertEquals("gdpljx", get(view, "settleintmode"));
        assertTrue(mustInput(view, "stageplan"));
        assertTrue(mustInput(view, "interestsettledplan"));
        set(view, "settleintmode", "lsbq");
        assertFalse(mustInput(view, "interestsettledplan"));

        set(view, "isextend", true);
        set(view, "interesttype", "float");
        assertEquals("float", get(view, "renewalinteresttype"));
        assertTrue(mustInput(view, "referencerate"));
        assertFalse(mustInput(view, "interestrate"));
        assertFalse(mustInput(view, "rateadjustcycle"));
        set(view, "rateadjuststyle", "cycle");
        assertTrue(mustInput(view, "rateadjustcycle"));
    }

    // 7
    @Test
    void aFloatRateIsTheQuoteOnTheStartDateMovedByThePointsAndFloored() {
        FormView view = bill();
        set(view, "interesttype", "float");
        set(view, "referencerate", 51L);
        set(view, "ratefloatpoint", "50");
        // 3.95 is rate 51's quote of 3.45 on the start date plus 50 points. With subtract and a
        // start of 2024-07-01, the quote there of 3.35 less 0.50 gives 2.85, and the 3.2 floor
        // then lifts it to 3.2.
        assertAmount("3.95", get(view, "interestrate"));
        set(view, "ratesign", "subtract");
        set(view, "startdate", "2024-07-01");
        assertAmount("2.85", get(view, "interestrate"));
        set(view, "floorrate", "3.2");
        assertAmount("3.2", get(view, "interestrate"));
    }

    // 7
    @Test
    void aZeroRateClearsTheOverdueMeasuresAndTheRepaymentWaysThatPayInterest() {
        FormView view = bill();
        set(view, "overrate", "5");
        set(view, "floatingratio", "20");
        set(view, "repaymentway", "dqhbdqhx");
        set(view, "interestrate", "0");
        // A zero rate zeroes the overdue rate and ratio and replaces dqhbdqhx with bqhblsbq, which
        // is also dropped from the choices.
        assertAmount("0", get(view, "overrate"));
        assertAmount("0", get(view, "floatingratio"));
        assertEquals("bqhblsbq", get(view, "repaymentway"));
        assertFalse(items(view, "repaymentway").contains("dqhbdqhx"));
    }

    // 8
    @Test
    void termsAndDatesAreKeptInStep() {
        FormView view = bill();
        set(view, "term", "2y");
        // 2y from 2024-01-01 ends on 2026-01-01. An end of 2025-07-01 gives 1y6m0d, and a start of
        // 2024-02-01 keeps that term, moving the end to 2025-08-01.
        assertEquals("2026-01-01", get(view, "enddate"));
        set(view, "enddate", "2025-07-01");
        assertEquals("1y6m0d", get(view, "term"));
        set(view, "startdate", "2024-02-01");
        assertEquals("2025-08-01", get(view, "enddate"));

        set(view, "loanterm", "6m", 1);
        // Row 1's 6m runs from its 2024-03-01 start to 2024-09-01.
        assertEquals("2024-09-01", get(view, "expiredate", 1));
        set(view, "settleintmode", "ykx");
        set(view, "expiredate", "2024-12-31", 1);
        // Under ykx, interest ends the day before expiry, on 2024-12-30. The term 0y9m30d runs
        // from 2024-03-01 to 2024-12-01 and then 30 days to 2024-12-31.
        assertEquals(Arrays.asList("0y9m30d", "2024-12-30"), Arrays.asList(get(view, "loanterm", 1), get(view, "endinstdate", 1)));
        set(view, "startinstdate", null, 1);
        // Clearing the interest start blanks the term, and a receive date then fills the interest
        // start again.
        assertEquals("", get(view, "loanterm", 1));
        set(view, "receivedate", "2024-04-01", 1);
        assertEquals("2024-04-01", get(view, "startinstdate", 1));
    }

    // 9
    @Test
    void aNewCurrencyResetsTheRateAndDropsAccountsNoLongerUsable() {
        FormView view = bill();
        set(view, "referencerate", 51L);
        set(view, "currency", 2L);
        // Currency 2 clears the reference rate and row 1's account but keeps row 0's account 41.
        // Clearing the currency clears row 0's account as well.
        assertNull(get(view, "referencerate"));
        assertEquals(41L, get(view, "loadacctbank", 0));
        assertNull(get(view, "loadacctbank", 1));
        set(view, "currency", null);
        assertNull(get(view, "loadacctbank", 0));
    }

    // 10
    @Test
    void theRenewalReachesTheLoanRowsMarkedExtended() {
        FormView view = bill();
        set(view, "isextend", true);
        set(view, "renewalexpiredate", "2026-01-01");
        // Renewal with a date marks both rows as extended with that expiry. Unticking row 0 clears
        // only its own date.
        assertEquals(Arrays.asList("true 2026-01-01", "true 2026-01-01"), rows(view, "loanentry", "isloanextend", "loanexpiredate"));
        set(view, "isloanextend", false, 0);
        assertEquals(Arrays.asList("false null", "true 2026-01-01"), rows(view, "loanentry", "isloanextend", "loanexpiredate"));
    }

    // 11
    @Test
    void aCreditLimitBringsItsUsableGuaranteesAndANewDrawAmountDropsThem() {
        FormView view = bill();
        set(view, "creditlimit", 81L, 0);
        view.userRowClick("loanentry", 0);
        assertEquals(Arrays.asList("93 100000 10 false false 0", "91 600000 60 true false 1", "92 400000 40 true true 0.14"),
                rows(view, "gmsubentry", "gcontract", "gamount", "gratio", "gautoshow", "gcreditguarantee", "gexchrate"));
        assertEquals("31 Bank One", rows(view, "gmsubentry", "gcreditor", "gcreditortext").get(1));

        // A creditRatio of 50 halves the ratios, 60 to 30 and 40 to 20. On row 1's draw of 200000
        // these give 60000 and 40000; row 0's draw gives 600000 for a ratio of 60.
        view.getPageCache().put("cache_usebean", "{\"creditRatio\":50}");
        set(view, "creditlimit", 81L, 1);
        view.userRowClick("loanentry", 1);
        assertEquals(Arrays.asList("91 60000 30", "92 40000 20"), rows(view, "gmsubentry", "gcontract", "gamount", "gratio"));

        set(view, "drawamount", "500000", 0);
        view.userRowClick("loanentry", 0);
        assertNull(get(view, "creditlimit", 0));
        assertEquals(Collections.singletonList("93"), rows(view, "gmsubentry", "gcontract"));
    }

    // 12
    @Test
    void creditorDebtorAndAccountFillTheOrganisationsTheyImply() {
        FormView view = bill();
        set(view, "loaneracctbank", 44L);
        set(view, "creditortype", "innerunit");
        set(view, "creditor", 2L);
        // Inner-unit creditor 2 sets creditorg to 2 and clears account 44.
        assertEquals(2L, get(view, "creditorg"));
        assertNull(get(view, "loaneracctbank"));

        FormView invest = open("cim_invest_initbill", null, 2, null);
        set(invest, "accountbank", 44L);
        set(invest, "debtor", 1L);
        assertEquals(1L, get(invest, "org"));
        assertNull(get(invest, "accountbank"));

        FormView ifm = open("ifm_initbill", null, 0, null);
        set(ifm, "accountbank", 44L);
        // On the inner finance bill, account 44 sets org 2. On the bank bill, account 41 fills
        // creditor 31 and its text.
        assertEquals(2L, get(ifm, "org"));

        FormView bank = open("cfm_initbill_b", null, 1, null);
        set(bank, "accountbank", 41L);
        assertEquals(Arrays.asList(31L, "Bank One"), Arrays.asList(get(bank, "creditor"), get(bank, "textcreditor")));
    }

    // 13
    @Test
    void loanTypeAdjustStyleClauseAndOverdueTypeClearWhatDependsOnThem() {
        FormView view = bill();
        set(view, "finproduct", 61L);
        set(view, "loantype", "entrust");
        // entrust clears the product, makes clientorg required and ticks isclientloan; loan undoes
        // both.
        assertNull(get(view, "finproduct"));
        assertTrue(mustInput(view, "clientorg"));
        assertEquals(true, get(view, "isclientloan"));
        set(view, "loantype", "loan");
        assertFalse(mustInput(view, "clientorg"));
        assertEquals(false, get(view, "isclientloan"));

        set(view, "loanrateadjuststyle", "cycle", 0);
        set(view, "loanrateadjustdate", "2024-06-01", 0);
        set(view, "loanrateadjuststyle", "fixed", 0);
        // Leaving the cycle style clears the row's adjust date.
        assertNull(get(view, "loanrateadjustdate", 0));

        set(view, "islimitclause", true);
        set(view, "limitclauseexplain", "no dividends");
        set(view, "islimitclause", false);
        assertEquals("", get(view, "limitclauseexplain"));

        set(view, "overrate", "5");
        set(view, "floatingratio", "20");
        set(view, "overratetype", "percent");
        // percent clears the overdue rate but keeps the ratio, and rate clears the ratio.
        assertAmount("0", get(view, "overrate"));
        assertAmount("20", get(view, "floatingratio"));
        set(view, "overratetype", "rate");
        assertAmount("0", get(view, "floatingratio"));
    }

    // 14
    @Test
    void aNewLoanRowAndItsFirstRepaymentTakeTheBillsValues() {
        FormView view = open("cfm_initbill", null, 1, "loan");
        set(view, "amount", "5000");
        set(view, "drawway", "once");
        set(view, "startdate", "2024-01-01");
        set(view, "enddate", "2025-01-01");
        set(view, "interestrate", "4");
        set(view, "accountbank", 41L);
        // The new row takes its loan and interest start, its 5000, its expiry, rate 4 and account
        // 41 from the header values set above.
        view.userAddRow("loanentry");
        assertEquals(Collections.singletonList("2024-01-01 2024-01-01 5000 2025-01-01 4 41"),
                rows(view, "loanentry", "loaddate", "startinstdate", "drawamount", "expiredate", "loanrate", "loadacctbank"));
        // newsentry adds a repayment row dated at the expiry, for the whole 5000.
        view.userOperation("newsentry");
        assertEquals(Collections.singletonList("2025-01-01 5000"), rows(view, "repaysubentry", "exrepaymentdate", "exdrawamount"));
    }

    // 15
    @Test
    void theRepaymentPlanIsGeneratedForTheCurrentLoanRow() {
        FormView view = bill();
        view.userRowClick("loanentry", 1);
        // Row 1 gets a single repayment of its 200000 on 2025-01-01.
        assertTrue(view.userOperation("beforegenrepayplan").isSuccess());
        assertEquals(Collections.singletonList("2025-01-01 200000"), rows(view, "repaysubentry", "exrepaymentdate", "exdrawamount"));

        view.userRowClick("loanentry", 0);
        set(view, "loan_repaymentway", "debj", 0);
        set(view, "loan_stageplan", 71L, 0);
        view.userOperation("beforegenrepayplan");
        // Row 0 already has two plan rows, so generation asks first and keeps them until the
        // answer. Yes replaces them with four quarterly rows of 250000 from plan 71.
        assertEquals(Collections.singletonList("confirm: 将覆盖已有还款计划重新生成，确定继续操作吗？"), view.getMessages());
        assertEquals(2, view.getModel().getEntryRowCount("repaysubentry"));
        view.userAnswer(true);
        assertEquals(Arrays.asList("2024-04-01 250000", "2024-07-01 250000", "2024-10-01 250000", "2025-01-01 250000"),
                rows(view, "repaysubentry", "exrepaymentdate", "exdrawamount"));

        // Saving writes all four rows to the stored bill.
        assertTrue(view.userOperation("save").isSuccess());
        assertEquals(4, Store.get().find("cfm_initbill", 200L).getDynamicObjectCollection("loanentry").get(0)
                .getDynamicObjectCollection("repaysubentry").size());
    }

    // 15
    @Test
    void planDatesCountFromTheStartSoAShortMonthDoesNotShiftThem() {
        FormView view = bill();
        view.userRowClick("loanentry", 1);
        set(view, "loaddate", "2023-10-31", 1);
        set(view, "startinstdate", "2023-10-31", 1);
        set(view, "loan_repaymentway", "debj", 1);
        set(view, "loan_stageplan", 74L, 1);
        view.userOperation("beforegenrepayplan");
        // Dates count from 2023-10-31, not from the previous date: 4 months gives 2024-02-29, then
        // 06-30 rather than 06-29, and the last is the expiry.
        assertEquals(Arrays.asList("2024-02-29", "2024-06-30", "2024-10-31", "2025-01-01"), rows(view, "repaysubentry", "exrepaymentdate"));
    }

    // 15
    @Test
    void withoutALoanRowThePlanIsRefusedAndTheInnerFinanceBillAsksInItsOwnWords() {
        FormView view = open("cfm_initbill", null, 1, null);
        // Without a loan row the operation returns null and shows an error.
        assertNull(view.userOperation("beforegenrepayplan"));
        assertEquals(Collections.singletonList("error: 必须选择一行提款/放款/发行信息。"), view.getMessages());

        FormView ifm = open("ifm_initbill", null, 1, null);
        ifm.userAddRow("loanentry");
        set(ifm, "drawamount", "10", 0);
        set(ifm, "expiredate", "2025-01-01", 0);
        // The first run fills the plan; the second finds rows and asks, in its own wording.
        ifm.userOperation("beforegenrepayplan");
        ifm.userOperation("beforegenrepayplan");
        assertEquals(Collections.singletonList("confirm: 将覆盖已有本金收回计划重新生成，确定继续操作吗？"), ifm.getMessages());
    }

    // 16
    @Test
    void anImportedBillGetsItsTermsAndCalibratedGuarantees() throws Exception {
        List<DynamicObject> imported = Store.get().read(new File("src/test/resources/data/initbill_import.json"), "cfm_initbill");
        FormView view = FormView.importBill("cfm_initbill", imported.get(0));
        // Import works out the terms: 1y6m0d on the header and 0y9m0d on row 0.
        assertEquals("1y6m0d", get(view, "term"));
        assertEquals("0y9m0d", get(view, "loanterm", 0));
        view.userRowClick("loanentry", 0);
        assertEquals(Arrays.asList("93 250 25 1 false", "92 300 30 0.14 false", "91 600 60 1 true", "92 400 40 0.14 true"),
                rows(view, "gmsubentry", "gcontract", "gamount", "gratio", "gexchrate", "gautoshow"));
        assertEquals("31", rows(view, "gmsubentry", "gcreditor").get(0));
        // The imported bill gets a positive id.
        assertTrue(view.getModel().getDataEntity().getLong("id") > 0);
        FormView sl = FormView.importBill("cfm_initbill", imported.get(1));
        sl.userRowClick("loanentry", 0);
        // For the sl bill, 360 and 240 are 60 and 40 percent of 600, and both rows carry creditor
        // type MB and creditor 31.
        assertEquals(Arrays.asList("91 360 60 MB 31", "92 240 40 MB 31"),
                rows(sl, "gmsubentry", "gcontract", "gamount", "gratio", "gcreditortype", "gcreditor"));
    }

    // 17
    @Test
    void aPaidRepaymentRowIsKept() {
        FormView view = bill();
        view.userRowClick("loanentry", 0);
        // Row 0 of the plan is paid, so deleting it is refused with a tip. Row 1 can be deleted,
        // which leaves one row.
        assertFalse(view.userDeleteRow("repaysubentry", 0));
        assertEquals(Collections.singletonList("tip: 已还款的还款计划不能删除。"), view.getMessages());
        assertTrue(view.userDeleteRow("repaysubentry", 1));
        assertEquals(1, view.getModel().getEntryRowCount("repaysubentry"));
    }
}
