// Replacement for the shared library's bill-version tab plug-in base (kd.tmc.fbp): when a bill opens, the subclass
// fills its history tab (initModifyInfo). A click on a history row's version opens the same form in view status on
// that version: the change record's snapshot, the subclass's buttons hidden and its title, and, against the current
// bill the subclass hands over (getBizBillInfo), the header fields and entry rows (matched by the subclass's entry
// keys) that differ, listed in the page cache as changedfields. A click on its apply number opens the change
// application (h_applyid) in the entity the subclass names (getApplyBillEntity).
package kd.tmc.fbp.formplugin.common.billversion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public abstract class AbstractBillVersionTabEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    private static final String VERSION_ID = "changehistoryid";
    private static final String BIZ_BILL_INFO = "bizbillinfo";

    protected abstract Map<String, String> getEntryNameAndEntryKey();

    protected abstract void initModifyInfo();

    protected abstract String getModifyTabName();

    protected abstract String getModifyEntryName();

    protected abstract String getClickVersion();

    protected abstract String getClickApplyNo();

    protected abstract List<String> getHiddenButton();

    protected abstract LocaleString getFormTitle();

    protected abstract String getBizBillInfo();

    protected abstract String getApplyBillEntity();

    @Override
    public void registerListener(EventObject e) {
        EntryGrid grid = getControl(getModifyEntryName());
        grid.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        Object versionId = getView().getFormShowParameter().getCustomParam(VERSION_ID);
        if (versionId == null) {
            initModifyInfo();
        } else {
            showVersion(versionId);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        BillShowParameter param = new BillShowParameter();
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (getClickVersion().equals(e.getFieldName())) {
            param.setFormId(getView().getFormShowParameter().getFormId());
            param.setPkId(getModel().getValue("id"));
            param.setCustomParam(VERSION_ID, getModel().getValue("h_id", e.getRowIndex()));
            param.setCustomParam(BIZ_BILL_INFO, getBizBillInfo());
        } else if (getClickApplyNo().equals(e.getFieldName())) {
            param.setFormId(getApplyBillEntity());
            param.setPkId(getModel().getValue("h_applyid", e.getRowIndex()));
        } else {
            return;
        }
        getView().showForm(param);
    }

    private void showVersion(Object versionId) {
        DynamicObject version = BillChangeHistoryHelper.deserializeBillInfo(
                TmcDataServiceHelper.loadSingle(versionId, "fcs_changehistory"));
        DynamicObject current = (DynamicObject) SerializationUtils.deserializeFromBase64(
                (String) getView().getFormShowParameter().getCustomParam(BIZ_BILL_INFO));
        IDataModel model = getModel();
        List<String> changed = new ArrayList<>();
        model.beginInit();
        for (IDataEntityProperty p : version.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp) {
                if (!name.equals(getModifyEntryName())) {
                    DynamicObjectCollection rows = model.getEntryEntity(name);
                    rows.clear();
                    rows.addAll(version.getDynamicObjectCollection(name));
                }
                continue;
            }
            model.setValue(name, version.get(name));
            if (!same(version.get(name), current.get(name))) {
                changed.add(name);
            }
        }
        model.endInit();
        for (Map.Entry<String, String> entry : getEntryNameAndEntryKey().entrySet()) {
            if (version.containsProperty(entry.getKey())) {
                changedRows(entry.getKey(), entry.getValue(), version, current, changed);
            }
        }
        getPageCache().put("changedfields", String.join(",", changed));
        getView().setVisible(false, getModifyTabName());
        getView().setVisible(false, getHiddenButton().toArray(new String[0]));
        getView().setFormTitle(getFormTitle());
        model.setDataChanged(false);
    }

    /** A version row differs when the current bill has no row with its key, or that row has another value. */
    private static void changedRows(String entry, String key, DynamicObject version, DynamicObject current, List<String> changed) {
        DynamicObjectCollection rows = version.getDynamicObjectCollection(entry);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObject now = null;
            for (DynamicObject r : current.getDynamicObjectCollection(entry)) {
                if (same(r.get(key), row.get(key))) {
                    now = r;
                }
            }
            boolean differs = now == null;
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                String name = p.getName();
                differs = differs || !"id".equals(name) && !"seq".equals(name) && !same(row.get(name), now.get(name));
            }
            if (differs) {
                changed.add(entry + "[" + i + "]");
            }
        }
    }

    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }
}
