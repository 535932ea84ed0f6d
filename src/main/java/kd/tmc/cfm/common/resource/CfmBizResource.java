/*
 * Message texts for borrowing: loan bills of the cfm, ifm and bond data sources.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

public class CfmBizResource extends AbstractBizResource {

    @Override
    public String getCbOnlyOnceLoan() {
        return ResManager.loadKDString("该借款合同不可循环提款，已存在一次性提款的借款单。", "CfmBizResource_0", "tmc-cfm-common");
    }
}
