/*
 * Builds stock entries from each order entry's work card in two passes. The first pass adds one
 * entry per card material and gathers, per org, the material master ids used. Production info and
 * wastage data for those masters are then loaded into the shared OrderBaseData maps. The second
 * pass checks the materials and fills quantities, demand date and warehouse for every entry of
 * each stock. The load must sit between the passes, because the second pass reads the maps it
 * fills.
 */
package kd.bd.mpdm.common.mftorderbom.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;

/**
 * 按工卡展开组件清单
 */
public class CreateStockCardUtils {
    private CreateStockCardUtils() {

    }

    /**
     * One entry per material row of the order entry's work card, from the production info of the stock's org, with
     * quantity type A, use ratio 100 and the card's qty over 1. A material without usable production info throws as
     * checkMterialErr does.
     */
    public static void expandGKStocks(List<DynamicObject> stocks, OrderBaseData baseData, String stockname) {
        ORM orm = ORM.create();
        Map<Long, Set<Long>> orgMasterMap = new HashMap<>(16);
        for (DynamicObject stock : stocks) {
            // The org's set is created before the work card check, so every stock's org gets a key
            // even when the stock has no card.
            Set<Long> masterSet = orgMasterMap.computeIfAbsent((Long) stock.getDynamicObject("org").getPkValue(),
                    orgId -> new HashSet<>(16));
            DynamicObject workcard = getOrderEntry(stock, baseData).getDynamicObject("workcard");
            if (workcard == null) {
                continue;
            }
            for (DynamicObject cardEntry : workcard.getDynamicObjectCollection("materialentry")) {
                DynamicObject master = cardEntry.getDynamicObject("material").getDynamicObject("masterid");
                masterSet.add((Long) master.getPkValue());
                // Only master and numerator are set here; the rest waits for the production info
                // loaded below.
                DynamicObject stockEntry = orm.newDynamicObject(stockname + ".stockentry");
                stockEntry.set("materielmasterid", master);
                stockEntry.set("qtynumerator", cardEntry.get("qty"));
                stock.getDynamicObjectCollection("stockentry").add(stockEntry);
            }
        }
        Set<Long> supplyOrgIdSet = new HashSet<>(16);
        for (Long orgId : orgMasterMap.keySet()) {
            CreateStockUtils.getInfoByMaster(orgId, baseData.getOrgMasterWastMap(), baseData.getOrgMaterialMftInfoMap(),
                    orgMasterMap, supplyOrgIdSet);
        }
        for (DynamicObject stock : stocks) {
            DynamicObject org = stock.getDynamicObject("org");
            Long orgId = (Long) org.getPkValue();
            DynamicObject orderEntry = getOrderEntry(stock, baseData);
            boolean isconsiderloss = CreateStockUtils.getTran(stock, stockname, baseData).getBoolean("isconsiderloss");
            DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
            CreateStockUtils.checkMterialErr(baseData, stockEntrys, orgId);
            // Covers every entry in the collection, including any the stock held before this call,
            // not just those from the card.
            for (DynamicObject stockEntry : stockEntrys) {
                DynamicObject master = stockEntry.getDynamicObject("materielmasterid");
                DynamicObject mftInfo = baseData.getOrgMaterialMftInfo(orgId, (Long) master.getPkValue());
                CreateStockUtils.setStockEntryByMftInfo(stockEntry, mftInfo);
                stockEntry.set("materialunitid", master.getDynamicObject("baseunit"));
                stockEntry.set("qtytype", "A");
                stockEntry.set("useratio", 100);
                // With denominator 1 the card qty is used as the numerator unchanged; e.g. card
                // qty 3 gives 3/1.
                stockEntry.set("qtydenominator", BigDecimal.ONE);
                CreateStockUtils.setMainQty(stockEntry, orderEntry, mftInfo, isconsiderloss);
                stockEntry.set("demanddate", CreateStockByBomUtils.getDemandDate(org, orderEntry.getDate("planbegintime"),
                        stockEntry, orderEntry.getDate("planendtime")));
                CreateStockUtils.setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
            }
        }
    }

    /**
     * Resolves the stock's order entry through the entry id held on the stock.
     */
    private static DynamicObject getOrderEntry(DynamicObject stock, OrderBaseData baseData) {
        return baseData.getOrderEntry(CreateStockByBomUtils.getOrderEntryIdByStock(stock));
    }
}
