// Stand-in for the platform's QFilter: "=" and "in" on a field path; ids stand for references, and null matches nothing.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public boolean test(Row row) {
        String actual = key(row.get(property));
        // Any compare sign other than "in" is taken as "=" here, while the platform's QFilter also
        // handles signs such as ">" and "like".
        Collection<?> wanted = "in".equals(cp) ? (Collection<?>) value : Collections.singleton(value);
        for (Object w : wanted) {
            if (actual != null && actual.equals(key(w))) {
                return true;
            }
        }
        return false;
    }

    private static String key(Object v) {
        Object k = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return k == null ? null : k.toString();
    }
}
