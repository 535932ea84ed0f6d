/*
 * List plug-in of the loan and bond contract lists: before the first page loads it hands the list
 * a ContractListDataProvider over the list's billlistap control, which fills in the current rate,
 * the composite cost rate and the blanked term columns on every page.
 */
package kd.tmc.cfm.formplugin.contractbill;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 合同列表(最新利率)
 */
public class ContractRateList extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        BillList billList = this.getControl("billlistap");
        args.setListDataProvider(new ContractListDataProvider(billList));
    }
}
