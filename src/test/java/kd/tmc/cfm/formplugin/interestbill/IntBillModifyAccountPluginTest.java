/*
 * Tests the dialog that changes an interest bill's interest account, opening it with the bill's id
 * and form id as its caller does. Each test rebuilds the Store from one JSON fixture, so a save
 * made by one test is gone in the next. The helpers open the dialog and read back the chosen
 * account's key. The tests cover the account and bank loaded on open, the account list, the bank
 * shown on change, and the ok path for both bill forms.
 */
package kd.tmc.cfm.formplugin.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The dialog that changes an interest bill's payment account, opened as its parent opens it. */
class IntBillModifyAccountPluginTest {

    @BeforeEach
    void load() throws Exception {
        // Reset comes before loading so the fixture replaces, rather than adds to, what an earlier
        // test wrote.
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/bankloansadjust.json"));
    }

    private static FormView open(long pkId, String billFormId) {
        Map<String, Object> params = new HashMap<>();
        params.put("pkId", pkId);
        params.put("billFormId", billFormId);
        // The form id tells the dialog which bill form to read and write: cfm_interestbill keeps
        // the account in instbankacct_id and cim_invest_interestbill keeps it in
        // loaneracctbank_id, as the ok test checks.
        return FormView.open("cfm_intbillmodifyacct", null, null, null, params);
    }

    private static Object account(FormView view) {
        DynamicObject account = (DynamicObject) view.getModel().getValue("interestaccount");
        // Gives null for an empty field, so an unset account compares as null instead of throwing.
        return account == null ? null : account.getPkValue();
    }

    @Test
    void openingTakesTheBillsAccountOrElseItsRepaymentBillsAccount() {
        FormView own = open(502, "cfm_interestbill");
        assertEquals(41L, account(own));
        assertEquals("Bank One", own.getModel().getValue("interestbank"));
        // Bill 503 takes the fallback to its repayment bill and ends on account 42 with that
        // account's bank.
        FormView fallback = open(503, "cfm_interestbill");
        assertEquals(42L, account(fallback));
        assertEquals("Bank Two", fallback.getModel().getValue("interestbank"));
    }

    @Test
    void accountListHoldsNormalOrFrozenAccountsOfTheBillsOrgInItsCurrency() {
        // Row index -1 addresses the header field, and the list is read from page 0.
        ListView list = open(502, "cfm_interestbill").userF7("interestaccount", -1);
        List<Object> ids = new ArrayList<>();
        list.getListDataProvider().getData(0, ListView.PAGE).forEach(r -> ids.add(r.getPkValue()));
        // Compared as an ordered list, so the rows must come back as 41, 42, 43.
        assertEquals(Arrays.asList(41L, 42L, 43L), ids);
    }

    @Test
    void changingTheAccountShowsItsBankWithoutMakingTheDialogDirty() {
        FormView view = open(502, "cfm_interestbill");
        view.userSetValue("interestaccount", 42L, -1);
        assertEquals("Bank Two", view.getModel().getValue("interestbank"));
        // Filling in the bank after the account change does not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void okWritesTheAccountToTheBillSavesItAndCloses() {
        FormView view = open(502, "cfm_interestbill");
        view.userSetValue("interestaccount", 42L, -1);
        view.userOperation("ok");
        assertTrue(view.isClosed());
        assertEquals(42L, Store.get().find("cfm_interestbill", 502).get("instbankacct_id"));

        FormView invest = open(701, "cim_invest_interestbill");
        assertEquals(43L, account(invest));
        invest.userSetValue("interestaccount", 41L, -1);
        invest.userOperation("ok");
        assertEquals(41L, Store.get().find("cim_invest_interestbill", 701).get("loaneracctbank_id"));
    }

    @Test
    void okWithAnEmptyAccountShowsItsTipAndSavesNothing() {
        FormView view = open(502, "cfm_interestbill");
        // With the account cleared, ok shows the tip, keeps the dialog open and leaves the stored
        // account at 41.
        view.userSetValue("interestaccount", null, -1);
        view.userOperation("ok");
        assertEquals("tip: 付息账号不能为空。", view.getMessages().get(0));
        assertFalse(view.isClosed());
        assertEquals(41L, Store.get().find("cfm_interestbill", 502).get("instbankacct_id"));
    }
}
