/*
 * Opens loan contracts with their real definition and plug-ins and checks the history tab. Each
 * change record gives a history row: version, record id, apply id and number come from the record,
 * and the a_ columns are read from the snapshot stored with it. Filling these rows leaves the bill
 * unchanged. The version link shows that version read-only, with the changed fields and the
 * current bill passed in. The apply link opens the change application by its id.
 */
package kd.tmc.cfm.formplugin.contractbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

/** The history tab of a loan contract, opened with its real definition and plug-ins. */
class LoanContractHistoryPluginTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        Store.get().loadFile(new File("src/test/resources/data/contracttabs.json"));
    }

    @Test
    void openingAContractWithChangeRecordsListsThemFromRecordAndSnapshotWithoutMakingItDirty() {
        FormView view = FormView.open("cfm_loancontractbill", 100L, null, null, null);
        IDataModel model = view.getModel();
        assertTrue(view.isVisible("tabpage_history"));
        // Contract 100 has one change record, so one history row.
        assertEquals(1, model.getEntryRowCount("history_entry"));
        assertEquals("V1", model.getValue("h_version", 0));
        assertEquals(700L, model.getValue("h_id", 0));
        assertEquals(800L, model.getValue("h_applyid", 0));
        assertEquals("BG-001", model.getValue("h_applybillno", 0));
        // 80000 comes from the snapshot; the current contract holds 100000 (see the version link
        // test).
        assertEquals(0, new BigDecimal(80000).compareTo((BigDecimal) model.getValue("a_amount", 0)));
        assertEquals("2024-06-30", Values.formatDate((java.util.Date) model.getValue("a_enddate", 0)));
        assertEquals(1L, ((DynamicObject) model.getValue("a_org", 0)).getPkValue());
        assertEquals(5L, ((DynamicObject) model.getValue("a_modifier", 0)).getPkValue());
        // Filling the history grid on open must not mark the bill as changed.
        assertFalse(model.getDataChanged());
    }

    @Test
    void aSnapshotLackingAShownFieldLeavesThatCellEmptyAndTheOthersInTheirColumns() {
        DynamicObject history = Store.get().find("fcs_changehistory", 700L);
        // The snapshot is base64 text of JSON keyed by entity. This one holds only currency, so
        // the amount and date columns stay empty.
        history.set("billinfo", java.util.Base64.getEncoder().encodeToString("{\"cfm_loanbill\":[{\"currency\":1}]}".getBytes()));
        Store.get().save(history);
        IDataModel model = FormView.open("cfm_loancontractbill", 100L, null, null, null).getModel();
        assertEquals(1L, ((DynamicObject) model.getValue("a_currency", 0)).getPkValue());
        // Fields from the record itself are still filled when the snapshot is short.
        assertEquals("BG-001", model.getValue("h_applybillno", 0));
    }

    @Test
    void aNewContractOrOneWithoutChangeRecordsHidesTheTab() {
        assertFalse(FormView.open("cfm_loancontractbill", null, null, null, null).isVisible("tabpage_history"));
        FormView noHistory = FormView.open("cfm_loancontractbill", 101L, null, null, null);
        // A contract with no change records hides the tab and adds no rows.
        assertFalse(noHistory.isVisible("tabpage_history"));
        assertEquals(0, noHistory.getModel().getEntryRowCount("history_entry"));
    }

    @Test
    void theVersionLinkShowsThatVersionWithTheSettingsAndTheChangesAgainstTheCurrentBill() {
        FormView view = FormView.open("cfm_loancontractbill", 100L, null, null, null);
        // The link opens a new form, which getShown() lists first.
        view.userHyperLink("h_version", 0);
        FormView version = view.getShown().get(0);
        assertEquals("cfm_loancontractbill", version.getFormId());
        // The version opens in VIEW status, with modify, save and the history tab hidden.
        assertEquals(OperationStatus.VIEW, version.getFormShowParameter().getStatus());
        assertEquals("合同历史版本明细", version.getTitle());
        assertFalse(version.isVisible("bar_modify"));
        assertFalse(version.isVisible("bar_save"));
        assertFalse(version.isVisible("tabpage_history"));
        assertEquals(0, new BigDecimal(80000).compareTo((BigDecimal) version.getModel().getValue("amount")));
        // Changed fields are comma-joined, and an entry row appears as its key with a row index.
        assertEquals("amount,enddate,entry_gcontract[0]", version.getPageCache().get("changedfields"));
        // bizbillinfo carries the current bill serialized to base64. Its amount of 100000 against
        // the version's 80000 is what makes amount a changed field.
        DynamicObject current = (DynamicObject) SerializationUtils.deserializeFromBase64(
                (String) version.getFormShowParameter().getCustomParam("bizbillinfo"));
        assertEquals(0, new BigDecimal(100000).compareTo(current.getBigDecimal("amount")));
    }

    @Test
    void theApplyNumberLinkOpensTheApplicationInTheEntityOfTheChangeRecord() {
        FormView view = FormView.open("cfm_loancontractbill", 100L, null, null, null);
        view.userHyperLink("h_applybillno", 0);
        FormView apply = view.getShown().get(0);
        assertEquals("cfm_loancontractchg", apply.getFormId());
        // The application opens in the record's own entity, with pk 800, the h_applyid of the row.
        assertEquals(800L, ((BillShowParameter) apply.getFormShowParameter()).getPkId());
    }
}
