/*
 * Gives the message texts for a loan bill's data source: lending wording for invest, borrowing
 * wording for every other source.
 */
package kd.tmc.cfm.common.resource;

import kd.tmc.cfm.common.enums.DataSourceEnum;

public class BizResourceFactory {

    public AbstractBizResource getBizResource(String dataSource) {
        return DataSourceEnum.isInvest(dataSource) ? new InvestBizResource() : new CfmBizResource();
    }
}
