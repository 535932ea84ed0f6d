// Stand-in for the platform's record serializer (kd.bos): records as JSON in the data-file format, with the fields of
// the given entity that each record has (references as ids, entries as arrays of rows).
package kd.bos.servicehelper.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Values;

public class DynamicObjectSerializeUtil {

    public static String serialize(DynamicObject[] objs, DynamicObjectType type) {
        List<Object> list = new ArrayList<>();
        for (DynamicObject obj : objs) {
            list.add(toMap(obj, type));
        }
        try {
            return new ObjectMapper().writeValueAsString(list);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> toMap(DynamicObject obj, DynamicObjectType type) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!obj.containsProperty(p.getName())) {
                continue;
            }
            Object v = obj.getRaw(p.getName());
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row, row.getDataEntityType()));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = Values.formatDate((Date) v);
            } else if (v instanceof BigDecimal) {
                v = ((BigDecimal) v).stripTrailingZeros().toPlainString();
            }
            map.put(p.getName(), v);
        }
        return map;
    }
}
