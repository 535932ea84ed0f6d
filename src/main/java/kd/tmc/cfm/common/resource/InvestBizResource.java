/*
 * Message texts for lending: loan bills of the invest data source.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

public class InvestBizResource extends AbstractBizResource {

    @Override
    public String getCbOnlyOnceLoan() {
        return ResManager.loadKDString("该投资合同不可循环放款，已存在一次性放款的单据。", "InvestBizResource_0", "tmc-cfm-common");
    }
}
