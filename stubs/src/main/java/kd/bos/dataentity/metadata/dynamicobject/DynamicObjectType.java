// Stand-in for the platform's record type (kd.bos): a named set of properties; an entry's row type has its parent.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public FieldProp getProperty(String name) {
        return (FieldProp) properties.get(name);
    }

    public List<EntryProp> getEntries() {
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp) {
                entries.add((EntryProp) p);
            }
        }
        return entries;
    }

    /** The entry of this type (or of one of its entries) that holds the field, or null for this type's own fields. */
    public EntryProp findEntryOf(String field) {
        if (getProperty(field) != null) {
            return null;
        }
        for (EntryProp entry : getEntries()) {
            if (entry.getItemType().getProperty(field) != null) {
                return entry;
            }
            EntryProp sub = entry.getItemType().findEntryOf(field);
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    /** The property of the field, looked up in this type and its entries, or the entry itself. */
    public FieldProp findProperty(String field) {
        FieldProp own = getProperty(field);
        if (own != null) {
            return own;
        }
        for (EntryProp entry : getEntries()) {
            FieldProp p = entry.getItemType().findProperty(field);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
