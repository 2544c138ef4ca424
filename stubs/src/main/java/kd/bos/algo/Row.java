// Stand-in for the platform's query row: an object, and the entry of it that the row stands for.
// A path "a.b" reads b of the row's entry when a is that entry collection, else b of the reference a
// ("a.id" of a plain id field is its value).
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject obj;
    private final String entryName;
    private final DynamicObject entry;

    public Row(DynamicObject obj, String entryName, DynamicObject entry) {
        this.obj = obj;
        this.entryName = entryName;
        this.entry = entry;
    }

    public DynamicObject getObject() {
        return obj;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return obj.get(path);
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object v = head.equals(entryName) ? entry : obj.get(head);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get(rest);
        }
        return "id".equals(rest) ? v : null;
    }

    public Long getLong(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : Long.valueOf(v.toString());
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String path) {
        Object v = get(path);
        return v == null ? null : new BigDecimal(v.toString());
    }
}
