/*
 * Drives the batch creation of rate adjustment bills through
 * CreateRateAdjustBill.createRateAdjustBill and reads the results back from the Store to check
 * what was persisted. The create helper builds an import map of header terms with fixed defaults:
 * effective 2020-02-01, reference rate 1, add 40 points, rate 1.5, cycle 12, settle mode lsbq and
 * plan 2. A test may replace any default by key. It also passes form parameters naming
 * cfm_rateadjustbill. The saved helper flattens a stored bill into one string, so a single
 * assertion covers its header and every row.
 */
package kd.tmc.cfm.formplugin.rateadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Store;

/** The batch rate adjustment on the data of RateAdjustBillEditTest. */
class CreateRateAdjustBillTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/rateadjust.json"));
    }

    /**
     * contractIds is text such as "[100, 101]". The more arguments are key/value pairs written
     * after the defaults, so they replace them, for example "ratesign", "subtract".
     */
    private static List<DynamicObject> create(String contractIds, Object... more) {
        Map<String, Object> imported = new HashMap<>();
        imported.put("contractbill", contractIds);
        imported.put("intdate", "2020-02-01");
        imported.put("referencerate", Store.get().find("bd_referencerate", 1L));
        imported.put("ratesign", "add");
        imported.put("ratefloatpoint", new BigDecimal("40"));
        imported.put("interestrate", new BigDecimal("1.5"));
        imported.put("rateadjustcycle", 12);
        imported.put("settleintmode", "lsbq");
        imported.put("interestsettledplan", Store.get().find("bd_intsettleplan", 2L));
        for (int i = 0; i < more.length; i += 2) {
            imported.put((String) more[i], more[i + 1]);
        }
        Map<String, String> params = new HashMap<>();
        params.put("formId", "cfm_rateadjustbill");
        params.put("dataSrc", "rateAdjust");
        params.put("dataSource", "cfm");
        return CreateRateAdjustBill.createRateAdjustBill(imported, params);
    }

    /** The stored bill's header field and, per row, draw, effective date, settle mode, plan and priced rate. */
    private static String saved(DynamicObject bill, String headerField) {
        // The bill is found again by its primary key, so the assertions test the stored copy
        // rather than the returned object.
        DynamicObject stored = Store.get().find("cfm_rateadjustbill", bill.getPkValue());
        StringBuilder sb = new StringBuilder(stored.getString(headerField));
        for (DynamicObject row : stored.getDynamicObjectCollection("entry")) {
            sb.append(" | ").append(row.getLong("ldrawbill")).append(' ').append(row.getString("ladjusteffectdate"))
                    .append(' ').append(row.getString("lsettleintmode")).append(' ').append(row.getLong("linterestsettledplan"))
                    .append(' ').append(row.getBigDecimal("afteradjustrate").stripTrailingZeros().toPlainString());
        }
        return sb.toString();
    }

    @Test
    void eachContractGetsASavedBillWithOneRowPerQualifyingDrawPricedFromQuotes() {
        // Bills come back in the order of the contract ids, so index 0 is contract 100 and index 1
        // is contract 101.
        List<DynamicObject> bills = create("[100, 101]");
        assertEquals(2, bills.size());
        // draw 200 takes effect the day after its last adjustment; both are priced at 3.45 + 0.40
        assertEquals("gdpljx | 200 2020-03-02 gdpljx 1 3.85 | 201 2020-02-01 gdpljx 0 3.85", saved(bills.get(0), "settleintmode"));
        // The header is checked for status A, contract 100, contract-level adjustment, effective
        // date 2020-02-01 and reference rate 1.
        DynamicObject header = Store.get().find("cfm_rateadjustbill", bills.get(0).getPkValue());
        assertEquals("A 100 adjustcontract 2020-02-01 1", String.join(" ", header.getString("billstatus"),
                header.getString("loancontractbill"), header.getString("adjustele"), header.getString("adjusteffectdate"),
                header.getString("afterrefrate")));
        // the zero-rate agreed contract with custom repayment takes the imported settle mode, plan and rate
        assertEquals("lsbq | 210 2020-02-01 lsbq 2 1.5", saved(bills.get(1), "settleintmode"));
        assertEquals("1.5", saved(bills.get(1), "afterinterestrate").split(" ")[0]);
    }

    @Test
    void aBondDrawKeepsItsReferenceRateToItselfAndMovingToFloatDropsTheFloorFromThePricing() {
        // bond draw 220 prices from SOFR, which has no quote; draw 221 after it keeps the imported LPR
        DynamicObject bill = create("[111]").get(0);
        assertEquals("1 | 220 2020-02-01  0 0 | 221 2020-02-01  0 3.85", saved(bill, "afterrefrate"));
        assertEquals(1L, Store.get().find("cfm_rateadjustbill", bill.getPkValue()).getDynamicObjectCollection("entry").get(1).getLong("afterlrefrate"));
        // draw 201 records a zero floor, so 3.45 - 0.40 is not lifted to its old floor of 3.7
        assertEquals("true | 200 2020-03-02 gdpljx 1 3.05 | 201 2020-02-01 gdpljx 0 3.05",
                saved(create("[100]", "isAdjustToFloat", true, "ratesign", "subtract").get(0), "isadjusttofloat"));
    }

    @Test
    void aContractWithoutQualifyingDrawsAbortsTheBatchUnlessItIsOnlyRegistered() {
        // Contract 105 has no qualifying draw, so the whole call throws. The stored bill count is
        // then checked to confirm that the aborted batch left exactly 2 bills in the Store.
        KDBizException e = assertThrows(KDBizException.class, () -> create("[100, 105]"));
        assertEquals("此合同单下没有符合条件的提款单，请重新选择。", e.getMessage());
        assertEquals(2, Store.get().load("cfm_rateadjustbill", null, null).size());

        // A contract that is only registered does not throw; it gets a bill with no entry rows.
        List<DynamicObject> registered = create("[108]");
        assertEquals(0, registered.get(0).getDynamicObjectCollection("entry").size());
    }

    @Test
    void anEmptyContractListCreatesNothing() {
        // An empty string and a null contract list both yield null rather than an empty list.
        assertNull(create(""));
        assertNull(create(null));
    }
}
