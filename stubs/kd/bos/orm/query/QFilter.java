/*
 * Stand-in for the host platform: a condition on a field of a record. The field may be a dotted
 * path into referenced records or entry rows (any row may match); a referenced record is compared
 * by its key, numbers by value and dates as dates. Operators: = != in, not in, < <= > >=.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Checks a record that is already loaded, in memory, by walking the dotted path and comparing each
 * value it reaches, whereas the platform's filter becomes a condition of the database query.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject record) {
        List<Object> found = new ArrayList<>(Collections.singletonList(record));
        for (String key : property.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object holder : found) {
                Object v = holder instanceof DynamicObject ? ((DynamicObject) holder).get(key) : null;
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            found = next;
        }
        for (Object v : found) {
            if (matches(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        if (cp.endsWith("in")) {
            Collection<?> options = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            return "in".equals(cp) == options.stream().anyMatch(option -> actual != null && compare(actual, option) == 0);
        }
        if (actual == null || value == null) {
            return "!=".equals(cp) ? actual != value : "=".equals(cp) && actual == value;
        }
        int c = compare(actual, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                // The platform's filter also accepts operators that are not listed above, such as
                // like. Here they reach this branch and throw, instead of filtering.
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (isDate(a) || isDate(b)) {
            return Long.compare(millis(a), millis(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean isDate(Object o) {
        return o instanceof Date || o instanceof LocalDate || o instanceof LocalDateTime;
    }

    private static long millis(Object o) {
        if (o instanceof LocalDate) {
            o = ((LocalDate) o).atStartOfDay();
        }
        if (o instanceof LocalDateTime) {
            return ((LocalDateTime) o).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        return o instanceof Date ? ((Date) o).getTime() : kd.bos.standin.Store.toDate(o).getTime();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
