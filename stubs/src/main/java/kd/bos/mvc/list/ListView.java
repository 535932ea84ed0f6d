// Stand-in for the platform's list view (kd.bos): a list of a bill entity (or an F7 list of any entity) with the
// billlistap control. Opening fires registerListener, setFilter and beforeCreateListDataProvider; a page comes from
// the list's data provider (a plug-in's, when one handed it over);
// picking rows selects them, returns them to a close callback, or sets the F7 field that opened the list.
package kd.bos.mvc.list;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Definitions;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class ListView extends FormView implements IListView {

    public static final int PAGE = 20;

    private final String billFormId;
    private final List<QFilter> filters = new ArrayList<>();
    private ListDataProvider provider = new ListDataProvider();
    private String lookupField;
    private int lookupRow;

    public ListView(FormShowParameter param, MainEntityType def, FormView parent) {
        super(param, def, parent);
        String bill = param instanceof ListShowParameter ? ((ListShowParameter) param).getBillFormId() : null;
        this.billFormId = bill != null ? bill : def.getBillForm() != null ? def.getBillForm() : def.getName();
    }

    /** The F7 field (and row) of the parent that a picked record goes to. */
    public void setLookupTarget(String field, int row) {
        this.lookupField = field;
        this.lookupRow = row;
    }

    @Override
    public void open() {
        if (def.getBillForm() != null) {
            createPlugins();
        }
        EventObject e = new EventObject(this);
        each(p -> p.registerListener(e));
        if (param instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) param).getListFilterParameter().getQFilters());
        }
        SetFilterEvent setFilter = new SetFilterEvent(filters);
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(setFilter);
            }
        });
        if (setFilter.getMainOrgQFilter() != null) {
            filters.add(setFilter.getMainOrgQFilter());
        }
        provider.setEntityType(Definitions.get(billFormId));
        provider.setFilters(filters);
        def.getFilter().forEach((key, value) -> {
            String[] fieldCp = key.split(" ", 2);
            provider.getKind().add(new QFilter(fieldCp[0], fieldCp.length > 1 ? fieldCp[1] : value instanceof List ? "in" : "=", value));
        });
        BeforeCreateListDataProviderArgs create = new BeforeCreateListDataProviderArgs(this);
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(create);
            }
        });
        if (create.getListDataProvider() != null) {
            setListDataProvider(create.getListDataProvider());
        }
    }

    /** The list's plug-in hands over the data provider the list pages through. */
    public void setListDataProvider(ListDataProvider provider) {
        provider.setEntityType(this.provider.getEntityType());
        provider.setFilters(filters);
        provider.getKind().addAll(this.provider.getKind());
        this.provider = provider;
    }

    public ListDataProvider getListDataProvider() {
        return provider;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList(billFormId, this::isVisible) : super.createControl(key);
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    /**
     * The user picks rows by id: a look-up list returns them (close callback) or sets its F7 field; a list selects them.
     * A record the list does not show cannot be picked.
     */
    public boolean userPick(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        DynamicObjectCollection shown = provider.getData(0, Integer.MAX_VALUE);
        for (Object pk : pks) {
            ListSelectedRow row = selectedRow(Values.toDecimal(pk).longValue(), shown);
            if (row == null) {
                getMessages().add("refused: " + pk + " is not in the list");
                return false;
            }
            rows.add(row);
        }
        getBillList().setSelectedRows(rows);
        if (lookupField != null && param.getCloseCallBack() == null) {
            close();
            parent.getModel().setValue(lookupField, rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue(), lookupRow);
        } else if (param instanceof ListShowParameter && ((ListShowParameter) param).isLookUp()) {
            returnDataToParent(rows);
            close();
        }
        return true;
    }

    private String listedEntry() {
        return param instanceof ListShowParameter ? ((ListShowParameter) param).getEntryEntity() : null;
    }

    /**
     * A picked line of those the list shows: on a list of entry rows the row with this id and its record, else the
     * record with this id; null when the list does not show it.
     */
    private ListSelectedRow selectedRow(long pk, DynamicObjectCollection shown) {
        if (listedEntry() != null) {
            for (DynamicObject rec : shown) {
                for (DynamicObject row : rec.getDynamicObjectCollection(listedEntry())) {
                    if (row.getLong("id") == pk) {
                        return new ListSelectedRow(rec.getPkValue(), row.getPkValue());
                    }
                }
            }
        }
        for (DynamicObject rec : shown) {
            if (rec.getLong("id") == pk) {
                return new ListSelectedRow(pk, null);
            }
        }
        return null;
    }

    @Override
    protected String operationEntity() {
        return billFormId;
    }

    @Override
    protected DynamicObject[] operationData() {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : getSelectedRows().getPrimaryKeyValues()) {
            bills.add(Store.get().find(billFormId, pk));
        }
        return bills.toArray(new DynamicObject[0]);
    }

    @Override
    public void print(PrintStream out, String entry) {
        super.print(out, entry);
        String caption = param instanceof ListShowParameter ? ((ListShowParameter) param).getCaption() : null;
        out.println("  list of " + billFormId + (caption == null ? "" : " (" + caption + ")") + (filters.isEmpty() ? "" : " where " + filters)
                + (getBillList().getRefreshCount() == 0 ? "" : ", refreshed " + getBillList().getRefreshCount() + "x"));
        for (DynamicObject row : provider.getData(0, PAGE)) {
            out.println("  | " + fields(row, ""));
            if (listedEntry() != null) {
                row.getDynamicObjectCollection(listedEntry()).forEach(r -> out.println("  |   " + listedEntry() + " " + fields(r, "")));
            }
        }
    }
}
