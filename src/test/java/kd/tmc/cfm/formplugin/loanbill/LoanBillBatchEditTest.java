/*
 * Tests the push from one loan bill to an interest bill on the bill form and on its variant forms.
 * Fixture bills 11 to 15 each break one rule. A refused push returns null, leaves its messages and
 * shows nothing. An accepted push opens the guide form cfm_navigate_addnew modally, with the bill
 * as JSON and flags in its custom params, and closing the guide with data opens the batch interest
 * bill. The static helpers are shared with the list tests.
 */
package kd.tmc.cfm.formplugin.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Pushing a loan bill to an interest bill from the bill form. */
class LoanBillBatchEditTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/loanbill_push.json"));
    }

    static FormView open(String form, long id) {
        return FormView.open(form, id, null, null, null);
    }

    static Map<String, Object> params(FormView view) {
        return view.getFormShowParameter().getCustomParams();
    }

    static List<?> loanBills(FormView guide) throws Exception {
        // The loanbill param is JSON text; Jackson reads it into lists and maps, and small numbers
        // come back as Integer, which is why ids are compared with 10 rather than 10L.
        return new ObjectMapper().readValue((String) params(guide).get("loanbill"), List.class);
    }

    @Test
    void openingASavedBillShowsThePrePaidInterestNotWrittenOffWithoutMakingItDirty() {
        FormView view = open("cfm_loanbill", 10);
        // The 120 is filled in on open without marking the model as changed.
        assertEquals(0, new BigDecimal(120).compareTo((BigDecimal) view.getModel().getValue("unwriteoffamt")));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void eachRuleRefusesThePushWithItsMessage() {
        assertRefused(open("cfm_loanbill", 11), "error: 只有已审核的提款单才能付息。");
        assertRefused(open("cfm_loanbill", 12), "error: 放款类型为结清或提款中的提款单不能付息。");
        assertRefused(open("cfm_loanbill", 13), "tip: 产品不计息，提款单不能付息。");
        assertRefused(open("cfm_loanbill", 14), "error: 还本付息的提款单利息随本金偿还，不能单独付息。");
        assertRefused(open("cfm_loanbill", 15), "tip: 到期还本，利随本清和定期还本，利随本清，没有付息类型的付息/收息计划，不能付息/收息。");
        // Setting repaymentway to debx on bill 11 breaks a second rule, and both messages come out
        // in this order, so the form's checks go on past the first failure.
        FormView both = open("cfm_loanbill", 11);
        both.userSetValue("repaymentway", "debx", -1);
        assertRefused(both, "error: 只有已审核的提款单才能付息。", "error: 还本付息的提款单利息随本金偿还，不能单独付息。");
    }

    @Test
    void theVariantFormsRunTheLoanBillsPlugIns() {
        assertRefused(open("cfm_loanbill_bond", 11), "error: 只有已审核的提款单才能付息。");
        assertEquals(0, new BigDecimal(120).compareTo((BigDecimal) open("cim_invest_loanbill", 10).getModel().getValue("unwriteoffamt")));
    }

    static void assertRefused(FormView view, String... messages) {
        // Messages are compared as an exact list, so any extra message fails the test.
        assertNull(view.userOperation("pushtointerestbill"));
        assertEquals(Arrays.asList(messages), view.getMessages());
        assertEquals(0, view.getShown().size());
    }

    @Test
    void aPushOpensTheGuideOnceWithTheBillReadAsInnerFinanceLoanBill() throws Exception {
        FormView view = open("cfm_loanbill", 10);
        view.userOperation("pushtointerestbill");
        assertEquals(1, view.getShown().size());
        FormView guide = view.getShown().get(0);
        assertEquals("cfm_navigate_addnew", guide.getFormId());
        assertEquals(ShowType.Modal, guide.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(10, ((Map<?, ?>) loanBills(guide).get(0)).get("id"));
        assertEquals(true, params(guide).get("loanInt"));
        assertEquals(true, params(guide).get("fromLoanBill"));
        assertEquals(false, params(guide).get("isPayIntByPlan"));
        assertEquals("cfm_intbill_batch_b", params(guide).get("formid"));
        // Only the ifm form adds settlecenter, as bill 19 below shows.
        assertFalse(params(guide).containsKey("settlecenter"));

        // Bill 16 pays interest by plan, which turns isPayIntByPlan on.
        FormView byPlan = open("cfm_loanbill", 16);
        byPlan.userOperation("pushtointerestbill");
        assertEquals(true, params(byPlan.getShown().get(0)).get("isPayIntByPlan"));

        FormView ifm = open("ifm_loanbill", 19);
        ifm.userOperation("pushtointerestbill");
        assertEquals(41L, params(ifm.getShown().get(0)).get("settlecenter"));
        assertEquals("ifm_intbill_batch_loan", params(ifm.getShown().get(0)).get("formid"));
    }

    @Test
    void closingTheGuideWithDataOpensTheBatchInterestBillInANewTab() {
        FormView view = open("cfm_loanbill", 10);
        view.userOperation("pushtointerestbill");
        // Closing the guide without data opens nothing, so the shown list stays at one form.
        view.getShown().get(0).userClose(null);
        assertEquals(1, view.getShown().size());

        view.userOperation("pushtointerestbill");
        Map<String, Object> data = Collections.singletonMap("intbill", "IB-1");
        // The second guide is at index 1; closing it with data opens the batch form at index 2,
        // which gets the guide's map unchanged as navparam.
        view.getShown().get(1).userClose(data);
        FormShowParameter batch = view.getShown().get(2).getFormShowParameter();
        assertEquals("cfm_intbill_batch_b", batch.getFormId());
        assertEquals(OperationStatus.ADDNEW, batch.getStatus());
        assertEquals(ShowType.MainNewTabPage, batch.getOpenStyle().getShowType());
        assertEquals(data, batch.getCustomParam("navparam"));
    }
}
