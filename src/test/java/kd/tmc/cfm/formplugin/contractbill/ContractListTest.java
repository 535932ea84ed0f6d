/*
 * Opens the loan contract list and the bond contract list with their real definitions and checks
 * the computed columns on the first page. Fixed contracts show the newest audited extension or
 * in-force adjustment rate, or else their start rate. Floating contracts show the market rate plus
 * or minus the float point, with a floor. Settled and bond contracts keep the rate they were
 * loaded with, and a hidden rate column is left uncomputed. The tests also check the composite
 * cost rate and how term and end date are blanked for contracts without a fixed term and for
 * perpetual bonds.
 */
package kd.tmc.cfm.formplugin.contractbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** Opens the contract lists with their real definitions; ContractRateList hands over the contract data provider. */
class ContractListTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/contractlist.json"));
    }

    private static ListView open(String list) {
        // No pk, app id or parameters, so no permission filter is added and every contract in the
        // data can appear.
        return (ListView) FormView.open(list, null, null, null, null);
    }

    /** The first page of the list, by contract id. */
    private static Map<Long, DynamicObject> page(ListView list) {
        Map<Long, DynamicObject> rows = new HashMap<>();
        // Keyed by id in a HashMap, so page order is lost, and a contract beyond the first page
        // gives null from get.
        list.getListDataProvider().getData(0, ListView.PAGE).forEach(r -> rows.put(r.getLong("id"), r));
        return rows;
    }

    private static void assertRate(String expected, DynamicObject row, String field) {
        // compareTo ignores scale, so 4.2 equals 4.20. The message names the bill number and field
        // when a rate differs.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), row.getString("billno") + " " + field);
    }

    @Test
    void fixedContractsShowTheNewestAuditedExtensionOrInForceAdjustmentRateElseTheirStartRate() {
        Map<Long, DynamicObject> rows = page(open("cfm_loancontractbill_list"));
        // Contracts 101 to 104 each take a different path, giving four different rates.
        assertRate("4.2", rows.get(101L), "latestrate");
        assertRate("3.9", rows.get(102L), "latestrate");
        assertRate("3.6", rows.get(103L), "latestrate");
        assertRate("3.4", rows.get(104L), "latestrate");
    }

    @Test
    void floatingContractsShowTodaysMarketRatePlusOrMinusTheFloatPointFloored() {
        Map<Long, DynamicObject> rows = page(open("cfm_loancontractbill_list"));
        // Six floating contracts cover the plus, minus and floored cases named by the test.
        assertRate("4.05", rows.get(111L), "latestrate");
        assertRate("3.05", rows.get(112L), "latestrate");
        assertRate("2.5", rows.get(113L), "latestrate");
        assertRate("3.1", rows.get(114L), "latestrate");
        assertRate("4.55", rows.get(115L), "latestrate");
        assertRate("5.0", rows.get(116L), "latestrate");
    }

    @Test
    void aFutureAdjustmentGivesItsTermsBeforeAdjustment() {
        // With adjustment 304 deleted, contract 115 still shows 4.55, the same as with it, so a
        // future adjustment gives its terms from before the adjustment.
        Store.get().delete("cfm_rateadjustbill", 304L);
        assertRate("4.55", page(open("cfm_loancontractbill_list")).get(115L), "latestrate");
    }

    @Test
    void settledAndBondContractsKeepTheirLoadedRate() {
        Map<Long, DynamicObject> rows = page(open("cfm_loancontractbill_list"));
        assertRate("4.0", rows.get(105L), "latestrate");
        // These rates are read as loaded, not recomputed.
        assertRate("3.3", rows.get(106L), "latestrate");
    }

    @Test
    void aHiddenRateColumnIsNotComputed() {
        ListView list = open("cfm_loancontractbill_list");
        list.setVisible(false, "latestrate");
        // 5.0 matches the computed value for 116, so the proof is row 102: hidden, it reads 0
        // where the shown column gives 3.9.
        assertRate("5.0", page(list).get(116L), "latestrate");
        assertRate("0", page(list).get(102L), "latestrate");
    }

    @Test
    void everyRowGetsItsCompositeCostRate() {
        Map<Long, DynamicObject> rows = page(open("cfm_loancontractbill_list"));
        assertRate("5.185792", rows.get(101L), "compcostrate");
        // A cost rate is filled on every row, as 0 when nothing feeds it.
        assertRate("0", rows.get(103L), "compcostrate");
    }

    @Test
    void noFixedTermContractsLoseEndDateAndTerm() {
        Map<Long, DynamicObject> rows = page(open("cfm_loancontractbill_list"));
        assertNull(rows.get(102L).getDate("enddate"));
        // The loan list blanks term to a single space, not an empty string, while 101 keeps "1y".
        assertEquals(" ", rows.get(102L).getString("term"));
        assertEquals("1y", rows.get(101L).getString("term"));
    }

    @Test
    void perpetualBondsLoseTermAndEndDateOnTheBondList() {
        Map<Long, DynamicObject> rows = page(open("cfm_loancontract_bo_list"));
        // The bond list holds only two contracts.
        assertEquals(2, rows.size());
        assertNull(rows.get(501L).getDate("enddate"));
        // Here the perpetual bond's term is "", not the single space used on the loan list.
        assertEquals("", rows.get(501L).getString("term"));
        assertRate("3.3", rows.get(501L), "latestrate");
        assertEquals("5y", rows.get(502L).getString("term"));
    }

    /**
     * The quotient is 219000000 / 182600000 = 1.1993428…, which is 1.199343 at six places.
     */
    @Test
    void aBondContractsCostRateCountsTheInterestBilledOnIt() {
        // (5000 interest + 1000 fees) x 365 x 100 / (100000 x 1826 days)
        assertRate("1.199343", page(open("cfm_loancontract_bo_list")).get(502L), "compcostrate");
    }
}
