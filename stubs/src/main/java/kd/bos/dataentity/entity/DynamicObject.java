// Stand-in for the platform's DynamicObject: values by field name over a type built from the entity schema.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Map.Entry<String, String> p : type.getProperties().entrySet()) {
            switch (p.getValue()) {
                case "decimal": values.put(p.getKey(), BigDecimal.ZERO); break;
                case "integer": values.put(p.getKey(), 0); break;
                case "long": values.put(p.getKey(), 0L); break;
                case "boolean": values.put(p.getKey(), false); break;
                case "entry": values.put(p.getKey(), new DynamicObjectCollection(this)); break;
                default: values.put(p.getKey(), null);
            }
        }
    }

    public Object get(String name) {
        if (!values.containsKey(name)) {
            throw new IllegalArgumentException("field " + name + " is not in entity " + type.getName());
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        String kind = type.getProperties().get(name);
        if (kind == null) {
            throw new IllegalArgumentException("field " + name + " is not in entity " + type.getName());
        }
        values.put(name, value == null ? null : convert(kind, value));
    }

    private static Object convert(String kind, Object v) {
        switch (kind) {
            case "decimal": return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "integer": return v instanceof Integer ? v : new BigDecimal(v.toString()).intValue();
            case "long": return toLong(v);
            case "boolean": return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
            case "text": return v.toString();
            case "date":
                if (v instanceof Number) {
                    return new Date(((Number) v).longValue());
                }
                if (v instanceof String) {
                    try {
                        return new SimpleDateFormat(((String) v).length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse((String) v);
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
                return v;
            default: return v;
        }
    }

    private static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : new BigDecimal(v.toString()).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(String.valueOf(v));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * This stub always reads the field named "id", while the platform's DynamicObject reads
     * whatever property the type declares as its primary key.
     */
    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }
}
