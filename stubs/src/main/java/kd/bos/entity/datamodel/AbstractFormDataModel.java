// Stand-in for the platform's form data model (kd.bos): holds the bill, fires propertyChanged on every plug-in
// (old and new value, row) unless in init mode, keeps the changed flag and the focused row of each entry.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.standin.Store;

public abstract class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private DynamicObject data;
    private boolean changed;
    private int initLevel;
    private final Map<String, Integer> focus = new HashMap<>();
    /** Where the model's events go: the form's dispatcher, which passes them to the plug-ins in order. */
    private Consumer<Object> dispatcher = e -> { };

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** The form hands its dispatcher, which passes each event to the plug-ins. */
    public void setDispatcher(Consumer<Object> dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** Replaces the bill (a new or a loaded one) without events. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        focus.clear();
        changed = false;
    }

    private void fire(Object event) {
        if (initLevel == 0) {
            dispatcher.accept(event);
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntries argument is ignored here, so both overloads return the same bill. The
     * platform fills in every entry row only when true is passed.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }

    // ---- entries

    private EntryProp entryProp(String entry) {
        FieldProp p = type.findProperty(entry);
        if (!(p instanceof EntryProp)) {
            throw new IllegalArgumentException(entry + " is not an entry of " + type.getName());
        }
        return (EntryProp) p;
    }

    /** The rows of an entry; for an entry inside an entry, the rows under the given (or focused) parent row. */
    private DynamicObjectCollection rows(String entry, int parentRow) {
        EntryProp prop = entryProp(entry);
        DynamicObjectType owner = prop.getItemType().getParent();
        if (owner == type || owner.getParent() == null) {
            return data.getDynamicObjectCollection(entry);
        }
        String parentEntry = owner.getName();
        DynamicObject parent = rows(parentEntry, -1).get(parentRow < 0 ? getEntryCurrentRowIndex(parentEntry) : parentRow);
        return parent.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entry, -1);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return rows(entry, -1).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return rows(entry, -1).get(row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row, int parentRow) {
        return rows(entry, parentRow).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = rows(entry, -1).size();
        return Math.min(focus.getOrDefault(entry, 0), size - 1);
    }

    /** Focuses a row, as a click on it does. */
    public void setEntryCurrentRowIndex(String entry, int row) {
        focus.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = rows(entry, -1);
        DynamicObject row = rows.addNew();
        int index = rows.size() - 1;
        changed = true;
        focus.put(entry, index);
        fire(new AfterAddRowEventArgs(entryProp(entry), new RowDataEntity[]{new RowDataEntity(index, -1, row)}, index));
        return index;
    }

    @Override
    public void insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = rows(entry, -1);
        DynamicObject added = new DynamicObject(entryProp(entry).getItemType());
        rows.add(row, added);
        changed = true;
        focus.put(entry, row);
        fire(new AfterAddRowEventArgs(entryProp(entry), new RowDataEntity[]{new RowDataEntity(row, -1, added)}, row));
    }

    public void batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        DynamicObjectCollection rows = rows(entry, -1);
        int first = rows.size();
        List<RowDataEntity> added = new ArrayList<>();
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, List<Object>> f : setter.getFields().entrySet()) {
                if (i < f.getValue().size()) {
                    row.set(f.getKey(), f.getValue().get(i));
                }
            }
            added.add(new RowDataEntity(first + i, -1, row));
        }
        changed = true;
        fire(new AfterAddRowEventArgs(entryProp(entry), added.toArray(new RowDataEntity[0]), first));
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        rows(entry, -1).remove(row);
        changed = true;
        fire(new AfterDeleteRowEventArgs(entryProp(entry), new int[]{row}));
    }

    @Override
    public void deleteEntryData(String entry) {
        DynamicObjectCollection rows = rows(entry, -1);
        if (!rows.isEmpty()) {
            rows.clear();
            changed = true;
        }
    }

    // ---- values

    private DynamicObject holder(String name, int row, int parentRow) {
        EntryProp entry = type.findEntryOf(name);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = rows(entry.getName(), parentRow);
        int index = row < 0 ? getEntryCurrentRowIndex(entry.getName()) : row;
        if (index < 0 || index >= rows.size()) {
            throw new IndexOutOfBoundsException("row " + index + " of " + entry.getName() + " (" + rows.size() + " rows)");
        }
        return rows.get(index);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        return getValue(name, row, -1);
    }

    @Override
    public Object getValue(String name, int row, int parentRow) {
        if (type.findProperty(name) instanceof EntryProp) {
            return rows(name, parentRow);
        }
        return holder(name, row, parentRow).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        setValue(name, value, row, -1);
    }

    @Override
    public void setValue(String name, Object value, int row, int parentRow) {
        FieldProp prop = type.findProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException(name + " is not a field of " + type.getName());
        }
        EntryProp rowsOf = type.findEntryOf(name);
        if (rowsOf != null && row >= rows(rowsOf.getName(), parentRow).size()) {
            // the platform takes no value for a row that is not there (deleted, or never added)
            return;
        }
        DynamicObject holder = holder(name, row, parentRow);
        Object old = holder.get(name);
        if ("ref".equals(prop.getKind()) && value != null && !(value instanceof kd.bos.dataentity.entity.DynamicObject)) {
            value = Store.get().find(prop.getRefEntity(), value);
        }
        holder.set(name, value);
        Object now = holder.get(name);
        if (Objects.equals(kd.bos.standin.Values.plain(old), kd.bos.standin.Values.plain(now))) {
            return;
        }
        if (initLevel > 0) {
            return;
        }
        changed = true;
        int index = type.findEntryOf(name) == null ? -1 : (row < 0 ? getEntryCurrentRowIndex(type.findEntryOf(name).getName()) : row);
        fire(new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(index, old, now)}));
    }
}
