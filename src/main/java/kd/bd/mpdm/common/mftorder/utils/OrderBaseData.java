/*
 * Gathers everything one stock-generation run needs: the orders and order entries being processed,
 * and lookup caches for BOM entries, production info, wastage formulas, supply orgs, warehouses
 * and work centres. Builders fill the maps through setters or by adding to the returned
 * collections, and later steps read them back by id. The save, update and delete results are final
 * and have no setters, so they can only be added to; the caller reads them after getStocks
 * returns.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组件清单生成的基础数据：订单、组件清单及其结果。Collections start empty, never null.
 */
public class OrderBaseData {
    /**
     * Keyed by order entry id, not order id: getOrderByEntryId looks the order up here with the
     * entry id.
     */
    private Map<Long, DynamicObject> orderMap = new HashMap<>(16);
    private Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
    /**
     * A list, so unlike the maps' key sets it keeps insertion order and can hold the same id
     * twice.
     */
    private List<Long> orderEntryList = new ArrayList<>(16);
    private Map<Long, DynamicObject> stockMap = new HashMap<>(16);
    /**
     * Stocks built for the first time; StockExample.run stores these together with updateStocks.
     */
    private final List<DynamicObject> saveStocks = new ArrayList<>(16);
    private final List<DynamicObject> updateStocks = new ArrayList<>(16);
    /**
     * A set, so an entry id added twice is kept once; the caller deletes every stock whose
     * orderentryid is in it.
     */
    private final Set<Long> deleteOrderEntryIds = new HashSet<>(16);
    private Map<Long, DynamicObject> bomEntryMap = new HashMap<>(16);
    // org id -> (master id -> production info)
    private Map<Long, Object> orgMaterialMftInfoMap = new HashMap<>(16);
    // org id -> (master id -> wastage rate formula)
    private Map<Long, Object> orgMasterWastMap = new HashMap<>(16);
    private Map<Long, Object> supplyMap = new HashMap<>(16);
    private Map<Long, DynamicObject> planStockMap = new HashMap<>(16);
    /**
     * Error text per id; StockExample prints this map after the run.
     */
    private Map<Long, String> orderErrInfoMap = new HashMap<>(16);
    /**
     * Keyed by Object, so a lookup matches only a key of the same type and value; a Long id does
     * not find an Integer one.
     */
    private Map<Object, DynamicObject> wwTranMap = new HashMap<>(16);
    private Map<String, CodeRuleInfo> codeRuleInfoMap = new HashMap<>(16);
    private Map<String, Object> warehouseOrgMap = new HashMap<>(16);
    private Map<Long, List<BomBaseData>> orderEntryBaseMap = new HashMap<>(16);
    /**
     * Filled lazily by getWcBlackWHMap rather than by a setter.
     */
    private final Map<Long, DynamicObject> workCentreMap = new HashMap<>(16);
    private DynamicObject ordertostockDym;
    private DynamicObject billtype;
    private DynamicObject user;
    private Date nowDate;

    public DynamicObject getOrderByEntryId(Long orderEntryId) {
        return orderMap.get(orderEntryId);
    }

    public DynamicObject getOrderEntry(Long orderEntryId) {
        return orderEntryMap.get(orderEntryId);
    }

    public DynamicObject getWwTranMapById(Object tranId) {
        return wwTranMap.get(tranId);
    }

    @SuppressWarnings("unchecked")
    public DynamicObject getOrgMaterialMftInfo(Long orgId, Long masterId) {
        Map<Long, DynamicObject> mftInfoMap = (Map<Long, DynamicObject>) orgMaterialMftInfoMap.get(orgId);
        return mftInfoMap == null ? null : mftInfoMap.get(masterId);
    }

    @SuppressWarnings("unchecked")
    public String getOrgMasterWast(Long orgId, Long masterId) {
        Map<Long, String> wastMap = (Map<Long, String>) orgMasterWastMap.get(orgId);
        return wastMap == null ? null : wastMap.get(masterId);
    }

    public Object getSupply(Long supplyOrgId) {
        return supplyMap.get(supplyOrgId);
    }

    /**
     * 工作中心(含仓库、仓位)，每个工作中心只加载一次
     */
    public DynamicObject getWcBlackWHMap(Long workCentreId) {
        // computeIfAbsent loads each id on first use; a null load result is not stored, so a
        // missing work centre is queried again on every call.
        return workCentreMap.computeIfAbsent(workCentreId, WorkcenterQueryHelper::getDataCacheByID);
    }

    public Map<Long, DynamicObject> getOrderMap() {
        return orderMap;
    }

    public void setOrderMap(Map<Long, DynamicObject> orderMap) {
        this.orderMap = orderMap;
    }

    public Map<Long, DynamicObject> getOrderEntryMap() {
        return orderEntryMap;
    }

    public void setOrderEntryMap(Map<Long, DynamicObject> orderEntryMap) {
        this.orderEntryMap = orderEntryMap;
    }

    public List<Long> getOrderEntryList() {
        return orderEntryList;
    }

    public void setOrderEntryList(List<Long> orderEntryList) {
        this.orderEntryList = orderEntryList;
    }

    public Map<Long, DynamicObject> getStockMap() {
        return stockMap;
    }

    public void setStockMap(Map<Long, DynamicObject> stockMap) {
        this.stockMap = stockMap;
    }

    public List<DynamicObject> getSaveStocks() {
        return saveStocks;
    }

    public List<DynamicObject> getUpdateStocks() {
        return updateStocks;
    }

    public Set<Long> getDeleteOrderEntryIds() {
        return deleteOrderEntryIds;
    }

    public Map<Long, DynamicObject> getBomEntryMap() {
        return bomEntryMap;
    }

    public void setBomEntryMap(Map<Long, DynamicObject> bomEntryMap) {
        this.bomEntryMap = bomEntryMap;
    }

    public Map<Long, Object> getOrgMaterialMftInfoMap() {
        return orgMaterialMftInfoMap;
    }

    public void setOrgMaterialMftInfoMap(Map<Long, Object> orgMaterialMftInfoMap) {
        this.orgMaterialMftInfoMap = orgMaterialMftInfoMap;
    }

    public Map<Long, Object> getOrgMasterWastMap() {
        return orgMasterWastMap;
    }

    public void setOrgMasterWastMap(Map<Long, Object> orgMasterWastMap) {
        this.orgMasterWastMap = orgMasterWastMap;
    }

    public Map<Long, Object> getSupplyMap() {
        return supplyMap;
    }

    public void setSupplyMap(Map<Long, Object> supplyMap) {
        this.supplyMap = supplyMap;
    }

    public Map<Long, DynamicObject> getPlanStockMap() {
        return planStockMap;
    }

    public void setPlanStockMap(Map<Long, DynamicObject> planStockMap) {
        this.planStockMap = planStockMap;
    }

    public Map<Long, String> getOrderErrInfoMap() {
        return orderErrInfoMap;
    }

    public void setOrderErrInfoMap(Map<Long, String> orderErrInfoMap) {
        this.orderErrInfoMap = orderErrInfoMap;
    }

    public void setWwTranMap(Map<Object, DynamicObject> wwTranMap) {
        this.wwTranMap = wwTranMap;
    }

    public void setCodeRuleInfoMap(Map<String, CodeRuleInfo> codeRuleInfoMap) {
        this.codeRuleInfoMap = codeRuleInfoMap;
    }

    public Map<String, Object> getWarehouseOrgMap() {
        return warehouseOrgMap;
    }

    public void setWarehouseOrgMap(Map<String, Object> warehouseOrgMap) {
        this.warehouseOrgMap = warehouseOrgMap;
    }

    public Map<Long, List<BomBaseData>> getOrderEntryBaseMap() {
        return orderEntryBaseMap;
    }

    public void setOrderEntryBaseMap(Map<Long, List<BomBaseData>> orderEntryBaseMap) {
        this.orderEntryBaseMap = orderEntryBaseMap;
    }

    public DynamicObject getOrdertostockDym() {
        return ordertostockDym;
    }

    public void setOrdertostockDym(DynamicObject ordertostockDym) {
        this.ordertostockDym = ordertostockDym;
    }

    public DynamicObject getBilltype() {
        return billtype;
    }

    public void setBilltype(DynamicObject billtype) {
        this.billtype = billtype;
    }

    public DynamicObject getUser() {
        return user;
    }

    public void setUser(DynamicObject user) {
        this.user = user;
    }

    public Date getNowDate() {
        return nowDate;
    }

    public void setNowDate(Date nowDate) {
        this.nowDate = nowDate;
    }
}
