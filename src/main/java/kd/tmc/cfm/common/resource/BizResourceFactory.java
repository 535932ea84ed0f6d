/*
 * Gives the messages for a bill's data source: borrowing (cfm, also for an empty or unknown source), inner-finance
 * lending (ifm), investment (invest) and bond issue (bond).
 */
package kd.tmc.cfm.common.resource;

import kd.tmc.cfm.common.enums.DataSourceEnum;

public class BizResourceFactory {

    public AbstractBizResource getBizResource(String dataSource) {
        if (DataSourceEnum.IFM.getValue().equals(dataSource)) {
            return new AbstractBizResource("放款单", "收息") {
            };
        }
        if (DataSourceEnum.isInvest(dataSource)) {
            return new AbstractBizResource("投资单", "收息") {
            };
        }
        if (DataSourceEnum.isBond(dataSource)) {
            return new AbstractBizResource("债券发行单", "付息") {
            };
        }
        return new AbstractBizResource("提款单", "付息") {
        };
    }
}
