// Stand-in for the platform's database: the records of a JSON data file (entity -> array of records; a reference
// holds the referenced record's id, an entry collection an array of entry records), plus the system data that the
// other stand-ins read ("param", "coderule", "user"). Every load builds new objects with their references resolved.
package kd.bos.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static JSONObject data = new JSONObject();
    private static long lastId;

    private DataStore() {
    }

    /**
     * This stub keeps the whole store in memory, so no change reaches any database and nothing is
     * kept unless write rewrites the file.
     */
    public static void read(String file) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), Feature.OrderedField, Feature.UseBigDecimal);
        lastId = maxId(data);
    }

    public static void write(String file) throws IOException {
        Files.write(Paths.get(file), JSON.toJSONString(data, SerializerFeature.PrettyFormat)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static long maxId(Object node) {
        long max = 0;
        if (node instanceof JSONObject) {
            JSONObject rec = (JSONObject) node;
            max = rec.get("id") instanceof Number ? rec.getLongValue("id") : 0;
            for (Object v : rec.values()) {
                max = Math.max(max, maxId(v));
            }
        } else if (node instanceof JSONArray) {
            for (Object v : (JSONArray) node) {
                max = Math.max(max, maxId(v));
            }
        }
        return max;
    }

    public static long newId() {
        return ++lastId;
    }

    /** The system data under that key (an empty object when the file has none). */
    public static JSONObject system(String key) {
        JSONObject o = data.getJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    public static JSONArray records(String entity) {
        if (!data.containsKey(entity)) {
            data.put(entity, new JSONArray());
        }
        return data.getJSONArray(entity);
    }

    /**
     * One row per object of the entity that passes the filters; when a path (selected or filtered) names an entry
     * collection, one row per entry of it.
     */
    public static List<Row> select(String entity, List<String> paths, QFilter[] filters) {
        DataEntityPropertyCollection props = EntityMetadataCache.getDataEntityType(entity).getProperties();
        String entryName = null;
        List<String> all = new ArrayList<>(paths);
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            all.add(filter.getProperty());
        }
        for (String path : all) {
            String head = path.split("\\.")[0];
            if ("entry".equals(props.get(head))) {
                entryName = head;
            }
        }
        Map<String, DynamicObject> memo = new HashMap<>();
        List<Row> rows = new ArrayList<>();
        for (Object rec : records(entity)) {
            DynamicObject obj = build(entity, (JSONObject) rec, memo);
            List<DynamicObject> entries = entryName == null ? Collections.singletonList(null)
                    : obj.getDynamicObjectCollection(entryName);
            for (DynamicObject entry : entries) {
                Row row = new Row(obj, entryName, entry);
                boolean pass = true;
                for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                    pass = pass && filter.test(row);
                }
                if (pass) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static DynamicObject build(String name, JSONObject rec, Map<String, DynamicObject> memo) {
        String key = name + "#" + rec.get("id");
        if (rec.get("id") != null && memo.containsKey(key)) {
            return memo.get(key);
        }
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(name));
        memo.put(key, obj);
        for (Map.Entry<String, String> p : obj.getDataEntityType().getProperties().entrySet()) {
            Object v = rec.get(p.getKey());
            if (v != null && "entry".equals(p.getValue())) {
                for (Object entry : (JSONArray) v) {
                    obj.getDynamicObjectCollection(p.getKey()).add(build(name + "." + p.getKey(), (JSONObject) entry, memo));
                }
            } else if (v != null) {
                obj.set(p.getKey(), p.getValue().startsWith("ref:") ? find(p.getValue().substring(4), v, memo) : v);
            }
        }
        return obj;
    }

    /** The object (or entry, for a name such as "pdm_mftbom.entry") with that id, null when there is none. */
    private static DynamicObject find(String name, Object id, Map<String, DynamicObject> memo) {
        String[] path = name.split("\\.");
        for (Object o : records(path[0])) {
            JSONObject rec = (JSONObject) o;
            JSONArray ids = path.length > 1 ? rec.getJSONArray(path[1]) : new JSONArray(Collections.singletonList(rec));
            for (Object entry : ids == null ? new JSONArray() : ids) {
                if (String.valueOf(((JSONObject) entry).get("id")).equals(String.valueOf(id))) {
                    build(path[0], rec, memo);
                    return memo.get(name + "#" + ((JSONObject) entry).get("id"));
                }
            }
        }
        return null;
    }

    /** Resolves the references that hold only an id, as a load does. */
    public static void resolve(DynamicObject obj) {
        for (Map.Entry<String, String> p : obj.getDataEntityType().getProperties().entrySet()) {
            Object v = obj.get(p.getKey());
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    resolve(entry);
                }
            } else if (v != null && !(v instanceof DynamicObject) && p.getValue().startsWith("ref:")) {
                obj.set(p.getKey(), find(p.getValue().substring(4), v, new HashMap<>()));
            }
        }
    }

    /** Stores the object in place of the record with its id. */
    public static void save(DynamicObject obj) {
        // This stub swaps out the record at once, with no transaction to roll back as a database
        // save would have.
        delete(obj.getDataEntityType().getName(), obj.getPkValue());
        records(obj.getDataEntityType().getName()).add(toRecord(obj));
    }

    public static void delete(String entity, Object id) {
        records(entity).removeIf(rec -> String.valueOf(((JSONObject) rec).get("id")).equals(String.valueOf(id)));
    }

    public static JSONObject toRecord(DynamicObject obj) {
        JSONObject rec = new JSONObject(true);
        for (Map.Entry<String, String> p : obj.getDataEntityType().getProperties().entrySet()) {
            Object v = obj.get(p.getKey());
            if (v instanceof DynamicObjectCollection) {
                JSONArray entries = new JSONArray();
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    entries.add(toRecord(entry));
                }
                v = entries;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v);
            } else if (v != null && p.getValue().startsWith("ref:")) {
                v = Long.valueOf(v.toString());
            }
            if (v != null) {
                rec.put(p.getKey(), v);
            }
        }
        return rec;
    }
}
