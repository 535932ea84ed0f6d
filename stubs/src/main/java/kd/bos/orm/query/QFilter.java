// Stand-in for the platform's filter (kd.bos): a condition "property compare value" joined with others by and/or,
// evaluated for real against stored records by the stand-in store.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.Values;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Only constant expressions such as "1=1" (always true) or "1=0" (always false). */
    public static QFilter of(String expression) {
        String[] sides = expression.split("=");
        return new QFilter(null, "const", sides.length == 2 && sides[0].trim().equals(sides[1].trim()));
    }

    public String getProperty() {
        return property;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path this filter reads. */
    public List<String> properties() {
        List<String> props = new ArrayList<>();
        if (property != null) {
            props.add(property);
        }
        nests.forEach(n -> props.addAll(((QFilter) n[1]).properties()));
        return props;
    }

    /**
     * Evaluates the filter; valuesOf gives the values a property path has on the record (several through an entry:
     * the condition holds when one of them matches). "and" binds before "or".
     */
    public boolean test(Function<String, List<Object>> valuesOf) {
        boolean result = self(valuesOf);
        boolean any = false;
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(valuesOf);
            if ("and".equals(nest[0])) {
                result = result && next;
            } else {
                any = any || result;
                result = next;
            }
        }
        return any || result;
    }

    private boolean self(Function<String, List<Object>> valuesOf) {
        if ("const".equals(cp)) {
            return (Boolean) value;
        }
        List<Object> values = valuesOf.apply(property);
        if (values.isEmpty()) {
            values = new ArrayList<>();
            values.add(null);
        }
        for (Object v : values) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return !Values.isNull(value) || !Values.isNull(v) ? !Values.isNull(v) && Values.compare(v, value) == 0 : true;
            case "!=":
            case "<>":
                return Values.isNull(v) || Values.compare(v, value) != 0;
            case ">":
                return !Values.isNull(v) && Values.compare(v, value) > 0;
            case ">=":
                return !Values.isNull(v) && Values.compare(v, value) >= 0;
            case "<":
                return !Values.isNull(v) && Values.compare(v, value) < 0;
            case "<=":
                return !Values.isNull(v) && Values.compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            // In this stub only % is a wildcard, so _ matches only itself, while in the SQL LIKE
            // that the platform's filter is run as, _ stands for any one character.
            case "like":
                return v != null && String.valueOf(Values.plain(v)).matches(
                        ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q"));
            case "is null":
                return Values.isNull(v);
            case "is not null":
                return !Values.isNull(v);
            default:
                throw new IllegalArgumentException("compare " + cp + " is not supported");
        }
    }

    private boolean in(Object v) {
        for (Object item : items(value)) {
            if (!Values.isNull(v) && Values.compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("const".equals(cp) ? value.toString()
                : property + " " + cp + " " + (value instanceof Object[] ? items(value) : value));
        nests.forEach(n -> sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')'));
        return sb.toString();
    }
}
