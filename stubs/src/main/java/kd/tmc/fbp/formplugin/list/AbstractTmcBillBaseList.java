// Replacement for the shared library's bill list plug-in base (kd.tmc.fbp): a list plug-in that knows the selected bills.
package kd.tmc.fbp.formplugin.list;

import java.util.Arrays;
import java.util.List;

import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {

    /** 列表所选单据的主键 */
    protected List<Object> getSelectedIdList() {
        return Arrays.asList(((IListView) getView()).getSelectedRows().getPrimaryKeyValues());
    }
}
