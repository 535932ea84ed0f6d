// Stand-in engine (platform): the application caches, by name; values are kept as JSON text and read back as the
// class asked for. The runner's "cache" command writes them, as the platform's other services would.
package kd.bos.standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.cache.IAppCache;

public final class AppCaches {

    private static final Map<String, IAppCache> CACHES = new HashMap<>();

    private AppCaches() {
    }

    public static synchronized IAppCache get(String name) {
        return CACHES.computeIfAbsent(name, k -> new JsonCache());
    }

    private static final class JsonCache implements IAppCache {

        private final Map<String, String> values = new HashMap<>();
        private final ObjectMapper json = new ObjectMapper();

        @Override
        public void put(String key, Object value) {
            try {
                values.put(key, value instanceof String ? (String) value : json.writeValueAsString(value));
            } catch (IOException e) {
                throw new IllegalArgumentException("value for " + key + " is not serialisable", e);
            }
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            String text = values.get(key);
            try {
                return text == null ? null : json.readValue(text, type);
            } catch (IOException e) {
                throw new IllegalStateException("cached " + key + " is not a " + type.getSimpleName(), e);
            }
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
