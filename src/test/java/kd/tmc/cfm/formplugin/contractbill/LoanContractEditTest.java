/*
 * Drives the loan contract form and its syndicate grid through user actions. Picking a bank for a
 * manager row sets the creditor, clears and disables overseas filling for a settle-centre
 * creditor, and enables it again otherwise. Opening a contract that has a lender apply locks
 * header fields, which edits then refuse. Some of those locks depend on the product factory and on
 * the apply number. The bank list leaves out banks already used on other rows, and the first
 * manager row can be neither edited nor deleted. Row index -1 addresses header fields throughout.
 */
package kd.tmc.cfm.formplugin.contractbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The loan contract form with its syndicate grid, opened and worked as a user does. */
class LoanContractEditTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/loancontract.json"));
    }

    /** A new contract with one syndicate row of role MB whose bank is picked from the F7 list. */
    private static FormView newContractWithManager(long bank) {
        // A new contract (null pk) has an empty syndicate grid, so one row is added before setting
        // its role.
        FormView view = FormView.open("cfm_loancontractbill", null, null, null, null);
        view.userAddRow("banksyndicate_entry");
        view.userSetValue("e_bankrole", "MB", 0);
        // userF7 opens the bank selection list for row 0, and the pick writes the chosen bank into
        // that row.
        view.userF7("e_bank", 0).userPick(bank);
        return view;
    }

    @Test
    void aManagerRowWithABankFillsTheCreditor() {
        IDataModel model = newContractWithManager(21).getModel();
        assertEquals("bank", model.getValue("creditortype"));
        // The creditor type, id and name text all follow from the one bank pick.
        assertEquals(21L, model.getValue("creditor"));
        assertEquals("工商银行", model.getValue("textcreditor"));
    }

    @Test
    void theBankListLeavesOutBanksOfOtherRows() {
        FormView view = FormView.open("cfm_loancontractbill", 100L, null, null, null);
        ListView banks = view.userF7("e_bank", 0);
        // Only bank 23 is offered, because the other rows already hold the remaining banks.
        assertEquals(Collections.singletonList(23L), banks.getListDataProvider().getData(0, 20).stream()
                .map(r -> r.getPkValue()).collect(Collectors.toList()));
        // userPick returns false for an id the list does not offer, and row 0 keeps 23.
        assertFalse(banks.userPick(21));
        assertEquals(Collections.singletonList("refused: 21 is not in the list"), banks.getMessages());
        assertEquals(23L, ((DynamicObject) view.getModel().getValue("e_bank", 0)).getPkValue());

        FormView single = newContractWithManager(21);
        ListView list = single.userF7("e_bank", 0);
        // With a single row there is nothing to exclude, so no filter is set at all.
        assertTrue(list.getFilters().isEmpty());
    }

    @Test
    void aSettleCenterCreditorClearsAndDisablesOverseaFilling() {
        FormView view = FormView.open("cfm_loancontractbill", null, null, null, null);
        view.userSetValue("isoverseaentfill", true, -1);
        view.userAddRow("banksyndicate_entry");
        view.userSetValue("e_bankrole", "MB", 0);
        view.userF7("e_bank", 0).userPick(22);
        // Bank 22 makes the creditor a settle centre, which forces overseas filling to false and
        // disables it.
        assertEquals("settlecenter", view.getModel().getValue("creditortype"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("isoverseaentfill"));
        assertFalse(view.isEnabled("isoverseaentfill", -1));

        view.userF7("e_bank", 0).userPick(23);
        // Picking bank 23 afterwards makes the creditor type finorg and enables the field again;
        // the cleared value is not checked again.
        assertEquals("finorg", view.getModel().getValue("creditortype"));
        assertTrue(view.isEnabled("isoverseaentfill", -1));
    }

    @Test
    void openingWithALenderApplyLocksTheHeaderAndAmountUnlessCfm010() {
        FormView view = FormView.open("cfm_loancontractbill", 100L, null, null, null);
        // Each of these six header fields is locked when the contract has a lender apply.
        for (String key : new String[]{"loantype", "finproduct", "creditortype", "textcreditor", "currency", "amount"}) {
            assertFalse(view.isEnabled(key, -1), key);
        }
        assertTrue(view.getControl("e_creditlimit").isMustInput());
        assertFalse(view.userSetValue("loantype", "loan", -1));
        // The refused edit leaves loantype at its loaded "sl".
        assertEquals("sl", view.getModel().getValue("loantype"));
        assertEquals(Collections.singletonList("refused: loantype cannot be edited"), view.getMessages());

        // Contract 101 keeps loantype locked but unlocks amount, and e_creditlimit is no longer
        // required.
        FormView withParam = FormView.open("cfm_loancontractbill", 101L, null, null, null);
        assertFalse(withParam.isEnabled("loantype", -1));
        assertTrue(withParam.isEnabled("amount", -1));
        assertFalse(withParam.getControl("e_creditlimit").isMustInput());
    }

    @Test
    void changingProductFactoryOrLenderApplyRedoesTheStates() {
        FormView view = FormView.open("cfm_loancontractbill", 100L, null, null, null);
        // The states are recomputed on change: product factory 32 drops the required
        // e_creditlimit.
        view.userSetValue("productfactory", 32L, -1);
        assertFalse(view.getControl("e_creditlimit").isMustInput());
        // Clearing the apply number unlocks both loantype and amount.
        view.userSetValue("lenderapplyno", null, -1);
        assertTrue(view.isEnabled("loantype", -1));
        assertTrue(view.isEnabled("amount", -1));
    }

    @Test
    void aSyndicateLoanWithLenderApplyDisablesOnlyTheFirstManagerRow() {
        FormView view = FormView.open("cfm_loancontractbill", 100L, null, null, null);
        assertTrue(view.isEnabled("e_bank", 0));
        assertFalse(view.isEnabled("e_bank", 1));
        assertFalse(view.isEnabled("e_bankrole", 1));
        // Rows 0 and 2 stay enabled; only row 1, the first manager row here, is locked.
        assertTrue(view.isEnabled("e_bank", 2));
        // A locked cell opens no F7 list, so userF7 returns null.
        assertNull(view.userF7("e_bank", 1));
    }

    @Test
    void deletingAManagerRowOfSuchALoanIsRefused() {
        FormView view = FormView.open("cfm_loancontractbill", 100L, null, null, null);
        // A delete of several rows that includes a manager row is refused as a whole, so all three
        // rows stay.
        assertFalse(view.userDeleteRow("banksyndicate_entry", 0, 2));
        assertEquals(Collections.singletonList("tip: 不能删除管理行。"), view.getMessages());
        assertEquals(3, view.getModel().getEntryRowCount("banksyndicate_entry"));
        // Row 0 alone deletes, leaving two rows.
        assertTrue(view.userDeleteRow("banksyndicate_entry", 0));
        assertEquals(2, view.getModel().getEntryRowCount("banksyndicate_entry"));
    }
}
