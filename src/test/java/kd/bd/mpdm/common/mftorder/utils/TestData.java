/*
 * Loads example/data.json into DataStore with the records of src/test/resources/test-records.json
 * merged in, and then lets tests reach and check that data. load must run before any other method
 * here. record hands back the JSON object that DataStore holds, so a change to it alters the store
 * itself. orders, stock and assertQty work on the DynamicObjects that BusinessDataServiceHelper
 * loads.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The example's data file with the records of src/test/resources/test-records.json added, as the store.
 */
final class TestData {
    static final long ORG2 = 100000000002L;
    static final long MO1_ENTRY = 100000000611L;
    static final long MO2_ENTRY = 100000000612L;

    private TestData() {
    }

    static void load() throws IOException {
        JSONObject data = read("example/data.json");
        merge(data, read("src/test/resources/test-records.json"));
        // DataStore.read takes only a file path, so the merged JSON goes through a temporary file,
        // which is deleted once it has been read.
        Path file = Files.createTempFile("stocks", ".json");
        Files.write(file, data.toJSONString().getBytes(StandardCharsets.UTF_8));
        DataStore.read(file.toString());
        Files.delete(file);
    }

    private static JSONObject read(String file) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /**
     * Arrays under the same key are appended, so test records join an entity's records instead of
     * replacing them, and a record whose id is already present becomes a second record. Nested
     * objects merge key by key, and any other or absent value is overwritten. For example,
     * {"a":[1],"p":{"x":1}} merged with {"a":[2],"p":{"y":2}} gives {"a":[1,2],"p":{"x":1,"y":2}}.
     */
    private static void merge(JSONObject into, JSONObject from) {
        for (String key : from.keySet()) {
            Object old = into.get(key);
            if (old instanceof JSONArray) {
                ((JSONArray) old).addAll(from.getJSONArray(key));
            } else if (old instanceof JSONObject) {
                merge((JSONObject) old, from.getJSONObject(key));
            } else {
                into.put(key, from.get(key));
            }
        }
    }

    /** The stored record (or entry record) of the entity with that id, to change before a run. */
    static JSONObject record(String entity, long id) {
        // Checks each record's own id, then the ids of the entries in its array fields, one level
        // deep; the first match in store order wins. An id found nowhere throws
        // IllegalArgumentException naming the entity and the id.
        for (Object o : DataStore.records(entity)) {
            JSONObject rec = (JSONObject) o;
            if (rec.getLongValue("id") == id) {
                return rec;
            }
            for (Object v : rec.values()) {
                // A value that is not an array is walked as an empty array, so only array fields
                // are searched for entries.
                for (Object entry : v instanceof JSONArray ? (JSONArray) v : new JSONArray()) {
                    if (((JSONObject) entry).getLongValue("id") == id) {
                        return (JSONObject) entry;
                    }
                }
            }
        }
        throw new IllegalArgumentException(entity + " " + id);
    }

    static List<DynamicObject> orders(String entity) {
        List<DynamicObject> orders = new ArrayList<>();
        for (DynamicObject order : BusinessDataServiceHelper.load(entity, "", null)) {
            orders.add(order);
        }
        return orders;
    }

    /** The stock of that order entry among the given stocks. */
    static DynamicObject stock(List<DynamicObject> stocks, long orderEntryId) {
        for (DynamicObject stock : stocks) {
            // The first stock whose orderentryid matches wins. When none matches, the test fails
            // with AssertionError rather than an exception that looks as if it came from the code
            // under test.
            if (stock.getLong("orderentryid") == orderEntryId) {
                return stock;
            }
        }
        throw new AssertionError("no stock for order entry " + orderEntryId);
    }

    /** Asserts the value of that field of the stock's entry in that row. */
    static void assertQty(String expected, DynamicObject stock, int row, String field) {
        BigDecimal actual = stock.getDynamicObjectCollection("stockentry").get(row).getBigDecimal(field);
        // compareTo ignores scale, so "5" matches 5.00. The assertion compares the comparison's
        // result with 0, so the message carries the actual value, which the failure would not
        // otherwise show.
        assertEquals(field + " of row " + row + ": " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }
}
