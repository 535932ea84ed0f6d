// Replacement for the shared library's list constructor helper (kd.tmc.fbp): the selection lists of payee bank accounts.
package kd.tmc.fbp.common.helper;

import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ListConstructorHelper {

    /** The bank accounts (bd_accountbanks) of the organisation; a picked row is an account. */
    public static ListShowParameter getAccountbanksInfoShowParameter(Object orgId) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bd_accountbanks", false, 0);
        lsp.getListFilterParameter().getQFilters().add(new QFilter("company", "=", orgId));
        return lsp;
    }

    /** The bank rows (entry_bank) of the supplier; a picked row carries the bank row's id as its entry key. */
    public static ListShowParameter getSupplierBankInfoShowParameter(Object supplierId) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bd_supplier", false, 0);
        lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "=", supplierId));
        lsp.setEntryEntity("entry_bank");
        return lsp;
    }
}
