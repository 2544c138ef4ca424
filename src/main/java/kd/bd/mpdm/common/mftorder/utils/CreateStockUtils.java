/*
 * Builds new component-list (stock) documents and refreshes existing ones for the order entries
 * being saved, and gathers the order entry ids whose stocks must be deleted. getStocks drives the
 * flow. getOrderBasedataMap loads existing stocks, qualifying order entries, per-org code rules
 * and parameters, and the order-to-stock field mapping into one OrderBaseData.
 * readDelOrderEntryIds and readStocks then decide, entry by entry, whether to create, update or
 * replace a stock, and expandStocks fills the child entries of new stocks by main product, BOM,
 * plan order, work card or inner-process rules. OrderBaseData is the state every step reads and
 * writes, so these steps depend on the order getStocks calls them in.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.CreateStockCardUtils;
import kd.bd.mpdm.common.mftorderbom.utils.InnerProStocksUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bd.mpdm.common.query.helper.WwTransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.ext.mmc.business.query.helper.OrgQueryHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 生成组件清单
 *
 */
public class CreateStockUtils {
    private static final Log logger = LogFactory.getLog(CreateStockUtils.class);
    /**
     * Field names used by updateStock: the replace-group field on the stock, and the purchase
     * order entry field it is copied from.
     */
    private static final String REPLACENO = "replaceno";
    private static final String BOMREPLACENONAME = "bomreplacenoname";
    /**
     * Flag on material production info that turns on quota control for a child entry. setPlanQty
     * and setMainQty read it null-safely, so a missing value means no quota control.
     */
    private static final String ISQUOTACONTROL = "isquotacontrol";
    /**
     * Stock header field holding the product's material master. It is read when main-product
     * stocks are grouped by org and when the product child entry is built.
     */
    private static final String PRODUCTMASTERID = "productmasterid";

    /**
     * The class only has static helpers and is never instantiated.
     */
    private CreateStockUtils() {

    }

    /**
     * "save" builds base data, marks stale stocks, creates or updates stocks and expands them.
     * "delete" only marks every order entry id of the orders for deletion. Any other operation
     * returns null.
     */
    public static OrderBaseData getStocks(List<DynamicObject> orderList, String operation, String stockname) {
        // The order entity name returned for this stock type picks the order's entry collection:
        // billentry for purchase orders, treeentryentity for the others.
        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
        OrderBaseData baseData = null;
        if ("save".equals(operation)) {
            long start = System.currentTimeMillis();
            baseData = getOrderBasedataMap(orderList, stockname);
            logger.info("获取组件清单相关基础数据耗时--------------" + (System.currentTimeMillis() - start));

            // These three calls depend on each other in this order. readDelOrderEntryIds needs the
            // stock map loaded above. readStocks fills saveStocks and numbers them. expandStocks
            // only works on saveStocks.
            readDelOrderEntryIds(baseData, orderList, orderName);
            readStocks(baseData, stockname);
            expandStocks(baseData, stockname);
        } else if ("delete".equals(operation)) {
            // Delete needs no lookups. A fresh OrderBaseData only carries the ids to delete and
            // has no stocks to save or update.
            baseData = new OrderBaseData();
            // 删除所有关联
            Set<Long> deleteOrderEntryIds = baseData.getDeleteOrderEntryIds();
            for (DynamicObject order : orderList) {
                DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection(getOrderEntryName(orderName));
                for (DynamicObject orderEntry : orderEntrys) {
                    // Unlike putOrderMap, this marks every entry, whatever its product type or
                    // line type. The cast assumes entry primary keys are Long.
                    deleteOrderEntryIds.add((Long) orderEntry.getPkValue());
                }
            }
        }

        return baseData;
    }

    /**
     * Sorts each newly created stock into one expansion route by its transaction type and its
     * order entry, then runs each route's expander. Updated stocks in updateStocks are not
     * expanded here.
     */
    private static void expandStocks(OrderBaseData baseData, String stockname) {
        List<DynamicObject> saveStocks = baseData.getSaveStocks();
        // With nothing new to expand, no base data is loaded, including the outsourcing
        // transaction map.
        if (saveStocks.isEmpty()) {
            return;
        }
        // The defaults serve manufacturing stocks: the transaction type field stockmaterials, the
        // value B for main-product expansion, and the entry field sourcebilltype for the source
        // bill.
        String srcbillentity = "sourcebilltype";
        String field = "stockmaterials";
        String bomField = "B";
        List<DynamicObject> saveMainStocks = new ArrayList<>(16);
        List<DynamicObject> saveBomStocks = new ArrayList<>(16);
        List<DynamicObject> savePlanStocks = new ArrayList<>(16);
        List<DynamicObject> saveGKStocks = new ArrayList<>(16);
        List<DynamicObject> saveInnerProStocks = new ArrayList<>(16);
        // Outsourcing component lists read feedtype, with E for main-product expansion. Their
        // transaction types come from the map putWWBaseData fills, and it must run before getTran
        // is called below.
        if ("om_componentlist".equals(stockname)) {
            field = "feedtype";
            bomField = "E";
            srcbillentity = "srcbillentity";
            putWWBaseData(saveStocks, baseData);
        }
        else if ("pom_mrostock".equals(stockname)) {
            field = "expandstock";
            bomField = "A";
        }
        for (DynamicObject saveStock : saveStocks) {
            DynamicObject tran = getTran(saveStock, stockname, baseData);
            if (tran == null) {
                // A stock whose transaction type cannot be resolved aborts the whole save with a
                // business exception.
                throw new KDBizException(new ErrorCode("PlanAutoGenerateStock",
                        ResManager.loadKDString("工单事务类型为空。", "CreateStockUtils_1", "bd-mpdm-common")));
            }
            if ("expandstock".equals(field)) {
                if ("A".equals(tran.getString(field))) {
                    saveGKStocks.add(saveStock);
                }
            } else {
                boolean isInnerProcess = false;
                // isinnerprocess exists only on some transaction type entities, so the property is
                // checked before it is read.
                if (tran.getDynamicObjectType().getProperties().containsKey("isinnerprocess")) {
                    isInnerProcess = tran.getBoolean("isinnerprocess");
                }
                if (isInnerProcess) {
                    saveInnerProStocks.add(saveStock);
                    continue;
                }
                DynamicObject orderEntryDym = null;
                // Finds the order entry whose id equals the stock's orderentryid by scanning the
                // map's values. When no entry matches, orderEntryDym stays null and the plan route
                // is ruled out.
                Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
                if (null != orderEntryMap) {
                    for (Map.Entry<Long, DynamicObject> entry : orderEntryMap.entrySet()) {
                        DynamicObject orderEntryDyn = entry.getValue();
                        if (null != orderEntryDyn) {
                            Long orderEntryId = orderEntryDyn.getLong("id");
                            Long orderEntryIdInStock = saveStock.getLong("orderentryid");
                            if (orderEntryId.equals(orderEntryIdInStock)) {
                                orderEntryDym = orderEntryDyn;
                                break;
                            }
                        }
                    }
                }
                String orderSrcbillentity = "";
                boolean materialspread = false;
                if (orderEntryDym != null) {
                    orderSrcbillentity = orderEntryDym.getString(srcbillentity);
                    materialspread = orderEntryDym.getBoolean("materialspread");
                }
                //按计划订单展开
                if (orderEntryDym != null && !materialspread && "mrp_planorder".equals(orderSrcbillentity)) {
                    savePlanStocks.add(saveStock);
                } else if ("A".equals(tran.getString(field))) {
                    saveBomStocks.add(saveStock);
                } else if (bomField.equals(tran.getString(field))) {
                    saveMainStocks.add(saveStock);
                }
            }
        }
        // This timer covers only the loading of main-product base data, which is logged before
        // expansion starts.
        long start = System.currentTimeMillis();
        if (!saveMainStocks.isEmpty()) {
            // Loads plan wastage formulas, production info and supply owners for the product
            // masters. expandMainStockentry reads them from baseData, so this must come first.
            getMainStocksBaseData(saveMainStocks, baseData);
            logger.info("获取组件清单相关基础数据耗时(主产品展开)--------------" + (System.currentTimeMillis() - start));
            expandMainStocks(saveMainStocks, baseData, stockname);
        }
        if (!saveBomStocks.isEmpty()) {
            logger.info("按BOM展开");
            CreateStockByBomUtils.expandBomStocks(saveBomStocks, baseData);
        }
        // Plan-order expansion applies to manufacturing (B) and outsourcing (E) stocks.
        // Maintenance stocks never reach savePlanStocks, because their branch above routes only to
        // work-card expansion.
        if (("B".equals(bomField) || "E".equals(bomField)) && !savePlanStocks.isEmpty()) {
            logger.info("按计划订单展开");
            // Pushes the plan orders to stock objects and loads their child base data into
            // baseData. expandPlanStocks then reads them through getPlanStockMap.
            putPlanStockMap(baseData, stockname);
            expandPlanStocks(savePlanStocks, baseData, stockname);
        }
        if (!saveGKStocks.isEmpty()) {
            logger.info("按工卡展开");
            CreateStockCardUtils.expandGKStocks(saveGKStocks, baseData, stockname);
        }
        if (!saveInnerProStocks.isEmpty()) {
            logger.info("内协加工组件清单");
            InnerProStocksUtils.expandGKStocks(saveInnerProStocks, baseData, stockname);
        }
    }

    /**
     * Copies child entries from the stocks pushed from plan orders into each plan stock. It then
     * marks step-quantity children and updates replacement parent pointers on all plan stocks.
     */
    private static void expandPlanStocks(List<DynamicObject> savePlanStocks, OrderBaseData baseData, String stockname) {
        Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
        for (DynamicObject savePlanStock : savePlanStocks) {
            Long orderEntryId = savePlanStock.getLong("orderentryid");
            // The condition below repeats the one in putPlanStockMap, so only entries whose plan
            // orders were pushed are expanded.
            DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
            // 排除物料分解
            if (!orderEntry.getBoolean("materialspread") && ("om_componentlist".equals(stockname) || "mrp_planorder"
                    .equals(orderEntry.getString("sourcebilltype")))) {
                expandPlanStockentry(savePlanStock, orderEntry, baseData, stockname);

            }
        }
        // setIsStep and updateRepPid run over every plan stock, including any skipped by the
        // condition above.
        setIsStep(savePlanStocks);
        MPDMMftGenStocksUtils.updateRepPid(savePlanStocks);
    }

    /**
     * Fills one plan stock's children from the stock pushed from its plan order. Each child is
     * then completed from its BOM entry or from production info, followed by supply owner,
     * backflush time and warehouse.
     */
    private static void expandPlanStockentry(DynamicObject savePlanStock, DynamicObject orderEntry,
            OrderBaseData baseData, String stockname) {
        Map<Long, DynamicObject> planStockMap = baseData.getPlanStockMap();
        logger.info("计划展开：");
        // The field naming the plan order on the order entry: sourceentryseq on manufacturing
        // orders, srcbillentryid on outsourcing orders. Its string value is parsed to the Long key
        // of planStockMap, which planToStock keys by sourcebillid.
        String srcbillentryidStr = "sourceentryseq";
        if ("om_componentlist".equals(stockname)) {
            srcbillentryidStr = "srcbillentryid";
        }
        String planBillId = orderEntry.getString(srcbillentryidStr);
        // With no plan id, the stock keeps whatever children it already has, and the loop below
        // works on those.
        if (planBillId != null && !planBillId.isEmpty()) {
            DynamicObject stock = planStockMap.get(Long.parseLong(planBillId));
            logger.info("计划展开组件清单单据体：");
            // The pushed stock's child collection and source bill id are set on the stock being
            // saved. Every later step in this method reads and changes savePlanStock's stockentry.
            savePlanStock.set("stockentry", stock.get("stockentry"));// 组件清单子单据体
            savePlanStock.set("sourcebillid", stock.get("sourcebillid"));// 计划订单id
        }

        DynamicObject mtfOrg = savePlanStock.getDynamicObject("org");
        Long orgId = (Long) mtfOrg.getPkValue();
        Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
        DynamicObjectCollection stockEntrys = savePlanStock.getDynamicObjectCollection("stockentry");
        // Validation runs before any child is changed, so one unusable material aborts the stock
        // with every bad material number listed together.
        checkMterialErr(baseData, stockEntrys, orgId);
        for (DynamicObject stockEntry : stockEntrys) {
            DynamicObject orgMaterialMftInfo = baseData.getOrgMaterialMftInfo(orgId,
                    (Long) stockEntry.getDynamicObject("materielmasterid").getPkValue());
            if (orgMaterialMftInfo == null) {
                continue;
            }
            // 按物料生产信息设置超领控制及可领、未领数量
            setPlanQty(stockEntry, orgMaterialMftInfo);
            // 提前保存供应组织
            DynamicObject supplyorgid = stockEntry.getDynamicObject("supplyorgid");
            if (stockEntry.getBoolean("isbomextend")) {// 通过BOM展开赋值
                DynamicObject bomEntry = bomEntryMap.get(stockEntry.getLong("bomentryid"));
                //提前保存子件辅助属性
                Object aux = stockEntry.get("childauxpropertyid");
                setStockEntryByBomInfo(stockEntry, bomEntry);
                // 恢复子件辅助属性
                stockEntry.set("childauxpropertyid", aux);
                // Children start as replacement members, with ratio 0 and pid 1. Only a BOM entry
                // that is not a replacement gets ratio 100 and pid 0. When the BOM entry is
                // missing from the map, the replacement defaults stay.
                stockEntry.set("useratio", 0);
                stockEntry.set("pid", 1L);
                if (bomEntry != null && !bomEntry.getBoolean("entryisreplace")) {
                    //更新下父指向
                    stockEntry.set("useratio", 100);
                    stockEntry.set("pid", 0L);
                }
                // sourcetype records how the child was filled: A for BOM, B for production info,
                // the same B that expandMainStocks sets on product children.
                stockEntry.set("sourcetype", "A");
            } else {// 通过物料生产信息展开赋值
                setStockEntryByMftInfo(stockEntry, orgMaterialMftInfo);
                stockEntry.set("supplymode", "bos_org");//物料生产信息类型为自有供应，所以供应模式改为组织
                stockEntry.set("sourcetype", "B");
            }
            // 恢复原供应组织
            if (supplyorgid != null) {
                stockEntry.set("supplyorgid", supplyorgid);
            }
            // 设置供应组织
            if ("bos_org".equals(stockEntry.get("supplymode"))) {
                DynamicObject orgfield = (DynamicObject) stockEntry.get("supplyorgid");
                if (orgfield != null) {
                    stockEntry.set("supplierid", baseData.getSupply((Long) orgfield.getPkValue()));
                }
            }
            Object backflushtime = null;
            DynamicObject tran = null;
            // Outsourcing orders keep the transaction type as an id, so it is loaded through the
            // cache helper. A failed lookup is only logged and leaves backflushtime null. Other
            // orders hold the transaction type object directly.
            if ("om_componentlist".equals(stockname)) {
                Long tranId = baseData.getOrderByEntryId((Long) orderEntry.getPkValue()).getLong("transactiontype");
                // 异常处理
                try {
                    tran = TransactionTypeQueryHelper.getDataCacheByID(tranId);
                } catch (Exception e) {
                    logger.info(e.getMessage());
                }
            }
            else {
                tran = baseData.getOrderByEntryId((Long) orderEntry.getPkValue()).getDynamicObject("transactiontype");
            }
            if (tran != null) {
                backflushtime = tran.get("backflushtime");
            }
            // 倒冲物料取事务类型的倒冲时点
            if ("B".equals(stockEntry.get("isbackflush"))) {
                stockEntry.set("backflushtime", backflushtime);
            } else {
                stockEntry.set("backflushtime", null);
            }

            // May replace the warehouse and location just set from BOM or production info with the
            // work center's, depending on the org parameter.
            setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, baseData);
        }
    }

    /**
     * Collects the number of each child material that has no production info for the org, or whose
     * info is disabled, or whose status is not C (case-insensitive). It throws one exception
     * listing them joined by commas, such as M01,M02. Children without a material are ignored.
     */
    public static void checkMterialErr(OrderBaseData baseData, DynamicObjectCollection stockEntrys, Long orgId) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject stockEntry : stockEntrys) {
            DynamicObject master = stockEntry.getDynamicObject("materielmasterid");
            if (master != null) {
                DynamicObject orgMaterialMftInfo = baseData.getOrgMaterialMftInfo(orgId,
                        (Long) master.getPkValue());
                if (orgMaterialMftInfo == null || !orgMaterialMftInfo.getBoolean("enable") || !"C"
                        .equalsIgnoreCase(orgMaterialMftInfo.getString("status"))) {
                    //多条件为真,编码1，编码2
                    if ("".equals(sb.toString())) {
                        sb.append(master.getString("number"));
                    } else {
                        sb.append(",");
                        sb.append(master.getString("number"));
                    }
                }
            }
        }
        if (!"".equals(sb.toString())) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("生成组件清单失败：不存在物料编码为%s可用的物料生产信息。", "CreateStockUtils_8", "bd-mpdm-common"),
                            sb.toString()));
        }
    }

    /**
     * Sets over-issue control from production info. With quota control, the upper qty is demand ×
     * (1 + high/100) and the lower qty is demand × (1 − low/100), with each percent divided to 4
     * decimals half-up. For example, demand 200, high 5 and low 2 give 210 and 196. Without quota
     * control both bounds equal demand.
     */
    private static void setPlanQty(DynamicObject stockEntry, DynamicObject orgMaterialMftInfo) {
        // A missing flag is treated as false, so such a child falls into the uncontrolled branch.
        boolean isquotacontrol = orgMaterialMftInfo.get(ISQUOTACONTROL) != null && orgMaterialMftInfo
                .getBoolean(ISQUOTACONTROL);
        if (isquotacontrol) {
            stockEntry.set("overissuecontrl", "B");
            stockEntry.set("issinhighlimit", orgMaterialMftInfo.get("issinhighlimit"));
            stockEntry.set("extraratioqty",
                    stockEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE.add(orgMaterialMftInfo
                            .getBigDecimal("issinhighlimit").divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP))));

            stockEntry.set("issinlowlimit", orgMaterialMftInfo.get("issinlowlimit"));
            stockEntry.set("lackraitioqty",
                    stockEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE.subtract(orgMaterialMftInfo
                            .getBigDecimal("issinlowlimit").divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP))));
        } else {
            stockEntry.set("overissuecontrl", "A");
            stockEntry.set("extraratioqty", stockEntry.get("demandqty"));
            stockEntry.set("lackraitioqty", stockEntry.get("demandqty"));
        }
        // 可领
        stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
        // 未领
        stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
    }

    /**
     * Outsourcing component lists store the transaction type id in transactiontypeid, resolved
     * here through the map that putWWBaseData fills. Other stock types hold the transaction type
     * object. Callers check the result for null.
     */
    public static DynamicObject getTran(DynamicObject saveStock, String stockname, OrderBaseData baseData) {

        if ("om_componentlist".equals(stockname)) {
            return baseData.getWwTranMapById(saveStock.get("transactiontypeid"));
        }
        else {
            return saveStock.getDynamicObject("transactiontypeid");
        }
    }

    /**
     * Sets isstep to true on each child whose BOM entry has quantity type C, and to false on all
     * others. The BOM entries of all children are fetched from the cache in one call.
     */
    public static void setIsStep(List<DynamicObject> saveBomStocks) {
        // 标记阶梯用量的子项
        Set<Long> bomEntryIdSet = new HashSet<>(16);
        for (DynamicObject saveBomStock : saveBomStocks) {
            DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection("stockentry");
            for (DynamicObject stockEntry : stockEntrys) {
                bomEntryIdSet.add(stockEntry.getLong("bomentryid"));
            }
        }
        // With no ids, or with no cached BOM entries, the flags are not touched at all, so
        // children keep their previous isstep values.
        if (bomEntryIdSet == null || bomEntryIdSet.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> bomentryMap = MsBomQueryHelper
                .getBomEntryFromCache(bomEntryIdSet);

        Map<Long, Boolean> stepMap = new HashMap<>(16);
        if (bomentryMap == null || bomentryMap.size() < 1) {
            return;
        }
        // stepMap is keyed by the BOM entry's own id, which is the value children hold in
        // bomentryid.
        for (Entry<Long, DynamicObject> entry : bomentryMap.entrySet()) {
            DynamicObject bomEntry = entry.getValue();
            if ("C".equals(bomEntry.getString("entryqtytype"))) {
                stepMap.put(bomEntry.getLong("id"), true);
            }
        }
        for (DynamicObject saveBomStock : saveBomStocks) {
            DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection("stockentry");
            for (DynamicObject stockEntry : stockEntrys) {
                if (stepMap != null && stepMap.containsKey(stockEntry.getLong("bomentryid"))) {
                    stockEntry.set("isstep", true);
                } else {
                    stockEntry.set("isstep", false);
                }
            }
        }
    }

    /**
     * Groups product masters by org, loads wastage formulas and production info per org, collects
     * the supply orgs, and resolves their owners. It installs new maps in baseData, so it must run
     * before putPlanStockMap, which adds to the maps it finds there.
     */
    private static void getMainStocksBaseData(List<DynamicObject> saveMainStocks, OrderBaseData baseData) {
        Set<Long> orgIdSet = new HashSet<>(16);
        // 物料基础资料id set
        Map<Long, Set<Long>> orgMasterMap = new HashMap<>(16);
        Set<Long> supplyOrgIdSet = new HashSet<>(16);
        for (DynamicObject saveMainStock : saveMainStocks) {
            DynamicObject org = saveMainStock.getDynamicObject("org");
            Long orgId = (Long) org.getPkValue();
            orgIdSet.add(orgId);
            // A set created here is put back into the map on every pass, so the first stock of an
            // org registers it.
            Set<Long> masterSet = orgMasterMap.get(orgId);
            if (masterSet == null) {
                masterSet = new HashSet<>(16);
            }
            masterSet.add((Long) saveMainStock.getDynamicObject(PRODUCTMASTERID).getPkValue());
            orgMasterMap.put(orgId, masterSet);
        }
        Map<Long, Object> orgMasterWastMap = new HashMap<>(orgIdSet.size());
        Map<Long, Object> orgMaterialMftInfoMap = new HashMap<>(orgIdSet.size());

        for (Long orgId : orgIdSet) {
            getInfoByMaster(orgId, orgMasterWastMap, orgMaterialMftInfoMap, orgMasterMap, supplyOrgIdSet);
        }
        Map<Long, Object> supplyMap = new HashMap<>(16);
        getSupplyMap(supplyMap, supplyOrgIdSet);
        baseData.setOrgMasterWastMap(orgMasterWastMap);
        baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);
        baseData.setSupplyMap(supplyMap);
    }

    /**
     * For one org, fetches material plan data and production info for that org's masters and
     * merges them into the per-org maps. An existing inner map is reused, so a later call for the
     * same org adds entries instead of replacing them. Supply orgs of the production info go into
     * supplyOrgIdSet for getSupplyMap.
     */
    public static void getInfoByMaster(Long orgId, Map<Long, Object> orgMasterWastMap,
            Map<Long, Object> orgMaterialMftInfoMap, Map<Long, Set<Long>> orgMasterMap, Set<Long> supplyOrgIdSet) {
        Set<Long> masterSet = orgMasterMap.get(orgId);
        Map<Object, DynamicObject> planMap = MaterialPlanQueryHelper.getDataCacheByMaterialSet(masterSet, orgId);
        // 物料ID
        Map<Long, String> masterWastagerateformulaMap = (Map<Long, String>) orgMasterWastMap.get(orgId);
        // The first call for an org creates its inner map. setPlanStockBaseData calls again with
        // the same outer maps and gets the merged result.
        if (masterWastagerateformulaMap == null) {
            masterWastagerateformulaMap = new HashMap<>(16);
        }
        for (Entry<Object, DynamicObject> loadMap : planMap.entrySet()) {
            DynamicObject load = loadMap.getValue();
            // Cache entries may hold null values; those masters simply get no formula.
            if (load == null) {
                continue;
            }
            // Keys come from the record's masterid field, not from the cache map key, so lookups
            // in getOrgMasterWast use master ids.
            masterWastagerateformulaMap.put((Long) load.getDynamicObject("masterid").getPkValue(),
                    load.getString("wastagerateformula"));
        }
        Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(masterSet, orgId);
        Map<Long, DynamicObject> materialMftInfoMap = (Map<Long, DynamicObject>) orgMaterialMftInfoMap.get(orgId);
        if (materialMftInfoMap == null) {
            materialMftInfoMap = new HashMap<>(16);
        }
        for (Entry<Object, DynamicObject> loadMap : mftMap.entrySet()) {
            DynamicObject load = loadMap.getValue();
            if (load == null) {
                continue;
            }
            // Production info is keyed by master id. getOrgMaterialMftInfo looks it up by org and
            // master.
            materialMftInfoMap.put((Long) load.getDynamicObject("masterid").getPkValue(), load);
            DynamicObject supply = load.getDynamicObject("supplyorgunitid");
            if (supply != null) {
                supplyOrgIdSet.add((Long) supply.getPkValue());
            }
        }
        // The inner maps are put back under the org in both cases, which registers them when they
        // were newly created.
        orgMasterWastMap.put(orgId, masterWastagerateformulaMap);
        orgMaterialMftInfoMap.put(orgId, materialMftInfoMap);
    }

    /**
     * Gives each main-product stock one new child entry that stands for the product itself, and
     * fills it through expandMainStockentry.
     */
    private static void expandMainStocks(List<DynamicObject> saveMainStocks, OrderBaseData baseData,
            String stockname) {
        ORM orm = ORM.create();
        Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
        for (DynamicObject saveMainStock : saveMainStocks) {
            DynamicObjectCollection stockEntrys = saveMainStock.getDynamicObjectCollection("stockentry");
            Long orderEntryId = saveMainStock.getLong("orderentryid");
            // The child entry type is named as the stock entity name plus ".stockentry".
            DynamicObject stockEntry = getNewDynamicObject(stockname + ".stockentry", orm);
            DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
            // The child is added before it is filled. If the production-info check fails, the
            // child stays in the stock with only the fields set before that check, plus sourcetype
            // B.
            stockEntrys.add(stockEntry);// 产品代入到组件清单分录
            expandMainStockentry(stockEntry, saveMainStock, orderEntry, baseData, stockname);
            stockEntry.set("sourcetype", "B");
        }
    }

    public static DynamicObject getNewDynamicObject(String name, ORM orm) {
        return orm.newDynamicObject(name);
    }

    /**
     * Fills the product child: demand date and aux property by order type, then production info
     * fields, supply owner, defaults, wastage formula, backflush time, quantities and warehouse.
     * Unusable production info records an error on the order and stops early instead of throwing.
     */
    private static void expandMainStockentry(DynamicObject stockEntry, DynamicObject saveMainStock,
            DynamicObject orderEntry, OrderBaseData baseData, String stockname) {
        DynamicObject mtfOrg = saveMainStock.getDynamicObject("org");
        Long orgId = (Long) mtfOrg.getPkValue();
        // 事务类型
        DynamicObject tran = getTran(saveMainStock, stockname, baseData);
        DynamicObject master = saveMainStock.getDynamicObject(PRODUCTMASTERID);
        // 计量单位
        DynamicObject entryunit = orderEntry.getDynamicObject("baseunit");
        Long masterId = (Long) master.getPkValue();

        // Outsourcing entries give deliverdate and auxpty directly. Other orders compute the
        // demand date from the plan start and end times and also copy the BOM version and lot.
        if ("om_componentlist".equals(stockname)) {
            stockEntry.set("demanddate", orderEntry.get("deliverdate"));
            stockEntry.set("childauxpropertyid", orderEntry.get("auxpty"));// 子项物料辅助属性
        } else {
            Date planbegintime = orderEntry.getDate("planbegintime");
            Date planendtime = orderEntry.getDate("planendtime");
            // 需求日期
            stockEntry.set("demanddate",
                    CreateStockByBomUtils.getDemandDate(mtfOrg, planbegintime, stockEntry, planendtime));
            if (orderEntry.getDynamicObject("bomid") == null) {
                stockEntry.set("bomreversion", null);
            } else {// 保存子单据体的BOM版本
                stockEntry.set("bomreversion", orderEntry.getDynamicObject("bomid").get("version"));
            }
            stockEntry.set("childauxpropertyid", orderEntry.get("auxproperty"));// 子项物料辅助属性
            stockEntry.set("lot", orderEntry.get("lot"));// 批号
        }
        stockEntry.set("batchno", orderEntry.get("batchno"));// 实际批号
        String orgMasterWast = baseData.getOrgMasterWast(orgId, masterId);
        // The test below matches checkMterialErr (enabled and status C), but a failure here goes
        // to setErr, so the remaining stocks are still expanded.
        DynamicObject orgMaterialMftInfo = baseData.getOrgMaterialMftInfo(orgId, masterId);
        // 无可用的物料生产信息时记录错误
        if (orgMaterialMftInfo == null || !orgMaterialMftInfo.getBoolean("enable") || !"C"
                .equalsIgnoreCase(orgMaterialMftInfo.getString("status"))) {
            Long orderEntryId = (Long) orderEntry.getPkValue();
            setErr(orderEntryId, baseData,
                    String.format(ResManager.loadKDString("不存在物料编码为%s可用的物料生产信息", "CreateStockUtils_7", "bd-mpdm-common"),
                            master.getString("number")));
            return;
        }
        boolean isconsiderloss = false;
        if (tran != null) {
            isconsiderloss = tran.getBoolean("isconsiderloss");// 用量含损耗
        }
        // Formula choice: the master's plan formula when one exists; otherwise B when the
        // transaction type counts loss; otherwise empty. For example, no plan formula and
        // isconsiderloss false give an empty formula.
        String wastagerateformula = "B";
        if (orgMasterWast != null) {
            wastagerateformula = orgMasterWast;
        } else if (!isconsiderloss) {
            // 无损耗率计算公式且用量不含损耗时不计算损耗
            wastagerateformula = "";
        }
        // Production info is applied first. The assignments after it override supply mode and
        // material, and the supplyorgid it writes is read for the owner.
        setStockEntryByMftInfo(stockEntry, orgMaterialMftInfo);
        stockEntry.set("entryconfiguredcode", orderEntry.get("configuredcode"));// 可选配置属性
        stockEntry.set("supplymode", "bos_org");
        stockEntry.set("materielmasterid", master);// 物料基础资料
        stockEntry.set("materialunitid", entryunit);// 计量单位
        DynamicObject orgfield = (DynamicObject) stockEntry.get("supplyorgid");// 供应组织
        if (orgfield != null) {
            stockEntry.set("supplierid", baseData.getSupply((Long) orgfield.getPkValue()));
        }
        // setMainQty reads useratio, numerator, denominator, scraprate and fixscrap from the
        // entry, so the defaults must be in place before it runs.
        setMainDefault(stockEntry);
        // setMainQty reads the wastage formula back from the entry, so it is written before
        // quantities are computed.
        stockEntry.set("wastagerateformula", wastagerateformula);// 损耗率计算公式
        Object backflushtime = null;
        if (tran != null) {
            backflushtime = tran.get("backflushtime");
        }
        // 倒冲物料取事务类型的倒冲时点
        if ("B".equals(orgMaterialMftInfo.get("isbackflush"))) {
            stockEntry.set("backflushtime", backflushtime);// 刷成本时点
        } else {
            stockEntry.set("backflushtime", null);// 刷成本时点
        }
        // 设置数量
        setMainQty(stockEntry, orderEntry, orgMaterialMftInfo, isconsiderloss);

        // 委外组件清单不按工作中心设置仓库
        if (!"om_componentlist".equals(stockname)) {
            setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, baseData);
        }
    }

    /**
     * Appends a message to the order's error text, keyed by order id and found through the entry
     * id. A second message for the same order is joined with a comma, giving "first,second".
     */
    private static void setErr(Long orderEntryId, OrderBaseData baseData, String format) {
        DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
        Map<Long, String> orderErrInfoMap = baseData.getOrderErrInfoMap();
        String err = orderErrInfoMap.get(order.getPkValue());
        if (err == null) {
            err = format;
        } else {
            err = String.format("%s,%s", err, format);
        }
        orderErrInfoMap.put((Long) order.getPkValue(), err);
        baseData.setOrderErrInfoMap(orderErrInfoMap);
    }

    /**
     * Defaults for the product line: full use ratio of 100%, numerator and denominator of 1,
     * quantity type A, and no fixed or rate scrap. It is marked as not expanded from a BOM.
     */
    private static void setMainDefault(DynamicObject stockEntry) {
        stockEntry.set("seq", 1);
        stockEntry.set("isbomextend", false); // 通过物料生产信息展开
        stockEntry.set("rework", true);// 可返工
        stockEntry.set("qtytype", "A");
        stockEntry.set("useratio", 100);// 使用比例
        stockEntry.set("qtynumerator", BigDecimal.ONE);// 分子
        stockEntry.set("qtydenominator", BigDecimal.ONE);// 分母
        stockEntry.set("fixscrap", BigDecimal.ZERO);// 固定损耗量
        stockEntry.set("scraprate", BigDecimal.ZERO);// 损耗率
    }

    /**
     * Computes standard and demand quantities of the product child from the order entry's base
     * quantity and from the ratio, numerator, denominator and scrap already on the child, at the
     * precision of the order's base unit. It then sets issue bounds and derived quantities as
     * setPlanQty does.
     */
    public static void setMainQty(DynamicObject stockEntry, DynamicObject orderEntry,
            DynamicObject orgMaterialMftInfo, boolean isconsiderloss) {
        DynamicObject entryunit = orderEntry.getDynamicObject("baseunit");
        String wastagerateformula = stockEntry.getString("wastagerateformula");// 损耗率计算公式
        int precision = MPDMMftGenStocksUtils.getPrecision(entryunit);
        String qtyType = stockEntry.getString("qtytype");
        // The percent becomes a fraction to 4 decimals, half-up; for example, 100 becomes 1.0000.
        BigDecimal useratio = stockEntry.getBigDecimal("useratio").divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
        BigDecimal qtynumerator = stockEntry.getBigDecimal("qtynumerator");
        BigDecimal qtydenominator = stockEntry.getBigDecimal("qtydenominator");
        BigDecimal baseqty = orderEntry.getBigDecimal("baseqty");
        BigDecimal standqty = MPDMMftGenStocksUtils
                .calculateStandQty(entryunit, qtyType, useratio, baseqty, qtynumerator, qtydenominator);
        BigDecimal scraprate = stockEntry.getBigDecimal("scraprate");
        BigDecimal fixscrap = stockEntry.getBigDecimal("fixscrap");
        BigDecimal demandQty = MPDMMftGenStocksUtils
                .calculateDemadQty(precision, isconsiderloss, standqty, scraprate, fixscrap, wastagerateformula);

        stockEntry.set("standqty", standqty);
        stockEntry.set("demandqty", demandQty);
        // Same null-safe read as setPlanQty. A missing flag means no quota control.
        Boolean isquotacontrol = orgMaterialMftInfo.get(ISQUOTACONTROL) != null && orgMaterialMftInfo
                .getBoolean(ISQUOTACONTROL);
        // Example: demand 50, high limit 10 and low limit 0 give an upper qty of 55 and a lower
        // qty of 50.
        if (isquotacontrol) {
            stockEntry.set("overissuecontrl", "B");
            stockEntry.set("issinhighlimit", orgMaterialMftInfo.get("issinhighlimit"));
            stockEntry.set("extraratioqty",
                    stockEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE.add(orgMaterialMftInfo
                            .getBigDecimal("issinhighlimit").divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP))));

            stockEntry.set("issinlowlimit", orgMaterialMftInfo.get("issinlowlimit"));
            stockEntry.set("lackraitioqty",
                    stockEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE.subtract(orgMaterialMftInfo
                            .getBigDecimal("issinlowlimit").divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP))));
        } else {
            stockEntry.set("overissuecontrl", "A");
            stockEntry.set("extraratioqty", stockEntry.get("demandqty"));
            stockEntry.set("lackraitioqty", stockEntry.get("demandqty"));
        }
        // 可领
        stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
        // 未领
        stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
    }

    /**
     * Copies issue, supply, warehouse, issue-out and backflush settings from production info onto
     * a child and stores the info itself as materialid. It overwrites supplyorgid, so callers that
     * keep an earlier supply org save it before the call and restore it after.
     */
    public static void setStockEntryByMftInfo(DynamicObject stockEntry,
            DynamicObject orgMaterialMftInfo) {
        stockEntry.set("materialid", orgMaterialMftInfo);// 物料生产信息
        stockEntry.set("iskeypart", orgMaterialMftInfo.get("iskeypart"));// 是否关键物料
        String issuemodestr = MPDMMftGenStocksUtils.getIssuemode(orgMaterialMftInfo.get("issuemode"));
        stockEntry.set("issuemode", issuemodestr);// 发料模式(车仓，工单)
        // The supply org may be null. Supply owner lookups afterwards skip a null org.
        stockEntry.set("supplyorgid", orgMaterialMftInfo.getDynamicObject("supplyorgunitid"));// 供应组织
        stockEntry.set("warehouseid", orgMaterialMftInfo.get("warehouse"));// 仓库
        stockEntry.set("location", orgMaterialMftInfo.get("location"));// 仓位
        stockEntry.set("isbulkmaterial", orgMaterialMftInfo.get("isbulkmaterial"));// 散料 isbulkmaterial
        stockEntry.set("isstockallot", orgMaterialMftInfo.get("isstockallot"));// 发料受分配控制
        stockEntry.set("isbackflush", orgMaterialMftInfo.get("isbackflush"));// 倒冲发料
        // 发料出库仓物料信息
        stockEntry.set("outorgunitid", orgMaterialMftInfo.get("outstorageunit"));// 发料仓库组织
        stockEntry.set("outwarehouseid", orgMaterialMftInfo.get("outwarehouse"));// 发料仓库
        stockEntry.set("outlocation", orgMaterialMftInfo.get("outwarelocation"));// 发料仓位
        // Process fields exist only on some stock entry types. When they exist, the child is
        // placed on process 1, operation 10.
        DataEntityPropertyCollection properties = stockEntry.getDataEntityType().getProperties();
        if (properties.containsKey("processseq")) {
            stockEntry.set("processseq", "1");// 工序
            stockEntry.set("oprno", "10");// 工序号
        }
    }

    /**
     * Copies the same kinds of settings from a BOM entry, plus supply mode, aux property and
     * operation number. A null BOM entry is only logged and leaves the child unchanged.
     */
    public static void setStockEntryByBomInfo(DynamicObject stockEntry, DynamicObject bomEntry) {
        if (bomEntry == null) {
            logger.info("bom分录id对应的bom为空，" + stockEntry.getLong("bomentryid"));
            return;
        }
        stockEntry.set("iskeypart", bomEntry.get("entryiskey"));
        String issuemodestr = MPDMMftGenStocksUtils.getIssuemode(bomEntry.get("entryissuemode"));
        stockEntry.set("issuemode", issuemodestr);// 发料模式(车仓，工单)
        // Overwrites supplyorgid just like setStockEntryByMftInfo, so expandPlanStockentry
        // restores the earlier value after this call.
        stockEntry.set("supplyorgid", bomEntry.getDynamicObject("entrysupplyorg"));
        stockEntry.set("isbulkmaterial", bomEntry.get("entryisbulkmaterial"));
        stockEntry.set("isstockallot", bomEntry.get("entryisstockalloc"));
        stockEntry.set("isbackflush", bomEntry.get("entryisbackflush"));
        stockEntry.set("warehouseid", bomEntry.get("entrywarehouse"));// 仓库
        stockEntry.set("location", bomEntry.get("entrylocation"));// 仓位
        stockEntry.set("outorgunitid", bomEntry.get("entryoutorg"));
        stockEntry.set("outwarehouseid", bomEntry.get("entryoutwarehouse"));
        stockEntry.set("outlocation", bomEntry.get("entryoutlocation"));
        stockEntry.set("supplymode", bomEntry.get("entryownertype"));// 供应方式（组织、供应商）
        stockEntry.set("childauxpropertyid", bomEntry.get("entryauxproperty"));// 辅助属性
        stockEntry.set("oprno", bomEntry.get("entryoperationnumber"));// 工序号
        DataEntityPropertyCollection properties = stockEntry.getDataEntityType().getProperties();
        if (properties.containsKey("processseq")) {
            stockEntry.set("processseq", bomEntry.get("entryprocessseq"));// 工序
        }
    }

    /**
     * Loads what the save path needs into one OrderBaseData: existing stocks by order entry,
     * orders and qualifying entries, per-org code rules and warehouse parameter, the field mapping
     * for this order and stock pair, the default bill type, the current user and the current time.
     */
    public static OrderBaseData getOrderBasedataMap(List<DynamicObject> orderList, String stockname) {
        OrderBaseData baseData = new OrderBaseData();
        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
        // stocklist
        List<String> orderIdList = new ArrayList<>(orderList.size());
        for (DynamicObject order : orderList) {
            // Order ids are passed as strings to match orderid, which createHeadOfStockInfo also
            // stores as a string.
            orderIdList.add(order.getPkValue().toString());
        }
        putStockMap(orderIdList, baseData, stockname);
        // orderMap
        putOrderMap(orderList, baseData, stockname);
        // CodeRule
        putStockCodeMap(orderList, baseData, stockname);

        // The mapping is chosen by order and stock entity names and loaded from cache. When none
        // is found, createHeadOfStockInfo skips mapped fields.
        QFilter orderfilter = new QFilter("order", "=", orderName);
        QFilter stockfilter = new QFilter("stock", "=", stockname);

        DynamicObject ordertostockDym = BusinessDataServiceHelper
                .loadSingleFromCache("mpdm_ordertostock",
                        "otsentry,otsentry.entityname,otsentryentity,otsentryentity.orderident,otsentryentity.stockident",
                        new QFilter[] { orderfilter, stockfilter });

        baseData.setOrdertostockDym(ordertostockDym);
        baseData.setBilltype(MPDMMftGenStocksUtils.getDefalutBillType(stockname));
        // User and time are captured once, so every stock created or updated in this save shares
        // the same creator, modifier and timestamps.
        baseData.setUser(UserServiceHelper.getCurrentUser("id"));
        baseData.setNowDate(TimeServiceHelper.now());
        return baseData;
    }

    /**
     * Gathers plan order ids from every entry in the order entry map, not only from plan stocks.
     * It takes entries that are not material-spread and are either plan-sourced or belong to
     * outsourcing. It pushes them to stocks in one conversion and loads base data for the result.
     */
    private static void putPlanStockMap(OrderBaseData baseData, String stockname) {
        Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
        // 计划订单id
        Set<Long> planIdList = new HashSet<>(16);
        // The same entry condition appears in expandPlanStocks, so the ids collected here cover
        // every plan stock that method expands.
        for (Entry<Long, DynamicObject> orderEntryItem : orderEntryMap.entrySet()) {
            DynamicObject orderEntry = orderEntryItem.getValue();
            if (!orderEntry.getBoolean("materialspread") && ("om_componentlist".equals(stockname) || "mrp_planorder"
                    .equals(orderEntry.getString("sourcebilltype")))) {
                String srcbillentryidStr = "sourceentryseq";
                if ("om_componentlist".equals(stockname)) {
                    srcbillentryidStr = "srcbillentryid";
                }
                String planBillId = orderEntry.getString(srcbillentryidStr);
                if (planBillId != null && !planBillId.isEmpty()) {
                    // The set removes duplicates, so an id shared by several entries is pushed
                    // once and its stock is reused through planStockMap.
                    planIdList.add(Long.parseLong(planBillId));
                }

            }
        }
        // With no ids, nothing is pushed and planStockMap is left as it was.
        if (!planIdList.isEmpty()) {
            Map<Long, DynamicObject> planStockMap = planToStock(planIdList, stockname);
            baseData.setPlanStockMap(planStockMap);
            setPlanStockBaseData(baseData);
        }
    }

    /**
     * Collects masters and BOM entry ids from every child of the pushed stocks, grouped by org. It
     * merges their plan and production info into the maps already in baseData, adds the new supply
     * owners and caches the BOM entries.
     */
    private static void setPlanStockBaseData(OrderBaseData baseData) {
        Map<Long, DynamicObject> planStockMap = baseData.getPlanStockMap();
        Set<Long> orgIdSet = new HashSet<>(16);
        // 物料基础资料id set
        Map<Long, Set<Long>> orgMasterMap = new HashMap<>(16);
        Set<Long> supplyOrgIdSet = new HashSet<>(16);
        Set<Long> bomEntryIdSet = new HashSet<>(16);
        for (Entry<Long, DynamicObject> planStockItem : planStockMap.entrySet()) {
            DynamicObject stock = planStockItem.getValue();
            DynamicObject org = stock.getDynamicObject("org");
            Long orgId = (Long) org.getPkValue();
            orgIdSet.add(orgId);
            Set<Long> masterSet = orgMasterMap.get(orgId);
            if (masterSet == null) {
                masterSet = new HashSet<>(16);
            }
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                DynamicObject proMaster = stockEntry.getDynamicObject("materielmasterid");
                masterSet.add((Long) proMaster.getPkValue());
                bomEntryIdSet.add(stockEntry.getLong("bomentryid"));
            }
            orgMasterMap.put(orgId, masterSet);
        }

        // These are the maps getMainStocksBaseData may have installed. Passing them to
        // getInfoByMaster adds to them, so main-product data survives.
        Map<Long, Object> orgMasterWastMap = baseData.getOrgMasterWastMap();
        Map<Long, Object> orgMaterialMftInfoMap = baseData.getOrgMaterialMftInfoMap();
        for (Long orgId : orgIdSet) {
            getInfoByMaster(orgId, orgMasterWastMap, orgMaterialMftInfoMap, orgMasterMap, supplyOrgIdSet);
        }
        Map<Long, Object> supplyMap = baseData.getSupplyMap();
        getSupplyMap(supplyMap, supplyOrgIdSet);
        // Replaces baseData's BOM entry map with entries for the pushed stocks' children.
        // expandPlanStockentry reads it for BOM-expanded children.
        setBomEntryMapById(bomEntryIdSet, baseData);
        baseData.setOrgMasterWastMap(orgMasterWastMap);
        baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);
        baseData.setSupplyMap(supplyMap);
    }

    /**
     * For each supply org, takes its owners from getOwners, appends the org itself when its
     * fisaccounting flag is true, and stores the first owner. For example, owners [] with the flag
     * set stores the org's own id, and owners [200] stores 200 either way.
     */
    public static void getSupplyMap(Map<Long, Object> supplyMap, Set<Long> supplyOrgIdSet) {
        if (!supplyOrgIdSet.isEmpty()) {
            Map<Object, DynamicObject> loadFromCache = OrgQueryHelper.getOrgBySet(supplyOrgIdSet);

            for (Long supplyOrgId : supplyOrgIdSet) {
                List<Object> owners = MPDMMftGenStocksUtils.getOwners(supplyOrgId);
                DynamicObject supplyOrg = loadFromCache.get(supplyOrgId);
                // Orgs are fetched in one call before the loop, and each org is looked up by id.
                if ((Boolean) supplyOrg.get("fisaccounting")) {
                    owners.add(supplyOrg.getPkValue());
                }
                if (!owners.isEmpty()) {
                    // An org with no owner gets no entry, so its supplierid lookup later finds
                    // nothing.
                    supplyMap.put(supplyOrgId, owners.get(0));
                }
            }
        }
    }

    /**
     * 根据bomentryid获取bom子项数据(缓存)
     */
    public static void setBomEntryMapById(Set<Long> bomEntryIdSet, OrderBaseData baseData) {
        // The whole BOM entry map in baseData is replaced, not merged.
        baseData.setBomEntryMap(MsBomQueryHelper.getBomEntryFromCache(bomEntryIdSet));
    }

    /**
     * Pushes the plan orders to the stock entity through the conversion service, with rights on
     * and a conversion report. It returns the resulting stocks keyed by sourcebillid. A failed
     * push throws with the service's error text.
     */
    private static Map<Long, DynamicObject> planToStock(Set<Long> planIdList, String stockname) {
        Map<Long, DynamicObject> planStockMap = new HashMap<>(1);
        String orderName = "mrp_planorder";
        PushArgs pushArgs = new PushArgs();
        pushArgs.setTargetEntityNumber(stockname);

        pushArgs.setHasRight(true);// 权限
        pushArgs.setRuleId("1361593636919432192");// 转换规则
        pushArgs.setBuildConvReport(true);
        // The rule id set above serves every other stock type. om_mftstock and om_componentlist
        // each use their own.
        if (stockname.equals("om_mftstock")) {
            pushArgs.setRuleId("1365917676513389568");
        }
        else if (StringUtils.equals("om_componentlist", stockname)) {
            pushArgs.setRuleId("1513758473144307712");
        }
        pushArgs.setSourceEntityNumber(orderName);
        // 构造需要下推的目标单据
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        // 待下推的计划订单
        for (Long planId : planIdList) {
            ListSelectedRow srcBill = new ListSelectedRow(planId);
            needPushRows.add(srcBill);
        }
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(stockname);
        // The push result is checked before any target is loaded, so a failed push produces no
        // stocks.
        if (!pushResult.isSuccess()) {
            logger.info("计划订单下推组件清单单失败:" + MPDMMftGenStocksUtils.getErrByRes(pushResult));
            throw new KDBizException(
                    new ErrorCode("PlanAutoGenerateStock", MPDMMftGenStocksUtils.getErrByRes(pushResult)));
        }
        // Targets are loaded against the stock entity's metadata, with references resolved by
        // BusinessDataReader.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                targetMainType);
        for (DynamicObject targetBillObj : targetBillObjs) {
            // Keyed by sourcebillid. If two targets share a source id, the later one replaces the
            // earlier.
            planStockMap.put(targetBillObj.getLong("sourcebillid"), targetBillObj);
        }
        return planStockMap;
    }

    /**
     * Collects the transaction type ids of the outsourcing stocks and caches their outsourcing
     * transaction types in baseData for getTran.
     */
    private static void putWWBaseData(List<DynamicObject> stocks, OrderBaseData baseData) {
        // 事务类型id
        Set<Object> tranList = new HashSet<>(stocks.size());
        for (DynamicObject stock : stocks) {
            Object tranObj = stock.get("transactiontypeid");
            // transactiontypeid may hold either a reference object or a raw id. Both are reduced
            // to the id.
            Object tranId = tranObj instanceof DynamicObject ? ((DynamicObject) tranObj).getPkValue() :
                    tranObj;
            tranList.add(tranId);
        }
        Map<Object, DynamicObject> wwtran = WwTransactionTypeQueryHelper.getDataCacheBySet(tranList);
        baseData.setWwTranMap(wwtran);
    }

    /**
     * For each distinct org of the orders, fetches the stock code rule and the org's
     * fwarehousesource parameter, keyed by org id string. setStockEntryWarehouse reads the
     * parameter with the same string key.
     */
    public static void putStockCodeMap(List<DynamicObject> orderList, OrderBaseData baseData, String stockname) {
        Set<String> orgIdSet = new HashSet<>(16);
        for (DynamicObject order : orderList) {
            DynamicObject org = order.getDynamicObject("org");
            orgIdSet.add(org.getPkValue().toString());
        }
        ORM orm = ORM.create();

        // An empty stock object of this type is passed to the code rule lookup, since the rule is
        // fetched per org before any stock exists.
        DynamicObject orderStock = orm.newDynamicObject(stockname);

        Map<String, CodeRuleInfo> codeRuleInfoMap = new HashMap<>(orgIdSet.size());
        Map<String, Object> warehouseOrgMap = new HashMap<>(orgIdSet.size());
        for (String orgId : orgIdSet) {
            // The rule and the parameter are fetched once per org, however many orders share that
            // org.
            CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(stockname, orderStock, orgId);
            codeRuleInfoMap.put(orgId, codeRuleInfo);
            Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils
                    .getPmAppParameterMap(Long.parseLong(orgId));
            Object warehousesource = pmAppParameterMap.get("fwarehousesource");
            // 获取生产对象仓库取数顺序
            warehouseOrgMap.put(orgId, warehousesource);
        }
        baseData.setCodeRuleInfoMap(codeRuleInfoMap);
        baseData.setWarehouseOrgMap(warehouseOrgMap);
    }

    /**
     * Indexes qualifying order entries by entry id and maps each to its order. readStocks iterates
     * orderEntryList, so only these entries get stocks.
     */
    public static void putOrderMap(List<DynamicObject> orderList, OrderBaseData baseData, String stockname) {
        Map<Long, DynamicObject> orderMap = new HashMap<>(16);
        Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
        List<Long> orderEntryList = new ArrayList<>(16);
        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
        String orderEntryName = getOrderEntryName(orderName);
        for (DynamicObject order : orderList) {
            DynamicObjectCollection entrys = order.getDynamicObjectCollection(orderEntryName);
            if (entrys != null) {
                for (DynamicObject entry : entrys) {
                    // Purchase order entries qualify when their line type has storage set. Entries
                    // of other orders qualify only with producttype C.
                    if (!"pm_om_purorderbill".equals(orderName)) {
                        String producttype = entry.getString("producttype");
                        if (!StringUtils.equals("C", producttype)) {
                            continue;
                        }
                    }
                    else {
                        DynamicObject linetype = entry.getDynamicObject("linetype");
                        if (!linetype.getBoolean("storage")) {
                            continue;
                        }
                    }
                    // 获取成品分录id和主单据对应关系
                    Long pkValue = (Long) entry.getPkValue();
                    orderMap.put(pkValue, order);
                    // 获取成品分录
                    orderEntryMap.put(pkValue, entry);
                    // 成品分录id
                    orderEntryList.add(pkValue);
                }
            }
        }
        baseData.setOrderMap(orderMap);
        baseData.setOrderEntryMap(orderEntryMap);
        baseData.setOrderEntryList(orderEntryList);
    }

    /**
     * Purchase orders keep their lines in billentry. Every other order type uses treeentryentity.
     */
    static String getOrderEntryName(String orderName) {
        String entryName = "treeentryentity";
        if ("pm_om_purorderbill".equals(orderName)) {
            entryName = "billentry";
        }
        return entryName;
    }

    /**
     * Loads all existing stocks of the orders and keys them by the id of their order entry. Stocks
     * without an order entry are left out.
     */
    public static void putStockMap(List<String> orderIdList, OrderBaseData baseData, String stockname) {
        Map<Long, DynamicObject> stockMap = new HashMap<>(16);
        DynamicObject[] stocks = BusinessDataServiceHelper
                .load(stockname, MPDMMftGenStocksUtils
                        .selectStockProperties(EntityNameUtils.getEntityName(1, 0, stockname)),
                        new QFilter[] { new QFilter("orderid", "in", orderIdList) });
        for (DynamicObject stock : stocks) {
            DynamicObject orderEntryF7 = stock.getDynamicObject("orderentryid");
            if (orderEntryF7 != null) {
                // If two stocks point to the same order entry, the one loaded last replaces the
                // earlier one in the map.
                stockMap.put((Long) orderEntryF7.getPkValue(), stock);
            }
        }
        baseData.setStockMap(stockMap);
    }

    /**
     * Decides per qualifying order entry. With no stock, a new one is created. When isUpdateStock
     * holds, the stock is updated in place. Otherwise the entry id is marked for deletion and a
     * new stock replaces it in stockMap. Finally, all new stocks get bill numbers in one batch.
     */
    private static void readStocks(OrderBaseData baseData, String stockname) {
        ORM orm = ORM.create();
        // 取数据
        List<Long> orderEntryIdList = baseData.getOrderEntryList();
        Map<Long, DynamicObject> stockMap = baseData.getStockMap();
        Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
        Map<Long, DynamicObject> orderMap = baseData.getOrderMap();
        List<DynamicObject> saveStocks = baseData.getSaveStocks();
        List<DynamicObject> updateStocks = baseData.getUpdateStocks();
        Set<Long> deleteOrderEntryIds = baseData.getDeleteOrderEntryIds();
        for (Long orderEntryId : orderEntryIdList) {
            DynamicObject stock = stockMap.get(orderEntryId);
            DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
            if (stock == null) {// 组件清单不存在新增
                DynamicObject orderStock = getNewDynamicObject(stockname, orm);
                createHeadOfStockInfo(orderMap.get(orderEntryId), orderEntry, orderStock, baseData);
                stockMap.put(orderEntryId, orderStock);
                saveStocks.add(orderStock);
            } else {// 组件清单存在，看是否需要更新
                // For example, when an entry's BOM changed from one id to another, isUpdateStock
                // is false, the old stock is deleted through the entry id and a fresh stock is
                // built and expanded.
                if (isUpdateStock(stock, orderEntry, stockname)) {
                    updateStock(orderMap.get(orderEntryId), orderEntry, stock, baseData);
                    updateStocks.add(stock);
                } else {
                    // 删除存在的生产订单id
                    deleteOrderEntryIds.add(orderEntryId);
                    // The replacement is created from scratch like a brand-new stock, so it goes
                    // through expansion in expandStocks.
                    DynamicObject orderStock = getNewDynamicObject(stockname, orm);
                    createHeadOfStockInfo(orderMap.get(orderEntryId), orderEntry, orderStock, baseData);
                    stockMap.put(orderEntryId, orderStock);
                    saveStocks.add(orderStock);
                }
            }
        }
        // 组件清单编码
        batchSetBillNumber(baseData, stockname);
    }

    /**
     * Refreshes header fields from the order and entry, copies the fields specific to each order
     * type, and refreshes the product child when the transaction type says so. It then hands on
     * whether the work center and the base quantity changed.
     */
    private static void updateStock(DynamicObject order, DynamicObject orderEntry,
            DynamicObject stock, OrderBaseData baseData) {
        if (order == null || orderEntry == null || stock == null) {
            return;
        }
        stock.set("modifytime", baseData.getNowDate());
        stock.set("modifier", baseData.getUser());
        stock.set("qty", orderEntry.get("qty"));
        stock.set("unitid", orderEntry.get("unit"));
        BigDecimal baseqty = orderEntry.getBigDecimal("baseqty");
        // The old base quantity is read before it is overwritten, for the change check below.
        BigDecimal oldQty = stock.getBigDecimal("baseqty");
        stock.set("baseqty", baseqty);
        stock.set("baseunitid", orderEntry.get("baseunit"));
        stock.set("orderno", order.get("billno"));
        stock.set("configuredcode", orderEntry.get("configuredcode"));
        stock.set("tracknumber", orderEntry.get("tracknumber"));

        // The order's entity name picks one branch below. Orders of any other type only get the
        // common fields.
        String orderName = order.getDataEntityType().getName();
        // 生产组织
        DynamicObject mtfOrg = null;
        // 事务类型
        DynamicObject transactiontype = stock.getDynamicObject("transactiontypeid");
        String feedtype = "";
        Boolean sameWorkCenter = false;
        // 采购
        if ("pm_om_purorderbill".equals(orderName)) {
            stock.set(REPLACENO, orderEntry.get(BOMREPLACENONAME));// 替代组别
            stock.set("auxproperty", orderEntry.get("auxpty"));// 辅助属性
            stock.set("billauxqty", orderEntry.get("auxqty"));// 订单辅助属性数量
            stock.set("billauxunit", orderEntry.get("auxunit"));// 订单辅助属性单位
            stock.set("supplier", order.get("supplier"));// 供应商
            // For purchase orders the product child is refreshed only when feedtype is E, the same
            // value expandStocks routes to main-product expansion for this order type.
            feedtype = transactiontype.getString("feedtype");
            if ("E".equals(feedtype)) {
                updateStockEntry(orderEntry, stock, orderName);// 辅助属性，批号，批次号
            }
        }
        // 生产和委外
        else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
            stock.set(REPLACENO, orderEntry.get(REPLACENO));// 替代组别
            if ("om_mftorder".equals(orderName)) {
                stock.set("planpreparetime", orderEntry.get("planpreparetime"));// 计划准备期
            }
            stock.set("auxproperty", orderEntry.get("auxproperty"));// 辅助属性
            stock.set("billauxqty", orderEntry.get("auxptyqty"));// 订单辅助属性数量
            stock.set("billauxunit", orderEntry.get("auxptyunit"));// 订单辅助属性单位
            stock.set("mftdeptorgid", orderEntry.get("producedept"));// 生产部门
            mtfOrg = order.getDynamicObject("org");
            // 辅助属性，批号，批次号
            feedtype = transactiontype.getString("stockmaterials");
            // For manufacturing and outsourcing orders, stockmaterials B is the main-product
            // value, so only stocks whose children came from the product get refreshed.
            if ("B".equals(feedtype)) {
                updateStockEntry(orderEntry, stock, orderName);// 辅助属性，批号，批次号
            }
            // The old work center comes from the order entry reference stored on the stock, and
            // the new one comes from the incoming entry.
            DynamicObject orderEntryF7 = stock.getDynamicObject("orderentryid");
            DynamicObject oldWorkCenter = orderEntryF7.getDynamicObject("workcenter");
            DynamicObject newWorkCenter = orderEntry.getDynamicObject("workcenter");
            // The ternary mixes long and Long, so both sides unbox and are compared by value. A
            // missing work center counts as 0, so two missing centers compare equal and
            // sameWorkCenter becomes true.
            sameWorkCenter = (oldWorkCenter == null ? 0L : ((Long) oldWorkCenter
                    .getPkValue())) == (newWorkCenter == null ? 0L : ((Long) newWorkCenter.getPkValue()));
        }
        // 维修
        else if ("pom_mroorder".equals(orderName)) {
            stock.set("customer", orderEntry.get("customer"));// 客户
            stock.set("workcard", orderEntry.get("workcard"));// 工卡
            stock.set("project", orderEntry.get("project")); // 项目
        }
        // compareTo ignores scale, so base quantities of 10 and 10.00 count as unchanged and no
        // quantities are recomputed.
        Boolean isQtyChange = true;
        // 订单基本数量未变化时不重新计算数量
        if (oldQty.compareTo(baseqty) == 0) {
            isQtyChange = false;
        }

        updateStockEntrys(stock, orderEntry, orderName, sameWorkCenter, mtfOrg, baseData, isQtyChange);
    }

    /**
     * For each child: re-picks the warehouse when the work center changed on a manufacturing or
     * outsourcing stock, recomputes step-quantity children when the base quantity changed, and
     * refreshes the demand date. If the quantity changed, all quantities are then recomputed from
     * the transaction type.
     */
    private static void updateStockEntrys(DynamicObject stock, DynamicObject orderEntry, String orderName,
            Boolean sameWorkCenter, DynamicObject mtfOrg, OrderBaseData baseData, Boolean isQtyChange) {
        DynamicObject transactiontype = stock.getDynamicObject("transactiontypeid");

        DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
        // BOM ids are gathered only for purchase orders, the only type whose demand date uses BOM
        // lead time. For the others the lead-time map stays empty.
        Set<Long> bomentryIDSet = new HashSet<>(stockEntrys.size());
        for (DynamicObject stockEntry : stockEntrys) {
            if ("pm_om_purorderbill".equals(orderName)) {
                bomentryIDSet.add(stockEntry.getLong("bomentryid"));
            }
        }
        // One query fetches all lead times before the loop, so there is no query per child.
        Map<Long, BigDecimal> bomLeadTimeMap = getBomEntryLeadTimeMap(bomentryIDSet);
        for (DynamicObject stockEntry : stockEntrys) {
            // Warehouses are refreshed only while the stock's billstatus is A, the status
            // createHeadOfStockInfo gives new stocks.
            if (!sameWorkCenter && ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) && "A"
                    .equals(stock.getString("billstatus"))) {
                setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, baseData);
            }
            // 订单基本数量不一致，重新计算基本数量
            if (isQtyChange) {
                if (stockEntry.getBoolean("isstep")) {
                    MPDMMftGenStocksUtils.setQtyByType(stockEntry, stock, orderEntry);
                }
            }
            // 子分录更新需求日期
            if ("pm_om_purorderbill".equals(orderName)) {
                // The demand date is the delivery date plus the BOM lead time in days. For
                // example, lead time 3 moves the date three days later.
                stockEntry.set("demanddate", getLeadTimeByBomEntryId(stockEntry, orderEntry, bomLeadTimeMap));
            }
            else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
                stockEntry.set("demanddate",
                        CreateStockByBomUtils.getDemandDate(mtfOrg, orderEntry.getDate("planbegintime"), stockEntry,
                                orderEntry.getDate("planendtime")));
            }
        }
        // 根据事务类型字段重新计算
        if (isQtyChange) {
            // Runs after the loop, so step children that setQtyByType handled above are
            // recalculated again here with the rest.
            changeStockQtyByOrder(stock, orderEntry, transactiontype, orderName);
        }
    }

    /**
     * bom子项获取采购订单需求时间
     */
    private static Calendar getLeadTimeByBomEntryId(DynamicObject stockEntry, DynamicObject orderEntry) {
        Object bomentryid = stockEntry.get("bomentryid");
        Calendar c = Calendar.getInstance();
        c.setTime(orderEntry.getDate("deliverdate"));
        BigDecimal leadtime = BigDecimal.ZERO;
        if (Objects.nonNull(bomentryid)) {
            QFilter[] qfilters = { new QFilter("entry.id", "=", bomentryid) };
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryBomEntry", "pdm_mftbom",
                    "entry.id,entry.entryleadtime", qfilters, null)) {
                if (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    leadtime = next.getBigDecimal("entry.entryleadtime");

                }
            }
        }
        c.add(Calendar.DATE, leadtime.intValue());
        return c;
    }

    /**
     * bom子项获取采购订单需求时间
     */
    private static Date getLeadTimeByBomEntryId(DynamicObject stockEntry, DynamicObject orderEntry, Map<Long, BigDecimal> bomLeadTimeMap) {
        Object bomentryid = stockEntry.get("bomentryid");
        BigDecimal leadtime = BigDecimal.ZERO;
        if (bomLeadTimeMap != null && bomLeadTimeMap.containsKey(bomentryid)) {
            leadtime = bomLeadTimeMap.get(bomentryid);
        }
        // intValue drops fractions, so 2.9 adds 2 days and 0.5 adds none. A missing lead time also
        // returns the delivery date unchanged.
        if (leadtime.intValue() == 0) {
            return orderEntry.getDate("deliverdate");
        }
        Calendar c = Calendar.getInstance();
        c.setTime(orderEntry.getDate("deliverdate"));
        c.add(Calendar.DATE, leadtime.intValue());
        return c.getTime();
    }

    /**
     * Per-thread cache, used only when no base data is passed. Keys are "fwarehousesource_" plus
     * org id and "wh_" plus work center id. It lasts for one call and is removed at its end.
     */
    private static final ThreadLocal<Map<String, Object>> wcThreadLocal = new ThreadLocal<>();

    /**
     * Overrides a child's warehouse and location by work center when the org's fwarehousesource
     * parameter is 0. It tries the order entry's work center first and the child's operation work
     * center second, and clears both fields when neither gives a record. With baseData, the
     * parameter and work centers come from it; without, from the per-thread cache.
     */
    public static void setStockEntryWarehouse(DynamicObject mtfOrg, DynamicObject stockEntry, DynamicObject orderEntry,
            OrderBaseData baseData) {
        // Children with isbackflush A return before any parameter lookup, keeping their warehouse.
        if ("A".equals(stockEntry.getString("isbackflush"))) {
            return;
        }
        // Without an org, pk stays 0 and the parameter is looked up under "0".
        Long pk = 0L;
        if (mtfOrg != null) {
            pk = (Long) mtfOrg.getPkValue();
        }
        DynamicObject workCenter = null;
        DynamicObject workCenterEntry = null;
        Map<String, Object> cacheMap = null;
        Object warehousesource;
        // 无基础数据时按线程缓存取参数和工作中心
        if (baseData != null) {
            // warehouseOrgMap is filled by putStockCodeMap only for the orgs of the orders being
            // saved. Any other org yields null here.
            Map<String, Object> warehouseOrgMap = baseData.getWarehouseOrgMap();
            warehousesource = warehouseOrgMap.get(pk.toString());
        }
        else {
            // The cache map is created lazily on first use in this thread.
            cacheMap = wcThreadLocal.get();
            if (cacheMap == null) {
                cacheMap = new HashMap<>();
                wcThreadLocal.set(cacheMap);
            }
            if (cacheMap.containsKey("fwarehousesource_" + pk)) {
                warehousesource = cacheMap.get("fwarehousesource_" + pk);
            }
            else {
                Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap(pk);
                warehousesource = pmAppParameterMap.get("fwarehousesource");
                cacheMap.put("fwarehousesource_" + pk, warehousesource);
            }
        }
        // Only the value "0", compared as a string, triggers the work-center lookup. Null or any
        // other value leaves the warehouse as set earlier.
        if (warehousesource != null && "0".equals(warehousesource.toString())) {
            if (orderEntry.containsProperty("workcenter")) {
                workCenter = orderEntry.getDynamicObject("workcenter");
            }
            // Id 0 stands for "no work center", so the lookup below is skipped.
            Long wcID = workCenter == null ? Long.valueOf(0L) : (Long) workCenter.getPkValue();
            if (wcID != 0) {
                if (baseData == null) {
                    if (cacheMap.containsKey("wh_" + wcID)) {
                        workCenter = (DynamicObject) cacheMap.get("wh_" + wcID);
                    }
                    else {
                        workCenter = WorkcenterQueryHelper.getDataCacheByID(wcID);
                        cacheMap.put("wh_" + wcID, workCenter);
                    }
                }
                else {
                    // The baseData lookup can return null. In that case the operation work center
                    // below is tried.
                    workCenter = baseData.getWcBlackWHMap(wcID);
                }
            }
            // The operation work center is consulted only when the order entry gave no usable work
            // center record.
            if (workCenter == null) {
                if (stockEntry.containsProperty("oprworkcenter")) {
                    workCenterEntry = stockEntry.getDynamicObject("oprworkcenter");
                }
                Long entryWcID = workCenterEntry == null ? Long.valueOf(0L) : (Long) workCenterEntry.getPkValue();
                if (entryWcID != 0) {
                    if (baseData == null) {
                        if (cacheMap.containsKey("wh_" + entryWcID)) {
                            workCenterEntry = (DynamicObject) cacheMap.get("wh_" + entryWcID);
                        }
                        else {
                            workCenterEntry = WorkcenterQueryHelper.getDataCacheByID(entryWcID);
                            cacheMap.put("wh_" + entryWcID, workCenterEntry);
                        }
                    }
                    else {
                        workCenterEntry = baseData.getWcBlackWHMap(entryWcID);
                    }
                }
            }
            // The order entry's work center takes precedence over the child's operation work
            // center.
            if (workCenter != null) {
                stockEntry.set("warehouseid", workCenter.get("warehouse"));
                stockEntry.set("location", workCenter.get("location"));
            }
            else if (workCenterEntry != null) {
                stockEntry.set("warehouseid", workCenterEntry.get("warehouse"));
                stockEntry.set("location", workCenterEntry.get("location"));
            }
            else {
                // With no work center record, warehouse and location are cleared, overriding what
                // production info or the BOM had set.
                stockEntry.set("warehouseid", null);
                stockEntry.set("location", null);
            }
        }
        // The cache is removed at the end of every call, including the baseData path, so nothing
        // carries over between calls on the same thread.
        wcThreadLocal.remove();
    }

    /**
     * 根据事务类型重新计算
     */
    private static void changeStockQtyByOrder(DynamicObject stock, DynamicObject orderEntry,
            DynamicObject transactiontype, String orderName) {
        // Recomputes every child from the new base quantity. Standard and demand quantities use
        // the child's own unit precision and formula. The bounds use the percents stored on the
        // child, whatever its over-issue control value. Issued, can-send, unissued, used and WIP
        // quantities are then derived in that order.
        boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");// 用量含损耗
        BigDecimal baseqty = orderEntry.getBigDecimal("baseqty");// 基本数量
        // 组件清单分录
        DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
        // 根据阶梯比例，子项用量重新计算
        for (DynamicObject stockEntry : stockEntrys) {
            // 组件清单子项分录：计量单位
            DynamicObject unit = stockEntry.getDynamicObject("materialunitid");
            // 组件清单子项分录：损耗率计算公式
            String wastagerateformula = (String) stockEntry.get("wastagerateformula");
            // Precision comes from the child's own unit. setMainQty, by contrast, uses the order's
            // base unit.
            int precision = MPDMMftGenStocksUtils.getPrecision(unit);
            // 组件清单子项分录：数量计算方式默认标准数量
            String qtyType = stockEntry.getString("qtytype");
            // The percent is turned into a fraction to 4 decimals, half-up; for example, 50
            // becomes 0.5000.
            BigDecimal useratio = stockEntry.getBigDecimal("useratio").divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
            BigDecimal qtynumerator = stockEntry.getBigDecimal("qtynumerator");
            BigDecimal qtydenominator = stockEntry.getBigDecimal("qtydenominator");
            // 计算标准数量
            BigDecimal standqty = MPDMMftGenStocksUtils
                    .calculateStandQty(unit, qtyType, useratio, baseqty, qtynumerator, qtydenominator);
            stockEntry.set("standqty", standqty);
            // 计算需求数量
            BigDecimal scraprate = stockEntry.getBigDecimal("scraprate");
            BigDecimal fixscrap = stockEntry.getBigDecimal("fixscrap");
            BigDecimal demandQty = MPDMMftGenStocksUtils
                    .calculateDemadQty(precision, isconsiderloss, standqty, scraprate, fixscrap, wastagerateformula);
            stockEntry.set("demandqty", demandQty);
            // Example: demand 80 and a stored high limit of 0 give an upper qty of 80.
            stockEntry.set("extraratioqty",
                    stockEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE.add(stockEntry
                            .getBigDecimal("issinhighlimit").divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP))));

            // Example: demand 80 and a stored low limit of 25 give a lower qty of 60.
            stockEntry.set("lackraitioqty",
                    stockEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE.subtract(stockEntry
                            .getBigDecimal("issinlowlimit").divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP))));

            // 已领
            stockEntry.set("actissueqty", MPDMMftGenStocksUtils.aculActissueQty(stockEntry));
            // 可领
            stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
            // 未领
            stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
            // 已用
            stockEntry
                    .set("useqty", MPDMMftGenStocksUtils
                            .aculUseQty(stockEntry, orderEntry.getPkValue(), transactiontype, orderName));

            // 在制
            stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));
        }
    }

    /**
     * Fills a new stock header: status A, order and entry ids as strings, fields taken from the
     * mapping, fields specific to purchase orders or the process route, bill type, product master
     * and creator and modifier fields. Mapped fields are set first, so the fixed assignments below
     * win wherever they overlap.
     */
    private static void createHeadOfStockInfo(DynamicObject manufactureOrder, DynamicObject orderEntry,
            DynamicObject orderStock, OrderBaseData baseData) {
        String orderEntryid = orderEntry.getPkValue().toString();

        // billstatus A is the status updateStockEntrys requires before it re-picks warehouses.
        orderStock.set("billstatus", "A");// 单据状态
        orderStock.set("orderentryid", orderEntryid);
        orderStock.set("orderid", manufactureOrder.getPkValue().toString());

        String orderName = manufactureOrder.getDataEntityType().getName();

        // 按单据配置取值
        DynamicObject ordertostockDym = baseData.getOrdertostockDym();
        // Without a mapping record, only the fixed fields below are set.
        if (ordertostockDym != null) {
            setStockFieldByDym(ordertostockDym, orderStock, orderEntry, manufactureOrder);
        }

        // Purchase order entries hold the product master in materialmasterid. The other orders
        // hold it in materielmasterid.
        String masterName = "materielmasterid";
        // 采购
        if ("pm_om_purorderbill".equals(orderName)) {
            DynamicObject material = orderEntry.getDynamicObject("material");
            if (null != material) {
                orderStock.set("productid", material);
            }
            // On purchase orders the entry's requesting org becomes the stock org, and the order's
            // own org is kept as purorg.
            orderStock.set("org", orderEntry.get("entryreqorg"));
            orderStock.set("purorg", manufactureOrder.get("org"));
            masterName = "materialmasterid";
        }
        else {
            orderStock.set("processroute", orderEntry.get("processroute"));
        }

        // The bill type and the audit fields come from baseData, so every stock built in one save
        // shares them.
        orderStock.set("billtype", baseData.getBilltype());
        orderStock.set("productmasterid", orderEntry.getDynamicObject(masterName));
        orderStock.set("createtime", baseData.getNowDate());
        orderStock.set("modifytime", baseData.getNowDate());
        orderStock.set("creator", baseData.getUser());
        orderStock.set("modifier", baseData.getUser());
    }

    /**
     * For each mapping row, entityname A copies from the order header and B from the order entry.
     * The stock field named by stockident receives the value of the field named by orderident.
     * Rows with any other entityname are ignored.
     */
    private static void setStockFieldByDym(DynamicObject ordertostockDym, DynamicObject orderStock,
            DynamicObject orderEntry, DynamicObject manufactureOrder) {
        DynamicObjectCollection otsentryDyms = ordertostockDym.getDynamicObjectCollection("otsentry");
        for (int i = 0; i < otsentryDyms.size(); i++) {
            DynamicObject otsentryDym = otsentryDyms.get(i);
            DynamicObjectCollection otsentryentityDyms = otsentryDym.getDynamicObjectCollection("otsentryentity");
            for (int j = 0; j < otsentryentityDyms.size(); j++) {
                // The entityname test sits inside the inner loop and is repeated for each field
                // row of the same mapping row.
                if ("A".equals(otsentryDym.getString("entityname"))) {
                    orderStock.set(otsentryentityDyms.get(j).getString("stockident"),
                            manufactureOrder.get(otsentryentityDyms.get(j).getString("orderident")));
                }
                else if ("B".equals(otsentryDym.getString("entityname"))) {
                    orderStock.set(otsentryentityDyms.get(j).getString("stockident"),
                            orderEntry.get(otsentryentityDyms.get(j).getString("orderident")));
                }
            }
        }
    }

    /**
     * Returns the id string of a reference field on the order entry, or "0" when it is absent. On
     * purchase orders only bomid is read, using getString; any other key gives "0". Order types
     * other than the three named always give "0".
     */
    private static String getFieldId(DynamicObject orderEntry, String orderName, String key) {
        String fieldId = "0";
        if ("pm_om_purorderbill".equals(orderName)) {
            if ("bomid".equals(key)) {
                fieldId = orderEntry.getString(key);
            }
        }
        else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
            DynamicObject field = orderEntry.getDynamicObject(key);
            if (field != null) {
                fieldId = field.getPkValue().toString();
            }
        }
        return fieldId;
    }

    /**
     * An existing stock is kept and updated only when BOM, process route and BOM expansion time
     * all match the order entry. Absent ids count as "0" on both sides, so two missing values
     * match. For maintenance stocks only the work card decides.
     */
    private static boolean isUpdateStock(DynamicObject stock, DynamicObject orderEntry, String stockname) {
        boolean sameExpendBomTime = true;
        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
        String newbomId = getFieldId(orderEntry, orderName, "bomid");
        String newprocessrouteId = getFieldId(orderEntry, orderName, "processroute");
        String oldbomId = getFieldId(stock, "bomid");
        String oldprocessrouteId = getFieldId(stock, "processroute");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Expansion time is compared by day unless MmcCommonHelper.IsBomExpandTime() is true. For
        // example, 08:00 and 17:00 on the same day match by date but not by exact time.
        if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
            DynamicObject orderEntryF7 = stock.getDynamicObject("orderentryid");
            Long oldExpendBomTime = orderEntryF7.getDate("expendbomtime").getTime();
            Long newExpendBomTime = orderEntry.getDate("expendbomtime").getTime();
            boolean isBomExpandTime = MmcCommonHelper.IsBomExpandTime();
            if (!isBomExpandTime) {// 展开时间只按日期比较
                sameExpendBomTime = sdf.format(orderEntry.getDate("expendbomtime"))
                        .equals(sdf.format(orderEntryF7.getDate("expendbomtime")));
            }
            else {
                sameExpendBomTime = oldExpendBomTime.equals(newExpendBomTime);
            }
        }
        else if ("pom_mrostock".equals(stockname)) {
            // Missing work cards count as 0, so two missing cards match and the stock is updated.
            DynamicObject oldCard = stock.getDynamicObject("workcard");// 工卡
            DynamicObject newCard = orderEntry.getDynamicObject("workcard");
            Long oldCardId = oldCard == null ? Long.valueOf(0L) : (Long) oldCard.getPkValue();
            Long newCardId = newCard == null ? Long.valueOf(0L) : (Long) newCard.getPkValue();
            return oldCardId.equals(newCardId);
        }
        logger.info("更新组件清单" + sameExpendBomTime + "/" + newbomId.equals(oldbomId) + "/" + newprocessrouteId
                .equals(oldprocessrouteId));
        logger.info("更新组件清单" + newbomId + "/" + oldbomId + "/" + newprocessrouteId + "/" + oldprocessrouteId);
        // For purchase orders the route side is "0" on both sides, so only the BOM decides. The
        // expansion time stays true there.
        return (sameExpendBomTime && newbomId.equals(oldbomId) && newprocessrouteId.equals(oldprocessrouteId));
    }

    /**
     * Id string of a stock reference field, or "0" when empty. This matches the default of the
     * variant that reads the order entry, so both sides compare on equal terms.
     */
    private static String getFieldId(DynamicObject stock, String key) {
        String fieldId = "0";
        DynamicObject field = stock.getDynamicObject(key);
        if (field != null) {
            fieldId = field.getPkValue().toString();
        }
        return fieldId;
    }

    /**
     * Marks for deletion every existing stock whose order entry no longer appears in the orders.
     * It compares stockMap keys with all entry ids, including entries putOrderMap leaves out, so
     * the stock of a non-qualifying entry that still exists is not marked here.
     */
    private static void readDelOrderEntryIds(OrderBaseData baseData, List<DynamicObject> orderList, String orderName) {
        String orderEntryName = getOrderEntryName(orderName);
        Set<Object> existsOrderEntryIds = new HashSet<>();
        for (DynamicObject order : orderList) {
            DynamicObjectCollection entrys = order.getDynamicObjectCollection(orderEntryName);
            if (entrys != null) {
                for (DynamicObject entry : entrys) {
                    existsOrderEntryIds.add(entry.getPkValue());
                }
            }
        }
        Set<Long> deleteOrderEntryIds = baseData.getDeleteOrderEntryIds();
        Map<Long, DynamicObject> stockMap = baseData.getStockMap();
        // Runs before readStocks, so only stocks loaded from the database are checked, not the new
        // ones readStocks adds.
        for (Entry<Long, DynamicObject> map : stockMap.entrySet()) {
            Long key = map.getKey();
            if (!existsOrderEntryIds.contains(key)) {
                deleteOrderEntryIds.add(key);
            }
        }
    }

    /**
     * 更新已存在明细数据
     */
    private static void updateStockEntry(DynamicObject orderEntry, DynamicObject stock, String orderName) {
        // 组件清单子单据体首行与成品同物料时才更新
        DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
        // A stock with no children has nothing to refresh.
        if (stockEntrys == null || stockEntrys.size() < 1) {
            return;
        }
        // Only the first child is examined, because a main-product stock holds the product as its
        // single child.
        DynamicObject stockEntry = stockEntrys.get(0);
        DynamicObject mainMaterial = stock.getDynamicObject("productid");
        DynamicObject material = stockEntry.getDynamicObject("materialid");
        if (mainMaterial == null || material == null) {
            return;
        }
        // Compares the master of the product with that of the first child's production info. When
        // they differ, the first row is not the product line and nothing is changed.
        if (!mainMaterial.getDynamicObject("masterid").getPkValue().equals(material.getDynamicObject("masterid").getPkValue())) {
            return;
        }
        // 采购
        if ("pm_om_purorderbill".equals(orderName)) {
            // Purchase order entries keep the aux property in auxpty, while manufacturing and
            // outsourcing entries keep it in auxproperty.
            stockEntry.set("childauxpropertyid", orderEntry.get("auxpty"));// 子项物料辅助属性
            stockEntry.set("batchno", orderEntry.get("batchno"));// 批号
            stockEntry.set("lot", orderEntry.get("lot"));// 批次号
        } // 生产和委外
        else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
            stockEntry.set("childauxpropertyid", orderEntry.get("auxproperty"));// 子项物料辅助属性
            stockEntry.set("batchno", orderEntry.get("batchno"));// 批号
            stockEntry.set("lot", orderEntry.get("lot"));// 批号
            stockEntry.set("entryconfiguredcode", orderEntry.get("configuredcode"));
        }
    }

    /**
     * Groups new stocks that lack a bill number by org and fetches as many numbers per org as
     * needed in one call, using the org's first stock for the rule. A missing number falls back to
     * "mo_" plus the order entry id, for example mo_123456.
     */
    private static void batchSetBillNumber(OrderBaseData baseData, String stockname) {
        List<DynamicObject> saveStocks = baseData.getSaveStocks();
        Map<Long, DynamicObjectCollection> orgStockNumberMap = new HashMap<>(16);
        DynamicObjectCollection coll = null;
        for (DynamicObject saveStock : saveStocks) {
            Long orgID = saveStock.getDynamicObject("org").getLong("id");
            // A bill number that is null, empty or a single space counts as missing. Stocks
            // already numbered are skipped.
            if (saveStock.get("billno") != null && !"".equals(saveStock.get("billno")) && !" "
                    .equals(saveStock.get("billno"))) {
                continue;
            }
            // coll is reused as a scratch variable. Each org's collection is looked up or created
            // fresh, then stored back.
            if (orgStockNumberMap.containsKey(orgID)) {
                coll = orgStockNumberMap.get(orgID);
            }
            else {
                coll = new DynamicObjectCollection();
            }
            coll.add(saveStock);
            orgStockNumberMap.put(orgID, coll);
        }

        for (Entry<Long, DynamicObjectCollection> orgStocks : orgStockNumberMap.entrySet()) {
            Long orgID = orgStocks.getKey();
            coll = orgStocks.getValue();
            // The number of stocks in the group is passed so that one call returns a number for
            // each of them.
            String[] numbers = CodeRuleServiceHelper.getBatchNumber(stockname, coll.get(0), orgID.toString(),
                    coll.size());
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject orderStock = coll.get(i);
                // Guards against a shorter array or a null slot, so each stock gets either its own
                // number or the fallback.
                if (numbers != null && numbers.length >= i + 1 && numbers[i] != null) {
                    orderStock.set("billno", numbers[i]);
                }
                else {// 未取到编码时
                    orderStock.set("billno", "mo_" + orderStock.get("orderentryid"));
                }
            }
        }
    }

    /**
     * 批量获取bom子项提前期
     */
    private static Map<Long, BigDecimal> getBomEntryLeadTimeMap(Set<Long> bomentryIDSet) {
        // No ids gives an empty map. Callers only read from it, so getLeadTimeByBomEntryId then
        // returns the delivery date.
        if (bomentryIDSet == null || bomentryIDSet.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter[] qfilters = { new QFilter("entry.id", "in", bomentryIDSet) };
        Map<Long, BigDecimal> returnMap = new HashMap<>(16);
        // One query over all the ids replaces a query per child. Entries the query does not return
        // get no lead time.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryBomEntry", "pdm_mftbom",
                "entry.id,entry.entryleadtime", qfilters, null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                BigDecimal leadtime = next.getBigDecimal("entry.entryleadtime");
                // A lead time of 0 needs no entry: a missing one gives the delivery date unchanged.
                if (leadtime.compareTo(BigDecimal.ZERO) != 0) {
                    returnMap.put(next.getLong("entry.id"), leadtime);
                }
            }
        }
        return returnMap;
    }

}
