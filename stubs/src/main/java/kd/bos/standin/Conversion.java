// Stand-in engine (platform): bill conversion. A rule convert/<source>-<target>.json on the class path,
// {"source": entity, "target": entity, "fields": {"target field": "source path"}, "plugins": [class..]},
// maps each source record onto a new target record (a path "id" gives the target a reference to its source bill),
// then every conversion plug-in of the rule gets afterConvert on all the targets. The targets are not saved.
// "entries": {"entry": {"row field": "source path"}} adds one row per source bill to each entry; with "merge": true,
// source bills that give the same header values make one target. A mapped value that is not a text is a fixed value.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public final class Conversion {

    private Conversion() {
    }

    public static List<DynamicObject> push(String source, String target, List<?> pks, OperateOption option) {
        JsonNode rule = rule(source, target);
        MainEntityType type = Definitions.get(rule.get("target").asText());
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        Map<List<String>, DynamicObject> merged = new HashMap<>();
        for (Object pk : pks) {
            DynamicObject src = Store.get().find(rule.get("source").asText(), pk);
            if (src == null) {
                throw new IllegalArgumentException("no " + source + " record " + pk);
            }
            DynamicObject tgt = new DynamicObject(type);
            List<String> header = new ArrayList<>();
            rule.path("fields").fields().forEachRemaining(f -> {
                tgt.set(f.getKey(), value(src, f.getValue()));
                header.add(String.valueOf(tgt.getRaw(f.getKey())));
            });
            DynamicObject same = rule.path("merge").asBoolean() ? merged.putIfAbsent(header, tgt) : null;
            addRows(rule, src, same == null ? tgt : same);
            if (same != null) {
                continue;
            }
            targets.add(tgt);
            set.add(type.getName(), new ExtendedDataEntity(tgt));
        }
        for (JsonNode name : rule.path("plugins")) {
            AbstractConvertPlugIn plugin;
            try {
                plugin = (AbstractConvertPlugIn) Class.forName(name.asText()).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("conversion plug-in " + name.asText() + " cannot be created", e);
            }
            plugin.initialize(type, option);
            plugin.afterConvert(new AfterConvertEventArgs(set));
        }
        return targets;
    }

    private static Object value(DynamicObject src, JsonNode mapped) {
        if (!mapped.isTextual()) {
            return mapped.isNumber() ? mapped.decimalValue() : mapped.isBoolean() ? (Object) mapped.booleanValue() : null;
        }
        List<Object> vs = Store.values(src, mapped.asText(), new HashMap<>());
        return vs.isEmpty() ? null : vs.get(0);
    }

    private static void addRows(JsonNode rule, DynamicObject src, DynamicObject tgt) {
        rule.path("entries").fields().forEachRemaining(entry -> {
            DynamicObject row = tgt.getDynamicObjectCollection(entry.getKey()).addNew();
            entry.getValue().fields().forEachRemaining(f -> row.set(f.getKey(), value(src, f.getValue())));
        });
    }

    private static JsonNode rule(String source, String target) {
        String path = "convert/" + source + "-" + target + ".json";
        try (InputStream in = Conversion.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no conversion rule from " + source + " to " + target);
            }
            return new ObjectMapper().readTree(in);
        } catch (IOException e) {
            throw new IllegalStateException("conversion rule " + path + " unreadable", e);
        }
    }
}
