// Stand-in for the platform's page cache (kd.bos): texts a form keeps between events.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
