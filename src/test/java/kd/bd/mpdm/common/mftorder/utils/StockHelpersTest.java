/*
 * Tests the helpers that stock generation shares with other modules. These are BOM filter keys and
 * their JSON form, the cached BOM search, the jump-row flag, warehouse choice by work centre,
 * demand dates and the material-info check. The quantity formulas for standard, demand, issued,
 * sendable and unissued amounts are covered too. Most tests build stock and order entries with
 * ORM.create() and call one helper directly, with settings such as isbomexpandtime or the
 * warehouse source written into DataStore parameters first.
 */
package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.TestData.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DataStore;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The helpers other modules call, and the quantity rules of stock entries.
 */
public class StockHelpersTest {
    private static final long ORG1 = 100000000001L;
    private final SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Before
    public void load() throws Exception {
        TestData.load();
    }

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }

    @Test
    public void bomFilterKeysAndJson() throws Exception {
        Date time = minute.parse("2026-12-01 08:30");
        BigDecimal qty = new BigDecimal("5.00");
        // Key layout: id, the qty as written with its scale 2, then the day; getBomFilterStr adds
        // type D and getBomFilterStrType adds the given type.
        assertEquals("1-5.00-2026-12-01", CreateStockByBomUtils.getBomFilterStrNew(1L, qty, time));
        assertEquals("1-5.00-2026-12-01-D", CreateStockByBomUtils.getBomFilterStr(1L, qty, time));
        assertEquals("1-5.00-2026-12-01-E", CreateStockByBomUtils.getBomFilterStrType(1L, qty, time, "E"));
        JSONObject json = CreateStockByBomUtils.getBomFilterJson(1L, qty, time);
        // The JSON form holds the same Date and BigDecimal objects under id, num, time and type;
        // the New variant has no type.
        assertEquals(Arrays.asList(1L, qty, time, "D"),
                Arrays.asList(json.get("id"), json.get("num"), json.get("time"), json.get("type")));
        assertEquals("E", CreateStockByBomUtils.getBomFilterJsonType(1L, qty, time, "E").get("type"));
        assertFalse(CreateStockByBomUtils.getBomFilterJsonNew(1L, qty, time).containsKey("type"));

        // With isbomexpandtime on, the key uses the time in milliseconds, so two times on one day
        // get different keys.
        DataStore.system("param").getJSONObject("mmc").getJSONObject("0").put("isbomexpandtime", true);
        assertEquals("1-5.00-" + time.getTime() + "-D", CreateStockByBomUtils.getBomFilterStr(1L, qty, time));
    }

    @Test
    public void bomSearchResultIsCachedUnderTheFilterKey() throws Exception {
        DataStore.system("param").getJSONObject("mmc").getJSONObject("0").put("isbomexpandtime", true);
        // The 123 extra milliseconds show only in a key built with isbomexpandtime on, so the
        // cache read must use the same full time.
        Date time = new Date(minute.parse("2026-12-01 08:30").getTime() + 123);
        BigDecimal qty = new BigDecimal("7");
        JSONArray filter = new JSONArray(Collections.singletonList(
                CreateStockByBomUtils.getBomFilterJsonType(100000000501L, qty, time, "E")));
        // The call answers "true" and caches the result, an array of three, under the typed filter
        // key.
        assertEquals("true", CreateStockByBomUtils.getQueryDataRes(filter.toString()));
        String cached = (String) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch")
                .get(CreateStockByBomUtils.getBomFilterStrType(100000000501L, qty, time, "E"));
        assertEquals(3, JSON.parseArray(cached).size());
        // nothing to ask: no call to the service
        assertEquals("", CreateStockByBomUtils.getQueryDataRes(""));
        assertEquals("", CreateStockByBomUtils.getQueryDataRes("[]"));
    }

    @Test
    public void jumpRowsShowOnlyWithShowjumpAndTypeA() {
        assertFalse(CreateStockByBomUtils.isShowJump(null));
        assertFalse(CreateStockByBomUtils.isShowJump(load(100000000401L, "mpdm_transactproduct")));
        assertTrue(CreateStockByBomUtils.isShowJump(load(100000000451L, "mpdm_transactout")));
        assertFalse(CreateStockByBomUtils.isShowJump(load(100000000452L, "mpdm_transactout")));
        record("mpdm_transactproduct", 100000000401L).put("showjump", true);
        assertTrue(CreateStockByBomUtils.isShowJump(load(100000000401L, "mpdm_transactproduct")));
        // an object of a query that lacks the fields: the full type is loaded first
        assertTrue(CreateStockByBomUtils.isShowJump(idOnly("mpdm_transactproduct", 100000000401L)));
        assertTrue(CreateStockByBomUtils.isShowJump(idOnly("mpdm_transactout", 100000000451L)));
    }

    private static DynamicObject idOnly(String entity, long id) {
        DataEntityPropertyCollection fields = new DataEntityPropertyCollection();
        fields.put("id", "long");
        DynamicObject obj = new DynamicObject(new MainEntityType(entity, fields));
        obj.set("id", id);
        return obj;
    }

    @Test
    public void warehouseComesFromTheWorkCentre() {
        OrderBaseData baseData = new OrderBaseData();
        // Warehouse source "0" for org 1, given through base data, turns the work-centre rule on.
        baseData.getWarehouseOrgMap().put(String.valueOf(ORG1), "0");
        DynamicObject org = load(ORG1, "bos_org");
        DynamicObject orderEntry = ORM.create().newDynamicObject("pom_mftorder.treeentryentity");
        DynamicObject stockEntry = ORM.create().newDynamicObject("pom_mftstock.stockentry");
        orderEntry.set("workcenter", load(100000000801L, "mpdm_workcentre"));
        stockEntry.set("oprworkcenter", load(100000000802L, "mpdm_workcentre"));
        // With both set, the order entry's work centre wins (42); cleared, the operation's gives
        // 41; with neither, the warehouse is cleared to 0.
        CreateStockUtils.setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
        assertEquals(100000000042L, stockEntry.getLong("warehouseid"));
        orderEntry.set("workcenter", null);
        CreateStockUtils.setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
        assertEquals(100000000041L, stockEntry.getLong("warehouseid"));
        stockEntry.set("oprworkcenter", null);
        CreateStockUtils.setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
        assertEquals(0L, stockEntry.getLong("warehouseid"));
        // backflush type A keeps its warehouse
        stockEntry.set("isbackflush", "A");
        orderEntry.set("workcenter", load(100000000801L, "mpdm_workcentre"));
        CreateStockUtils.setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
        // Still 0 even though a work centre is set again.
        assertEquals(0L, stockEntry.getLong("warehouseid"));
        // without base data the parameter comes from the org: "0" for org 2, "1" for org 1
        stockEntry.set("isbackflush", null);
        // Org 2's own parameter "0" applies the work-centre rule.
        CreateStockUtils.setStockEntryWarehouse(load(TestData.ORG2, "bos_org"), stockEntry, orderEntry, null);
        assertEquals(100000000042L, stockEntry.getLong("warehouseid"));
        // Cleared first, so the 0 after the next call shows that org 1's "1" sets no warehouse.
        stockEntry.set("warehouseid", null);
        CreateStockUtils.setStockEntryWarehouse(org, stockEntry, orderEntry, null);
        assertEquals(0L, stockEntry.getLong("warehouseid"));
    }

    @Test
    public void demandDateIsStartPlusLeadTimeNotAfterTheEnd() throws Exception {
        DynamicObject stockEntry = ORM.create().newDynamicObject("pom_mftstock.stockentry");
        Date start = minute.parse("2026-12-01 08:00");
        stockEntry.set("leadtime", new BigDecimal("2.9"));
        // 2.9 days of lead time adds 2 whole days, because the fraction is dropped.
        assertEquals("2026-12-03 08:00", minute.format(
                CreateStockByBomUtils.getDemandDate(null, start, stockEntry, minute.parse("2026-12-10 18:00"))));
        // An end before start plus lead time caps the demand date at that end.
        assertEquals("2026-12-02 18:00", minute.format(
                CreateStockByBomUtils.getDemandDate(null, start, stockEntry, minute.parse("2026-12-02 18:00"))));
    }

    @Test
    public void materialErrorListsEveryMaterialWithoutUsableInfo() {
        record("bd_materialmftinfo", 100000000203L).put("enable", false);
        // One material disabled and one with no info at all; both must be reported.
        DataStore.delete("bd_materialmftinfo", 100000000204L);
        OrderBaseData baseData = new OrderBaseData();
        // getInfoByMaster fills the org's maps for the three masters, which checkMterialErr then
        // reads.
        CreateStockUtils.getInfoByMaster(ORG1, baseData.getOrgMasterWastMap(), baseData.getOrgMaterialMftInfoMap(),
                Collections.singletonMap(ORG1, new HashSet<>(Arrays.asList(100000000102L, 100000000103L, 100000000104L))),
                new HashSet<>());
        DynamicObjectCollection entries = new DynamicObjectCollection();
        // 0 makes an entry with no material, which adds nothing to the message.
        for (long master : new long[] { 100000000102L, 100000000103L, 100000000104L, 0L }) {
            DynamicObject entry = ORM.create().newDynamicObject("pom_mftstock.stockentry");
            entry.set("materielmasterid", master == 0 ? null : load(master, "bd_material"));
            entries.add(entry);
        }
        try {
            CreateStockUtils.checkMterialErr(baseData, entries, ORG1);
            fail();
        } catch (KDBizException e) {
            assertEquals("生成组件清单失败：不存在物料编码为C-202,C-203可用的物料生产信息。", e.getMessage());
        }
    }

    @Test
    public void quantityRules() {
        DynamicObject unit = load(100000000031L, "bd_measureunits");
        BigDecimal ten = BigDecimal.TEN;
        // fixed usage (B) ignores the order qty; half up to the unit's precision 2
        assertEquals(new BigDecimal("0.67"), MPDMMftGenStocksUtils.calculateStandQty(unit, "B", BigDecimal.ONE, ten,
                new BigDecimal("2"), new BigDecimal("3")));
        assertEquals(new BigDecimal("3.33"), MPDMMftGenStocksUtils.calculateStandQty(unit, "A", new BigDecimal("0.5"),
                ten, new BigDecimal("2"), new BigDecimal("3")));
        BigDecimal hundred = new BigDecimal("100");
        BigDecimal five = new BigDecimal("5");
        BigDecimal two = new BigDecimal("2");
        // With scrap on, formula A gives 100 + 5% + 2 = 107.00 and B gives 100 / 0.95 + 2 =
        // 107.26; with it off only the scale 2 applies.
        assertEquals(new BigDecimal("107.00"), MPDMMftGenStocksUtils.calculateDemadQty(2, true, hundred, five, two, "A"));
        assertEquals(new BigDecimal("107.26"), MPDMMftGenStocksUtils.calculateDemadQty(2, true, hundred, five, two, "B"));
        assertEquals(new BigDecimal("100.00"), MPDMMftGenStocksUtils.calculateDemadQty(2, false, hundred, five, two, ""));
        // issued, can-send and unissued quantities never fall below 0
        DynamicObject stockEntry = ORM.create().newDynamicObject("pom_mftstock.stockentry");
        stockEntry.set("issueqty", five);
        stockEntry.set("returnqty", ten);
        // 5 issued − 10 returned = −5, clamped to 0.
        assertEquals(BigDecimal.ZERO, MPDMMftGenStocksUtils.aculActissueQty(stockEntry));
        stockEntry.set("actissueqty", ten);
        stockEntry.set("demandqty", five);
        stockEntry.set("extraratioqty", five);
        // 5 − 10 actually issued would be −5 for both can-send and unissued; each returns 0.
        assertEquals(BigDecimal.ZERO, MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
        assertEquals(BigDecimal.ZERO, MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
    }
}
