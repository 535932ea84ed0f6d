/*
 * Pushes stored repayment bills to cashier payment bills with Conversion.push and checks the
 * payment bill entries. The main principal row comes first. Interest and fee either get their own
 * rows or are folded into the main row, depending on locked amounts and block confirmation.
 * assertRow checks that the payable and actual amounts are equal to the expected amount, and it
 * also checks seq and remark. It uses the same repayment data as RepaymentBillConvertPluginTest.
 */
package kd.tmc.cfm.formplugin.repaymentbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

/** Pushes stored repayment bills to the cashier's payment bill by the rule and its plug-in. */
class CasPayBillConvertPluginTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/repayment.json"));
    }

    /**
     * One payment bill comes back per source id, in the order given; the two-bill test relies on
     * that order.
     */
    private static List<DynamicObject> push(Object... repaymentBillIds) {
        return Conversion.push("cfm_repaymentbill", "cas_paybill", Arrays.asList(repaymentBillIds), OperateOption.create());
    }

    /**
     * The main row is entry row 0 even when its seq is higher, as in the three-row split where it
     * has seq 2.
     */
    private static DynamicObject mainRow(DynamicObject payBill) {
        return payBill.getDynamicObjectCollection("entry").get(0);
    }

    private static void assertRow(String amount, int seq, String remark, DynamicObject row) {
        // compareTo ignores scale, and the message prints the row so a failed match shows the
        // whole entry.
        assertEquals(0, new BigDecimal(amount).compareTo(row.getBigDecimal("e_payableamt")), amount + " <> " + row);
        assertEquals(0, new BigDecimal(amount).compareTo(row.getBigDecimal("e_actamt")));
        assertEquals(seq, row.getInt("seq"));
        assertEquals(remark, row.getString("e_remark"));
    }

    @Test
    void nothingLockedSplitsInterestAndFeeIntoRowsLinkedToTheBill() {
        // Bill 80's principal 1000, interest 50 and fee 15 become three rows, and each one traces
        // back to source 80.
        DynamicObject payBill = push(80).get(0);
        DynamicObjectCollection rows = payBill.getDynamicObjectCollection("entry");
        assertEquals(3, rows.size());
        assertRow("1000", 2, "", rows.get(0));
        // only the e_combineinst loan row's interest counts
        assertRow("50", 0, "利息", rows.get(1));
        assertRow("15", 1, "费用", rows.get(2));
        assertEquals("cfm_repaymentbill", payBill.getString("sourcebilltype"));
        rows.forEach(r -> assertEquals(80L, r.getLong("e_sourcebillentryid")));
    }

    @Test
    void lockedAmountIsTakenOffAndTheInterestJoinsTheMainRow() {
        DynamicObject payBill = push(81).get(0);
        // With an amount locked, interest is merged and only the main row remains.
        assertEquals(1, payBill.getDynamicObjectCollection("entry").size());
        // 1000 less 400 on payment bill 90, plus interest 50
        assertRow("650", 1, "", mainRow(payBill));
    }

    @Test
    void suretyShareComesFromReleaseBillsOrUnderBlockConfirmFromTheSuretyRows() {
        List<DynamicObject> payBills = push(82, 83);
        // release bill 60 of 300
        assertRow("700", 1, "", mainRow(payBills.get(0)));
        // org 2 confirms by SDK block: entry_surety 200
        assertRow("800", 1, "", mainRow(payBills.get(1)));
    }

    @Test
    void underBlockConfirmTheInterestRowIsProcessedAndTheMainRowKept() {
        // Under block confirmation, the interest is split onto a row of its own and the main row
        // keeps 1000.
        DynamicObjectCollection rows = push(85).get(0).getDynamicObjectCollection("entry");
        assertRow("1000", 1, "", rows.get(0));
        assertRow("50", 0, "利息", rows.get(1));
    }

    @Test
    void rowWithAnEmptyAmountIsRemoved() {
        // Bill 84's main row has an empty amount and is dropped, leaving only the interest row.
        DynamicObjectCollection rows = push(84).get(0).getDynamicObjectCollection("entry");
        assertEquals(1, rows.size());
        assertRow("50", 0, "利息", rows.get(0));
    }
}
