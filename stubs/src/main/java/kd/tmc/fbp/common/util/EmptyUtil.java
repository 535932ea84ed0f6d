// Replacement for the shared library's emptiness checks (kd.tmc.fbp): null, "", an empty collection, map or
// array, and a number equal to zero are empty; any other object is empty only when null.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class EmptyUtil {

    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof String) {
            return ((String) o).isEmpty();
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        if (o.getClass().isArray()) {
            return Array.getLength(o) == 0;
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).signum() == 0;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() == 0;
        }
        return false;
    }

    public static boolean isNoEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isAnyoneEmpty(Object... objs) {
        for (Object o : objs) {
            if (isEmpty(o)) {
                return true;
            }
        }
        return false;
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
