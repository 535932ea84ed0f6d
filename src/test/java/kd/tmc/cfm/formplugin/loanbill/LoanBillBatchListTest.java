/*
 * Tests the same push from the loan bill lists, where several picked bills are checked together.
 * select opens a list form, which comes back as a ListView, and picks the given ids; push then
 * runs pushtointerestbill on that pick. A refusal carries one message per failing rule, in the
 * order the rules run. An accepted pick opens the guide with only the bills that pass the status
 * check, and the batch interest bill opened after the guide refreshes the list when it closes.
 */
package kd.tmc.cfm.formplugin.loanbill;

import static kd.tmc.cfm.formplugin.loanbill.LoanBillBatchEditTest.loanBills;
import static kd.tmc.cfm.formplugin.loanbill.LoanBillBatchEditTest.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** Pushing selected loan bills to a batch interest bill from the loan bill lists. */
class LoanBillBatchListTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/loanbill_push.json"));
    }

    private static ListView select(String list, Object... ids) {
        ListView view = (ListView) FormView.open(list, null, null, null, null);
        view.userPick(ids);
        return view;
    }

    private static ListView push(String list, Object... ids) {
        ListView view = select(list, ids);
        view.userOperation("pushtointerestbill");
        return view;
    }

    private static void assertRefused(String list, Object[] ids, String... messages) {
        ListView view = select(list, ids);
        assertNull(view.userOperation("pushtointerestbill"));
        assertEquals(Arrays.asList(messages), view.getMessages());
    }

    /**
     * Lets a call pass the ids as one array ahead of the varargs messages.
     */
    private static Object[] ids(Object... ids) {
        return ids;
    }

    @Test
    void eachRuleRefusesThePushWithItsMessage() {
        String bl = "cfm_loanbill_b_l_list";
        assertRefused(bl, ids(13), "tip: 产品不计息，提款单不能付息。");
        assertRefused(bl, ids(17), "tip: 未确认的提款单不能付息。");
        assertRefused(bl, ids(12), "error: 放款类型为结清或提款中的提款单不能付息。");
        // the first four rules stop at the first bad bill; the repayment-way rules go on to the next
        assertRefused(bl, ids(13, 11), "error: 只有已审核的提款单才能付息。");
        // Bills 14 and 15 each fail a different repayment-way rule, and both messages are kept.
        assertRefused(bl, ids(14, 15), "error: 还本付息的提款单利息随本金偿还，不能单独付息。",
                "tip: 到期还本，利随本清和定期还本，利随本清，没有付息类型的付息/收息计划，不能付息/收息。");
        // These refusals need the whole pick: bills 10 and 18 differ in creditor kind, and bills
        // 19 and 20 below differ in settlement center.
        assertRefused(bl, ids(10, 18), "tip: 债权人需同时为结算中心或非结算中心。");
        assertRefused(bl, ids(22), "tip: 单据存在未审核或非已办理的变更单据CHG-001，请先处理。");
        assertRefused("ifm_loanbill_list", ids(19, 20), "tip: 批量操作结息时结算中心需为同一个。");
        // Bills 23 and 24 pass every rule, so one guide opens.
        assertEquals(1, push("cfm_loanbill_e_l_list", 23, 24).getShown().size());
    }

    @Test
    void eachListShowsItsOwnKindOfTheSharedLoanBills() {
        for (String list : Arrays.asList("cfm_loanbill_e_l_list 23 24", "ifm_loanbill_list 19 20", "cfm_loanbill_bond_list")) {
            // Each entry is a list form id followed by the expected keys joined by spaces; the
            // split limit of 2 keeps the keys together, and the bond list expects none, so the
            // empty string.
            String[] kind = list.split(" ", 2);
            assertEquals(kind.length > 1 ? kind[1] : "", select(kind[0]).getListDataProvider().getData(0, ListView.PAGE).stream()
                    .map(r -> r.getPkValue().toString()).collect(Collectors.joining(" ")));
        }
    }

    @Test
    void aPushOpensTheGuideWithTheEligibleBills() throws Exception {
        ListView view = push("cfm_loanbill_b_l_list", 10, 21);
        FormView guide = view.getShown().get(0);
        assertEquals("cfm_navigate_addnew", guide.getFormId());
        assertEquals(ShowType.Modal, guide.getFormShowParameter().getOpenStyle().getShowType());
        // Bill 21 is dropped before the guide, leaving only bill 10.
        assertEquals(1, loanBills(guide).size());
        assertEquals(10, ((Map<?, ?>) loanBills(guide).get(0)).get("id"));
        assertEquals(true, params(guide).get("loanInt"));
        assertEquals(true, params(guide).get("fromLoanBill"));
        assertEquals(false, params(guide).get("isPayIntByPlan"));
        assertEquals("cfm_intbill_batch_b", params(guide).get("formid"));
        assertEquals(41L, params(push("ifm_loanbill_list", 19).getShown().get(0)).get("settlecenter"));
    }

    @Test
    void noEligibleBillOrAMixedPayByPlanSettingOpensNoGuide() {
        // With bill 21 alone nothing is left, so the status error shows and no guide opens.
        ListView none = push("cfm_loanbill_b_l_list", 21);
        assertEquals(Arrays.asList("error: 已放款或已部分收回或已还清的放款单可以操作结息。"), none.getMessages());
        assertEquals(0, none.getShown().size());
        // Bills 10 and 16 differ in pay-by-plan, which refuses the batch.
        ListView mixed = push("cfm_loanbill_b_l_list", 10, 16);
        assertEquals("error: 所选单据借款人组织的按付息计划付息的参数不一致，不能批量付息/收息。", mixed.getMessages().get(0));
        assertEquals(0, mixed.getShown().size());
    }

    @Test
    void closingTheGuideOpensTheListsBatchInterestBillAndClosingThatRefreshesTheList() {
        ListView view = push("cfm_loanbill_b_l_list", 10);
        view.getShown().get(0).userClose(null);
        assertEquals(1, view.getShown().size());

        view.userOperation("pushtointerestbill");
        Map<String, Object> data = Collections.singletonMap("intbill", "IB-2");
        view.getShown().get(1).userClose(data);
        FormView batch = view.getShown().get(2);
        FormShowParameter param = batch.getFormShowParameter();
        assertEquals("cfm_intbill_batch_b", param.getFormId());
        assertEquals("cfm_intbill_batch_b", param.getCustomParam("formid"));
        assertEquals(ShowType.MainNewTabPage, param.getOpenStyle().getShowType());
        assertEquals(data, param.getCustomParam("navparam"));
        assertNotNull(param.getCloseCallBack());
        // The list refreshes only when the batch form closes, not when it opens.
        assertEquals(0, view.getBillList().getRefreshCount());
        batch.userClose(null);
        assertEquals(1, view.getBillList().getRefreshCount());
    }
}
