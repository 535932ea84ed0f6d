/*
 * Pushes loan applies to loan contracts through the conversion rule and its plug-in, then checks
 * the contracts built. The tests cover the default repayment way and the interest settle mode that
 * follows it, and one trade-finance row when the source is a letter of credit. They also check the
 * amount left untaken by other contracts and the managing bank row for a bank syndicate loan. Each
 * test reloads the conversion data first.
 */
package kd.tmc.cfm.formplugin.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Conversion;
import kd.bos.standin.Store;

/** Pushes loan applies to loan contracts by the rule and its plug-in, as a user does. */
class ContractBillConvertPluginTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/convert.json"));
    }

    private static List<DynamicObject> push(Object... applyIds) {
        // The tests read the result by position, so they rely on getting one contract per apply
        // id, in the order the ids are given.
        return Conversion.push("cfm_loan_apply", "cfm_loancontractbill", Arrays.asList(applyIds), OperateOption.create());
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void emptyRepaymentWayDefaultsAndTheSettleModeFollowsTheWay() {
        List<DynamicObject> contracts = push(101, 102, 103, 104);
        // Apply 101 has no repayment way, so the default bqhbdqhx is set, and the settle mode
        // gdpljx follows from it.
        assertEquals("bqhbdqhx", contracts.get(0).getString("repaymentway"));
        assertEquals("gdpljx", contracts.get(0).getString("settleintmode"));
        assertEquals("lsbq", contracts.get(1).getString("settleintmode"));
        assertEquals("gdpljx", contracts.get(3).getString("settleintmode"));
        // zdyhk is neither family: the mapped mode stays
        assertEquals("zdyhk", contracts.get(2).getString("repaymentway"));
        assertEquals("lsbq", contracts.get(2).getString("settleintmode"));
    }

    @Test
    void aLetterOfCreditSourceGivesOneTradeFinanceRow() {
        List<DynamicObject> contracts = push(102, 103);
        // Apply 102's letter of credit is an arrival, giving relation type IL; its number,
        // parties, amount, currency and id are copied to row 0.
        DynamicObject arrival = contracts.get(0).getDynamicObjectCollection("tradefin_entry").get(0);
        assertEquals("IL", arrival.getString("e_tf_relationtype"));
        assertEquals("LCA-71", arrival.getString("e_tf_relatebillno"));
        assertEquals("Head Office", arrival.getString("e_tf_letter"));
        assertEquals("Overseas Supplier", arrival.getString("e_tf_beneficiary"));
        assertEquals("2024-06-30", arrival.getString("e_tf_expiredate"));
        assertAmount("500000", arrival.get("e_tf_unpaidamount"));
        assertEquals(2L, arrival.getLong("e_tf_currency"));
        assertEquals(71L, arrival.getLong("e_tf_relatebillid"));
        DynamicObjectCollection present = contracts.get(1).getDynamicObjectCollection("tradefin_entry");
        // Apply 103 gives exactly one row, of type EL, with its own parties.
        assertEquals(1, present.size());
        assertEquals("EL", present.get(0).getString("e_tf_relationtype"));
        assertEquals("Issuing Bank Client", present.get(0).getString("e_tf_letter"));
        assertEquals("Trading Co", present.get(0).getString("e_tf_beneficiary"));
    }

    @Test
    void noLetterOfCreditOrNoSourceIdLeavesTheTradeFinanceEntryAlone() {
        List<DynamicObject> contracts = push(101, 104);
        // Neither 101 nor 104 yields a trade-finance row.
        assertTrue(contracts.get(0).getDynamicObjectCollection("tradefin_entry").isEmpty());
        assertTrue(contracts.get(1).getDynamicObjectCollection("tradefin_entry").isEmpty());
    }

    @Test
    void theAmountIsWhatOtherContractsHaveNotTakenOfTheApply() {
        List<DynamicObject> contracts = push(101, 102);
        // These are what other contracts have left of each apply, not the full apply amounts.
        assertAmount("500000", contracts.get(0).get("amount"));
        assertAmount("800000", contracts.get(1).get("amount"));
    }

    @Test
    void onlyABankSyndicateLoanGetsTheManagingBankRow() {
        // The ids are given in reverse order here, so get(0) is apply 102, the syndicate loan.
        List<DynamicObject> contracts = push(102, 101);
        DynamicObjectCollection banks = contracts.get(0).getDynamicObjectCollection("banksyndicate_entry");
        assertEquals(1, banks.size());
        assertEquals("MB", banks.get(0).getString("e_bankrole"));
        // The managing bank row is filled with role MB and the bank whose number is BK01.
        assertEquals("BK01", banks.get(0).getDynamicObject("e_bank").getString("number"));
        // Apply 101 is not a syndicate loan, so its grid stays empty.
        assertTrue(contracts.get(1).getDynamicObjectCollection("banksyndicate_entry").isEmpty());
    }
}
