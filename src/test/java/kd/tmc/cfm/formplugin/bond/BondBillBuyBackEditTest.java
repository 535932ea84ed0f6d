/*
 * Drives the bond repayment bill through user actions and checks how loan rows and investor rows
 * fill each other. A repay amount on a loan row is shared over that bond's investor rows at two
 * decimals. The last row takes the remainder only when the whole issue is invested; otherwise each
 * share is capped. On a buyback bill, investor amounts are summed back onto the loan rows, and an
 * investor amount above the remaining investment is refused with a tip. Each test reloads the bond
 * data into the shared store first.
 */
package kd.tmc.cfm.formplugin.bond;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The bond repayment bill's investor rows and loan rows, worked as a user does. */
class BondBillBuyBackEditTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/bond.json"));
    }

    /**
     * Drops trailing zeros and avoids exponent form, so a stored 100.00 reads as "100" and 33.330
     * reads as "33.33".
     */
    private static String amount(FormView view, String field, int row) {
        return ((BigDecimal) view.getModel().getValue(field, row)).stripTrailingZeros().toPlainString();
    }

    @Test
    void aRepayAmountIsSplitOverTheBondsInvestorRowsAndTheLastTakesTheRemainder() {
        FormView view = FormView.open("cfm_repaymentbill_bond", 31L, null, null, null);
        // 100 over three investor rows gives 33.33 each at two decimals. The last row, 4, takes
        // 100 − 66.66 = 33.34, so the shares add up exactly.
        view.userSetValue("e_repayamount", "100", 0);
        assertEquals("33.33", amount(view, "e_buybackamt", 0));
        assertEquals("33.33", amount(view, "e_buybackamt", 2));
        assertEquals("33.34", amount(view, "e_buybackamt", 4));
        // Row 1 is not one of this loan row's investor rows and keeps 0.
        assertEquals("0", amount(view, "e_buybackamt", 1));
    }

    @Test
    void withoutTheWholeIssueInvestedThereIsNoRemainderAndSharesAreCapped() {
        FormView view = FormView.open("cfm_repaymentbill_bond", 31L, null, null, null);
        view.userSetValue("e_repayamount", "100", 1);
        // With no remainder row, row 5 keeps the plain 33.33, and the three shares sum to 99.99,
        // not 100.
        assertEquals("33.33", amount(view, "e_buybackamt", 5));
        // At the same share, 400 would give 133.33, yet rows 1 and 5 end at 100, so the cap wins
        // over the share.
        view.userSetValue("e_repayamount", "400", 1);
        assertEquals("100", amount(view, "e_buybackamt", 1));
        assertEquals("100", amount(view, "e_buybackamt", 5));
    }

    @Test
    void anInvestorAmountAboveTheRemainingAmountIsRefused() {
        FormView view = FormView.open("cfm_repaymentbill_bond", 32L, null, null, null);
        view.userSetValue("e_buybackamt", "60", 0);
        // The tip counts rows from 1, so grid row 0 is reported as row 1.
        assertEquals(Collections.singletonList("tip: 第1行投资者信息分录中“本次还款/赎回/回售金额”应小于或等于“剩余投资金额”。"),
                view.getMessages());
        // The refused value is not kept; the cell goes back to 0.
        assertEquals("0", amount(view, "e_buybackamt", 0));
    }

    @Test
    void onABuybackBillTheLoanRowsGetTheInvestorSums() {
        FormView view = FormView.open("cfm_repaymentbill_bond", 32L, null, null, null);
        view.userSetValue("e_buybackamt", "30", 0);
        view.userSetValue("e_buybackamt", "40", 1);
        assertEquals("30", amount(view, "e_repayamount", 0));
        // On loan row 0 the converted amount (60) differs from the repay amount (30), while on row
        // 1 both are 40. The two fields are filled separately.
        assertEquals("60", amount(view, "e_convertrepayamt", 0));
        assertEquals("40", amount(view, "e_repayamount", 1));
        assertEquals("40", amount(view, "e_convertrepayamt", 1));
    }

    @Test
    void aLoanRowWithoutBondIsSkippedAndANewBillOfAFormWithoutFlagsOpens() {
        FormView view = FormView.open("cfm_repaymentbill_bond", 32L, null, null, null);
        // The added loan row has no bond. Filling an investor amount must skip that row rather
        // than fail, and loan row 0 still gets its sum.
        view.userAddRow("loans");
        view.userSetValue("e_buybackamt", "30", 0);
        assertEquals("30", amount(view, "e_repayamount", 0));
        // A new bill of a form without these flags must open cleanly, with an empty loans grid.
        assertEquals(0, FormView.open("test_bondbill", null, null, null, null).getModel().getEntryRowCount("loans"));
    }

    @Test
    void aNewBuybackBillStartsWithRepayAmountsOfZero() {
        FormView view = FormView.openNew("cfm_repaymentbill_bond", 32L, null);
        // A fresh bill starts both loan rows at 0 instead of leaving them blank.
        assertEquals("0", amount(view, "e_repayamount", 0));
        assertEquals("0", amount(view, "e_repayamount", 1));
    }

    @Test
    void theInvestorPanelShowsOnlyWithInvestorRows() {
        FormView view = FormView.open("cfm_repaymentbill_bond", 31L, null, null, null);
        assertTrue(view.isVisible("advconap_buyback"));
        assertTrue(view.isVisible("isbuyback"));
        // A new bill (null pk) has no investor rows, so the buyback panel is hidden.
        assertFalse(FormView.open("cfm_repaymentbill_bond", null, null, null, null).isVisible("advconap_buyback"));
    }
}
