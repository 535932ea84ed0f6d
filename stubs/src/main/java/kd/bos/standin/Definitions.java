// Stand-in engine (platform): reads form and entity definitions from forms/<id>.json on the class path.
// A definition: {"base": id to take fields, main org, operations and plug-ins (run before its own) from, "mainorg": field, "billform": listed bill,
// "table": entity whose records it shares, "entity": entity whose type its data has (the same bill under another form id),
// "filter": {"field" or "field compare": value or [values]} (the kind of records a list form lists), "plugins": [class..], "without": [base plug-ins it does not run], "operations": {key: operation plug-in class, "", "newentry ENTRY" (adds a row) or "deleteentry ENTRY" (deletes the selected rows)}, "fields": {name: kind | {entry fields}}}.
// Kinds: text, textarea N, mltext, int, long, decimal, date, boolean, combo; any other word is the id of the referenced entity.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextAreaProp;

public final class Definitions {

    private static final Map<String, MainEntityType> CACHE = new HashMap<>();

    private Definitions() {
    }

    public static boolean exists(String id) {
        return CACHE.containsKey(id) || Definitions.class.getClassLoader().getResource("forms/" + id + ".json") != null;
    }

    public static synchronized MainEntityType get(String id) {
        MainEntityType type = CACHE.get(id);
        if (type != null) {
            return type;
        }
        try (InputStream in = Definitions.class.getClassLoader().getResourceAsStream("forms/" + id + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no definition for form " + id);
            }
            type = new MainEntityType(id);
            read(type, new ObjectMapper().readTree(in));
        } catch (IOException e) {
            throw new IllegalStateException("definition of " + id + " unreadable", e);
        }
        CACHE.put(id, type);
        return type;
    }

    private static void read(MainEntityType type, JsonNode def) {
        if (def.has("base")) {
            MainEntityType base = get(def.get("base").asText());
            type.getProperties().addAll(base.getProperties());
            type.setMainOrg(base.getMainOrg());
            type.getOperations().putAll(base.getOperations());
            type.getPlugins().addAll(base.getPlugins());
        } else {
            type.getProperties().add(new FieldProp("id", "long", null));
        }
        if (def.has("mainorg")) {
            type.setMainOrg(def.get("mainorg").asText());
        }
        if (def.has("table")) {
            type.setTable(def.get("table").asText());
        }
        if (def.has("entity")) {
            type.setEntity(def.get("entity").asText());
        }
        def.path("filter").fields().forEachRemaining(f -> {
            List<String> values = new ArrayList<>();
            f.getValue().forEach(v -> values.add(v.asText()));
            type.getFilter().put(f.getKey(), f.getValue().isArray() ? values : f.getValue().asText());
        });
        if (def.has("billform")) {
            type.setBillForm(def.get("billform").asText());
        }
        def.path("plugins").forEach(p -> {
            if (!type.getPlugins().contains(p.asText())) {
                type.getPlugins().add(p.asText());
            }
        });
        def.path("without").forEach(p -> type.getPlugins().remove(p.asText()));
        def.path("operations").fields().forEachRemaining(op -> type.getOperations().put(op.getKey(), op.getValue().asText()));
        readFields(type, def.path("fields"));
    }

    private static void readFields(DynamicObjectType type, JsonNode fields) {
        Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> f = it.next();
            String name = f.getKey();
            if (f.getValue().isObject()) {
                DynamicObjectType row = new DynamicObjectType(name);
                row.setParent(type);
                row.getProperties().add(new FieldProp("id", "long", null));
                row.getProperties().add(new FieldProp("seq", "int", null));
                readFields(row, f.getValue());
                type.getProperties().add(new EntryProp(name, row));
                continue;
            }
            String kind = f.getValue().asText();
            switch (kind.split(" ")[0]) {
                case "text":
                case "mltext":
                case "int":
                case "long":
                case "date":
                case "boolean":
                case "combo":
                    type.getProperties().add(new FieldProp(name, kind, null));
                    break;
                case "decimal":
                    type.getProperties().add(new DecimalProp(name));
                    break;
                case "textarea":
                    type.getProperties().add(new TextAreaProp(name, Integer.parseInt(kind.split(" ")[1])));
                    break;
                default:
                    type.getProperties().add(new FieldProp(name, "ref", kind));
            }
        }
    }
}
