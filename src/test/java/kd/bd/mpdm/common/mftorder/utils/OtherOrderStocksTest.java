/*
 * Tests stock generation for order kinds beyond the manufacturing order. Outsourcing orders expand
 * by BOM. Purchase lines become component lists by BOM or by product, with demand dates from the
 * delivery date plus lead time. MRO and inner-process orders expand by work card. Every test goes
 * through StockExample.run and then checks the saved, updated or deleted stocks in OrderBaseData.
 */
package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.TestData.MO1_ENTRY;
import static kd.bd.mpdm.common.mftorder.utils.TestData.assertQty;
import static kd.bd.mpdm.common.mftorder.utils.TestData.record;
import static kd.bd.mpdm.common.mftorder.utils.TestData.stock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import example.StockExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;

/**
 * Outsourcing, purchase outsourcing, MRO and inner-process orders.
 */
public class OtherOrderStocksTest {
    /**
     * Ids of the purchase line expanded by BOM and of the MRO order entry.
     */
    private static final long PO_BOM_ENTRY = 100000001031L;
    private static final long MRO_ENTRY = 100000001051L;

    @Before
    public void load() throws Exception {
        TestData.load();
    }

    /**
     * Formats the day only, so the time part of the demand date is ignored.
     */
    private static String demandDate(DynamicObject stock, int row) {
        return new SimpleDateFormat("yyyy-MM-dd").format(
                stock.getDynamicObjectCollection("stockentry").get(row).getDate("demanddate"));
    }

    @Test
    public void outsourcingOrderExpandsByBom() {
        DynamicObject stock = stock(StockExample.run("om_mftstock", "save").getSaveStocks(), 100000001011L);
        // Outsourcing stocks are numbered "mo_" plus the order entry id, not from a sequence.
        assertEquals("mo_100000001011", stock.getString("billno"));
        DynamicObjectCollection entries = stock.getDynamicObjectCollection("stockentry");
        assertEquals(3, entries.size());
        assertQty("10", stock, 0, "standqty");
        assertEquals(entries.get(1).getPkValue(), entries.get(2).get("pid"));
    }

    @Test
    public void purchaseLinesWithStorageGetComponentLists() {
        OrderBaseData baseData = StockExample.run("om_componentlist", "save");
        // Only two of the purchase lines get a list: one by BOM and 100000001033L by its product.
        assertEquals(2, baseData.getSaveStocks().size());
        DynamicObject byBom = stock(baseData.getSaveStocks(), PO_BOM_ENTRY);
        assertEquals(100000000001L, byBom.getLong("org"));
        assertEquals(100000000001L, byBom.getLong("purorg"));
        assertEquals(3, byBom.getDynamicObjectCollection("stockentry").size());
        // delivery date 12-05 plus the BOM entry's lead time
        assertEquals("2026-12-06", demandDate(byBom, 0));
        // The second row's lead time is one day longer than the first's.
        assertEquals("2026-12-07", demandDate(byBom, 1));
        DynamicObject byProduct = stock(baseData.getSaveStocks(), 100000001033L);
        assertEquals(1, byProduct.getDynamicObjectCollection("stockentry").size());
        assertEquals(100000000101L, byProduct.getDynamicObjectCollection("stockentry").get(0).getLong("materielmasterid"));
        assertEquals("2026-12-06", demandDate(byProduct, 0));
    }

    @Test
    public void purchaseResaveRecomputesDemandDatesFromLeadTimes() {
        StockExample.run("om_componentlist", "save");
        // Moving delivery two days later shifts both demand dates by two days on the update.
        record("pm_om_purorderbill", PO_BOM_ENTRY).put("deliverdate", "2026-12-07");
        DynamicObject stock = stock(StockExample.run("om_componentlist", "save").getUpdateStocks(), PO_BOM_ENTRY);
        assertEquals("2026-12-08", demandDate(stock, 0));
        assertEquals("2026-12-09", demandDate(stock, 1));
    }

    @Test
    public void mroOrderExpandsByWorkCard() {
        DynamicObject stock = stock(StockExample.run("pom_mrostock", "save").getSaveStocks(), MRO_ENTRY);
        assertEquals(2, stock.getDynamicObjectCollection("stockentry").size());
        // base qty 2 x the card's qty
        assertQty("4", stock, 0, "standqty");
        assertQty("2", stock, 1, "standqty");
        // An unchanged second save updates the one MRO stock.
        assertEquals(1, StockExample.run("pom_mrostock", "save").getUpdateStocks().size());

        // A new work card is treated like a BOM change: the entry is marked for deletion and a new
        // stock is built, 8 = base qty 2 × the new card's qty 4.
        record("pom_mroorder", MRO_ENTRY).put("workcard", 100000000992L);
        OrderBaseData baseData = StockExample.run("pom_mrostock", "save");
        assertEquals(Collections.singleton(MRO_ENTRY), baseData.getDeleteOrderEntryIds());
        stock = stock(baseData.getSaveStocks(), MRO_ENTRY);
        assertEquals(100000000104L, stock.getDynamicObjectCollection("stockentry").get(0).getLong("materielmasterid"));
        assertQty("8", stock, 0, "standqty");
    }

    @Test
    public void innerProcessOrderExpandsByWorkCard() {
        // Type 100000000404L plus a work card gives one entry from the card: 40 = order qty 10 ×
        // card qty 4.
        record("pom_mftorder", 100000000601L).put("transactiontype", 100000000404L);
        record("pom_mftorder", MO1_ENTRY).put("workcard", 100000000992L);
        DynamicObject stock = stock(StockExample.run("pom_mftstock", "save").getSaveStocks(), MO1_ENTRY);
        assertEquals(1, stock.getDynamicObjectCollection("stockentry").size());
        assertQty("40", stock, 0, "standqty");
    }

    @Test
    public void workCardMaterialWithoutProductionInfoIsRefused() {
        record("pom_mftorder", 100000000601L).put("transactiontype", 100000000404L);
        record("pom_mftorder", 100000000602L).put("transactiontype", 100000000403L);
        record("pom_mftorder", MO1_ENTRY).put("workcard", 100000000992L);
        // Disabling this info refuses the work-card material, and the save throws a message naming
        // its code.
        record("bd_materialmftinfo", 100000000204L).put("enable", false);
        try {
            StockExample.run("pom_mftstock", "save");
            fail();
        } catch (KDBizException e) {
            assertEquals("生成组件清单失败：不存在物料编码为C-203可用的物料生产信息。", e.getMessage());
        }
    }
}
