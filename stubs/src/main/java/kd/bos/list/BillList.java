// Stand-in for the platform's bill list control (kd.bos): the listed bill form, its entity type, its columns (the
// entity's fields) and whether the list shows each (the list view's visibility of that key), the selected rows.
package kd.bos.list;

import java.util.function.Predicate;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.standin.Definitions;

public class BillList extends Control {

    private final String billFormId;
    private final Predicate<String> shown;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int refreshCount;

    public BillList(String billFormId, Predicate<String> shown) {
        this.billFormId = billFormId;
        this.shown = shown;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public MainEntityType getEntityType() {
        return Definitions.get(billFormId);
    }

    /** Whether the list has this column (a field of the entity) and shows it. */
    public boolean isColumnVisible(String key) {
        return getEntityType().getProperty(key) != null && shown.test(key);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
