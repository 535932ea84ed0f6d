// Stand-in for the platform's data record (kd.bos): values by property name, with typed getters that convert
// plainly, dotted paths read through references, and references kept by id until first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

/**
 * Records values in an insertion-ordered map seeded from the type's properties, with an empty row
 * collection per entry and the default for each field. get follows dotted paths through the first
 * row of a collection, answers a name ending in _id with the reference's id (0 when unset), and
 * swaps a reference held as an id for the Store record on first read. set turns a reference of 0
 * or "" into null, replaces an entry's rows, and converts other values, falling back to the
 * default.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        type.getProperties().forEach(p -> {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType(), this));
            } else {
                values.put(p.getName(), ((FieldProp) p).defaultValue());
            }
        });
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The record that holds this entry row, or null for a bill. */
    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        FieldProp prop = type.getProperty(name);
        if (prop == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) head;
                    head = rows.isEmpty() ? null : rows.get(0);
                }
                return head == null ? null : ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                return refId(values.get(name.substring(0, name.length() - 3)));
            }
            throw new IllegalArgumentException("property " + name + " is not on " + type.getName());
        }
        Object v = values.get(name);
        if ("ref".equals(prop.getKind()) && v != null && !(v instanceof DynamicObject)) {
            v = Store.get().find(prop.getRefEntity(), v);
            values.put(name, v);
        }
        return v;
    }

    /** The raw value: a reference not yet read stays an id. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    private static Object refId(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : (v == null ? 0L : v);
    }

    public void set(String name, Object value) {
        FieldProp prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException("property " + name + " is not on " + type.getName());
        }
        if ("ref".equals(prop.getKind())) {
            if (value instanceof Number && ((Number) value).longValue() == 0 || "".equals(value)) {
                value = null;
            } else if (value instanceof Number) {
                value = ((Number) value).longValue();
            }
        } else if (prop instanceof EntryProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            rows.clear();
            if (value != null) {
                rows.addAll((DynamicObjectCollection) value);
            }
            return;
        } else {
            value = Values.convert(value, prop.getKind());
            if (value == null) {
                value = prop.defaultValue();
            }
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof Date) {
            return Values.formatDate((Date) v);
        }
        return v == null ? null : (v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        BigDecimal d = Values.toDecimal(v);
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Values.toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
