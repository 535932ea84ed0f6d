/*
 * Checks the organisation permission filter that opening a bill list adds. Each test resets the
 * shared store and loads the contract list data. It then opens a list with an app id, and with or
 * without the call-source parameter "botp_draw". It compares the list's filter text with the orgs
 * or ids on the first page. The filter appears only for a draw call with an app id when no org
 * filter is set yet, or for an entity without a main org, where it appears even without a draw
 * call.
 */
package kd.tmc.cfm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** Opens bill lists with the main-org permission plug-in; the user (id 1) may use ORG-A (11) in app cfm. */
class MainOrgPermissionPluginTest {

    @BeforeEach
    void load() throws Exception {
        // Store.get() hands every test the same store, so it is reset before loading; otherwise
        // records changed by an earlier test would still be there.
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/contractlist.json"));
    }

    /**
     * The pk and the third argument stay null. Only a draw call passes a parameter map, holding
     * bos_call_source_type=botp_draw; any other open passes null instead of a map.
     */
    private static ListView open(String list, String app, boolean botpDraw) {
        return (ListView) FormView.open(list, null, null, app,
                botpDraw ? Collections.singletonMap("bos_call_source_type", "botp_draw") : null);
    }

    private static List<Long> orgsOnPage(ListView list) {
        // Reads only the first page and keeps each org once, so [11] means every row on that page
        // belongs to org 11, however many rows there are.
        return list.getListDataProvider().getData(0, ListView.PAGE).stream().map(r -> r.getLong("org"))
                .distinct().collect(Collectors.toList());
    }

    @Test
    void aListOpenedByADrawCallShowsOnlyTheOrganisationsTheUserMayUseInTheApp() {
        ListView list = open("cfm_loancontractbill_list", "cfm", true);
        // The filter is compared as text, so a change in how the filter prints breaks this even
        // when the same rows come back.
        assertEquals("[org.id in [11]]", list.getFilters().toString());
        assertEquals(Collections.singletonList(11L), orgsOnPage(list));
    }

    @Test
    void aListOfAnEntityWithoutMainOrgIsAlwaysFilteredByPermission() {
        // App fl yields org 12 where cfm yields 11, so the allowed set depends on the app id
        // passed, not only on the user.
        assertEquals("[org.id in [12]]", open("test_orgbill_list", "fl", false).getFilters().toString());
    }

    @Test
    void filtersStayWhenTheEntityHasAMainOrgOrTheAppIdIsMissingOrTheOrgIsAlreadyFiltered() {
        // Same list and app as the draw case, but without the draw parameter no filter is added.
        assertEquals(0, open("cfm_loancontractbill_list", "cfm", false).getFilters().size());
        // A draw call with a null app id adds no filter either.
        assertEquals(0, open("cfm_loancontractbill_list", null, true).getFilters().size());

        // The show parameter is built by hand so that an org filter can be set before the list
        // opens, which the open helper cannot do.
        ListShowParameter p = new ListShowParameter();
        p.setFormId("cfm_loancontractbill_list");
        p.setBillFormId("cfm_loancontractbill");
        p.setAppId("cfm");
        p.setCustomParam("bos_call_source_type", "botp_draw");
        p.getListFilterParameter().setFilter(new QFilter("org.id", "=", 12L));
        // Because org.id is already filtered, no permission filter is added, and rows of org 12
        // show even though the user's allowed org in cfm is 11.
        ListView list = (ListView) FormView.show(p, null);
        assertEquals("[org.id = 12]", list.getFilters().toString());
        assertEquals(Collections.singletonList(12L), orgsOnPage(list));
    }

    @Test
    void theInvestmentLoanBillListFiltersOnTheCreditorOrgUnlessTheUserDid() {
        ListView list = open("cim_invest_loanbill_list", "cfm", true);
        // On this list the permission filter goes on creditorg.id instead of org.id, and the first
        // page is left with contract 601 alone.
        assertEquals("[creditorg.id in [11]]", list.getFilters().toString());
        assertEquals(Collections.singletonList(601L), ids(list));

        // This open overload also takes a starting filter list; a user filter on creditorg.id
        // stops the permission filter, so 602 shows instead of 601.
        ListView mine = (ListView) FormView.open("cim_invest_loanbill_list", null, null, "cfm",
                Collections.singletonMap("bos_call_source_type", "botp_draw"), Collections.singletonList(new QFilter("creditorg.id", "=", 12L)));
        assertEquals(Collections.singletonList(602L), ids(mine));
    }

    private static List<Object> ids(ListView list) {
        // Unlike orgsOnPage, this keeps every row in page order, without removing duplicates.
        return list.getListDataProvider().getData(0, ListView.PAGE).stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }
}
