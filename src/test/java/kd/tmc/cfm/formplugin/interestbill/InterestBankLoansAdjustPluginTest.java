/*
 * Tests the dialog that splits a syndicated interest bill's repay interest over its lending banks,
 * opened with interestId 501 as its caller does. Each line holds the repay interest and its amount
 * converted at the header rate convertrate, rounded half up to two places. Ok writes both amounts
 * back to bill 501 in the Store, returns "success" and closes.
 */
package kd.tmc.cfm.formplugin.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The interest bill's syndicate interest split dialog, opened as its parent opens it. */
class InterestBankLoansAdjustPluginTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/bankloansadjust.json"));
    }

    private static FormView open() {
        return FormView.open("cfm_intbankloansadjust", null, null, null, Collections.singletonMap("interestId", 501L));
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "40" matches 40.00.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    @Test
    void openingLoadsTheBillsSyndicateLinesAndRate() {
        IDataModel model = open().getModel();
        assertEquals(2, model.getEntryRowCount("slentryentity"));
        assertEquals(32L, ((DynamicObject) model.getValue("s_bank", 1)).getPkValue());
        assertEquals("PB", model.getValue("s_bankrole", 1));
        assertAmount("40", model.getValue("s_repayinst", 1));
        assertAmount("284", model.getValue("s_convertintamt", 1));
        assertEquals(1L, ((DynamicObject) model.getValue("loancurrency", 1)).getPkValue());
        assertAmount("7.1", model.getValue("convertrate"));
    }

    @Test
    void repayInterestIsConvertedAtTheRateRoundedHalfUpToTheLoanCurrency() {
        FormView view = open();
        view.userSetValue("s_repayinst", "12.345", 1);
        // Plain equals also checks the scale: 12.345 × 7.1 = 87.6495, which rounds half up to
        // 87.65.
        assertEquals(new BigDecimal("87.65"), view.getModel().getValue("s_convertintamt", 1));
        assertAmount("426", view.getModel().getValue("s_convertintamt", 0));
    }

    @Test
    void repayInterestFilledIntoAnotherRowIsConvertedOnThatRow() {
        FormView view = open();
        // The focused row is 0 but the value changes on row 1, so conversion follows the changed
        // row: 10 × 7.1 = 71.
        view.userRowClick("slentryentity", 0);
        view.getModel().setValue("s_repayinst", new BigDecimal("10"), 1);
        assertAmount("71", view.getModel().getValue("s_convertintamt", 1));
        assertAmount("426", view.getModel().getValue("s_convertintamt", 0));
    }

    @Test
    void okWritesTheSplitOntoTheBillReturnsSuccessAndCloses() {
        FormView view = open();
        view.userSetValue("s_repayinst", "12.345", 1);
        view.userClick("btnok");
        assertEquals("success", view.getReturnData());
        assertTrue(view.isClosed());
        DynamicObject line = Store.get().find("cfm_interestbill", 501).getDynamicObjectCollection("slentryentity").get(1);
        // The raw 12.345 is stored unrounded beside the rounded 87.65, and a freshly opened dialog
        // reads it back.
        assertAmount("12.345", line.get("s_repayinst"));
        assertAmount("87.65", line.get("s_convertintamt"));
        assertAmount("12.345", open().getModel().getValue("s_repayinst", 1));
    }
}
