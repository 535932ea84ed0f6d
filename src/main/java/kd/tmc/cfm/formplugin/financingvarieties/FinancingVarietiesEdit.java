/*
 * Drives the edit form for financing variety base data, with behaviour keyed on the app id of the
 * form show parameter: "bdim" (also used when the app id is empty), "cfm", "fl" and "gm". Before
 * binding, the iswtdk field is hidden for gm. After binding, the form locks the credit type of a
 * referenced variety, defaults the credit type from the parent on a new record, narrows the
 * finance source to bond for bdim, fills an empty type from the app id, and retitles the form for
 * gm. The parent F7 list is filtered to parents of the same type, and for bdim also to the same
 * finance source. Entering a name that already exists clears the field.
 */
package kd.tmc.cfm.formplugin.financingvarieties;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.FinSourceEnum;
import kd.tmc.cfm.common.enums.TypeEnum;
import kd.tmc.cfm.common.helper.CfmFinVarietyHelper;
import kd.tmc.cfm.formplugin.helper.ResManagerHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * F7 selection on the parent field is routed to beforeF7Select through the listener added in
 * registerListener.
 */
public class FinancingVarietiesEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"save"});
        BasedataEdit parentControl = (BasedataEdit) this.getControl("parent");
        parentControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 融资品种被引用的情况下，融资类别不允许修改
        refreshCreditTypeStatus();
        // 新增时，父级融资品种不为空，融资类别默认为父级融资品种的融资类别
        setCreditTypeDefVal();

        setFinSourceByAppId();

        setTypeByAppId();

        // Only the gm app id changes the title; every other app id keeps the form's own title.
        if ("gm".equals(this.getView().getFormShowParameter().getAppId())) {
            // 打开根据应用编号区分不同类型的融资品种界面，需要展示不同的单据标题
            this.getView().setFormTitle(new LocaleString(
                    ResManager.loadKDString("保函品种", "TypeEnum_1", "tmc-cfm-common", new Object[0])
            ));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding, so iswtdk is already hidden for gm when the form first shows.
        String appId = this.getView().getFormShowParameter().getAppId();
        this.setIswtdkByAppId(appId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch(propName) {
            case "parent":
                // Re-evaluates the default credit type. It only fills an empty credit type on a
                // new record, so changing the parent after a credit type is set leaves that credit
                // type unchanged.
                setCreditTypeDefVal();
                break;
            case "name":
                // checkName clears the name itself when it finds a duplicate, so the message
                // follows an already emptied field.
                String newName = Objects.toString(this.getModel().getValue("name"), null);
                boolean nameExists=checkName(newName);
                if (nameExists) {
                    this.getView().showMessage(ResManager.loadKDString("该名称已存在，请重新输入。","FinancingVarietiesEdit_0","tmc-cfm-formplugin",new Object[0]));
                }
                break;
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "parent":
                // Only the parent field gets app-id-dependent list filters; other F7 fields are
                // not handled here.
                this.setFinSourceTypeByAppId(e);
                break;
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Asks the platform to check for unsaved changes when the form closes.
        e.setCheckDataChange(true);
    }

    /**
     *
     *@Description 判断名称是否重复
     * @return boolean
     */
    private boolean checkName(String newName) {
        // Any other stored financing variety with exactly this name counts as a duplicate. An empty name
        // is not checked and returns false. On a hit, the name field is set to null before true is
        // returned.
        boolean nameExists=false;
        ORM orm = ORM.create();
        if (EmptyUtil.isNotEmpty(newName)){
            QFilter nameFilter = new QFilter("name","=",newName);
            QFilter[] filters = new QFilter[]{nameFilter, new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue())};
            List<DynamicObject> list = orm.query("cfm_financingvarieties", filters);
            if(list!=null&&list.size()>0){
                this.getModel().setValue("name", null);
                nameExists=true;
            }
        }
        return nameExists;


    }


    /**
     * 融资品种被引用的情况下，融资类别不允许修改
     */
    private void refreshCreditTypeStatus() {
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // A null or zero primary key marks a record that has not been saved. In that case the
        // usage check is skipped and the credit type keeps its current enable state.
        if (pkValue != null && Long.parseLong(pkValue.toString()) != 0) {
            boolean isUsed = CfmFinVarietyHelper.isFinVarietyUsed((Long)pkValue);
            this.getView().setEnable(!isUsed, "credittype");
        }
    }

    /**
     * 新增时，父级融资品种不为空，融资类别默认为父级融资品种的融资类别
     */
    private void setCreditTypeDefVal(){
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        // All three conditions are needed: ADDNEW status, a chosen parent and no credit type yet.
        // The parent's credit type is copied by primary key, and only when the parent has one.
        if (OperationStatus.ADDNEW.equals(status) && parent != null &&
                this.getModel().getValue("credittype") == null) {
            DynamicObject parentCreditType = parent.getDynamicObject("credittype");
            if (parentCreditType != null) {
                this.getModel().setValue("credittype", parentCreditType.getPkValue());
            }
        }
    }

    /**
     * 应用编号为bdim（或为空）且融资来源为空或为债券时，融资来源只提供债券选项并默认为债券
     */
    private void setFinSourceByAppId() {
        // 应用编号
        String appId = this.getView().getFormShowParameter().getAppId();
        // An empty app id is handled as bdim, the same way setFinSourceTypeByAppId handles it.
        if (EmptyUtil.isEmpty(appId)) {
            appId = "bdim";
        }
        switch (appId) {
            case "bdim":
                String finSource = (String) this.getModel().getValue("finsource");
                // A stored non-bond finance source is left alone along with its full combo list.
                // An empty or bond value gets a combo holding only the bond item, and the value is
                // set to bond. Other app ids fall through the switch with no change.
                if (EmptyUtil.isNoEmpty(finSource) && !FinSourceEnum.BOND.getValue().equals(finSource)) {
                    return;
                }
                ComboEdit finSourceCombo = (ComboEdit) this.getControl("finsource");
                List<ComboItem> list = new ArrayList<>(1);
                LocaleString description = ResManagerHelper.getLocalString(ResManager.getLocaleString(
                        FinSourceEnum.BOND.getName().getDescription(), "FinSourceEnum_1", "tmc-cfm-common"
                ));
                list.add(new ComboItem(description, FinSourceEnum.BOND.getValue()));
                finSourceCombo.setComboItems(list);
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "finsource",
                        FinSourceEnum.BOND.getValue());
                break;
        }
    }

    /**
     * 类型为空时，根据应用编号设置默认类型，无对应类型时默认为融资品种
     */
    private void setTypeByAppId() {
        // 应用编号
        String appId = this.getView().getFormShowParameter().getAppId();
        String typeValue = (String) this.getModel().getValue("type");
        if (EmptyUtil.isEmpty(typeValue)) {
            // TypeEnum maps the app id to a type value. When it yields nothing, for example for an
            // unmapped app id, the type defaults to FINVARIETY. A type that is already set is
            // never overwritten.
            String mapVal = TypeEnum.getValue(appId);
            typeValue = EmptyUtil.isEmpty(mapVal) ? TypeEnum.FINVARIETY.getValue() : mapVal;
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "type", typeValue);
        }
    }

    private void setIswtdkByAppId(String appId) {
        // iswtdk is visible for every app id except gm, including an empty one.
        this.getView().setVisible(!"gm".equals(appId), "iswtdk");
    }

    /**
     * 选择父级融资品种时，根据应用编号添加类型、融资来源过滤条件
     */
    private void setFinSourceTypeByAppId(BeforeF7SelectEvent e) {
        // 应用编号
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isEmpty(appId)) {
            appId = "bdim";
        }
        ListShowParameter showParameter = ( ListShowParameter)e.getFormShowParameter();
        // Filters are added to the list parameter's own filter list, so they narrow the F7 list
        // that is about to open.
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // bdim filters by type and finance source, cfm and fl filter by type only, and gm filters
        // by type and also sets the guarantee variety caption. Any other app id adds no filter.
        switch (appId) {
            case "bdim":
                // 类型
                this.addTypeFilter(qFilters);
                // 融资来源
                this.addFinSourceFilter(qFilters, e);
                break;
            case "cfm":
            case "fl":
                this.addTypeFilter(qFilters);
                break;
            case "gm":
                // 类型
                this.addTypeFilter(qFilters);
                // 标题
                showParameter.setCaption(TypeEnum.GUAVARIETY.getName().getDescription());
                break;
        }

    }

    private void addFinSourceFilter(List<QFilter> qFilters, BeforeF7SelectEvent evt) {
        // 当前融资品种不存在融资来源，弹窗提示
        if (this.getModel().getProperty("finsource") != null
                && EmptyUtil.isEmpty(this.getModel().getValue("finsource"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“融资来源”。",
                    "FinancingVarietiesEdit_1", "tmc-cfm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        qFilters.add(new QFilter("finsource", "=", this.getModel().getValue("finsource")));
    }

    private void addTypeFilter(List<QFilter> qFilters) {
        // Parents must have the same type as the current record; the current type value goes into
        // the filter unchanged, even when empty.
        qFilters.add(new QFilter("type", "=", this.getModel().getValue("type")));
    }

}
