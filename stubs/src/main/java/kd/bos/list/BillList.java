// Stand-in for the platform's bill list control (kd.bos): the listed bill form, its entity type, the selected rows.
package kd.bos.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.standin.Definitions;

public class BillList extends Control {

    private final String billFormId;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int refreshCount;

    public BillList(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public MainEntityType getEntityType() {
        return Definitions.get(billFormId);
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
