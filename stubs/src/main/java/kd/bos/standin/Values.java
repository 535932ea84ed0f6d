// Stand-in engine (platform): plain conversions between the value kinds of fields, and comparison for filters.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

public final class Values {

    private Values() {
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    public static String formatDate(Date d) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return s.endsWith(" 00:00:00") ? day.format(d) : s;
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    /** Converts a value to the kind of a field. References and entries are handled by the record. */
    public static Object convert(Object v, String kind) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "decimal":
                return toDecimal(v);
            case "int":
                return v instanceof String && ((String) v).isEmpty() ? 0 : toDecimal(v).intValue();
            case "long":
                return v instanceof String && ((String) v).isEmpty() ? 0L : toDecimal(v).longValue();
            case "boolean":
                return toBoolean(v);
            case "date":
                return toDate(v);
            case "mltext":
                return v instanceof OrmLocaleValue ? v : new OrmLocaleValue(v.toString());
            case "text":
            case "combo":
                return v instanceof Date ? formatDate((Date) v) : v.toString();
            default:
                return v;
        }
    }

    /** A comparable form of a value: records by id, numbers as decimals, dates as dates, the rest as text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number || v instanceof Boolean) {
            return toDecimal(v);
        }
        if (v instanceof OrmLocaleValue) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    /** Compares two values of a filter; a number and numeric text compare as numbers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof BigDecimal && isNumber(b)) {
            b = toDecimal(b);
        } else if (b instanceof BigDecimal && isNumber(a)) {
            a = toDecimal(a);
        } else if (a instanceof Date && b instanceof String) {
            b = toDate(b);
        } else if (b instanceof Date && a instanceof String) {
            a = toDate(a);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean isNumber(Object v) {
        return v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?");
    }

    public static boolean isNull(Object v) {
        v = plain(v);
        return v == null || "".equals(v);
    }
}
