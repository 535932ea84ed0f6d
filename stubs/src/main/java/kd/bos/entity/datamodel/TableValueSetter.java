// Stand-in for the platform's batch row values (kd.bos): field names with one value per new row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> fields = new LinkedHashMap<>();
    private final List<String> order = new ArrayList<>();

    public TableValueSetter(String... fieldNames) {
        for (String f : fieldNames) {
            fields.put(f, new ArrayList<>());
            order.add(f);
        }
    }

    public TableValueSetter addField(String field, Object... values) {
        if (!fields.containsKey(field)) {
            order.add(field);
        }
        fields.computeIfAbsent(field, k -> new ArrayList<>()).addAll(Arrays.asList(values));
        return this;
    }

    /** Adds a row with a value for each field, in the order the fields were named. */
    public void addRow(Object... values) {
        for (int i = 0; i < values.length && i < order.size(); i++) {
            fields.get(order.get(i)).add(values[i]);
        }
    }

    public Map<String, List<Object>> getFields() {
        return fields;
    }

    public int getCount() {
        int count = 0;
        for (List<Object> vs : fields.values()) {
            count = Math.max(count, vs.size());
        }
        return count;
    }
}
