/*
 * Opens the repayment bill's syndicate split dialog the way its parent does, with only repaymentId
 * 601 as a custom param. It checks the loaded lines and their total, and the not-repaid and
 * can-repay amounts per bank. It also checks that a too-large line amount is refused, and that OK
 * writes the split back to the stored bill or refuses a wrong total. The data is reloaded before
 * every test, because the OK path saves to the Store.
 */
package kd.tmc.cfm.formplugin.repaymentbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The repayment bill's syndicate split dialog, opened as its parent opens it. */
class RepayBankLoansAdjustPluginTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/bankloansadjust.json"));
    }

    private static FormView open() {
        // No primary key is passed, so the dialog finds its bill only through repaymentId.
        return FormView.open("cfm_repaybankloansadjust", null, null, null, Collections.singletonMap("repaymentId", 601L));
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 200.00 matches "200".
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    @Test
    void openingLoadsTheLinesAndTheirTotal() {
        IDataModel model = open().getModel();
        // The two lines hold 300 and 200, and their total is 500.
        assertEquals(2, model.getEntryRowCount("slentryentity"));
        assertAmount("200", model.getValue("s_repayamount", 1));
        assertAmount("500", model.getValue("totalamt"));
    }

    @Test
    void notRepaidCountsAuditedBillsAndCanRepayEveryOtherUnsavedBill() {
        IDataModel model = open().getModel();
        // bank 31: audited 1000, submitted 2000, saved 9999 (ignored); bank 32: audited 500
        assertAmount("5000", model.getValue("s_notrepayamount", 0));
        assertAmount("3000", model.getValue("s_canrepayamount", 0));
        assertAmount("3500", model.getValue("s_notrepayamount", 1));
        assertAmount("3500", model.getValue("s_canrepayamount", 1));
    }

    @Test
    void anAmountAboveTheCanRepayAmountIsRefusedWithItsTip() {
        FormView view = open();
        assertFalse(view.userSetValue("s_repayamount", "3000.01", 0));
        assertAmount("300", view.getModel().getValue("s_repayamount", 0));
        assertEquals("tip: 还款金额不可超过对应的可还款金额，请检查。", view.getMessages().get(0));
    }

    @Test
    void okWritesTheSplitOntoTheBillReturnsSuccessAndCloses() {
        FormView view = open();
        // 250 + 250 equals the bill's 500, so OK saves, returns "success" and closes. Reopening
        // the dialog then reads the saved 250.
        view.userSetValue("s_repayamount", "250", 0);
        view.userSetValue("s_repayamount", "250", 1);
        view.userClick("btnok");
        assertEquals("success", view.getReturnData());
        assertTrue(view.isClosed());
        assertAmount("250", Store.get().find("cfm_repaymentbill", 601).getDynamicObjectCollection("slentryentity")
                .get(0).get("s_repayamount"));
        assertAmount("250", open().getModel().getValue("s_repayamount", 0));
    }

    @Test
    void okWithATotalAboveTheBillsAmountIsRefusedWithItsTip() {
        FormView view = open();
        view.userSetValue("s_repayamount", "301", 1);
        view.userClick("btnok");
        assertEquals("tip: 银团还款明细中的还款金额合计值需等于对应还款单中还款金额。", view.getMessages().get(0));
        assertFalse(view.isClosed());
        assertNull(view.getReturnData());
        assertAmount("200", Store.get().find("cfm_repaymentbill", 601).getDynamicObjectCollection("slentryentity")
                .get(1).get("s_repayamount"));
    }
}
