// Stand-in for the platform's multi-language field value (kd.bos): texts by language code.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class OrmLocaleValue extends HashMap<String, String> {

    public static final String LANG = "zh_CN";

    public OrmLocaleValue(String text) {
        put(LANG, text);
    }

    @Override
    public String toString() {
        return get(LANG);
    }
}
