/*
 * Works the issue rows of bond initialization bill 500 the way a user does, checking settle modes
 * and plans, header-to-row copying, and the bond limit lookup. Each test reloads the fixture and
 * reopens the bill, so the view and model fields start fresh. Lookups go through userF7, which
 * returns a ListView to read and pick from, or null when the lookup is refused.
 */
package kd.tmc.cfm.formplugin.initbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The bond initialization bill's issue rows, worked as a user does. */
class InitBondBillEditTest {

    private FormView view;
    private IDataModel model;

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/initbondbill.json"));
        // Opened with no row clicked, so row indexes address loan rows directly and -1 the header.
        view = FormView.open("cfm_initbill_bond", 500L, null, null, null);
        model = view.getModel();
    }

    private Object pk(String field, int row) {
        // An empty reference cell gives null, so a cleared lookup can be asserted with assertNull.
        DynamicObject value = (DynamicObject) model.getValue(field, row);
        return value == null ? null : value.getPkValue();
    }

    private static List<Object> shown(ListView list) {
        List<Object> pks = new ArrayList<>();
        // Reads only the first 20 rows of the list, which is enough for the small fixture lists
        // checked here.
        list.getListDataProvider().getData(0, 20).forEach(r -> pks.add(r.getPkValue()));
        return pks;
    }

    @Test
    void repaymentWaySetsTheSettleModeOnARatedRowOrAFloatingBill() {
        // On row 0, debx gives lsbq and leaves the header plans empty, while dqhbdqhx returns to
        // gdpljx.
        view.userSetValue("loan_repaymentway", "debx", 0);
        assertEquals("lsbq", model.getValue("loan_settleintmode", 0));
        assertNull(model.getValue("stageplan"));
        assertNull(model.getValue("interestsettledplan"));
        view.userSetValue("loan_repaymentway", "dqhbdqhx", 0);
        assertEquals("gdpljx", model.getValue("loan_settleintmode", 0));

        // fixed bill, row without a rate: the mode stays
        view.userSetValue("loan_repaymentway", "debj", 1);
        assertEquals("gdpljx", model.getValue("loan_settleintmode", 1));
        // Once the bill is floating, the row's missing rate no longer matters: dbdx sets lsbq and
        // clears the row's plan.
        view.userSetValue("bondtype", "floatratebond", -1);
        view.userSetValue("loan_repaymentway", "dbdx", 1);
        assertEquals("lsbq", model.getValue("loan_settleintmode", 1));
        assertNull(model.getValue("loan_interestsettledplan", 1));
    }

    @Test
    void aSettleModeOtherThanGdpljxClearsTheRowsPlan() {
        view.userSetValue("loan_settleintmode", "lsbq", 1);
        assertNull(model.getValue("loan_interestsettledplan", 1));

        // Setting gdpljx keeps a plan already chosen instead of replacing it.
        view.userSetValue("loan_interestsettledplan", 92L, 0);
        view.userSetValue("loan_settleintmode", "gdpljx", 0);
        assertEquals(92L, pk("loan_interestsettledplan", 0));
    }

    @Test
    void headerContractFieldsFillOnlyEmptyCells() {
        // Row 0 already holds OWN-1, so only the empty cell on row 1 takes BOND-2.
        view.userSetValue("contractno", "BOND-2", -1);
        assertEquals("OWN-1", model.getValue("loan_contractno", 0));
        assertEquals("BOND-2", model.getValue("loan_contractno", 1));
        view.userSetValue("debtratingscale", "AA", -1);
        assertEquals("AA", model.getValue("loan_debtratingscale", 1));
    }

    @Test
    void aNewRowTakesTheHeaderValuesAndTheDefaultSettleMode() {
        view.userSetValue("bondtype", "floatratebond", -1);
        // A new row takes the header contract number and rating agency, and gdpljx even on a
        // floating bill.
        view.userAddRow("loanentry");
        assertEquals("BOND-1", model.getValue("loan_contractno", 2));
        assertEquals(21L, pk("loan_ratingagency", 2));
        assertEquals("gdpljx", model.getValue("loan_settleintmode", 2));
    }

    @Test
    void changingTheCurrencyClearsTheBondLimits() {
        view.userSetValue("currency", 2L, -1);
        assertNull(model.getValue("occupybondlimit", 1));
    }

    @Test
    void theBondLimitListIsFilteredAndItsPickChecked() {
        ListView limits = view.userF7("occupybondlimit", 0);
        assertEquals(Arrays.asList(81L, 82L), shown(limits));
        limits.userPick(81);
        // Limit 81 is listed but has too little available, so the pick is refused with a single
        // tip and the cell stays empty.
        assertEquals(Collections.singletonList("tip: 可用额度不足，请选择其它注册额度。"), view.getMessages());
        assertNull(model.getValue("occupybondlimit", 0));
        view.userF7("occupybondlimit", 0).userPick(82);
        assertEquals(82L, pk("occupybondlimit", 0));

        assertEquals(Collections.singletonList(21L), shown(view.userF7("loan_ratingagency", 0)));
    }

    @Test
    void theBondLimitListNeedsIssuerProductCurrencyAndDate() {
        view.getMessages().clear();
        // Each refused lookup adds one tip, in order. Row 1 is refused first, then row 0 after the
        // currency, product and issuer are cleared in turn.
        assertNull(view.userF7("occupybondlimit", 1));
        view.userSetValue("currency", null, -1);
        assertNull(view.userF7("occupybondlimit", 0));
        view.userSetValue("finproduct", null, -1);
        assertNull(view.userF7("occupybondlimit", 0));
        view.userSetValue("org", null, -1);
        assertNull(view.userF7("occupybondlimit", 0));
        assertEquals(Arrays.asList("tip: 发行日期不能为空。", "tip: 发行币种不能为空。", "tip: 债券品种不能为空。",
                "tip: 发行人不能为空。"), view.getMessages());
    }
}
