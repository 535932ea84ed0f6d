// Stand-in engine (platform): bill conversion. A rule convert/<source>-<target>.json on the class path,
// {"source": entity, "target": entity, "fields": {"target field": "source path"}, "plugins": [class..]},
// maps each source record onto a new target record (a path "id" gives the target a reference to its source bill),
// then every conversion plug-in of the rule gets afterConvert on all the targets. The targets are not saved.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
        for (Object pk : pks) {
            DynamicObject src = Store.get().find(rule.get("source").asText(), pk);
            if (src == null) {
                throw new IllegalArgumentException("no " + source + " record " + pk);
            }
            DynamicObject tgt = new DynamicObject(type);
            rule.path("fields").fields().forEachRemaining(f -> {
                List<Object> vs = Store.values(src, f.getValue().asText(), new HashMap<>());
                tgt.set(f.getKey(), vs.isEmpty() ? null : vs.get(0));
            });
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
