/*
 * Tests the first save of manufacturing orders into component stocks. Each test edits fixture
 * records with record() to choose a path, such as a second org, allocation by process route, the
 * main product alone or expansion from a plan order. It then runs StockExample.run and reads the
 * resulting stocks from OrderBaseData. Missing or unusable material production info for components
 * stops the run with KDBizException. For the main product it is only recorded per order.
 */
package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.TestData.MO1_ENTRY;
import static kd.bd.mpdm.common.mftorder.utils.TestData.MO2_ENTRY;
import static kd.bd.mpdm.common.mftorder.utils.TestData.assertQty;
import static kd.bd.mpdm.common.mftorder.utils.TestData.record;
import static kd.bd.mpdm.common.mftorder.utils.TestData.stock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import example.StockExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;

/**
 * Save of manufacturing orders: BOM, process allocation, main product and plan order expansion.
 */
public class CreateStockSaveTest {
    /**
     * A field, not static: JUnit creates a new instance for each test, so this SimpleDateFormat is
     * never shared between tests.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Before
    public void load() throws Exception {
        TestData.load();
    }

    @Test
    public void saveExpandsEachOrderEntryByBom() {
        // Nothing is stored yet, so both order entries come back as new stocks, numbered in turn.
        OrderBaseData baseData = StockExample.run("pom_mftstock", "save");
        List<DynamicObject> stocks = baseData.getSaveStocks();
        assertEquals(2, stocks.size());
        DynamicObject stock = stock(stocks, MO1_ENTRY);
        assertEquals("MS-0001", stock.getString("billno"));
        assertEquals("MS-0002", stock(stocks, MO2_ENTRY).getString("billno"));
        DynamicObjectCollection entries = stock.getDynamicObjectCollection("stockentry");
        assertEquals(3, entries.size());
        // qty 10 x 2 / 1, quota control 5% over, 3% under
        assertQty("20", stock, 0, "standqty");
        assertQty("20", stock, 0, "demandqty");
        assertQty("21", stock, 0, "extraratioqty");
        // 19.4 = 20 × 0.97; cansendqty equals extraratioqty because nothing is issued yet.
        assertQty("19.4", stock, 0, "lackraitioqty");
        assertQty("21", stock, 0, "cansendqty");
        // scrap rate 5% by formula B: 10 / 0.95
        assertQty("10.53", stock, 1, "demandqty");
        // the alternate of the replacement plan points at its main entry
        assertQty("0", stock, 2, "useratio");
        // The main entry has pid 0, and its alternate holds the main entry's primary key.
        assertEquals(entries.get(1).getPkValue(), entries.get(2).get("pid"));
        assertEquals(0L, entries.get(1).get("pid"));
        // start + lead time 1 day; for the second order start + 2 days passes the plan end
        assertEquals("2026-12-02 08:00", day.format(entries.get(0).getDate("demanddate")));
        DynamicObject stock2 = stock(stocks, MO2_ENTRY);
        assertEquals("2026-12-03 18:00", day.format(stock2.getDynamicObjectCollection("stockentry").get(1).getDate("demanddate")));

        // A second run with no changes updates both stocks and saves none.
        OrderBaseData again = StockExample.run("pom_mftstock", "save");
        assertTrue(again.getSaveStocks().isEmpty());
        assertEquals(2, again.getUpdateStocks().size());
    }

    @Test
    public void ordersOfTwoOrgsBothExpand() {
        // Order 602 moves to the second org, so its entries are built from that org's material
        // data.
        record("pom_mftorder", 100000000602L).put("org", TestData.ORG2);
        DynamicObject stock = stock(StockExample.run("pom_mftstock", "save").getSaveStocks(), MO2_ENTRY);
        assertEquals(3, stock.getDynamicObjectCollection("stockentry").size());
        assertEquals(100000000206L, stock.getDynamicObjectCollection("stockentry").get(0).getLong("materialid"));
    }

    @Test
    public void componentsWithoutUsableProductionInfoAreListed() {
        record("pom_mftorder", 100000000602L).put("org", TestData.ORG2);
        // Two failures, one disabled info and one with status B, come back together in a single
        // exception naming both components and the org.
        record("bd_materialmftinfo", 100000000207L).put("enable", false);
        record("bd_materialmftinfo", 100000000208L).put("status", "B");
        try {
            // fail() is reached only if the run does not throw KDBizException.
            StockExample.run("pom_mftstock", "save");
            fail();
        } catch (KDBizException e) {
            assertEquals("Plant 2上不存在BOM分录中\"组件\"为【C-202,Seal】,【C-203,Seal (alternate)】可用的物料生产信息。",
                    e.getMessage());
        }
    }

    @Test
    public void processAllocationGivesTheEntries() {
        // This transaction type and process route switch MO1 to entries per operation: only the
        // first, 0010, gets a work plan, process material entry and work centre.
        record("pom_mftorder", 100000000601L).put("transactiontype", 100000000402L);
        record("pom_mftorder", MO1_ENTRY).put("processroute", 100000000811L);
        DynamicObject stock = stock(StockExample.run("pom_mftstock", "save").getSaveStocks(), MO1_ENTRY);
        DynamicObjectCollection entries = stock.getDynamicObjectCollection("stockentry");
        assertEquals(2, entries.size());
        assertEquals("0010", entries.get(0).getString("oprno"));
        assertEquals(100000000961L, entries.get(0).getLong("workplanid"));
        assertEquals(100000000911L, entries.get(0).getLong("promaterentryid"));
        assertEquals(100000000801L, entries.get(0).getLong("oprworkcenter"));
        assertEquals("0020", entries.get(1).getString("oprno"));
        assertEquals(0L, entries.get(1).getLong("workplanid"));
        // material source B: attributes from production info
        assertEquals(100000000202L, entries.get(0).getLong("materialid"));
        assertQty("20", stock, 0, "standqty");
    }

    @Test
    public void mainProductExpansion() {
        // With this transaction type the order's own product is the only entry, at the order qty.
        record("pom_mftorder", 100000000601L).put("transactiontype", 100000000403L);
        DynamicObject stock = stock(StockExample.run("pom_mftstock", "save").getSaveStocks(), MO1_ENTRY);
        DynamicObjectCollection entries = stock.getDynamicObjectCollection("stockentry");
        assertEquals(1, entries.size());
        assertEquals(100000000101L, entries.get(0).getLong("materielmasterid"));
        assertEquals("B", entries.get(0).getString("sourcetype"));
        assertQty("10", stock, 0, "standqty");
    }

    @Test
    public void mainProductWithoutProductionInfoIsAnOrderError() {
        record("pom_mftorder", 100000000601L).put("transactiontype", 100000000403L);
        // Unusable production info for the main product does not throw; the message is kept under
        // order id 601, unlike the component errors that raise KDBizException.
        record("bd_materialmftinfo", 100000000201L).put("status", "A");
        OrderBaseData baseData = StockExample.run("pom_mftstock", "save");
        assertEquals("不存在物料编码为P-100可用的物料生产信息", baseData.getOrderErrInfoMap().get(100000000601L));
    }

    @Test
    public void planOrderExpansion() {
        // Marks MO1 as coming from a plan order; sourceentryseq becomes the stock's sourcebillid.
        record("pom_mftorder", MO1_ENTRY).fluentPut("sourcebilltype", "mrp_planorder").put("sourceentryseq", 100000000981L);
        DynamicObject stock = stock(StockExample.run("pom_mftstock", "save").getSaveStocks(), MO1_ENTRY);
        DynamicObjectCollection entries = stock.getDynamicObjectCollection("stockentry");
        assertEquals(2, entries.size());
        assertEquals(100000000981L, stock.getLong("sourcebillid"));
        // BOM-expanded entry: from the BOM entry, quota limits from production info
        assertEquals("A", entries.get(0).getString("sourcetype"));
        // 21 = 20 × 1.05, and with nothing issued cansendqty is the same.
        assertQty("21", stock, 0, "extraratioqty");
        assertQty("21", stock, 0, "cansendqty");
        // material entry: from production info
        assertEquals("B", entries.get(1).getString("sourcetype"));
        assertEquals(100000000203L, entries.get(1).getLong("materialid"));
        assertQty("5", stock, 1, "unissueqty");
    }

    @Test
    public void planOrderMaterialsWithoutProductionInfoAreListed() {
        record("pom_mftorder", MO1_ENTRY).fluentPut("sourcebilltype", "mrp_planorder").put("sourceentryseq", 100000000981L);
        record("pom_mftorder", 100000000602L).put("transactiontype", 100000000403L);
        // One material disabled, one with an unknown status: both codes appear in one message.
        record("bd_materialmftinfo", 100000000202L).put("enable", false);
        record("bd_materialmftinfo", 100000000203L).put("status", "X");
        try {
            StockExample.run("pom_mftstock", "save");
            fail();
        } catch (KDBizException e) {
            assertEquals("生成组件清单失败：不存在物料编码为C-201,C-202可用的物料生产信息。", e.getMessage());
        }
    }

    @Test
    public void orderWithoutTransactionTypeIsRefused() {
        // Dropping this mapping row leaves the orders without a transaction type, which refuses
        // the whole run.
        record("mpdm_ordertostock", 100000000711L).getJSONArray("otsentryentity").remove(1);
        try {
            StockExample.run("pom_mftstock", "save");
            fail();
        } catch (KDBizException e) {
            assertEquals("工单事务类型为空。", e.getMessage());
        }
    }
}
