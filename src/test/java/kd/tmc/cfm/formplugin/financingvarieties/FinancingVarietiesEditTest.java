/*
 * Opens the financing variety form under several app ids and checks how the app id sets the title,
 * the type, the finance source choices and the parent list filter. It also checks the credit type
 * lock, the duplicate-name check and the close confirmation. open takes a null pk for a new
 * variety, and creditType reads the selected credit type's key or null. The view records messages
 * as strings prefixed by their kind, and the tests compare them exactly.
 */
package kd.tmc.cfm.formplugin.financingvarieties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The financing variety form, opened from each app that keeps varieties. */
class FinancingVarietiesEditTest {

    /**
     * Reloads before every test so that names and varieties added by one test do not reach the
     * next.
     */
    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/finvarieties.json"));
    }

    private static FormView open(Long pk, String appId) {
        return FormView.open("cfm_financingvarieties", pk, null, appId, null);
    }

    /**
     * Returns the primary key so the tests compare plain ids. With no credit type it returns null
     * instead of throwing a NullPointerException.
     */
    private static Object creditType(FormView view) {
        DynamicObject type = (DynamicObject) view.getModel().getValue("credittype");
        return type == null ? null : type.getPkValue();
    }

    @Test
    void theCreditTypeIsLockedWhileInUseAndANewOneTakesItsParents() {
        // Varieties 1 and 3 are in use, so credittype is locked; variety 2 is free and stays
        // editable.
        assertFalse(open(1L, "cfm").isEnabled("credittype", -1));
        assertFalse(open(3L, "cfm").isEnabled("credittype", -1));
        assertTrue(open(2L, "cfm").isEnabled("credittype", -1));

        // A new variety takes credit type 2 from parent 2, and switching the parent to 1 leaves it
        // at 2.
        FormView view = open(null, "cfm");
        view.userSetValue("parent", 2L, -1);
        assertEquals(2L, creditType(view));
        view.userSetValue("parent", 1L, -1);
        assertEquals(2L, creditType(view));
    }

    @Test
    void aVarietyNamedOnlyByAnInitializationBillIsInUse() {
        // Variety 5 counts as in use only because an initialization bill names it.
        assertFalse(open(5L, "cfm").isEnabled("credittype", -1));
    }

    @Test
    void eachAppGetsItsTitleTypeAndFinanceSources() {
        // gm has a title, hides iswtdk and uses the guavariety type. cfm and fl have no title and
        // use finvariety, and cfm leaves the finance source empty.
        FormView gm = open(null, "gm");
        assertEquals("保函品种", gm.getTitle());
        assertFalse(gm.isVisible("iswtdk"));
        assertEquals("guavariety", gm.getModel().getValue("type"));

        FormView cfm = open(null, "cfm");
        assertNull(cfm.getTitle());
        assertTrue(cfm.isVisible("iswtdk"));
        assertEquals("finvariety", cfm.getModel().getValue("type"));
        assertEquals("", cfm.getModel().getValue("finsource"));
        assertEquals("finvariety", open(null, "fl").getModel().getValue("type"));

        // bdim and a null app id behave the same: the source defaults to bond and the combo holds
        // one item. Setting these defaults does not mark the data as changed.
        for (String bdim : new String[]{"bdim", null}) {
            FormView view = open(null, bdim);
            assertEquals("bond", view.getModel().getValue("finsource"));
            assertEquals("[bond=债券]", ((ComboEdit) view.getControl("finsource")).getComboItems().toString());
            assertFalse(view.getModel().getDataChanged());
        }
        // An existing bdim variety keeps its stored source, bank, and its combo is not narrowed,
        // so getComboItems is null.
        FormView bank = open(1L, "bdim");
        assertEquals("bank", bank.getModel().getValue("finsource"));
        assertNull(((ComboEdit) bank.getControl("finsource")).getComboItems());
    }

    @Test
    void theParentListShowsVarietiesOfTheSameTypeAndOnBdimTheSameSource() {
        // userF7 returns the list the parent field opens. For gm it filters by type, has a
        // caption, and finds one variety.
        ListView guarantees = open(null, "gm").userF7("parent", -1);
        assertEquals("[type = guavariety]", guarantees.getFilters().toString());
        assertEquals("保函品种", ((ListShowParameter) guarantees.getFormShowParameter()).getCaption());
        assertEquals(1, guarantees.getListDataProvider().getData(0, ListView.PAGE).size());

        assertEquals("[type = finvariety]", open(null, "cfm").userF7("parent", -1).getFilters().toString());
        // On bdim the filter adds the finance source to the type.
        assertEquals("[type = finvariety, finsource = bond]", open(null, "bdim").userF7("parent", -1).getFilters().toString());
    }

    @Test
    void aBdimParentNeedsAFinanceSourceFirst() {
        FormView view = open(null, "bdim");
        // With the source cleared, no list opens and a tip asks for the source first.
        view.userSetValue("finsource", null, -1);
        assertNull(view.userF7("parent", -1));
        assertEquals(Collections.singletonList("tip: 请先选择“融资来源”。"), view.getMessages());
    }

    @Test
    void aNameInUseIsCleared() {
        FormView view = open(null, "cfm");
        // Bond is already a variety name, so the field is emptied and a message is shown. A name
        // not yet in use is kept with no message.
        view.userSetValue("name", "Bond", -1);
        assertEquals("", view.getModel().getValue("name"));
        assertEquals(Collections.singletonList("message: 该名称已存在，请重新输入。"), view.getMessages());

        // Messages build up on the view, so the list is cleared before checking that the next edit
        // adds none.
        view.getMessages().clear();
        view.userSetValue("name", "Short bond", -1);
        assertEquals("Short bond", view.getModel().getValue("name"));
        assertTrue(view.getMessages().isEmpty());
    }

    @Test
    void closingAChangedFormAsksFirst() {
        FormView view = open(null, "cfm");
        view.userSetValue("name", "Short bond", -1);
        // Closing a changed form asks first. Answering false keeps it open and true closes it,
        // while an unchanged form closes without asking.
        view.userClose(null);
        assertFalse(view.isClosed());
        assertEquals(Collections.singletonList("confirm: the data has changed; close without saving?"), view.getMessages());
        view.userAnswer(false);
        assertFalse(view.isClosed());
        view.userClose(null);
        view.userAnswer(true);
        assertTrue(view.isClosed());

        FormView unchanged = open(2L, "cfm");
        unchanged.userClose(null);
        assertTrue(unchanged.isClosed());
    }
}
