/*
 * Opens the extension bill and the bond extension bill from fixture data, acts on the loanbilllist
 * grid as a user would, and checks what the form opens or writes into the rows. open may pass a
 * biztype parameter, which decides the loan bill form a hyperlink opens. row reads one grid row
 * from the model, and lastShown returns the parameter of the form the view showed most recently.
 * Header edits are expected to reach only the rows that qualify, and bond rows copy their original
 * bond's row.
 */
package kd.tmc.cfm.formplugin.extendbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

/** The extension bill's loan bill grid, on the extension bill and on the bond extension bill. */
class ExtendBillLoanBillEntryEditTest {

    /**
     * Reloads before every test so that edits made in one test do not reach the next.
     */
    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/extendbill.json"));
    }

    /**
     * A null bizType passes no custom parameters; otherwise the map holds only biztype. The cast
     * to Object makes singletonMap give a Map<String, Object>.
     */
    private static FormView open(String formId, long pk, String bizType) {
        return FormView.open(formId, pk, null, null,
                bizType == null ? null : Collections.singletonMap("biztype", (Object) bizType));
    }

    private static DynamicObject row(FormView view, int row) {
        return view.getModel().getEntryRowEntity("loanbilllist", row);
    }

    private static BillShowParameter lastShown(FormView view) {
        // Reads the last entry of getShown, so at least one form must have been shown; an empty
        // list throws IndexOutOfBoundsException.
        return (BillShowParameter) view.getShown().get(view.getShown().size() - 1).getFormShowParameter();
    }

    @Test
    void theDrawBillNumberOpensItsLoanBillInANewTabInTheFormOfTheBizType() {
        FormView view = open("cfm_contractextendbill", 100, null);
        // Without a biztype, the link on row 0 opens cfm_loanbill_b_l for loan bill 10, in edit
        // status, in a new main tab.
        view.userHyperLink("drawbillno", 0);
        BillShowParameter shown = lastShown(view);
        assertEquals("cfm_loanbill_b_l", shown.getFormId());
        assertEquals(10L, shown.getPkId());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The shown form is loaded, so its model already holds the bill number LB-10.
        assertEquals("LB-10", view.getShown().get(0).getModel().getValue("billno"));

        // loanrate is not a link column, so clicking it opens nothing and the count of shown forms
        // stays at 1.
        view.userHyperLink("loanrate", 1);
        assertEquals(1, view.getShown().size());

        // With biztype ec the same grid opens the ec loan bill form. The bond bill opens its bond
        // form for bill 12.
        FormView internal = open("cfm_contractextendbill", 100, "ec");
        internal.userHyperLink("drawbillno", 1);
        assertEquals("cfm_loanbill_e_l", lastShown(internal).getFormId());
        FormView bond = open("cfm_contractextend_bo", 200, "bond");
        bond.userHyperLink("drawbillno", 2);
        assertEquals("cfm_loanbill_bond", lastShown(bond).getFormId());
        assertEquals(12L, lastShown(bond).getPkId());
    }

    @Test
    void theRenewalExpiryDateGoesToTheRenewedRows() {
        FormView view = open("cfm_contractextendbill", 100, null);
        // -1 targets the header. Rows 0 and 2 are renewed and receive the date, while row 1 stays
        // empty.
        view.userSetValue("renewalexpiredate", "2027-03-31", -1);
        assertEquals(Values.toDate("2027-03-31"), row(view, 0).getDate("lrenewalexpiredate"));
        assertNull(row(view, 1).getDate("lrenewalexpiredate"));
        assertEquals(Values.toDate("2027-03-31"), row(view, 2).getDate("lrenewalexpiredate"));
    }

    @Test
    void adjustingTheRateDatesCycleLoanBillsOfTheSourceContract() {
        FormView view = open("cfm_contractextendbill", 100, null);
        // Only row 0 gets 2026-06-30; rows 1 and 2 miss one of the conditions in the test name.
        view.userSetValue("isadjustinterestrate", true, -1);
        assertEquals(Values.toDate("2026-06-30"), row(view, 0).getDate("exrateadjustdate"));
        assertNull(row(view, 1).getDate("exrateadjustdate"));
        assertNull(row(view, 2).getDate("exrateadjustdate"));
    }

    @Test
    void resoldBondRowsFollowTheirOriginalBondsRow() {
        FormView view = open("cfm_contractextend_bo", 200, null);
        // Opening must not mark the model as changed, because the copying happens only on user
        // edits.
        assertFalse(view.getModel().getDataChanged());
        // Renewing row 0 copies its rate terms and dates to row 1, the resold row that names row 0
        // as its original bond.
        view.userSetValue("isrenewal", true, 0);
        DynamicObject resold = row(view, 1);
        assertEquals(true, resold.getBoolean("isrenewal"));
        assertEquals(0, new BigDecimal("4.2").compareTo(resold.getBigDecimal("loanrate")));
        assertEquals("add", resold.getString("lratesign"));
        assertEquals(0, new BigDecimal("30").compareTo(resold.getBigDecimal("lratefloatpoint")));
        assertEquals(Values.toDate("2027-06-30"), resold.getDate("lrenewalexpiredate"));
        assertEquals(Values.toDate("2026-12-31"), resold.getDate("exrateadjustdate"));

        // An edit made directly on row 1 is kept. A later loanrate edit on row 0 still reaches row
        // 1 but leaves row 1's float points at 10.
        view.userSetValue("lratefloatpoint", 10, 1);
        view.userSetValue("loanrate", "5.1", 0);
        assertEquals(0, new BigDecimal("5.1").compareTo(resold.getBigDecimal("loanrate")));
        assertEquals(0, BigDecimal.TEN.compareTo(resold.getBigDecimal("lratefloatpoint")));
        // the resold row is edited itself: the row that names it as its original bond keeps its values
        assertEquals(0, BigDecimal.ZERO.compareTo(row(view, 2).getBigDecimal("lratefloatpoint")));
    }

    @Test
    void theExtensionBillFormCopiesNothingToResoldRows() {
        // Bill 200 opened in the plain extension bill form copies nothing, so the following of the
        // original bond happens only in the bond form.
        FormView view = open("cfm_contractextendbill", 200, null);
        view.userSetValue("isrenewal", true, 0);
        assertFalse(row(view, 1).getBoolean("isrenewal"));
        assertNull(row(view, 1).getDate("lrenewalexpiredate"));
    }
}
