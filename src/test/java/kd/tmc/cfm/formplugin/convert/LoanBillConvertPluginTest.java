/*
 * Each test reloads the convert fixture data, pushes loan contracts through Conversion.push to a
 * target bill form, and checks the rates, dates, amounts, guarantee, syndicate and surety rows of
 * the bill it gets back. push is the shared entry point for a single contract. refused expects
 * that push to fail with KDBizException and returns the message, which the tests compare with the
 * two message constants. A reservation put into AppCaches before a push supplies the bill's id and
 * number, and the first push uses it up.
 */
package kd.tmc.cfm.formplugin.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.standin.AppCaches;
import kd.bos.standin.Conversion;
import kd.bos.standin.Store;

/** Pushes loan contracts to loan bills by the rule and its plug-in, as a user does. */
class LoanBillConvertPluginTest {

    /**
     * The exact message the push fails with for a floating-rate contract that has no usable
     * reference rate. It is compared by equality, so any change to the plug-in's text breaks the
     * tests.
     */
    private static final String NO_REFERENCE_RATE = "请维护基础资料应用下的参考利率数据。";
    /**
     * The exact message for a contract that may be drawn only once but already has a one-time
     * bill.
     */
    private static final String ONLY_ONCE = "该合同不可循环提款，已存在一次性提款的提款单。";

    /**
     * Runs before every test, so each test starts from the same fixture data and not from what an
     * earlier test pushed.
     */
    @BeforeEach
    void load() throws Exception {
        // The reset comes before the load, so the store holds only the records of the fixture
        // file.
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/convert.json"));
    }

    /**
     * Pushes one contract from the loan contract form to the loan bill form with default options.
     * It returns the first bill generated, because the id list holds one contract.
     */
    private static DynamicObject push(long contractId) {
        return Conversion.push("cfm_loancontractbill", "cfm_loanbill", Arrays.asList(contractId), OperateOption.create()).get(0);
    }

    /**
     * Asserts that the push is refused with a KDBizException and returns the message, so the
     * caller can compare the exact text.
     */
    private static String refused(long contractId) {
        return assertThrows(KDBizException.class, () -> push(contractId)).getMessage();
    }

    /**
     * Compares with compareTo rather than equals so that scale is ignored: 3.60 matches 3.6, where
     * BigDecimal.equals would fail. The actual value must be a BigDecimal or the cast throws.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void fixedRateTakesTheNewestAuditedContractAdjustmentEffectiveByTheStart() {
        // Contract 301 is fixed rate. The current rate and the start rate must both carry the same
        // adjusted 3.6.
        DynamicObject bill = push(301);
        assertAmount("3.6", bill.get("loanrate"));
        assertAmount("3.6", bill.get("startloanrate"));
    }

    @Test
    void floatingRateTakesTheAdjustedTermsAndPricesFromTheMarket() {
        // Contract 302 has an adjustment that changes the reference rate, the sign and the cycle,
        // and the bill must take those terms.
        DynamicObject bill = push(302);
        assertEquals("LPR1Y", bill.getDynamicObject("referencerate").getString("number"));
        assertEquals("subtract", bill.getString("ratesign"));
        assertEquals("month", bill.getString("rateadjustcycletype"));
        assertEquals(3, bill.getInt("rateadjustcycle"));
        // 3.45 on the market less 20 points, above the 3.0 floor
        assertAmount("3.25", bill.get("loanrate"));
        assertAmount("3.25", bill.get("startloanrate"));
        // without an adjustment: 3.45 plus the contract's 10 points
        assertAmount("3.55", push(303).get("loanrate"));
    }

    @Test
    void ratesFollowTheStartDateTheProductRuleGives() {
        // The product rule for contract 312 puts the interest start at 2024-02-25, and the rate is
        // priced on that date.
        DynamicObject bill = push(312);
        assertEquals("2024-02-25", bill.getString("startintdate"));
        // adjustment 512 of 2024-02-01 applies: 3.95 on 02-25 plus 30 points
        assertAmount("4.25", bill.get("loanrate"));
        assertAmount("4.25", bill.get("startloanrate"));
    }

    @Test
    void floatingRateWithoutReferenceRateOrQuoteIsRefused() {
        // Contracts 307 and 308 cover the two refusal cases named in the test, and both give the
        // same message.
        assertEquals(NO_REFERENCE_RATE, refused(307));
        assertEquals(NO_REFERENCE_RATE, refused(308));
    }

    @Test
    void datesFollowTheProductRuleAndTheWorkCalendar() {
        DynamicObject byContract = push(301);
        assertEquals("2024-01-15", byContract.getString("startintdate"));
        // expiry 2025-01-18 is a Saturday and 01-20 a holiday: following gives 2025-01-21
        assertEquals("1y0m6d", byContract.getString("term"));
        // The term 1y0m6d is the span from 2024-01-15 to the rolled date 2025-01-21, while
        // expiredate keeps the unrolled 2025-01-18.
        assertEquals("2025-01-18", byContract.getString("expiredate"));
        // Contract 302 starts later, on 2024-01-20, and has a whole one-year term.
        DynamicObject byIou = push(302);
        assertEquals("2024-01-20", byIou.getString("startintdate"));
        assertEquals("1y0m0d", byIou.getString("term"));
        // bond: basis and reset days from the product
        assertEquals("act365", byIou.getString("basis"));
        assertEquals(2, byIou.getInt("rateresetdays"));
        // three months after the start is Saturday 04-20, Monday 04-22 is a holiday
        assertEquals("2024-04-23", byIou.getString("rateadjustdate"));
    }

    @Test
    void aContractDrawnOnceAlreadyIsRefused() {
        // not a cycle loan, with a one-time bill
        assertEquals(ONLY_ONCE, refused(305));
        // a cycle loan, with a one-time bill that is not a close-out
        assertEquals(ONLY_ONCE, refused(306));
        // a cycle loan whose one-time bill is a close-out, and a non-cycle loan with staged bills only, go through
        assertEquals("LC-302", push(302).getString("contractbillno"));
        // Contract 302 is the cycle loan whose bill closes out, and 303 is the non-cycle loan with
        // staged bills, in the same order as the comment above.
        assertEquals("LC-303", push(303).getString("contractbillno"));
    }

    @Test
    void drawnConvertedAndNotRepaidAmountsAreTheDrawAmount() {
        // All three amounts equal the 1000000 draw. Because convertdrawamt matches drawamount, the
        // conversion rate for this contract comes out as 1.
        DynamicObject bill = push(301);
        assertAmount("1000000", bill.get("drawamount"));
        assertAmount("1000000", bill.get("convertdrawamt"));
        assertAmount("1000000", bill.get("notrepayamount"));
    }

    @Test
    void aStagedDrawClearsTheAmounts() {
        // Contract 309 draws in stages, so all three amounts come out as zero.
        DynamicObject bill = push(309);
        assertAmount("0", bill.get("drawamount"));
        assertAmount("0", bill.get("convertdrawamt"));
        assertAmount("0", bill.get("notrepayamount"));
    }

    @Test
    void theReservedIdAndNumberAreUsedOnce() {
        // The cache entry, keyed by the prefix plus the contract id, holds an id and a number
        // reserved ahead of time for the bill.
        Map<String, String> reserved = new HashMap<>();
        reserved.put("loanBillId", "9001");
        reserved.put("loanBillNo", "LB-9001");
        AppCaches.get("cfm/initbill/init").put("tmc_cfm_init_loanbill:301", reserved);
        DynamicObject bill = push(301);
        assertEquals(9001L, bill.getPkValue());
        assertEquals("LB-9001", bill.getString("billno"));
        // Guarantee rows point back at their bill through gsrcbillid, so they must carry the
        // reserved id 9001 as well.
        assertEquals(9001L, bill.getDynamicObjectCollection("entry_gcontract").get(0).getLong("gsrcbillid"));
        DynamicObject next = push(301);
        // A second push of contract 301 finds no reservation. A pk of 0 and an empty number show
        // that the first push used the entry up.
        assertEquals(0L, next.getPkValue());
        assertEquals("", next.getString("billno"));
    }

    @Test
    void aCreditLoanTakesTheApplyLimitAndTheGuaranteesOfContractAndLimit() {
        DynamicObject bill = push(301);
        // Contract 301 is a credit loan, so the bill takes the apply limit CL-61.
        assertEquals("CL-61", bill.getDynamicObject("creditlimit").getString("number"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry_gcontract");
        // 602 has no ratio; the limit's 604 is already on the contract and 605 guarantees another org
        assertEquals(2, rows.size());
        // The contract's own guarantee comes first, with exchange rate 1 and no credit-guarantee
        // flag.
        DynamicObject contractRow = rows.get(0);
        assertEquals(91L, contractRow.getLong("gcontract"));
        assertAmount("300000", contractRow.get("gamount"));
        assertAmount("1", contractRow.get("gexchrate"));
        assertEquals(false, contractRow.getBoolean("gcreditguarantee"));
        assertEquals(32L, contractRow.getLong("gcreditor"));
        // The limit's guarantee follows. It is flagged as a credit guarantee, has rate 0.14, and
        // carries the creditor's id and text.
        DynamicObject limitRow = rows.get(1);
        assertEquals(93L, limitRow.getLong("gcontract"));
        assertAmount("100000", limitRow.get("gamount"));
        assertAmount("0.14", limitRow.get("gexchrate"));
        assertEquals(true, limitRow.getBoolean("gcreditguarantee"));
        assertEquals(31L, limitRow.getLong("gcreditor"));
        assertEquals("Bank One", limitRow.getString("gcreditortext"));
        // a bond loan from a financial org is no credit loan and has no guarantees
        DynamicObject bond = push(302);
        assertNull(bond.getDynamicObject("creditlimit"));
        assertTrue(bond.getDynamicObjectCollection("entry_gcontract").isEmpty());
    }

    @Test
    void syndicateRowsComeFromTheContractAndSuretyRowsFromItsSuretyBills() {
        // The syndicate rows of contract 303 are copied from the contract.
        DynamicObjectCollection banks = push(303).getDynamicObjectCollection("banksyndicate_entry");
        assertEquals(3, banks.size());
        assertEquals("MB", banks.get(0).getString("e_bankrole"));
        assertEquals("lead", banks.get(0).getString("e_bankdescription"));
        assertAmount("400", banks.get(0).get("e_contractamount"));
        // Only the first two rows are checked: each id must be positive, and the two must differ.
        assertTrue(banks.get(0).getLong("id") > 0 && banks.get(0).getLong("id") != banks.get(1).getLong("id"));
        // The surety row for contract 301 comes from surety bill SB-701, with its remaining 80000
        // and the source marked hand.
        DynamicObjectCollection sureties = push(301).getDynamicObjectCollection("entry_surety");
        assertEquals(1, sureties.size());
        assertEquals("SB-701", sureties.get(0).getDynamicObject("suretybill").getString("billno"));
        assertAmount("80000", sureties.get(0).get("suretysurplusamount"));
        assertEquals("hand", sureties.get(0).getString("suretysource"));
    }

    @Test
    void thePendingDrawPlanGivesDateAmountAccountAndTheManagingBankTakesTheTail() {
        // Contract 303 has a pending draw plan. Its date 2024-03-01 becomes bizdate, its 100
        // becomes the draw amount, and its account becomes the bill's account.
        DynamicObject bill = push(303);
        assertEquals("2024-03-01", bill.getString("bizdate"));
        assertAmount("100", bill.get("drawamount"));
        assertAmount("1", bill.get("convertrate"));
        assertAmount("100", bill.get("convertdrawamt"));
        assertEquals("6222-0051", bill.getDynamicObject("accountbank").getString("number"));
        // After this draw of 100, 900 is left undrawn.
        assertAmount("900", bill.get("notdrawamount"));
        // floating, adjusted by cycle, with no cycle set: the plan date
        assertEquals("2024-03-01", bill.getString("rateadjustdate"));
        // the staged guarantee row keeps the record's amount
        assertAmount("450", bill.getDynamicObjectCollection("entry_gcontract").get(0).get("gamount"));
        DynamicObjectCollection banks = bill.getDynamicObjectCollection("banksyndicate_entry");
        // The draw of 100 is split over three banks. Giving each 33.33 leaves 0.01, and the first
        // row, the managing bank, takes it, so its share is 33.34.
        assertAmount("300", banks.get(0).get("e_notdrawamount"));
        assertAmount("33.34", banks.get(0).get("e_shareamount"));
        assertAmount("33.33", banks.get(1).get("e_shareamount"));
        assertAmount("33.33", banks.get(2).get("e_shareamount"));
    }

    @Test
    void aManagingBankWithNothingLeftPassesTheTailToTheOthers() {
        // In contract 304 the managing bank has nothing left, so its share is 0. The 0.01 tail
        // passes to the next bank, giving 33.34, 33.33 and 33.33.
        DynamicObjectCollection banks = push(304).getDynamicObjectCollection("banksyndicate_entry");
        assertAmount("0", banks.get(0).get("e_shareamount"));
        assertAmount("33.34", banks.get(1).get("e_shareamount"));
        assertAmount("33.33", banks.get(2).get("e_shareamount"));
        assertAmount("33.33", banks.get(3).get("e_shareamount"));
    }

    @Test
    void aBondContractGivesABondBillThatLeavesOutCreditGuaranteesWhileNoInvestorHasALimit() {
        // Calls Conversion.push directly with the bond contract and bond bill forms. Only contract
        // guarantee 91 for 500 remains, because credit guarantees are left out.
        DynamicObject bill = Conversion.push("cfm_loancontract_bo", "cfm_loanbill_bond", Arrays.asList(310L), OperateOption.create()).get(0);
        assertEquals("BO-310", bill.getString("contractbillno"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry_gcontract");
        assertEquals(1, rows.size());
        assertEquals(91L, rows.get(0).getLong("gcontract"));
        assertAmount("500", rows.get(0).get("gamount"));
    }

    @Test
    void anInvestContractGivesAnInvestBillWithTheLoanersAccountAndTheCreditorOrgsRate() {
        // On the invest bill the account lands in loaneracctbank and accountbank stays empty. The
        // guarantee rate of 0.14 follows the creditor org.
        DynamicObject bill = Conversion.push("cfm_loancontractbill", "cim_invest_loanbill", Arrays.asList(311L), OperateOption.create()).get(0);
        assertEquals("6222-0051", bill.getDynamicObject("loaneracctbank").getString("number"));
        assertNull(bill.getDynamicObject("accountbank"));
        assertAmount("0.14", bill.getDynamicObjectCollection("entry_gcontract").get(0).get("gexchrate"));
    }
}
