/*
 * Expands bills of materials for a batch of stock documents, each tied to an order entry, and
 * fills each stock's "stockentry" collection with one row per component. expandBomStocks runs the
 * steps in order. setQueryData builds one cache key per order entry and queues keys missing from
 * the distributed cache "mmc-fmm-bomsearch" for a single remote BOM search call. The results are
 * then read from that cache, parsed into BomBaseData lists, and their BOM entries and per-org
 * material data are loaded into OrderBaseData. Each component then becomes a row through
 * createAndSetStockEntryValueByBom. OrderBaseData is the shared store for orders, BOM entries,
 * material data and suppliers throughout, and components without usable manufacturing info end in
 * one KDBizException per order entry.
 */
package kd.bd.mpdm.common.mftorder.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.entity.Promater;
import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.math.NumberUtils;

public class CreateStockByBomUtils {
    /**
     * Holds only static helpers, so the constructor is private and empty.
     */
    private CreateStockByBomUtils() {

    }

    private static final Log logger = LogFactory.getLog(CreateStockByBomUtils.class);

    /**
     * The order of steps matters: keys must exist before the service call, BOM entry ids come out
     * of the parsed results, and material data must be loaded before rows are built. setIsStep and
     * updateRepPid run at the end even when nothing was expanded.
     */
    public static void expandBomStocks(List<DynamicObject> saveBomStocks, OrderBaseData baseData) {
        JSONArray filterArray = new JSONArray(16);
        Map<Long, String> orderEntryBomMap = new HashMap<>(16);
        Map<Long, List<BomBaseData>> orderEntryBaseMap = baseData.getOrderEntryBaseMap();
        Set<Long> bomEntryIdSet = new HashSet<>(16);
        // Maps each filter key to the JSON text found in the cache; a key gets an entry even when
        // its value is null or empty, so a non-empty map does not mean any results exist.
        Map<String, String> bomResultCache = new HashMap<>(saveBomStocks.size());
        setQueryData(filterArray, orderEntryBomMap, baseData, saveBomStocks, bomResultCache);

        // When every key was already cached the array is empty, its text is "[]", and
        // getQueryDataRes returns "" without calling the service.
        String result = getQueryDataRes(filterArray.toString());
        // Only a reply containing "true" causes the cache to be read again. Otherwise the values
        // found in setQueryData stay as they are, and empty ones are skipped later in setBbdList.
        if (result.indexOf("true") >= 0) {
            //添加缓存取值
            addCacheToBomResultMap(saveBomStocks, orderEntryBomMap, bomResultCache);
        }

        if (!bomResultCache.isEmpty()) {
            setResData(orderEntryBaseMap, bomEntryIdSet, baseData, saveBomStocks, orderEntryBomMap, bomResultCache);
            baseData.setOrderEntryBaseMap(orderEntryBaseMap);

            // bomEntryIdSet now holds the entry_Id of every parsed component across all stocks,
            // and these entries are loaded into baseData in one step.
            CreateStockUtils.setBomEntryMapById(bomEntryIdSet, baseData);
            Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
            // Every loaded BOM entry is passed for every stock, so material and wastage data are
            // loaded for each stock's org even for components of other orders.
            if (!bomEntryMap.isEmpty() && !saveBomStocks.isEmpty()) {
                List<DynamicObject> bomEntrys = new ArrayList<>(16);
                for (Map.Entry<Long, DynamicObject> m : bomEntryMap.entrySet()) {
                    bomEntrys.add(m.getValue());
                }

                // Material and wastage data are loaded for the org of each stock.
                for (DynamicObject saveBomStock : saveBomStocks) {
                    setBOMBaseData(bomEntrys, baseData, saveBomStock);
                }
            }

            for (DynamicObject saveBomStock : saveBomStocks) {
                Long orderEntryId = getOrderEntryIdByStock(saveBomStock);
                DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
                DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);

                // No list exists for order entries whose key had no result, and none for stocks
                // whose rows were already built from process material allocation in getBOMId,
                // because those returned BOM id 0 and got no key.
                List<BomBaseData> bbdList = orderEntryBaseMap.get(orderEntryId);
                if (bbdList != null) {
                    StringBuilder materialName = new StringBuilder();
                    List<String> materialNameList = new ArrayList<>(16);
                    for (BomBaseData bbd : bbdList) {
                        Long bomEntryId = bbd.getBomEntryId();
                        DynamicObject bomEntry = bomEntryMap.get(bomEntryId);
                        String res = createAndSetStockEntryValueByBom(order, orderEntry, saveBomStock, baseData, bomEntry,
                                null, bbd);
                        // "0" means a row was added; any other value is the "number,name" text of
                        // a component that lacks usable manufacturing info.
                        if (!"0".equals(res) && !"1".equals(res)) {
                            materialNameList.add(res);
                        }
                    }

                    appendErrInfo(materialNameList, materialName);
                    if (materialName.length() > 0) {
                        // Throws at the first order entry with missing components; rows already
                        // added to this and earlier stocks remain in their collections.
                        throwException(materialName, orderEntry, order);
                    }
                }
            }
        }

        CreateStockUtils.setIsStep(saveBomStocks);

        MPDMMftGenStocksUtils.updateRepPid(saveBomStocks);
    }

    /**
     * Reads the cache again for every stock that has a key and overwrites the earlier value,
     * including values that were already present before the service call.
     */
    private static void addCacheToBomResultMap(List<DynamicObject> saveBomStocks, Map<Long, String> orderEntryBomMap,
                                               Map<String, String> bomResultCache) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("mmc-fmm-bomsearch");
        for (DynamicObject saveBomStock : saveBomStocks) {
            Long orderEntryId = getOrderEntryIdByStock(saveBomStock);
            String resStr = orderEntryBomMap.get(orderEntryId);
            // Stocks skipped in setQueryData because their BOM id was 0 have no key.
            if (StringUtils.isEmpty(resStr)) {
                continue;
            }
            String res = getBomFromCache(cache, resStr);
            bomResultCache.put(resStr, res);
        }
    }

    private static String getBomFromCache(DistributeSessionlessCache cache, String resStr) {
        return (String) cache.get(resStr);
    }

    /**
     * Sends the JSON array text to the mmc/pdm BOMSearchService "allLevelForwardSearch" operation
     * and returns its raw reply, logging the input, the elapsed milliseconds and the reply. Empty
     * text or "[]" returns "" and makes no call.
     */
    public static String getQueryDataRes(String filterStr) {
        if (!"".equals(filterStr) && !"[]".equals(filterStr)) {
            Long start = System.currentTimeMillis();
            logger.info("调用微服务获取BOM数据开始,传入参数：" + filterStr);
            String bomResult = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService",
                    "allLevelForwardSearch", new Object[]{filterStr});
            Long cost = System.currentTimeMillis() - start;
            logger.info("调用微服务获取BOM数据结束--------------cost:" + cost + "ms");
            logger.info("调用微服务获取BOM result--------------:" + bomResult);
            return bomResult;
        }
        return "";
    }

    /**
     * Builds the component list of each stock's order entry from the cached result of its key;
     * stocks without a key are skipped.
     */
    private static void setResData(Map<Long, List<BomBaseData>> orderEntryBaseMap, Set<Long> bomEntryIdSet,
                                   OrderBaseData baseData, List<DynamicObject> saveBomStocks, Map<Long, String> orderEntryBomMap,
                                   Map<String, String> bomResultCache) {
        for (DynamicObject saveBomStock : saveBomStocks) {
            Long orderEntryId = getOrderEntryIdByStock(saveBomStock);

            String resStr = orderEntryBomMap.get(orderEntryId);
            if (StringUtils.isEmpty(resStr)) {
                continue;
            }
            setBbdList(resStr, bomEntryIdSet, orderEntryBaseMap, orderEntryId, bomResultCache);
        }
    }

    private static void setBbdList(String resStr, Set<Long> bomEntryIdSet,
                                   Map<Long, List<BomBaseData>> orderEntryBaseMap,
                                   Long orderEntryId, Map<String, String> bomResultCache) {
        // Empty or missing results leave orderEntryBaseMap untouched for this order entry.
        String res = bomResultCache.get(resStr);
        if (StringUtils.isEmpty(res)) {
            return;
        }
        logger.info("调用微服务获取BOM resStr = " + resStr + ",res--------------:" + res);
        // The result is a JSON array with one object per component. Each object becomes a
        // BomBaseData, and its entry_Id is collected so the BOM entry rows can be loaded
        // afterwards.
        JSONArray resArray = JSONArray.parseArray(res);
        List<BomBaseData> bbdList = new ArrayList<>(10);
        if (resArray != null) {
            for (int i = 0; i < resArray.size(); i++) {
                JSONObject resJson = (JSONObject) resArray.get(i);
                bbdList.add(getBomBaseData(resJson));
                bomEntryIdSet.add(resJson.getLong("entry_Id"));
            }
            orderEntryBaseMap.put(orderEntryId, bbdList);
        }
    }

    /**
     * Accepts "orderentryid" either as a referenced object, whose primary key is used, or as a raw
     * value. A missing value gives 0, and so does text that NumberUtils.toLong cannot parse.
     */
    public static Long getOrderEntryIdByStock(DynamicObject saveBomStock) {
        Object orderEntryObj = saveBomStock.get("orderentryid");
        if (orderEntryObj != null) {
            Object orderEntryPk = orderEntryObj instanceof DynamicObject ? ((DynamicObject) orderEntryObj).getPkValue()
                    : orderEntryObj;
            return NumberUtils.toLong(orderEntryPk.toString());
        }
        return 0L;
    }

    /**
     * Copies the quantity, scrap, jump-level and parent-material fields of one search result into
     * a BomBaseData.
     */
    public static BomBaseData getBomBaseData(JSONObject resJson) {
        BomBaseData bbd = new BomBaseData();
        bbd.setBomEntryId(resJson.getLong("entry_Id"));
        bbd.setBomId(resJson.getLong("id"));
        bbd.setQtydenominator(resJson.get("entryqtydenominator"));
        bbd.setQtynumerator(resJson.get("entryqtynumerator"));
        bbd.setQtytype(resJson.get("entryqtytype"));
        // Compares against the string "true", so only a text value "true" switches the quantity
        // type to "B"; a boolean true value does not match this equals check.
        if ("true".equals(resJson.get("issolid"))) {
            bbd.setQtytype("B");
        }
        bbd.setScraprate(resJson.get("entryscraprate"));
        bbd.setFixscrap(resJson.get("entryfixscrap"));
        if (resJson.get("entryisjumplevel") != null) {
            bbd.setIsJump((Boolean) resJson.get("entryisjumplevel"));
        }
        if (resJson.get("materialInfo") != null) {
            bbd.setPMaterial((Long) resJson.get("materialInfo"));
        }
        return bbd;
    }

    /**
     * For each stock this resolves a BOM id, builds a cache key from the BOM id, the order
     * quantity, the expansion time and the expansion type, and records it in orderEntryBomMap.
     * Only keys with nothing in the cache are added to the filter array for the remote search.
     */
    private static void setQueryData(JSONArray filterArray, Map<Long, String> orderEntryBomMap, OrderBaseData baseData,
                                     List<DynamicObject> saveBomStocks, Map<String, String> bomResultCache) {
        Map<String, Long> workPlanIDMap = getWorkPlanIDMap(saveBomStocks, baseData);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("mmc-fmm-bomsearch");
        for (DynamicObject saveBomStock : saveBomStocks) {

            String stockname = saveBomStock.getDataEntityType().getName();
            Long orderEntryId = getOrderEntryIdByStock(saveBomStock);
            DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
            DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
            // getBOMId may build the rows itself from process material allocation and then return
            // 0, which keeps this stock out of the BOM search.
            Long bomId = getBOMId(order, orderEntry, saveBomStock, stockname, baseData, workPlanIDMap);
            if (bomId == 0) {
                continue;
            }
            Date expandtime = orderEntry.getDate("expendbomtime");
            // The transaction type can be held as a loaded object or as a bare id; an id is
            // resolved through baseData.getWwTranMapById, and any other value leaves it null,
            // which gives type D.
            Object transObj = saveBomStock.get("transactiontypeid");
            DynamicObject transactproduct = null;
            if (transObj instanceof DynamicObject) {
                transactproduct = saveBomStock.getDynamicObject("transactiontypeid");
            }
            else if (transObj instanceof Long) {
                transactproduct = baseData.getWwTranMapById((Long) transObj);
            }
            boolean showJump = isShowJump(transactproduct);
            String bomExpandType = showJump ? "E" : "D";// 支持跳层展开传E，不支持传D
            String resStr = getBomFilterStrType(bomId, orderEntry.getBigDecimal("qty"), expandtime, bomExpandType);
            String res = getBomFromCache(cache, resStr);
            if (StringUtils.isEmpty(res)) {
                filterArray.add(getBomFilterJsonType(bomId, orderEntry.getBigDecimal("qty"), expandtime, bomExpandType));
            }
            // The value is stored even when empty so that the key is still known when the cache is
            // read again after the service call.
            bomResultCache.put(resStr, res);
            orderEntryBomMap.put(orderEntryId, resStr);
        }
    }

    /**
     * Appends the expansion type to the base key, for example BOM id 1001, quantity 5 and type E
     * give 1001-5-<time part>-E. The quantity uses BigDecimal text, so 5 and 5.00 produce
     * different keys.
     */
    public static String getBomFilterStrType(Long bomId, BigDecimal qty, Date expandtime, String type) {
        return getBomFilterStrNew(bomId, qty, expandtime) + "-" + type;
    }

    public static String getBomFilterStr(Long bomId, BigDecimal qty, Date expandtime) {
        // 默认传D级展开
        return getBomFilterStrNew(bomId, qty, expandtime) + "-D";
    }

    /**
     * When MmcCommonHelper.IsBomExpandTime() is true the time part is the millisecond value.
     * Otherwise it is the yyyy-MM-dd text, so expansions on the same day share one key. A new
     * SimpleDateFormat is made on each call because that class keeps mutable state.
     */
    public static String getBomFilterStrNew(Long bomId, BigDecimal qty, Date expandtime) {
        boolean isBomExpandTime = MmcCommonHelper.IsBomExpandTime();
        if (isBomExpandTime) {
            return bomId + "-" + qty + "-" + expandtime.getTime();
        }
        else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// 处理展开时间（同一天都缓存相同）
            return bomId + "-" + qty + "-" + sdf.format(expandtime);
        }
    }

    /**
     * Returns the BOM id as a number for the BOM search. It returns 0 when no BOM can be read,
     * when the order type is neither a purchase order bill nor a manufacturing order, or when rows
     * were already built from process material allocation.
     */
    private static Long getBOMId(DynamicObject order, DynamicObject orderEntry, DynamicObject saveBomStock,
                                 String stockname, OrderBaseData baseData, Map<String, Long> workPlanIDMap) {
        String orderName = order.getDataEntityType().getName();
        String bomId = "0";
        List<Promater> resultList = null;
        if ("pm_om_purorderbill".equals(orderName)) {
            bomId = orderEntry.get("bomid").toString();
        }
        else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
            // A missing BOM reference gives "", which NumberUtils.toLong turns into 0.
            bomId = orderEntry.get("bomid") == null ? ""
                    : orderEntry.getDynamicObject("bomid").getPkValue().toString();
            DynamicObject transactproduct = saveBomStock.getDynamicObject("transactiontypeid");
            //取工序物料分配判断
            if (transactproduct != null && !transactproduct.getBoolean("isprocedure")) {
                //如果没有启用工序管理，不取工序物料分配
                resultList = null;
                logger.info("没有启用工序管理不取工序物料分配。");
            }
            else {
                // Process material allocation is used unless a transaction type is present and has
                // "isprocedure" off; a missing transaction type still uses it.
                resultList = MPDMMftGenStocksUtils.getPromaterResult(orderEntry, bomId, workPlanIDMap);
                logger.info("取工序物料分配。");
            }

        }
        // When allocations exist, material data for their BOM entries is loaded first and a row is
        // built per allocation, each carrying its operation data. Missing components throw here,
        // and 0 is returned so no BOM search is made for this stock.
        if (resultList != null && !resultList.isEmpty()) {
            StringBuilder materialName = new StringBuilder();
            List<String> materialNameList = new ArrayList<>(16);
            List<DynamicObject> bomEntrys = new ArrayList<>(16);
            for (int i = 0; i < resultList.size(); i++) {
                Promater promater = resultList.get(i);
                bomEntrys.add(promater.getBomEntry());
            }
            setBOMBaseData(bomEntrys, baseData, saveBomStock);
            for (int i = 0; i < resultList.size(); i++) {
                Promater promater = resultList.get(i);
                String res = createAndSetStockEntryValueByBom(order, orderEntry, saveBomStock, baseData,
                        promater.getBomEntry(), promater, null);
                if (!"0".equals(res) && !"1".equals(res)) {
                    materialNameList.add(res);
                }
            }
            appendErrInfo(materialNameList, materialName);
            if (materialName.length() > 0) {
                throwException(materialName, orderEntry, order);
            }
            return 0L;
        }

        return NumberUtils.toLong(bomId);
    }

    /**
     * Builds one "stockentry" row for a BOM component and adds it to the stock. It returns "0" on
     * success, or the master material's "number,name" text when the org has no manufacturing info
     * for it, when that info is not enabled, or when its status is not "C" (compared ignoring
     * case). Exactly one of promater and bbd is expected to be set; it decides where the quantity
     * fields and operation data come from.
     */
    private static String createAndSetStockEntryValueByBom(DynamicObject order, DynamicObject orderEntry,
                                                           DynamicObject saveBomStock, OrderBaseData baseData, DynamicObject bomEntry, Promater promater, BomBaseData bbd) {

        String stockName = saveBomStock.getDataEntityType().getName();
        DynamicObject org = saveBomStock.getDynamicObject("org");

        // The org is needed to look up manufacturing info and wastage settings keyed by org and
        // master material.
        if (org == null) {
            throw new KDBizException(new ErrorCode("stock", "stock org is null。"));
        }

        Long orgId = (Long) org.getPkValue();
        DynamicObject entrymaterial = bomEntry.getDynamicObject("entrymaterial");
        //物料生产信息
        Long masterid = (Long) entrymaterial.getDynamicObject("masterid").getPkValue();
        DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);
        if (materialmftInfo == null || !materialmftInfo.getBoolean("enable")
                || !"C".equalsIgnoreCase(materialmftInfo.getString("status"))) {
            logger.info("找不到物料生产信息：:" + entrymaterial.getDynamicObject("masterid").getPkValue().toString());
            DynamicObject resDym = entrymaterial.getDynamicObject("masterid");
            return resDym.getString("number") + "," + resDym.getString("name");
        }

        //创建分录
        DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection("stockentry");
        DynamicObject stockEntry = ORM.create().newDynamicObject(stockName + ".stockentry");

        String orderName = order.getDataEntityType().getName();
        // 取交易类型
        DynamicObject transactproduct = CreateStockUtils.getTran(saveBomStock, stockName, baseData);

        stockEntry.set("leadtime", bomEntry.get("entryleadtime"));
        stockEntry.set("entryconfiguredcode", bomEntry.get("entryconfiguredcode"));
        if ("pm_om_purorderbill".equals(orderName)) {//采购订单
            // For purchase order bills the demand date is the delivery date plus the lead time in
            // whole days; intValue drops the fraction, so 2.7 days adds 2.
            BigDecimal leadLong = bomEntry.getBigDecimal("entryleadtime");
            Calendar c = Calendar.getInstance();
            c.setTime(orderEntry.getDate("deliverdate"));
            c.add(Calendar.DATE, leadLong.intValue());
            stockEntry.set("demanddate", c.getTime());
        }
        else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
            //计划开工时间加提前期，不晚于计划完工时间
            Date planbegintime = orderEntry.getDate("planbegintime");
            Date planendtime = orderEntry.getDate("planendtime");
            // Reads "leadtime", which was copied onto the row above, so that copy must happen
            // first.
            stockEntry.set("demanddate", getDemandDate(org, planbegintime, stockEntry, planendtime));// 预计领料时间

        }

        // Defaults when the stock has no transaction type: loss is not considered, fields come
        // from the BOM entry (source "A"), and there is no backflush time.
        boolean isconsiderloss = false;
        String materialsource = "A";
        Object backflushtime = null;
        if (transactproduct != null) {
            isconsiderloss = transactproduct.getBoolean("isconsiderloss");
            materialsource = transactproduct.getString("materialsource");
            backflushtime = transactproduct.get("backflushtime");
        }

        //按物料来源取物料生产信息或BOM分录的属性
        if ("B".equals(materialsource)) {
            CreateStockUtils.setStockEntryByMftInfo(stockEntry, materialmftInfo);
        }
        else {
            CreateStockUtils.setStockEntryByBomInfo(stockEntry, bomEntry);
        }

        // "isbackflush" was just filled by the mft-info or BOM-info step, so the backflush time is
        // kept only for rows that backflush ("B") and is cleared otherwise.
        if ("B".equals(stockEntry.get("isbackflush"))) {
            //倒冲时机
            stockEntry.set("backflushtime", backflushtime);
        }
        else {
            stockEntry.set("backflushtime", null);
        }

        stockEntry.set("isbomextend", Boolean.TRUE);//设置是否bom展开

        //设置物料
        DynamicObject entryunit = MPDMMftGenStocksUtils.getEntryUnit(bomEntry, materialmftInfo);
        stockEntry.set("materialunitid", entryunit);
        stockEntry.set("materialid", materialmftInfo);

        stockEntry.set("materielmasterid", masterid);

        //使用比例
        stockEntry.set("useratio", 0);
        stockEntry.set("pid", 1L);
        if (!bomEntry.getBoolean("entryisreplace")) {
            stockEntry.set("useratio", 100);
            stockEntry.set("pid", 0L);
        }

        //设置用量类型、分子、分母及损耗
        if (promater != null) {
            stockEntry.set("qtytype", bomEntry.getString("entryqtytype"));
            stockEntry.set("qtynumerator", bomEntry.get("entryqtynumerator"));
            stockEntry.set("qtydenominator", bomEntry.get("entryqtydenominator"));
            stockEntry.set("fixscrap", bomEntry.get("entryfixscrap"));
            stockEntry.set("scraprate", bomEntry.get("entryscraprate"));
        }
        else {
            setQtyType(stockEntry, baseData, (Long) orderEntry.getPkValue(), (Long) bomEntry.getPkValue(), bbd);
        }

        // The standard quantity is computed before the demand quantity, and the issue limits below
        // read "demandqty" back from the row.
        stockEntry.set("standqty", MPDMMftGenStocksUtils.getStandQty(bomEntry, orderEntry, stockEntry));

        // The org and material setting wins when present. Otherwise the formula is "B" when the
        // transaction type considers loss and "" when it does not.
        String wastagerateformula = "B";

        String orgMasterWast = baseData.getOrgMasterWast(orgId, masterid);
        if (orgMasterWast != null) {
            wastagerateformula = orgMasterWast;
        }
        else if (!isconsiderloss) {
            // 不考虑损耗率时不设置损耗公式
            wastagerateformula = "";
        }

        stockEntry.set("wastagerateformula", wastagerateformula);

        stockEntry.set("demandqty", MPDMMftGenStocksUtils.getDemandQty(bomEntry, isconsiderloss, stockEntry, wastagerateformula));

        //版本
        stockEntry.set("bomreversion", bomEntry.getDynamicObject("entryversion"));

        //辅助属性
        stockEntry.set("childauxpropertyid", bomEntry.get("entryauxproperty"));

        //供货对象
        stockEntry.set("supplymode", bomEntry.get("entryownertype"));
        stockEntry.set("supplierid", bomEntry.get("entryowner"));

        //供货对象类型为组织时，按供应组织取供货对象

        if ("bos_org".equals(bomEntry.get("entryownertype"))) {
            DynamicObject orgfield = (DynamicObject) stockEntry.get("supplyorgid");
            if (orgfield != null) {

                Long orgfieldId = (Long) orgfield.getPkValue();
                stockEntry.set("supplierid", getSupplyByBaseData(baseData, orgfieldId));

            }
        }

        //获取物料生产信息中的一些字段
        //是否生效配额控制
        Boolean isquotacontrol = materialmftInfo.get("isquotacontrol") == null ? false : materialmftInfo.getBoolean("isquotacontrol");

        // Example: demandqty 200 with issinhighlimit 5 gives 5/100 = 0.0500 and 200 × 1.05 = 210.
        // The divide keeps 4 decimals rounding half up, so 12.345 percent becomes
        // 0.1235. issinhighlimit must be non-null here.
        if (isquotacontrol) {
            //超发控制
            stockEntry.set("overissuecontrl", "B");
            //超发上限
            stockEntry.set("issinhighlimit", materialmftInfo.get("issinhighlimit"));
            //控制超发数
            stockEntry.set("extraratioqty", stockEntry.getBigDecimal("demandqty").multiply(
                    BigDecimal.ONE.add(
                            materialmftInfo.getBigDecimal("issinhighlimit").divide(
                                    BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP))));

            // The lower limit mirrors the upper one: demandqty 200 with issinlowlimit 5 gives
            // 5/100 = 0.0500 and 200 × 0.95 = 190.
            stockEntry.set("issinlowlimit", materialmftInfo.get("issinlowlimit"));
            stockEntry.set("lackraitioqty", stockEntry.getBigDecimal("demandqty").multiply(
                    BigDecimal.ONE.subtract(
                            materialmftInfo.getBigDecimal("issinlowlimit").divide(
                                    BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP))));

        }
        else {
            //配额控制未生效时，控制超发数、控制欠发数取需求数量
            stockEntry.set("overissuecontrl", "A");
            stockEntry.set("extraratioqty", stockEntry.get("demandqty"));
            stockEntry.set("lackraitioqty", stockEntry.get("demandqty"));
        }

        stockEntry.set("bomentryid", bomEntry.getPkValue());
        //制造订单需要写入工序相关信息
        if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
            // Allocation rows carry the operation, work plan and allocation entry ids; BOM-search
            // rows only get the operation number and sequence from the BOM entry.
            if (promater != null) {
                stockEntry.set("oprno", promater.getOprno());
                stockEntry.set("processseq", promater.getProcessseq());
                stockEntry.set("machiningtype", promater.getMachiningtype());
                stockEntry.set("workprocedureid", promater.getWorkprocedure());
                stockEntry.set("oprworkcenter", promater.getWorkcenter());
                stockEntry.set("outsupplier", promater.getOutsupply());
                stockEntry.set("workplanid", Long.valueOf(promater.getWorkplanid()));
                stockEntry.set("promaterentryid", Long.valueOf(promater.getPromaterEntryid()));
                stockEntry.set("operationdesc", promater.getOperationdesc());
            }
            else {
                stockEntry.set("oprno", bomEntry.get("entryoperationnumber"));//工序号
                stockEntry.set("processseq", bomEntry.get("entryprocessseq"));
            }
        }

        //可领数量
        stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
        // 计算未发数量
        stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
        stockEntry.set("priority", bomEntry.get("reppriority"));
        stockEntry.set("ismainreplace", bomEntry.get("entryisreplaceplanmm"));
        stockEntry.set("replaceplan", bomEntry.get("entryreplaceplan"));
        if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
            //加入领料仓库字段
            CreateStockUtils.setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
        }
        stockEntry.set("sourcetype", "A");
        // The jump-level field exists only on some stock entity types; jump-level rows get issue
        // mode "C".
        if (stockEntry.getDataEntityType().getProperties().containsKey("isjumplevel")) {
            stockEntry.set("isjumplevel", bomEntry.get("entryisjumplevel"));
            if (stockEntry.getBoolean("isjumplevel")) {
                stockEntry.set("issuemode", "C");
            }
        }

        // The parent material is read from the BOM entry's parent object and is written only when
        // the row type has that field.
        Object bomParent = bomEntry.getParent();
        if (bomParent != null) {
            if (stockEntry.getDataEntityType().getProperties().containsKey("parentmaterial")) {

                stockEntry.set("parentmaterial", ((DynamicObject) bomParent).get("material"));
            }
        }
        stockEntrys.add(stockEntry);
        return "0";
    }

    /**
     * Loads the supplier of one supply org into the shared map on a cache miss. The second lookup
     * can still return null if the load finds no supplier for that org.
     */
    public static Object getSupplyByBaseData(OrderBaseData baseData, Long orgfieldId) {
        if (baseData.getSupply(orgfieldId) == null) {
            Map<Long, Object> supplyMap = baseData.getSupplyMap();
            Set<Long> supplyOrgIdSet = new HashSet<>(16);
            supplyOrgIdSet.add(orgfieldId);
            CreateStockUtils.getSupplyMap(supplyMap, supplyOrgIdSet);
            baseData.setSupplyMap(supplyMap);
        }

        return baseData.getSupply(orgfieldId);
    }

    /**
     * Only bbd is used; the other parameters do not affect the result.
     */
    private static void setQtyType(DynamicObject stockEntry,
                                    OrderBaseData baseData, Long orderEntryId, Long bomEntryId, BomBaseData bbd) {
        setStockEntryQtyByBomBaseData(stockEntry, bbd);
    }

    public static void setStockEntryQtyByBomBaseData(DynamicObject stockEntry, BomBaseData bbd) {
        if (bbd != null) {
            stockEntry.set("qtytype", bbd.getQtytype());
            stockEntry.set("qtynumerator", bbd.getQtynumerator());
            stockEntry.set("qtydenominator", bbd.getQtydenominator());
            stockEntry.set("fixscrap", bbd.getFixscrap());
            stockEntry.set("scraprate", bbd.getScraprate());
        }
    }


    /**
     * The demand date is the planned start plus the lead time in whole days, capped at the planned
     * end. For example, a start on day 1 with lead time 3.9 moves to day 4 (3 days), and an end on
     * day 2 caps the result at day 2. A null lead time leaves the start unchanged.
     */
    public static Object getDemandDate(DynamicObject org, Date planbegintime, DynamicObject stockEntry,
                                       Date planendtime) {
        BigDecimal leadtime = stockEntry.getBigDecimal("leadtime");
        Calendar c = Calendar.getInstance();
        c.setTime(planbegintime);
        if (leadtime != null) {
            c.add(Calendar.DATE, leadtime.intValue());// 提前期
        }
        Date replanbegintime = c.getTime();
        if (replanbegintime == null) {
            replanbegintime = planbegintime;
        }
        else {
            if (replanbegintime.after(planendtime)) {
                replanbegintime = planendtime;
            }
        }
        return replanbegintime;
    }

    /**
     * Collects the master material ids of the given BOM entries and has
     * CreateStockUtils.getInfoByMaster fill this org's manufacturing-info and wastage maps in
     * baseData. Nothing is loaded when the stock has no org.
     */
    private static void setBOMBaseData(List<DynamicObject> bomEntrys, OrderBaseData baseData,
                                       DynamicObject saveBomStock) {
        DynamicObject org = saveBomStock.getDynamicObject("org");
        if (org != null) {
            Long orgId = (Long) org.getPkValue();

            Map<Long, Object> orgMaterialMftInfoMap = baseData.getOrgMaterialMftInfoMap();
            Map<Long, Object> orgMasterWastMap = baseData.getOrgMasterWastMap();
            Map<Long, Set<Long>> orgMasterMap = new HashMap<>(16);
            Set<Long> supplyOrgIdSet = new HashSet<>(16);
            Set<Long> masterSet = new HashSet<>(16);
            for (DynamicObject bomEntry : bomEntrys) {
                DynamicObject master = bomEntry.getDynamicObject("entrymaterial").getDynamicObject("masterid");
                if (master != null) {
                    masterSet.add((Long) master.getPkValue());
                }
            }
            orgMasterMap.put(orgId, masterSet);

            CreateStockUtils.getInfoByMaster(orgId, orgMasterWastMap, orgMaterialMftInfoMap, orgMasterMap,
                    supplyOrgIdSet);
            baseData.setOrgMasterWastMap(orgMasterWastMap);
            baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);
        }
    }

    /**
     * Builds the message from the requesting org name for purchase order bills and from the
     * order's org otherwise, and always throws.
     */
    private static void throwException(StringBuilder materialName, DynamicObject orderEntry, DynamicObject order) {
        String orderName = order.getDataEntityType().getName();
        String mtfOrgName = "";
        if ("pm_om_purorderbill".equals(orderName)) {
            mtfOrgName = orderEntry.getDynamicObject("entryreqorg").getString("name");
        }
        else {
            mtfOrgName = order.getDynamicObject("org").getString("name");
        }
        throw new KDBizException(new ErrorCode("stock", String.format(
                ResManager.loadKDString("%1$s上不存在BOM分录中\"组件\"为%2$s可用的物料生产信息。", "CreateStockByBomUtils_0", "bd-mpdm-common"),
                mtfOrgName, materialName)));
    }

    /**
     * Wraps each entry in 【】 and separates entries with commas, for example ["A,x","B,y"] gives
     * 【A,x】,【B,y】; an empty list appends nothing.
     */
    private static void appendErrInfo(List<String> materialNameList, StringBuilder materialName) {
        if (!materialNameList.isEmpty()) {
            if (materialNameList.size() == 1) {
                materialName.append("【");
                materialName.append(materialNameList.get(0));
                materialName.append("】");
            }
            else if (materialNameList.size() > 1) {
                for (int i = 0; i < materialNameList.size(); i++) {
                    if (i == materialNameList.size() - 1) {
                        materialName.append("【");
                        materialName.append(materialNameList.get(i));
                        materialName.append("】");
                    }
                    else {
                        materialName.append("【");
                        materialName.append(materialNameList.get(i));
                        materialName.append("】");
                        materialName.append(",");
                    }
                }
            }
        }
    }

    /**
     * Builds the search filter object with keys id, num, time and type, using the default type
     * "D".
     */
    public static JSONObject getBomFilterJson(Long bomId, BigDecimal qty, Date expendbomtime) {
        JSONObject filterJson = getBomFilterJsonNew(bomId, qty, expendbomtime);
        filterJson.put("type", "D");
        return filterJson;
    }

    public static JSONObject getBomFilterJsonNew(Long bomId, BigDecimal qty, Date expendbomtime) {
        JSONObject filterJson = new JSONObject();
        filterJson.put("id", bomId);
        filterJson.put("num", qty);
        filterJson.put("time", expendbomtime);
        return filterJson;
    }

    /**
     * Same shape as getBomFilterJson with a caller-chosen type; this is what setQueryData sends,
     * paired with the matching getBomFilterStrType key.
     */
    public static JSONObject getBomFilterJsonType(Long bomId, BigDecimal qty, Date expendbomtime, String type) {
        JSONObject filterJson = getBomFilterJsonNew(bomId, qty, expendbomtime);
        filterJson.put("type", type);
        return filterJson;
    }

    /**
     * Maps "orderEntryId_oprparent_oprno" to the operation entry id in sfc_manftech, so 55, "10"
     * and "20" give the key "55_10_20". Only order entries of manufacturing orders with a process
     * route and process allocation enabled are queried.
     */
    public static Map<String, Long> getWorkPlanIDMap(List<DynamicObject> saveBomStocks, OrderBaseData baseData) {
        Set<Object> orderEntryIDSet = new HashSet<>(saveBomStocks.size());
        for (DynamicObject saveBomStock : saveBomStocks) {
            Long orderEntryId = getOrderEntryIdByStock(saveBomStock);
            DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
            DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
            String orderName = order.getDataEntityType().getName();
            if (!"pom_mftorder".equals(orderName) && !"om_mftorder".equals(orderName)) {
                continue;
            }
            DynamicObject transactproduct = saveBomStock.getDynamicObject("transactiontypeid");
            //取工序物料分配判断
            if (transactproduct != null && !transactproduct.getBoolean("isprocedure")) {
                continue;
            }
            Long processrouteId = orderEntry.get("processroute") != null
                    ? Long.parseLong(orderEntry.getDynamicObject("processroute").getPkValue().toString())
                    : 0L;
            if (processrouteId != 0L) {
                orderEntryIDSet.add(orderEntryId);
            }
        }

        Map<String, Long> workPlanMap = new HashMap<>(16);
        // With no qualifying order entry the empty map is returned and no query is run.
        if (orderEntryIDSet == null || orderEntryIDSet.size() < 1) {
            return workPlanMap;
        }
        QFilter qfilter = new QFilter("mftentryseq", "in", orderEntryIDSet);
        QFilter[] filters = new QFilter[]{qfilter};
        DataSet ds = QueryServiceHelper.queryDataSet("mmc-createstockbybomutils-querytech", "sfc_manftech",
                "mftentryseq.id,oprentryentity.id,oprentryentity.oprparent,oprentryentity.oprno", filters, "");

        // The dataset is closed in finally so it is released even if reading a row throws.
        try {
            while (ds.hasNext()) {
                Row arow = ds.next();
                Long id = arow.getLong("mftentryseq.id");
                String oprno = arow.getString("oprentryentity.oprno");
                String oprparent = arow.getString("oprentryentity.oprparent");
                workPlanMap.put(id + "_" + oprparent + "_" + oprno, arow.getLong("oprentryentity.id"));
            }
        }
        finally {
            if (ds != null) {
                ds.close();
            }
        }
        return workPlanMap;
    }

    /**
     * 生产订单领料单显示跳层行
     */
    public static boolean isShowJump(DynamicObject transactionType) {
        if (transactionType == null) {
            return false;
        }

        String stockmaterials = "";

        if (isWWTransactionType(transactionType)) {
            if (!transactionType.containsProperty("feedtype") || !transactionType.containsProperty("showjump")) {
                transactionType = BusinessDataServiceHelper.loadSingleFromCache(transactionType.getPkValue(),
                        transactionType.getDataEntityType().getName());
            }
            stockmaterials = transactionType.getString("feedtype");
        }
        else {
            if (!transactionType.containsProperty("stockmaterials") || !transactionType.containsProperty("showjump")) {
                transactionType = TransactionTypeQueryHelper.getDataCacheByID(transactionType.getPkValue());
            }
            stockmaterials = transactionType.getString("stockmaterials");
        }
        return transactionType.getBoolean("showjump") && "A".equals(stockmaterials);
    }

    /**
     * Compares the entity name ignoring case.
     */
    private static boolean isWWTransactionType(DynamicObject transactionType) {
        return "mpdm_transactout".equalsIgnoreCase(transactionType.getDataEntityType().getName());
    }

}
