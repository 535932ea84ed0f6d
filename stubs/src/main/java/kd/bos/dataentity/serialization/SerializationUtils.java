// Stand-in for the platform's serialization utility (kd.bos): JSON through Jackson; a record as Base64 of its
// data-file form ({"entity":[{fields}]}).
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.standin.Store;

public class SerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        try {
            return MAPPER.readValue(json, cls);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, cls));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String serializeToBase64(Object obj) {
        DynamicObject record = (DynamicObject) obj;
        String json = "{" + toJsonString(record.getDataEntityType().getName()) + ":"
                + DynamicObjectSerializeUtil.serialize(new DynamicObject[]{record}, record.getDataEntityType()) + "}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    public static Object deserializeFromBase64(String text) {
        try {
            JsonNode root = MAPPER.readTree(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8));
            Map.Entry<String, JsonNode> first = root.fields().next();
            return Store.get().read(first.getKey(), first.getValue().get(0));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
