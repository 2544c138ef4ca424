// Stand-in for the platform's metadata cache: builds entity types from the schema resource /entity-schema.json.
// An entity may take the fields of another by "like"; every entity and entry has a long "id".
package kd.bos.entity;

import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class EntityMetadataCache {
    private static final JSONObject SCHEMA = readSchema();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    private static JSONObject readSchema() {
        try (Scanner in = new Scanner(EntityMetadataCache.class.getResourceAsStream("/entity-schema.json"), "UTF-8")) {
            return JSON.parseObject(in.useDelimiter("\\A").next(), Feature.OrderedField);
        }
    }

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, n -> new MainEntityType(n, fields(n)));
    }

    private static DataEntityPropertyCollection fields(String name) {
        JSONObject def = SCHEMA.getJSONObject(name);
        if (def == null) {
            throw new IllegalArgumentException("entity " + name + " is not in the schema");
        }
        DataEntityPropertyCollection fields = def.containsKey("like") ? fields(def.getString("like"))
                : new DataEntityPropertyCollection();
        // This stub gives every type a long "id" field, while the platform takes the primary key
        // from each entity's own metadata.
        fields.put("id", "long");
        for (Map.Entry<String, Object> field : def.entrySet()) {
            if (!"like".equals(field.getKey())) {
                fields.put(field.getKey(), (String) field.getValue());
            }
        }
        return fields;
    }
}
