// Stand-in engine (platform): the in-memory database. Records per entity, filled from JSON data files
// ({"bd_currency":[{"id":1,"number":"CNY"}], ...}; references by id, entries as arrays of rows),
// queried with QFilter evaluated for real, loaded as copies and written back on save. Forms of one bill that
// share a table (definition key "table") read its records as their own type, with the fields both have.
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static Store current = new Store();

    /**
     * Every table lives only in these in-memory maps for the life of the process, and reset
     * discards them all at once, whereas the platform keeps its records in a database.
     */
    private final Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>();
    /**
     * New ids come from this single counter, which starts at 100000 and is raised past every id
     * that save writes, so within a run ids are small and sequential, unlike the large long ids
     * the platform's id generator gives out.
     */
    private long nextId = 100000L;

    public static Store get() {
        return current;
    }

    /** Starts over with an empty database. */
    public static void reset() {
        current = new Store();
    }

    public long newId() {
        return nextId++;
    }

    // ---- filling from data files

    public void loadFile(File file) throws IOException {
        JsonNode root = new ObjectMapper().readTree(file);
        Iterator<Map.Entry<String, JsonNode>> it = root.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> table = it.next();
            MainEntityType type = Definitions.get(table.getKey());
            for (JsonNode rec : table.getValue()) {
                DynamicObject obj = new DynamicObject(type);
                fill(obj, rec);
                save(obj);
            }
        }
    }

    /** The records of one entity in a data file, as new records that are not stored (an import file). */
    public List<DynamicObject> read(File file, String entity) throws IOException {
        List<DynamicObject> records = new ArrayList<>();
        for (JsonNode rec : new ObjectMapper().readTree(file).path(entity)) {
            records.add(read(entity, rec));
        }
        return records;
    }

    /** A record of the entity read from its data-file form, not stored. */
    public DynamicObject read(String entity, JsonNode rec) {
        DynamicObject obj = new DynamicObject(Definitions.get(Definitions.get(entity).getEntity()));
        fill(obj, rec);
        return obj;
    }

    private void fill(DynamicObject obj, JsonNode node) {
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> f = it.next();
            FieldProp prop = obj.getDataEntityType().getProperty(f.getKey());
            if (prop == null) {
                throw new IllegalArgumentException(f.getKey() + " is not a field of " + obj.getDataEntityType().getName());
            }
            JsonNode v = f.getValue();
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(f.getKey());
                v.forEach(r -> fill(rows.addNew(), r));
            } else if (v.isNull()) {
                obj.set(f.getKey(), null);
            } else if (v.isObject() && "mltext".equals(prop.getKind())) {
                OrmLocaleValue text = new OrmLocaleValue(null);
                v.fields().forEachRemaining(l -> text.put(l.getKey(), l.getValue().asText()));
                obj.set(f.getKey(), text);
            } else if (v.isNumber()) {
                obj.set(f.getKey(), v.decimalValue());
            } else {
                obj.set(f.getKey(), v.isBoolean() ? (Object) v.booleanValue() : v.asText());
            }
        }
    }

    // ---- records

    private LinkedHashMap<Long, DynamicObject> table(String entity) {
        String name = Definitions.exists(entity) ? Definitions.get(entity).getTable() : entity;
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** A copy of a stored record as the entity asked for: the fields of that entity the record has. */
    private static DynamicObject as(DynamicObject rec, String entity) {
        return rec.getDataEntityType().getName().equals(entity) ? copy(rec) : copyInto(rec, new DynamicObject(Definitions.get(entity)));
    }

    /** A copy of the stored record with this id, or null. */
    public DynamicObject find(String entity, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null || pk.toString().isEmpty()) {
            return null;
        }
        DynamicObject rec = table(entity).get(Values.toDecimal(pk).longValue());
        return rec == null ? null : as(rec, entity);
    }

    /** Writes the record back, giving it and its new entry rows ids; a narrower form of the bill keeps the other fields. */
    public DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        nextId = Math.max(nextId, obj.getLong("id") + 1);
        LinkedHashMap<Long, DynamicObject> table = table(obj.getDataEntityType().getName());
        DynamicObject old = table.get(obj.getLong("id"));
        boolean narrower = old != null && old.getDataEntityType().getProperties().stream().anyMatch(p -> !obj.containsProperty(p.getName()));
        table.put(obj.getLong("id"), narrower ? copyInto(obj, copy(old)) : copy(obj));
        return obj;
    }

    private void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0) {
            obj.set("id", newId());
        }
        for (EntryProp entry : obj.getDataEntityType().getEntries()) {
            obj.getDynamicObjectCollection(entry.getName()).forEach(this::assignIds);
        }
    }

    public void delete(String entity, Object pk) {
        table(entity).remove(Values.toDecimal(pk).longValue());
    }

    /** A deep copy; references are kept as ids, read again when first asked for. */
    public static DynamicObject copy(DynamicObject src) {
        return copyInto(src, new DynamicObject(src.getDataEntityType()));
    }

    private static DynamicObject copyInto(DynamicObject src, DynamicObject dst) {
        for (IDataEntityProperty p : dst.getDataEntityType().getProperties()) {
            if (!src.containsProperty(p.getName())) {
                continue;
            }
            Object v = src.getRaw(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(p.getName());
                rows.clear();
                ((DynamicObjectCollection) v).forEach(r -> rows.add(copy(r)));
            } else if (v instanceof DynamicObject) {
                dst.set(p.getName(), ((DynamicObject) v).getPkValue());
            } else if (v instanceof OrmLocaleValue) {
                OrmLocaleValue text = new OrmLocaleValue(null);
                text.putAll((OrmLocaleValue) v);
                dst.set(p.getName(), text);
            } else {
                dst.set(p.getName(), v);
            }
        }
        return dst;
    }

    // ---- queries

    /** Whole records that match the filters, as copies, in the given order ("field [desc], ..."). */
    public List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject rec : table(entity).values()) {
            DynamicObject obj = as(rec, entity);
            if (matches(obj, filters, new HashMap<>())) {
                result.add(obj);
            }
        }
        sort(result, orderBy);
        return result;
    }

    /**
     * Flat rows: one per record, or one per row of the entry the selected fields name. Columns are named as written
     * or by their alias ("a.b as c" or "a.b c"); a reference is given as its id.
     */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Definitions.get(entity);
        List<String[]> columns = new ArrayList<>();
        for (String col : selectFields.split(",")) {
            String[] parts = col.trim().split("\\s+((?i:as)\\s+)?");
            if (!parts[0].isEmpty()) {
                columns.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        String expand = null;
        for (String[] col : columns) {
            String head = col[0].split("\\.")[0];
            if (type.getProperty(head) instanceof EntryProp) {
                expand = head;
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] col : columns) {
            FieldProp leaf = leaf(type, col[0]);
            String kind = leaf == null || "ref".equals(leaf.getKind()) ? "long" : leaf.getKind();
            rowType.getProperties().add(new FieldProp(col[1], "mltext".equals(kind) ? "text" : kind, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject rec : table(entity).values()) {
            DynamicObject obj = as(rec, entity);
            List<DynamicObject> entryRows = expand == null ? new ArrayList<>() : obj.getDynamicObjectCollection(expand);
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            for (DynamicObject r : entryRows) {
                Map<String, DynamicObject> b = new HashMap<>();
                b.put(expand, r);
                bindings.add(b);
            }
            if (bindings.isEmpty()) {
                bindings.add(new HashMap<>());
            }
            for (Map<String, DynamicObject> b : bindings) {
                if (!matches(obj, filters, b)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] col : columns) {
                    List<Object> vs = values(obj, col[0], b);
                    row.set(col[1], vs.isEmpty() ? null : vs.get(0));
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        while (top > 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    private static FieldProp leaf(DynamicObjectType type, String path) {
        FieldProp prop = null;
        for (String seg : path.split("\\.")) {
            if (type == null) {
                return null;
            }
            prop = type.getProperty(seg);
            if (prop == null) {
                return null;
            }
            type = prop instanceof EntryProp ? ((EntryProp) prop).getItemType()
                    : "ref".equals(prop.getKind()) && Definitions.exists(prop.getRefEntity()) ? Definitions.get(prop.getRefEntity()) : null;
        }
        return prop;
    }

    private static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            // Each QFilter is evaluated here in memory through test, which reads the record's
            // values by path with values, whereas the platform turns a QFilter into a database
            // query.
            if (f != null && !f.test(path -> values(obj, path, bound))) {
                return false;
            }
        }
        return true;
    }

    /** The values a property path has on a record: through references, and through every row of an entry. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        if (path.contains(".") && obj.containsProperty(path)) {
            return new ArrayList<>(Arrays.asList(obj.get(path)));
        }
        List<Object> current = new ArrayList<>(Arrays.asList((Object) obj));
        for (String seg : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                Object v = bound.containsKey(seg) && d.getDataEntityType().getProperty(seg) instanceof EntryProp
                        ? bound.get(seg) : d.get(seg);
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        List<Object> result = new ArrayList<>();
        for (Object v : current) {
            result.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return result;
    }

    private static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> {
                List<Object> va = values(a, words[0], new HashMap<>());
                List<Object> vb = values(b, words[0], new HashMap<>());
                Object x = va.isEmpty() ? null : va.get(0);
                Object y = vb.isEmpty() ? null : vb.get(0);
                return x == null ? (y == null ? 0 : -1) : (y == null ? 1 : Values.compare(x, y));
            };
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        list.sort(order);
    }
}
