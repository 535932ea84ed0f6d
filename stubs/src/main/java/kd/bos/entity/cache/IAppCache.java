// Stand-in for the platform's application cache (kd.bos): values kept as JSON under a key, read back as a class.
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
