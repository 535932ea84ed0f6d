// Stand-in for the platform's form view (kd.bos): a form is its definition, a data model, this view and its
// plug-ins. It fires the platform's events in order, keeps everything a plug-in asks of it so that it can be
// printed, and plays the user's actions (typing, clicks, F7, rows, operations, closing) for the runner.
package kd.bos.mvc.form;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Definitions;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class FormView implements IFormView {

    protected final FormShowParameter param;
    /** The definition; null for a form the project does not define (it is still shown and can be closed). */
    protected final MainEntityType def;
    protected final FormView parent;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> enabled = new TreeMap<>();
    private final Map<String, Boolean> visible = new TreeMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormView> shown = new ArrayList<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final IPageCache cache = new IPageCache() {
        @Override
        public String get(String key) {
            return pageCache.get(key);
        }

        @Override
        public void put(String key, String value) {
            pageCache.put(key, value);
        }

        @Override
        public void remove(String key) {
            pageCache.remove(key);
        }
    };
    private String title;
    private Object returnData;
    private boolean closed;
    private String confirmId;
    /** The data a new bill starts with (see openNew); null for an empty new bill. */
    private DynamicObject newData;
    /** The user is closing the form; asked whether to drop the changes. */
    private boolean userClosing;
    private boolean closeAsked;

    protected FormView(FormShowParameter param, MainEntityType def, FormView parent) {
        this.param = param;
        this.def = def;
        this.parent = parent;
    }

    /** Shows a form: a list for a list definition or a list parameter, else a bill or dialog, then opens it. */
    public static FormView show(FormShowParameter param, FormView parent) {
        String formId = param.getFormId();
        FormView view;
        if (!Definitions.exists(formId)) {
            view = new FormView(param, null, parent);
        } else if (param instanceof ListShowParameter || Definitions.get(formId).getBillForm() != null) {
            view = new ListView(param, Definitions.get(formId), parent);
        } else {
            view = new BillView(param, Definitions.get(formId), parent);
        }
        view.open();
        return view;
    }

    protected void createPlugins() {
        for (String name : def.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name + " of " + def.getName(), e);
            }
        }
    }

    protected void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** Opens the form in the platform's order: registerListener, afterCreateNewData or load, beforeBindData, afterBindData. */
    public void open() {
        if (def == null) {
            return;
        }
        EventObject e = attachPlugins();
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pk != null) {
            DynamicObject bill = Store.get().find(def.getEntity(), pk);
            if (bill == null) {
                throw new IllegalArgumentException("no " + def.getName() + " with id " + pk);
            }
            model.setDataEntity(bill);
        } else {
            if (newData != null) {
                model.setDataEntity(newData);
            }
            long orgId = kd.bos.context.RequestContext.get().getOrgId();
            if (def.getMainOrg() != null && orgId != 0) {
                model.beginInit();
                model.setValue(def.getMainOrg(), orgId);
                model.endInit();
            }
            each(p -> p.afterCreateNewData(e));
        }
        model.setDataChanged(false);
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
    }

    /** A new data model and the definition's plug-ins, which then register their listeners. */
    private EventObject attachPlugins() {
        model = new AbstractFormDataModel(Definitions.get(def.getEntity())) {
        };
        model.setDispatcher(this::dispatch);
        createPlugins();
        EventObject e = new EventObject(this);
        each(p -> p.registerListener(e));
        return e;
    }

    /** Values the plug-ins write while a new row's afterAddRow goes round: their changes follow once it has reached every plug-in. */
    private List<Object> rowChanges;

    private void dispatch(Object event) {
        if (event instanceof PropertyChangedArgs && rowChanges != null) {
            rowChanges.add(event);
        } else if (event instanceof PropertyChangedArgs) {
            each(p -> p.propertyChanged((PropertyChangedArgs) event));
        } else if (event instanceof AfterAddRowEventArgs) {
            List<Object> outer = rowChanges;
            List<Object> changes = outer == null ? new ArrayList<>() : outer;
            rowChanges = changes;
            try {
                each(p -> p.afterAddRow((AfterAddRowEventArgs) event));
            } finally {
                rowChanges = outer;
            }
            if (outer == null) {
                changes.forEach(this::dispatch);
            }
        } else if (event instanceof AfterDeleteRowEventArgs) {
            each(p -> p.afterDeleteRow((AfterDeleteRowEventArgs) event));
        }
    }

    // ---- what a plug-in asks of the view

    @Override
    public IDataModel getModel() {
        return model;
    }

    public String getFormId() {
        return param.getFormId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control c = createControl(k);
            c.setKey(k);
            return c;
        });
    }

    protected Control createControl(String key) {
        FieldProp prop = def == null ? null : def.findProperty(key);
        if (prop instanceof EntryProp) {
            return ((EntryProp) prop).getItemType().getParent() == def ? new EntryGrid() : new SubEntryGrid();
        }
        if (prop == null) {
            return new Label();
        }
        switch (prop.getKind()) {
            case "ref":
                return new BasedataEdit();
            case "combo":
                return new ComboEdit();
            case "date":
                return new DateEdit();
            default:
                return new TextEdit();
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IPageCache getPageCache() {
        return cache;
    }

    @Override
    public void setEnable(boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", enable);
        }
    }

    @Override
    public void setVisible(boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    /** Whether the key (on the row, when given) is enabled: what was set last for the row, else for the key. */
    public boolean isEnabled(String key, int row) {
        Boolean onRow = enabled.get(key + "[" + row + "]");
        return onRow != null ? onRow : enabled.getOrDefault(key, true);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title.getLocaleValue();
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customParam) {
        messages.add("confirm: " + msg);
        confirmId = listener.getCallBackId();
    }

    @Override
    public void showErrorNotification(String msg) {
        messages.add("error: " + msg);
    }

    @Override
    public void showMessage(String msg) {
        messages.add("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        messages.add("message: " + msg + (detail == null ? "" : " / " + detail));
    }

    @Override
    public void showTipNotification(String msg) {
        messages.add("tip: " + msg);
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shown.add(show(parameter, this));
    }

    public List<FormView> getShown() {
        return shown;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Closes the form; the plug-in named in its close callback gets the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        each(p -> p.beforeClosed(e));
        if (userClosing && e.isCheckDataChange() && model != null && model.getDataChanged()) {
            // the platform asks before a user's close drops unsaved changes
            closeAsked = true;
            messages.add("confirm: the data has changed; close without saving?");
            return;
        }
        closed = true;
        if (parent != null && param.getCloseCallBack() != null) {
            ((AbstractFormPlugin) param.getCloseCallBack().getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(this, param.getCloseCallBack().getActionId(), returnData));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public FormView getParent() {
        return parent;
    }

    // ---- the user's actions

    /** The user types a value: beforeFieldPostBack first (cancel keeps the old value), then the model takes it. */
    public boolean userSetValue(String field, Object value, int row) {
        EntryProp entry = def.findEntryOf(field);
        if (entry != null && row >= 0) {
            focusRow(entry.getName(), row);
        }
        if (!editable(field, row)) {
            return false;
        }
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(getControl(field), field, value, row);
        each(p -> p.beforeFieldPostBack(e));
        if (e.isCancel()) {
            return false;
        }
        model.setValue(field, value, row);
        return true;
    }

    /** Whether the user may edit the field (on the row): not disabled, and not on a locked row; else says so. */
    private boolean editable(String field, int row) {
        EntryProp entry = def.findEntryOf(field);
        int at = entry == null || row >= 0 ? row : model.getEntryCurrentRowIndex(entry.getName());
        if (!isEnabled(field, at) || entry != null && ((EntryGrid) getControl(entry.getName())).getLockedRows().contains(at)) {
            messages.add("refused: " + field + (entry == null ? "" : " of row " + at) + " cannot be edited");
            return false;
        }
        return true;
    }

    public void userClick(String key) {
        getControl(key).click();
    }

    public void userHyperLink(String field, int row) {
        EntryProp entry = def.findEntryOf(field);
        focusRow(entry.getName(), row);
        EntryGrid grid = getControl(entry.getName());
        grid.hyperLinkClick(field, row);
    }

    public void userRowClick(String entry, int row) {
        focusRow(entry, row);
        EntryGrid grid = getControl(entry);
        grid.rowClick(row);
    }

    public void userAddRow(String entry) {
        model.createNewEntryRow(entry);
        clearSubEntrySelection(entry);
    }

    /** The user focuses a row: when it is another parent row, its sub-entries show their rows afresh, none selected. */
    private void focusRow(String entry, int row) {
        if (row != model.getEntryCurrentRowIndex(entry)) {
            clearSubEntrySelection(entry);
        }
        model.setEntryCurrentRowIndex(entry, row);
    }

    private void clearSubEntrySelection(String entry) {
        ((EntryProp) def.findProperty(entry)).getItemType().getEntries()
                .forEach(sub -> ((EntryGrid) getControl(sub.getName())).selectRows(new int[0]));
    }

    /** The user deletes rows, selected together: beforeDeleteRow first (cancel keeps them). */
    public boolean userDeleteRow(String entry, int... rows) {
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs((EntryProp) def.findProperty(entry), rows);
        each(p -> p.beforeDeleteRow(e));
        if (e.isCancel()) {
            return false;
        }
        deleteRows(entry, rows);
        return true;
    }

    /** Deletes the rows, the last first so that the indexes of the others hold. */
    private void deleteRows(String entry, int... rows) {
        rows = rows.clone();
        Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--) {
            ((EntryGrid) getControl(entry)).rowDeleted(rows[i], model.getEntryRowCount(entry) - 1);
            model.deleteEntryRow(entry, rows[i]);
        }
    }

    /** The user opens a reference field's list (not of a field they cannot edit): beforeF7Select (cancel shows nothing), then the list. */
    public ListView userF7(String field, int row) {
        FieldProp prop = def.findProperty(field);
        EntryProp entry = def.findEntryOf(field);
        if (entry != null && row >= 0) {
            focusRow(entry.getName(), row);
        }
        if (!editable(field, row)) {
            return null;
        }
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId(prop.getRefEntity());
        lp.setBillFormId(prop.getRefEntity());
        lp.setLookUp(true);
        BasedataEdit edit = getControl(field);
        if (!edit.beforeF7Select(new BeforeF7SelectEvent(edit, prop, row, lp))) {
            return null;
        }
        ListView list = new ListView(lp, Definitions.get(prop.getRefEntity()), this);
        list.setLookupTarget(field, row);
        list.open();
        shown.add(list);
        return list;
    }

    /** Runs an operation: beforeDoOperation (cancel stops it), the operation, afterDoOperation with its result. */
    public OperationResult userOperation(String key) {
        FormOperate op = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        each(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        String kind = def.getOperations().getOrDefault(key, "");
        OperationResult result;
        if ("copy".equals(key)) {
            copyBill();
            result = new OperationResult();
        } else if (kind.startsWith("newentry ")) {
            // an operation of the new-entry-row kind adds a row to the entry it names
            model.createNewEntryRow(kind.substring("newentry ".length()).trim());
            result = new OperationResult();
        } else if (kind.startsWith("deleteentry ")) {
            result = deleteSelectedRows(kind.substring(12));
        } else {
            result = Operations.execute(operationEntity(), key, operationData(), op.getOption());
        }
        result.getMessages().forEach(m -> messages.add("error: " + m));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        try {
            each(p -> p.afterDoOperation(after));
        } catch (KDBizException e) {
            // the platform shows a business rule a plug-in throws to the user
            messages.add("error: " + e.getMessage());
        }
        return result;
    }

    /** An entry-row delete operation ("deleteentry ENTRY"): deletes the rows selected in the grid, else the focused row. */
    private OperationResult deleteSelectedRows(String entry) {
        int[] rows = Arrays.stream(((EntryGrid) getControl(entry)).getSelectRows()).filter(r -> r < model.getEntryRowCount(entry)).toArray();
        int focused = model.getEntryCurrentRowIndex(entry);
        deleteRows(entry, rows.length > 0 ? rows : focused < 0 ? new int[0] : new int[]{focused});
        return new OperationResult();
    }

    /** The copy operation: the form now holds a new bill with the bill's values (no ids), then afterCopyData. */
    private void copyBill() {
        DynamicObject copy = Store.copy(model.getDataEntity());
        clearIds(copy);
        param.setStatus(OperationStatus.ADDNEW);
        model.setDataEntity(copy);
        EventObject e = new EventObject(this);
        each(p -> p.afterCopyData(e));
    }

    protected String operationEntity() {
        return def.getName();
    }

    protected DynamicObject[] operationData() {
        return new DynamicObject[]{model.getDataEntity()};
    }

    /** The user answers the last confirm box. */
    public void userAnswer(boolean yes) {
        if (closeAsked) {
            closeAsked = false;
            if (yes) {
                close();
            }
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, confirmId, yes ? MessageBoxResult.Yes : MessageBoxResult.No);
        each(p -> p.confirmCallBack(e));
    }

    /** The user closes the form, returning data to its parent. */
    public void userClose(Object data) {
        if (data != null) {
            returnData = data;
        }
        userClosing = true;
        close();
        userClosing = false;
    }

    // ---- printing

    public void print(PrintStream out, String entry) {
        out.println("== " + param.getFormId() + (def == null ? " (not defined here)" : "") + " status=" + param.getStatus()
                + (title == null ? "" : " title=" + title) + (closed ? " closed" : ""));
        if (!param.getCustomParams().isEmpty()) {
            out.println("  params " + param.getCustomParams());
        }
        if (param.getOpenStyle().getShowType() != null) {
            out.println("  shown as " + param.getOpenStyle());
        }
        if (model != null) {
            if (entry == null) {
                out.println("  " + fields(model.getDataEntity(), "") + (model.getDataChanged() ? "  (changed)" : ""));
                for (EntryProp e : def.getEntries()) {
                    out.println("  " + e.getName() + ": " + model.getEntryEntity(e.getName()).size() + " rows");
                }
            } else {
                for (int i = 0; i < model.getEntryRowCount(entry); i++) {
                    EntryGrid grid = getControl(entry);
                    out.println("  " + entry + "[" + i + "]" + (grid.getLockedRows().contains(i) ? " locked" : "")
                            + " " + fields(model.getEntryRowEntity(entry, i), "") + disabledOnRow(entry, i));
                }
            }
        }
        printState(out);
        if (returnData != null) {
            out.println("  returned " + returnData);
        }
        for (FormView child : shown) {
            out.println("  showed " + child.getFormId() + (child.isClosed() ? " (closed)" : ""));
        }
        messages.forEach(m -> out.println("  " + m));
        messages.clear();
    }

    private String disabledOnRow(String entry, int row) {
        StringBuilder sb = new StringBuilder();
        enabled.forEach((k, v) -> {
            EntryProp of = k.endsWith("[" + row + "]") ? def.findEntryOf(k.substring(0, k.indexOf('['))) : null;
            if (of != null && of.getName().equals(entry) && !v) {
                sb.append(sb.length() == 0 ? "  disabled: " : ",").append(k, 0, k.indexOf('['));
            }
        });
        return sb.toString();
    }

    protected void printState(PrintStream out) {
        StringBuilder sb = new StringBuilder();
        enabled.forEach((k, v) -> {
            if (!k.contains("[")) {
                sb.append(' ').append(k).append(v ? "=enabled" : "=disabled");
            }
        });
        visible.forEach((k, v) -> sb.append(' ').append(k).append(v ? "=visible" : "=hidden"));
        controls.forEach((k, c) -> {
            if (c.isMustInput()) {
                sb.append(' ').append(k).append("=must-input");
            }
            if (c instanceof Label && ((Label) c).getText() != null) {
                sb.append(' ').append(k).append("=\"").append(((Label) c).getText()).append('"');
            }
            if (c instanceof ComboEdit && ((ComboEdit) c).getComboItems() != null) {
                sb.append(' ').append(k).append("=items").append(((ComboEdit) c).getComboItems());
            }
        });
        if (sb.length() > 0) {
            out.println("  view:" + sb);
        }
        if (!pageCache.isEmpty()) {
            out.println("  page cache " + pageCache);
        }
    }

    /** The record's fields that hold a value (not empty, zero or false), name=value; a reference as id:number, entries left out. */
    public static String fields(DynamicObject obj, String prefix) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                continue;
            }
            Object v = "ref".equals(((FieldProp) p).getKind()) ? obj.get(p.getName()) : obj.getRaw(p.getName());
            if (v == null || "".equals(v) || Boolean.FALSE.equals(v)
                    || v instanceof Number && ((Number) v).doubleValue() == 0 && !"id".equals(p.getName())) {
                continue;
            }
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                v = ref.getPkValue() + (ref.containsProperty("number") ? ":" + ref.getString("number") : "");
            } else if (v instanceof java.util.Date) {
                v = Values.formatDate((java.util.Date) v);
            } else if (v instanceof java.math.BigDecimal) {
                v = ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString();
            }
            sb.append(sb.length() == 0 ? "" : " ").append(prefix).append(p.getName()).append('=').append(v);
        }
        return sb.toString();
    }

    /**
     * Opens a new bill that starts with the data of a stored record, ids cleared, as a bill pushed or copied from
     * another arrives: the plug-ins see that data in afterCreateNewData.
     */
    public static FormView openNew(String formId, Object fromPk, String appId) {
        DynamicObject data = Store.get().find(Definitions.get(formId).getEntity(), fromPk);
        if (data == null) {
            throw new IllegalArgumentException("no " + formId + " with id " + fromPk);
        }
        clearIds(data);
        FormView view = newBillView(formId, appId);
        view.newData = data;
        view.open();
        return view;
    }

    /** A bill form's view for a new bill, not opened yet. */
    private static FormView newBillView(String formId, String appId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setAppId(appId);
        p.setStatus(OperationStatus.ADDNEW);
        return new BillView(p, Definitions.get(formId), null);
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        obj.getDataEntityType().getEntries().forEach(e -> obj.getDynamicObjectCollection(e.getName()).forEach(FormView::clearIds));
    }

    /** Imports a bill as the platform's bill import does: a new form takes the imported values, its plug-ins get afterImportData, then it is saved. */
    public static FormView importBill(String formId, DynamicObject data) {
        FormView view = newBillView(formId, null);
        view.attachPlugins();
        view.model.setDataEntity(data);
        view.each(plugin -> plugin.afterImportData(new kd.bos.entity.datamodel.events.ImportDataEventArgs()));
        Operations.execute(view.operationEntity(), "save", view.operationData(), null)
                .getMessages().forEach(m -> view.messages.add("error: " + m));
        return view;
    }

    /** Opens a form for the runner or a test, as the platform does when a user opens it. */
    public static FormView open(String formId, Object pk, OperationStatus status, String appId, Map<String, Object> params) {
        return open(formId, pk, status, appId, params, null);
    }

    /** Opens a form; a list gets the filters the user set in its filter panel. */
    public static FormView open(String formId, Object pk, OperationStatus status, String appId, Map<String, Object> params,
            List<QFilter> filters) {
        FormShowParameter p;
        if (Definitions.exists(formId) && Definitions.get(formId).getBillForm() != null) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(Definitions.get(formId).getBillForm());
            if (filters != null) {
                ((ListShowParameter) p).getListFilterParameter().getQFilters().addAll(filters);
            }
        } else {
            p = new BillShowParameter();
            ((BillShowParameter) p).setPkId(pk);
        }
        p.setFormId(formId);
        p.setAppId(appId);
        p.setStatus(status != null ? status : pk != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        if (params != null) {
            p.setCustomParams(params);
        }
        return show(p, null);
    }
}
