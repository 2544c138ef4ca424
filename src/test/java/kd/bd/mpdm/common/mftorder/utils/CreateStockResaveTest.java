/*
 * Tests later runs of stock generation on orders that already have stocks. Each test runs once
 * through StockExample.run, edits the order or stored stock with record() and DataStore, then runs
 * again. It checks which stocks land in the update, save and delete-entry sets of OrderBaseData.
 * Some tests call CreateStockUtils.getStocks on loaded orders, so an in-memory change is tested
 * without storing it.
 */
package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.TestData.MO1_ENTRY;
import static kd.bd.mpdm.common.mftorder.utils.TestData.MO2_ENTRY;
import static kd.bd.mpdm.common.mftorder.utils.TestData.assertQty;
import static kd.bd.mpdm.common.mftorder.utils.TestData.record;
import static kd.bd.mpdm.common.mftorder.utils.TestData.stock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import example.StockExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A second save of the same orders: update in place, recreate, mark for deletion; and delete.
 */
public class CreateStockResaveTest {
    @Before
    public void load() throws Exception {
        TestData.load();
    }

    @Test
    public void resaveUpdatesInPlaceAndRecomputesQuantities() {
        // At qty 5 this BOM gives standqty 5, while at 15 it gives 15 × 3 / 2, so the step row's
        // ratio depends on the order qty.
        record("pom_mftorder", MO1_ENTRY).fluentPut("bomid", 100000000502L).fluentPut("qty", 5).put("baseqty", 5);
        DynamicObject created = stock(StockExample.run("pom_mftstock", "save").getSaveStocks(), MO1_ENTRY);
        assertQty("5", created, 0, "standqty");
        assertTrue(created.getDynamicObjectCollection("stockentry").get(0).getBoolean("isstep"));
        JSONObject stored = (JSONObject) DataStore.records("pom_mftstock").get(0);
        // 10 issued is written straight into the stored stock; the resave must keep it and
        // subtract it below.
        stored.getJSONArray("stockentry").getJSONObject(0).put("issueqty", 10);
        record("pom_mftorder", MO1_ENTRY).fluentPut("qty", 15).fluentPut("baseqty", 15).fluentPut("stockinqty", 6)
                .put("planbegintime", "2026-12-05 08:00:00");

        // Nothing new is saved: the existing stock is updated and keeps its primary key.
        OrderBaseData baseData = StockExample.run("pom_mftstock", "save");
        assertTrue(baseData.getSaveStocks().isEmpty());
        DynamicObject stock = stock(baseData.getUpdateStocks(), MO1_ENTRY);
        assertEquals(created.getPkValue(), stock.getPkValue());
        assertEquals(0, BigDecimal.valueOf(15).compareTo(stock.getBigDecimal("baseqty")));
        // the step row of qty 15 is 3 / 2, quota control 5% over and 3% under, 10 issued, 6 of 15 completed
        assertQty("3", stock, 0, "qtynumerator");
        assertQty("2", stock, 0, "qtydenominator");
        // 22.5 = 15 × 3 / 2, and demandqty matches it, so this row adds nothing for scrap.
        assertQty("22.5", stock, 0, "standqty");
        assertQty("22.5", stock, 0, "demandqty");
        // 23.625 = 22.5 × 1.05 and 21.825 = 22.5 × 0.97.
        assertQty("23.625", stock, 0, "extraratioqty");
        assertQty("21.825", stock, 0, "lackraitioqty");
        // 13.625 = 23.625 − 10 issued; 12.5 = 22.5 − 10.
        assertQty("13.625", stock, 0, "cansendqty");
        assertQty("12.5", stock, 0, "unissueqty");
        // 9 = 6 completed × 3 / 2; wipqty 1 = 10 issued − 9 used.
        assertQty("9", stock, 0, "useqty");
        assertQty("1", stock, 0, "wipqty");
        // The demand date follows the moved plan start plus one day, not the first run's date.
        assertEquals("2026-12-06", new SimpleDateFormat("yyyy-MM-dd").format(
                stock.getDynamicObjectCollection("stockentry").get(0).getDate("demanddate")));
    }

    @Test
    public void workCentreChangeResetsTheWarehouse() {
        // Warehouse source "0" for org 1 makes stock entries take their warehouse from the work
        // centre.
        DataStore.system("param").getJSONObject("pom").getJSONObject("100000000001").put("fwarehousesource", "0");
        record("pom_mftorder", MO1_ENTRY).put("workcenter", 100000000801L);
        DynamicObject created = stock(StockExample.run("pom_mftstock", "save").getSaveStocks(), MO1_ENTRY);
        assertEquals(100000000042L, created.getDynamicObjectCollection("stockentry").get(0).getLong("warehouseid"));

        // The work centre changes only on the loaded order, and every entry, not just the first,
        // must switch.
        List<DynamicObject> orders = TestData.orders("pom_mftorder");
        orders.get(0).getDynamicObjectCollection("treeentryentity").get(0)
                .set("workcenter", BusinessDataServiceHelper.loadSingleFromCache(100000000802L, "mpdm_workcentre"));
        DynamicObject stock = stock(CreateStockUtils.getStocks(orders, "save", "pom_mftstock").getUpdateStocks(), MO1_ENTRY);
        for (DynamicObject entry : stock.getDynamicObjectCollection("stockentry")) {
            assertEquals(100000000041L, entry.getLong("warehouseid"));
        }
    }

    @Test
    public void bomChangeRecreatesTheStock() {
        StockExample.run("pom_mftstock", "save");
        // A new BOM on MO2 is not updated in place: its entry is marked for deletion and a fresh
        // stock takes the next number, while MO1's stock is only updated.
        record("pom_mftorder", MO2_ENTRY).put("bomid", 100000000502L);
        OrderBaseData baseData = StockExample.run("pom_mftstock", "save");
        assertEquals(Collections.singleton(MO2_ENTRY), baseData.getDeleteOrderEntryIds());
        DynamicObject stock = stock(baseData.getSaveStocks(), MO2_ENTRY);
        assertEquals(100000000502L, stock.getLong("bomid"));
        assertEquals("MS-0003", stock.getString("billno"));
        assertEquals(1, baseData.getUpdateStocks().size());
        assertEquals(2, DataStore.records("pom_mftstock").size());
    }

    @Test
    public void stockOfARemovedEntryIsMarkedForDeletion() {
        StockExample.run("pom_mftstock", "save");
        List<DynamicObject> orders = TestData.orders("pom_mftorder");
        // Emptying order 2's entries in memory leaves its stored stock without an order entry, so
        // MO2 lands in the delete set.
        orders.get(1).getDynamicObjectCollection("treeentryentity").clear();
        OrderBaseData baseData = CreateStockUtils.getStocks(orders, "save", "pom_mftstock");
        assertEquals(Collections.singleton(MO2_ENTRY), baseData.getDeleteOrderEntryIds());
    }

    @Test
    public void deleteMarksEveryOrderEntry() {
        StockExample.run("pom_mftstock", "save");
        assertEquals(new HashSet<>(Arrays.asList(MO1_ENTRY, MO2_ENTRY)),
                StockExample.run("pom_mftstock", "delete").getDeleteOrderEntryIds());
        assertTrue(DataStore.records("pom_mftstock").isEmpty());
        assertEquals(new HashSet<>(Arrays.asList(100000001031L, 100000001032L, 100000001033L)), CreateStockUtils
                .getStocks(TestData.orders("pm_om_purorderbill"), "delete", "om_componentlist").getDeleteOrderEntryIds());
    }
}
