/*
 * Pushes loan bills to repayment bills with Conversion.push and checks the generated bill. That
 * covers the saved status and auto flag, the loan row amounts taken from the repayment plan, the
 * conversion of the draw, and the surety and syndicate rows. The push helper returns only the
 * first bill. It sets the auto option only when it is given. The bond test replaces the loaded
 * data with the bond file inside its own body.
 */
package kd.tmc.cfm.formplugin.repaymentbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Conversion;
import kd.bos.standin.Store;

/** Pushes loan bills to repayment bills by the rule and its plug-in, as the runner's push does. */
class RepaymentBillConvertPluginTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/repayment.json"));
    }

    /**
     * With a null auto, the option variable stays unset rather than being set to a value.
     */
    private static DynamicObject push(String auto, Object... loanBillIds) {
        OperateOption option = OperateOption.create();
        if (auto != null) {
            option.setVariableValue("auto", auto);
        }
        return Conversion.push("cfm_loanbill", "cfm_repaymentbill", Arrays.asList(loanBillIds), option).get(0);
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void everyBillIsSavedAndAutoFollowsTheOption() {
        // auto "true" stores "1", and with no option the field is an empty string. Both bills are
        // saved with status A.
        DynamicObject auto = push("true", 10);
        assertEquals("A", auto.getString("billstatus"));
        assertEquals("1", auto.getString("auto"));
        DynamicObject manual = push(null, 11);
        assertEquals("A", manual.getString("billstatus"));
        assertEquals("", manual.getString("auto"));
    }

    @Test
    void hbfxLoanAmongSeveralLoanRowsIsRefused() {
        // Loans 10 and 12 pushed together throw. Only the start of the message is checked.
        KDBizException e = assertThrows(KDBizException.class, () -> push(null, 10, 12));
        assertTrue(e.getMessage().startsWith("符合条件的单据有多个"), e.getMessage());
    }

    @Test
    void loanRowTakesTheEarliestOpenPlanRowWithItsInterest() {
        // Loan 10 repays 300 with interest 50 from its earliest open plan row. At rate 1 the
        // converted amount is 300, and the total is 300 + 50 = 350.
        DynamicObject bill = push(null, 10);
        DynamicObject loan = bill.getDynamicObjectCollection("loans").get(0);
        // draw 1000 less 400 held by repayment bill 70
        assertAmount("600", loan.get("e_repayableamount"));
        assertAmount("300", loan.get("e_repayamount"));
        assertAmount("1", loan.get("convertrate"));
        assertAmount("300", loan.get("e_convertrepayamt"));
        assertAmount("50", loan.get("e_actintamt"));
        assertTrue(loan.getBoolean("e_combineinst"));
        assertEquals(51L, bill.getLong("accountbank_id"));
        assertEquals("2030-03-15", bill.getString("bizdate"));
        assertAmount("300", bill.get("amount"));
        assertAmount("350", bill.get("totalamt"));
    }

    @Test
    void anOverduePlanRowKeepsItsInterestOnTheLoanRowAsInTheTotal() {
        // The overdue row's interest of 20 stays on the loan row, so the total is 300 + 20 = 320.
        DynamicObject bill = push(null, 15);
        assertAmount("20", bill.getDynamicObjectCollection("loans").get(0).get("e_actintamt"));
        assertAmount("320", bill.get("totalamt"));
    }

    @Test
    void finalRepaymentConvertsWhatIsLeftOfTheConvertedDraw() {
        DynamicObject loan = push(null, 11).getDynamicObjectCollection("loans").get(0);
        // The final repayment converts the remainder 1400 - 690 = 710 rather than 100 × rate.
        assertAmount("100", loan.get("e_repayamount"));
        // 1400 converted draw less 690 converted on audited bill 71, not 100 x 7
        assertAmount("710", loan.get("e_convertrepayamt"));
    }

    @Test
    void oneSuretyRowPerSuretyBillOfTheContract() {
        // Contract surety bill 41 gives one row, with 200 to repay out of its 300.
        DynamicObjectCollection rows = push(null, 10).getDynamicObjectCollection("entry_surety");
        assertEquals(1, rows.size());
        assertEquals(41L, rows.get(0).getLong("suretybill"));
        assertEquals(32L, rows.get(0).getLong("suretyfinorg"));
        assertAmount("200", rows.get(0).get("suretyrepayamt"));
        assertAmount("300", rows.get(0).get("suretyamount"));
        // loan bill 11 has no contract
        assertTrue(push(null, 11).getDynamicObjectCollection("entry_surety").isEmpty());
    }

    @Test
    void syndicateRowsSplitRepayAmountAndInterestByShare() {
        // The repay amount 300 and the interest 50 are split 60/40 by share: 180 and 120, and 30
        // and 20.
        DynamicObjectCollection rows = push(null, 10).getDynamicObjectCollection("slentryentity");
        assertEquals(2, rows.size());
        assertEquals(31L, rows.get(0).getLong("s_bank"));
        assertEquals("MB", rows.get(0).getString("s_bankrole"));
        assertAmount("180", rows.get(0).get("s_repayamount"));
        assertAmount("30", rows.get(0).get("s_repayinst"));
        assertAmount("120", rows.get(1).get("s_repayamount"));
        assertAmount("20", rows.get(1).get("s_repayinst"));
    }

    @Test
    void bondLoanBillsMakeABondRepaymentBillOfTheKindAsked() throws Exception {
        // This replaces the repayment data loaded before the test with the bond data.
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/bond.json"));
        OperateOption option = OperateOption.create();
        // Asking for buyback sets isbuyback and leaves isredeem off. Loan bills 21 and 22 become
        // two loan rows of one bill.
        option.setVariableValue("isbuyback", "true");
        DynamicObject bill = Conversion.push("cfm_loanbill_bond", "cfm_repaymentbill_bond", Arrays.asList(21, 22), option).get(0);
        assertTrue(bill.getBoolean("isbuyback"));
        assertFalse(bill.getBoolean("isredeem"));
        DynamicObjectCollection loans = bill.getDynamicObjectCollection("loans");
        assertEquals(2, loans.size());
        assertAmount("700", loans.get(1).get("e_repayamount"));
    }
}
