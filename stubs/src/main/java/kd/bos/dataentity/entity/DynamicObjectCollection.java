// Stand-in for the platform's row collection (kd.bos): the rows of an entry, or a list of query results.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;
    private final DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    /** An appended row takes the next seq; the seq of the rows before it stays as set. */
    @Override
    public boolean add(DynamicObject row) {
        super.add(row);
        adopt(row);
        if (parent != null && type.getProperty("seq") != null) {
            row.set("seq", size());
        }
        return true;
    }

    /** Taking a row out by index numbers the rest again. */
    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        renumber();
        return row;
    }

    @Override
    public void add(int index, DynamicObject row) {
        super.add(index, row);
        adopt(row);
        renumber();
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::add);
        return !rows.isEmpty();
    }

    private void adopt(DynamicObject row) {
        if (parent != null) {
            row.setParent(parent);
        }
    }

    private void renumber() {
        if (type.getProperty("seq") != null) {
            for (int i = 0; i < size(); i++) {
                get(i).set("seq", i + 1);
            }
        }
    }
}
