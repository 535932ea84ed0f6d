/*
 * Drives the trade-finance grid of the loan contract form through clicks, picks, edits and
 * deletes. Clicking a row's bill number opens the letter-of-credit list of the main org, and
 * picking from it fills that row. On letter-of-credit rows a typed bill number is refused, and
 * changing the type or the bill number clears the row. On contract 100 the filled row is locked
 * against edits and deletion, while other rows still delete.
 */
package kd.tmc.cfm.formplugin.contractbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The trade-finance grid of the loan contract form, worked as a user does. */
class ContractTradeFinInfoEditTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/loancontract.json"));
    }

    private static ListView clickBillNo(FormView view, int row) {
        int before = view.getShown().size();
        // Selecting the row first makes it the focused row that a later pick fills.
        view.userRowClick("tradefin_entry", row);
        view.userClick("e_tf_relatebillno");
        // Null means the click opened nothing, which is how an unclickable row shows up.
        return view.getShown().size() == before ? null : (ListView) view.getShown().get(before);
    }

    @Test
    void clickingTheBillNumberOpensTheLcListOfTheMainOrg() {
        FormView view = FormView.open("cfm_loancontractbill", 100L, null, null, null);
        ListView arrivals = clickBillNo(view, 0);
        assertEquals("lc_arrival", arrivals.getFormId());
        // The list is filtered on the contract's main org, 1, and holds one arrival.
        assertEquals("[org = 1]", arrivals.getFilters().toString());
        assertEquals(1, arrivals.getListDataProvider().getData(0, 20).size());
        // The list is closed without a pick before the next click on row 1.
        arrivals.userClose(null);
        // The list form depends on the row's relation type: row 0 opens arrivals and row 1 opens
        // presentations.
        assertEquals("lc_present", clickBillNo(view, 1).getFormId());

        // Row 1 of contract 101 opens no list, so the helper returns null.
        assertNull(clickBillNo(FormView.open("cfm_loancontractbill", 101L, null, null, null), 1));
    }

    @Test
    void pickingAnLcFillsTheFocusedRow() {
        FormView view = FormView.open("cfm_loancontractbill", 100L, null, null, null);
        // The pick fills row 1, the row clicked in clickBillNo, and not the first row.
        clickBillNo(view, 1).userPick(61);
        IDataModel model = view.getModel();
        assertEquals("LCP-1", model.getValue("e_tf_relatebillno", 1));
        assertEquals("受益人丙", model.getValue("e_tf_letter", 1));
        assertEquals("总部", model.getValue("e_tf_beneficiary", 1));
        // The amount is compared with compareTo so that its scale does not matter.
        assertEquals(0, new BigDecimal(3000).compareTo((BigDecimal) model.getValue("e_tf_unpaidamount", 1)));
        assertEquals(1L, model.getEntryRowEntity("tradefin_entry", 1).getDynamicObject("e_tf_currency").getPkValue());
        assertEquals(61L, model.getValue("e_tf_relatebillid", 1));
        assertNotNull(model.getValue("e_tf_expiredate", 1));
    }

    @Test
    void typingABillNumberOnAnLcRowIsRefused() {
        FormView view = FormView.open("cfm_loancontractbill", 101L, null, null, null);
        // userSetValue returns false, shows the tip, and keeps the old number LCA-2.
        assertFalse(view.userSetValue("e_tf_relatebillno", "X-9", 0));
        assertEquals(Collections.singletonList("tip: 请通过点击按钮来选择单据。"), view.getMessages());
        assertEquals("LCA-2", view.getModel().getValue("e_tf_relatebillno", 0));
    }

    @Test
    void changingTheTypeOrBillNumberClearsTheRow() {
        FormView view = FormView.open("cfm_loancontractbill", 101L, null, null, null);
        // Row 1 of contract 101 accepts typed text, and the edit clears its description.
        view.userSetValue("e_tf_relatebillno", "X-2", 1);
        assertEquals("X-2", view.getModel().getValue("e_tf_relatebillno", 1));
        assertEquals("", view.getModel().getValue("e_tf_description", 1));

        view.userSetValue("e_tf_relationtype", "EL", 0);
        // Changing the relation type clears both the number ("") and the linked id (0).
        assertEquals("", view.getModel().getValue("e_tf_relatebillno", 0));
        assertEquals(0L, view.getModel().getValue("e_tf_relatebillid", 0));
    }

    @Test
    void filledRowsOfABillFromAnLcApplyAreLocked() {
        FormView view = FormView.open("cfm_loancontractbill", 100L, null, null, null);
        // Only row 0 of contract 100 is locked; contract 101 has none.
        assertEquals(Collections.singleton(0), view.<EntryGrid>getControl("tradefin_entry").getLockedRows());
        FormView other = FormView.open("cfm_loancontractbill", 101L, null, null, null);
        assertTrue(other.<EntryGrid>getControl("tradefin_entry").getLockedRows().isEmpty());
    }

    @Test
    void aLockedRowCannotBeTypedIntoOrDeletedAnotherIsDeleted() {
        FormView view = FormView.open("cfm_loancontractbill", 100L, null, null, null);
        assertFalse(view.userSetValue("e_tf_description", "x", 0));
        // Messages are cleared so that the next check sees only the delete tip.
        view.getMessages().clear();
        view.userRowClick("tradefin_entry", 0);
        // A refused operation returns null, not a failed result, and the tip counts rows from 1.
        assertNull(view.userOperation("tradefindeleteentry"));
        assertEquals(Collections.singletonList("tip: 第【1】行来源为信用证单据融资,不能删除。"), view.getMessages());
        view.userRowClick("tradefin_entry", 1);
        assertTrue(view.userOperation("tradefindeleteentry").isSuccess());
        // Deleting row 1 leaves one row, and the locked LCA-1 row is still at index 0.
        assertEquals(1, view.getModel().getEntryRowCount("tradefin_entry"));
        assertEquals("LCA-1", view.getModel().getValue("e_tf_relatebillno", 0));
    }
}
