/*
 * Drives the batch payee editor through clicks and picks on record 1 of cfm_bondbill_payeeinfo.
 * Clicking a row's payee text opens a supplier list that holds only suppliers the company may use,
 * and picking one fills the payee with its default bank. Clicking the account opens that
 * supplier's bank rows, or the company's accounts for an internal supplier, or gives a tip when
 * there are none. Changing the payee type clears the row, and typed payee text on a supplier row
 * is refused.
 */
package kd.tmc.cfm.formplugin.bond;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The batch payee editor's rows, worked as a user does. */
class BondBillPayeeInfoBatchEditTest {

    /**
     * Opened fresh in load for each test, so picks made in one test never reach another.
     */
    private FormView view;

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/bond.json"));
        view = FormView.open("cfm_bondbill_payeeinfo", 1L, null, null, null);
    }

    private ListView click(String key, int row) {
        int before = view.getShown().size();
        // The row is selected before the click so that the form knows which row the picked value
        // belongs to.
        view.userRowClick("entry", row);
        view.userClick(key);
        // Returns the first form shown by the click, or null when the click showed nothing.
        // Callers use null to detect a tip instead of a list.
        return view.getShown().size() == before ? null : (ListView) view.getShown().get(before);
    }

    @Test
    void pickingASupplierTheCompanyMayUseFillsPayeeAndDefaultBank() {
        ListView suppliers = click("payeetext", 0);
        assertEquals("bd_supplier", suppliers.getFormId());
        // Only suppliers 11, 12 and 14 appear, so the supplier list is filtered before it shows.
        assertEquals("[11, 12, 14]", suppliers.getListDataProvider().getData(0, 20).stream()
                .map(r -> r.getPkValue().toString()).collect(Collectors.toList()).toString());
        suppliers.userPick(11);
        IDataModel model = view.getModel();
        assertEquals(11L, model.getValue("payee", 0));
        assertEquals("供应商甲", model.getValue("payeetext", 0));
        // Picking a supplier fills more than the name: account text 6001 and bank 1 come from its
        // default bank row.
        assertEquals("6001", model.getValue("payeeaccttext", 0));
        assertEquals(1L, model.getEntryRowEntity("entry", 0).getDynamicObject("payeebank").getPkValue());
    }

    @Test
    void pickingOneOfTheSuppliersBankRowsWritesAccountAndBank() {
        click("payeetext", 0).userPick(11);
        // The account list holds the picked supplier's bank rows, so supplier 11 must be picked
        // first; row 112 then overwrites the default with 6002 and bank 2.
        click("payeeaccttext", 0).userPick(112);
        assertEquals("6002", view.getModel().getValue("payeeaccttext", 0));
        assertEquals(2L, view.getModel().getEntryRowEntity("entry", 0).getDynamicObject("payeebank").getPkValue());
    }

    @Test
    void aSupplierOfAnInternalCompanyGetsThatCompanysAccounts() {
        ListView accounts = click("payeeaccttext", 2);
        // Row 2's supplier belongs to company 3, so its accounts come from a list filtered on that
        // company instead of from bank rows.
        assertEquals("[company = 3]", accounts.getFilters().toString());
        accounts.userPick(1);
        assertEquals("62001", view.getModel().getValue("payeeaccttext", 2));
        assertEquals(3L, view.getModel().getEntryRowEntity("entry", 2).getDynamicObject("payeebank").getPkValue());
    }

    @Test
    void aSupplierWithoutBankRowsGetsATip() {
        // Row 1's supplier has no bank rows, so no list opens (null) and the tip is the only
        // result.
        assertNull(click("payeeaccttext", 1));
        assertEquals(Collections.singletonList("tip: 请维护对应客商的银行信息。"), view.getMessages());
    }

    @Test
    void changingThePayeeTypeClearsTheRow() {
        click("payeetext", 0).userPick(11);
        view.userSetValue("payeetype", "other", 0);
        IDataModel model = view.getModel();
        // The cleared payee reads 0, both texts read "" and the bank reads null, so all four
        // fields are checked.
        assertEquals(0L, model.getValue("payee", 0));
        assertEquals("", model.getValue("payeetext", 0));
        assertEquals("", model.getValue("payeeaccttext", 0));
        assertNull(model.getValue("payeebank", 0));
    }

    @Test
    void typedPayeeTextOnASupplierRowIsRefused() {
        // userSetValue returns false when the edit is refused, and the cell keeps its earlier
        // empty text.
        assertFalse(view.userSetValue("payeetext", "某某", 1));
        assertEquals("", view.getModel().getValue("payeetext", 1));
    }
}
