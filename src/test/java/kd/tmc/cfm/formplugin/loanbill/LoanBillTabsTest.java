/*
 * Exercises the loan bill forms as a user would: each test reloads the loan bill data into the
 * Store, opens a bill by id through FormView so its definition and plug-ins run, then reads or
 * edits the model. The checks cover the extension tab, syndicate or investor rows, guarantee rows
 * and the dirty flag. Edits made with userSetValue fire the form's change handlers. Plain
 * model.setValue only prepares state for the edit that follows.
 */
package kd.tmc.cfm.formplugin.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Opens loan bills with their real definition and plug-ins, as a user does. */
class LoanBillTabsTest {

    /**
     * Runs before every test, so rows changed in one test never reach the next: the Store is
     * emptied first and then filled from the loan bill file.
     */
    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/loanbill.json"));
    }

    /**
     * Opens an existing bill by id with no parent, app or custom params and returns only its
     * model. Tests that must make user edits open the FormView themselves instead.
     */
    private static IDataModel open(String form, long id) {
        return FormView.open(form, id, null, null, null).getModel();
    }

    @Test
    void extensionTabListsTheExtensionBillsOfAnAuditedBillWithoutMakingItDirty() {
        // Bill 10 is audited. Filling extend_entry on open must not count as a user edit, so
        // getDataChanged has to stay false afterwards.
        IDataModel model = open("cfm_loanbill", 10);
        assertEquals(1, model.getEntryRowCount("extend_entry"));
        assertEquals("EX-001", model.getValue("ext_billno", 0));
        // compareTo ignores scale, so a stored 4.350 still matches 4.35, where BigDecimal.equals
        // would fail.
        assertEquals(0, new BigDecimal("4.35").compareTo((BigDecimal) model.getValue("ext_renewalinterestrate", 0)));
        assertEquals(Boolean.TRUE, model.getValue("ext_isadjustinterestrate", 0));
        assertFalse(model.getDataChanged());
    }

    @Test
    void extensionTabStaysEmptyForASavedBillOrOneWithoutExtensions() {
        // Bill 12 is only saved and bill 11 has no extensions; both must leave the tab with zero
        // rows.
        assertEquals(0, open("cfm_loanbill", 12).getEntryRowCount("extend_entry"));
        assertEquals(0, open("cfm_loanbill", 11).getEntryRowCount("extend_entry"));
    }

    @Test
    void extensionTabOfABondBillTakesTheLoanRowRateAndAdjustFlag() {
        // On the bond form the extension row takes the loan row's rate, 3.8, and its adjust flag.
        IDataModel model = open("cfm_loanbill_bond", 13);
        assertEquals(0, new BigDecimal("3.8").compareTo((BigDecimal) model.getValue("ext_renewalinterestrate", 0)));
        assertEquals(Boolean.TRUE, model.getValue("ext_isadjustinterestrate", 0));
    }

    @Test
    void openingABillWithoutDrawAmountZeroesTheGuaranteeAmounts() {
        // Bill 11 has no draw amount, so its first guarantee amount is zeroed on open. Bill 10
        // keeps 200, which shows the zeroing depends on the draw amount.
        IDataModel model = open("cfm_loanbill", 11);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("gamount", 0)));
        assertEquals(0, new BigDecimal(200).compareTo((BigDecimal) open("cfm_loanbill", 10).getValue("gamount", 0)));
    }

    @Test
    void clearingTheContractNumberDeletesSyndicateOrInvestorAndGuaranteeRows() {
        // Row -1 targets the header field, and userSetValue fires the change handlers that empty
        // the entries.
        FormView view = FormView.open("cfm_loanbill", 10L, null, null, null);
        view.userSetValue("contractbillno", null, -1);
        assertEquals(0, view.getModel().getEntryRowCount("banksyndicate_entry"));
        assertEquals(0, view.getModel().getEntryRowCount("entry_gcontract"));
        // The same check runs on the cfm_loanbill_b_l form. On the bond form it runs on
        // investor_entry instead of the syndicate entry.
        FormView bank = FormView.open("cfm_loanbill_b_l", 10L, null, null, null);
        bank.userSetValue("contractbillno", null, -1);
        assertEquals(0, bank.getModel().getEntryRowCount("banksyndicate_entry"));

        FormView bond = FormView.open("cfm_loanbill_bond", 13L, null, null, null);
        bond.userSetValue("contractbillno", null, -1);
        assertEquals(0, bond.getModel().getEntryRowCount("investor_entry"));
        assertEquals(0, bond.getModel().getEntryRowCount("entry_gcontract"));
    }

    @Test
    void aNewContractNumberKeepsTheRows() {
        FormView view = FormView.open("cfm_loanbill", 10L, null, null, null);
        // A non-null replacement number keeps both entries at their loaded sizes, 2 syndicate and
        // 3 guarantee rows.
        view.userSetValue("contractbillno", "LC-002", -1);
        assertEquals(2, view.getModel().getEntryRowCount("banksyndicate_entry"));
        assertEquals(3, view.getModel().getEntryRowCount("entry_gcontract"));
    }

    @Test
    void changingAShareResplitsTheGuaranteesOfThatCreditorWithTheLastTakingTheRemainder() {
        FormView view = FormView.open("cfm_loanbill", 10L, null, null, null);
        // Share 900 on syndicate row 0 is split over that creditor's guarantee rows 0 and 1. Row 0
        // gets 299.97, and the last row takes the remainder 900 - 299.97 = 600.03. Row 2 belongs
        // to another creditor and stays 400. Exact equals is used, so a scale of 2 is required as
        // well.
        view.userSetValue("e_shareamount", "900", 0);
        IDataModel model = view.getModel();
        assertEquals(new BigDecimal("299.97"), model.getValue("gamount", 0));
        assertEquals(new BigDecimal("600.03"), model.getValue("gamount", 1));
        assertEquals(0, new BigDecimal(400).compareTo((BigDecimal) model.getValue("gamount", 2)));
    }

    @Test
    void ratiosNotTotallingAHundredRoundEveryRow() {
        FormView view = FormView.open("cfm_loanbill", 10L, null, null, null);
        // setValue fires no handler, so the ratio changes silently and the ratios no longer total
        // 100.
        view.getModel().setValue("gratio", new BigDecimal("50"), 1);
        // With no remainder row, each amount is rounded on its own: row 1 is 100.01 × 50% =
        // 50.005, rounded to 50.01, and 33.33 + 50.01 differs from 100.01.
        view.userSetValue("e_shareamount", "100.01", 0);
        assertEquals(new BigDecimal("33.33"), view.getModel().getValue("gamount", 0));
        assertEquals(new BigDecimal("50.01"), view.getModel().getValue("gamount", 1));
    }

    @Test
    void aBondBillsShareChangeSplitsTheTypedShareOfThatRowsBank() {
        FormView bond = FormView.open("cfm_loanbill_bond", 13L, null, null, null);
        // Only guarantees of share row 1's bank are resplit: guarantee row 1 becomes 500, while
        // row 0 keeps 800.
        bond.userSetValue("e_shareamount", "500", 1);
        assertEquals(new BigDecimal("500"), bond.getModel().getValue("gamount", 1));
        assertEquals(0, new BigDecimal(800).compareTo((BigDecimal) bond.getModel().getValue("gamount", 0)));
    }

    @Test
    void aShareRowWithoutBankChangesNoGuarantee() {
        FormView view = FormView.open("cfm_loanbill", 10L, null, null, null);
        // With the bank cleared, no guarantee matches the share row, so row 0 keeps 200, yet the
        // model still counts as changed.
        view.getModel().setValue("e_bank", null, 0);
        view.userSetValue("e_shareamount", "900", 0);
        assertEquals(0, new BigDecimal(200).compareTo((BigDecimal) view.getModel().getValue("gamount", 0)));
        assertTrue(view.getModel().getDataChanged());
    }
}
