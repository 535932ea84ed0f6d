/*
 * Checks the fee tab of loan contracts, loan bills, and the investment and bond forms by opening
 * records from contracttabs.json and reading their computed fee and cost fields. Tests drive the
 * forms through userSetValue, userDeleteRow and userOperation, then compare amounts with
 * assertAmount.
 */
package kd.tmc.cfm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The fee tab of loan contracts and loan bills, opened with their real definitions and plug-ins. */
class FeeDetailTabEditTest {

    @BeforeEach
    void load() throws Exception {
        // Reset before loading, so records saved by one test do not carry over to the next. The
        // audit test, for example, saves fee bill 502 with status C.
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/contracttabs.json"));
    }

    private static FormView open(String form, long id) {
        return FormView.open(form, id, null, null, null);
    }

    /**
     * Compares with compareTo, so scale is ignored and "5" matches 5.00. The plain assertEquals
     * calls on BigDecimal also check scale.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void openingAContractComputesFeeTotalRateAndCompositeCostRateAndSumsItsFeeBillsWithoutMakingItDirty() {
        IDataModel model = open("cfm_loancontractbill", 100).getModel();
        assertAmount("2000", model.getValue("totalfeeamount"));
        assertAmount("2", model.getValue("feeyearrate"));
        // (3000 interest + 2000 fees) x 365 x 100 / (100000 x 365 days), at the scale of the fee total
        assertEquals(new BigDecimal("5.00"), model.getValue("compcostrate"));
        assertAmount("1500", model.getValue("paidfeeamount"));
        // the draw's fee of a draw product type counts, not the one of another product type
        assertAmount("300", model.getValue("drawfeeamount"));
        // Values computed while opening must leave the model unmarked as changed.
        assertFalse(model.getDataChanged());
    }

    @Test
    void aFeeRowEditOrDeleteRecomputesAllThreeABaseAmountDateOrBasisChangeBothRates() {
        FormView view = open("cfm_loancontractbill", 100);
        IDataModel model = view.getModel();
        // Row 1 goes from 500 to 2500, so the total is 4000. The fee rate is 4000 × 365 × 100 /
        // (100000 × 365) = 4, and the cost rate is (3000 + 4000) over the same base = 7.
        view.userSetValue("feeamt", "2500", 1);
        assertAmount("4000", model.getValue("totalfeeamount"));
        assertAmount("4", model.getValue("feeyearrate"));
        assertAmount("7", model.getValue("compcostrate"));
        // Dropping row 0, which held 1500, leaves 2500. That gives a fee rate of 2.5 and a cost
        // rate of 5500 over 100000 for a year = 5.5.
        view.userDeleteRow("feedetail", 0);
        assertAmount("2500", model.getValue("totalfeeamount"));
        assertAmount("2.5", model.getValue("feeyearrate"));
        assertAmount("5.5", model.getValue("compcostrate"));
        // Halving the amount doubles both rates: 2500 and 5500 over 50000 give 5 and 11.
        view.userSetValue("amount", "50000", -1);
        assertAmount("5", model.getValue("feeyearrate"));
        assertAmount("11", model.getValue("compcostrate"));
        // The period now spans 729 days: 5500 × 365 × 100 / (50000 × 729) = 5.5075, rounded to
        // 5.51.
        view.userSetValue("enddate", "2025-12-30", -1);
        assertAmount("5.51", model.getValue("compcostrate"));
        // act360 puts 360 in place of 365: 5500 × 360 × 100 / (50000 × 729) = 5.432, so 5.43.
        view.userSetValue("basis", "act360", -1);
        assertAmount("5.43", model.getValue("compcostrate"));
    }

    @Test
    void withoutInterestTheCostRateIsFeesAloneOverTheRenewedPeriod() {
        // 1000 x 365 x 100 / (100000 x 730 days to the renewal expiry)
        assertEquals(new BigDecimal("0.50"), open("cfm_loancontractbill", 101).getModel().getValue("compcostrate"));
    }

    @Test
    void noBasisNoTermOrLessThanADayClearsTheRates() {
        IDataModel noBasis = open("cfm_loancontractbill", 102).getModel();
        // a decimal field cleared with null holds zero
        assertAmount("0", noBasis.getValue("compcostrate"));
        assertAmount("0", noBasis.getValue("feeyearrate"));
        IDataModel sameDay = open("cfm_loancontractbill", 103).getModel();
        assertAmount("0", sameDay.getValue("compcostrate"));
        assertAmount("0", sameDay.getValue("feeyearrate"));
        assertAmount("1000", sameDay.getValue("totalfeeamount"));
    }

    @Test
    void aLoanBillAnnualisesOverItsInterestDatesAndBasisABondContractAlwaysOver365Days() {
        FormView view = open("cfm_loanbill", 10);
        IDataModel loanBill = view.getModel();
        // 300 x 360 x 100 / (50000 drawn x 181 days)
        assertAmount("1.1934", loanBill.getValue("feeyearrate"));
        assertAmount("1299", loanBill.getValue("paidfeeamount"));
        // Another loan bill form opened with the same id reads the same record and gets the same
        // rate.
        assertAmount("1.1934", open("cfm_loanbill_e_l", 10).getModel().getValue("feeyearrate"));
        // A zero drawn amount leaves nothing to divide by, so the form answers with this tip as
        // its first message.
        view.userSetValue("drawamount", "0", -1);
        assertEquals("tip: 请先录入提款金额，再计算费用年利率。", view.getMessages().get(0));
        // basis act360 on the bill is not read: 2000 x 365 x 100 / (100000 x 365)
        assertAmount("2", open("cfm_loancontract_bo", 110).getModel().getValue("feeyearrate"));
    }

    @Test
    void anInvestmentLoanBillReadsATermOfMonthsOnly() {
        FormView view = open("cim_invest_loanbill", 10);
        view.userSetValue("term", "6m", -1);
        // 300 x 360 x 100 / (50000 drawn x 180 days)
        assertAmount("1.2", view.getModel().getValue("feeyearrate"));
    }

    @Test
    void afterAnAuditAContractSumsItsFeeBillsAgainALoanBillDoesNot() {
        FormView contract = open("cfm_loancontractbill", 100);
        FormView loanBill = open("cfm_loanbill", 10);
        // Fee bill 502 gets status C and is saved before the audits, so only a recount during
        // audit can include it.
        DynamicObject fee = Store.get().find("tmc_feebill", 502);
        fee.set("billstatus", "C");
        Store.get().save(fee);
        contract.userOperation("audit");
        loanBill.userOperation("audit");
        // The contract recounts on audit: paid fees go from 1500 to 2200 and draw fees from 300 to
        // 400. The loan bill keeps its 1299.
        assertAmount("2200", contract.getModel().getValue("paidfeeamount"));
        assertAmount("400", contract.getModel().getValue("drawfeeamount"));
        assertAmount("1299", loanBill.getModel().getValue("paidfeeamount"));
    }
}
