/*
 * Adds a main-organization permission filter to a bill list when the list's filters do not already
 * filter on the organization field. The organization field is creditorg.id for cim_ forms and
 * org.id otherwise. The authorized-org filter is built from the view's app id and the list's
 * entity name. It is applied only when the entity declares no main org or the list was opened by a
 * botp_draw call.
 */
package kd.tmc.cfm.formplugin.bill;

import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class MainOrgPermissionPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {

        super.setFilter(e);

        List<QFilter> filters = e.getQFilters();
        for (QFilter filter : filters) {
            // An existing filter on the org field means the list is already limited by
            // organization, so nothing more is added.
            if (filter.getProperty().equals(getPrimaryOrgId())){
                return;
            }
        }
        String mainOrg = EntityMetadataCache.getDataEntityType(getDataEntityName()).getMainOrg();

        Map param = getView().getFormShowParameter().getCustomParams();
        // When neither condition holds, the main-org filter is left as the parent set it.
        if (EmptyUtil.isEmpty(mainOrg) || (param.containsKey("bos_call_source_type") && "botp_draw".equals(param.get("bos_call_source_type")))) {
            //设置主业务组织字段过滤条件
            QFilter filter = this.initFilterForAuthorizedOrg();
            // A null filter, which occurs when the app id is empty, leaves the main-org filter
            // unchanged.
            if (filter != null) {
                e.setMainOrgQFilter(filter);
            }
        }
    }

    private QFilter initFilterForAuthorizedOrg() {
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNoEmpty(appId)){
            return TmcOrgDataHelper.getAuthMainOrgFilter(appId,getDataEntityName());
        } else {
            return null;
        }
    }

    private String getDataEntityName() {
        // The entity name is taken from the billlistap list control, not from the form id.
        BillList billList = (BillList) this.getControl("billlistap");
        return billList.getEntityType().getName();
    }

    private String getPrimaryOrgId() {

        String formId = CfmBillCommonHelper.getFormIdByShowParameter(getView());

        if (formId.startsWith("cim_")){
            return "creditorg.id";
        }else {
            return "org.id";
        }
    }

    private String getPermissionItem(){
        String permItem = getView().getFormShowParameter().getPermissionItemId();
        if (EmptyUtil.isEmpty(permItem)){
            permItem = "47150e89000000ac";
        }
        return permItem;
    }
}
