// Stand-in for the platform's list plug-in base (kd.bos): list events besides the form's.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }

    /** Before the first page loads: the plug-in may hand the list its own data provider. */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }
}
