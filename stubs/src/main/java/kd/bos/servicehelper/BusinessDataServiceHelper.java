// Stand-in for the platform's BusinessDataServiceHelper: loads from the in-memory store (every field is loaded).
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        Set<DynamicObject> objs = new LinkedHashSet<>();
        for (Row row : DataStore.select(entity, Collections.emptyList(), filters)) {
            objs.add(row.getObject());
        }
        return objs.toArray(new DynamicObject[0]);
    }

    /**
     * This stub keeps no cache, so each call reads the in-memory store afresh and returns the
     * first match in store order.
     */
    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entity, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingleFromCache(entity, "", new QFilter[] { new QFilter("id", "=", pk) });
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, "", filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
