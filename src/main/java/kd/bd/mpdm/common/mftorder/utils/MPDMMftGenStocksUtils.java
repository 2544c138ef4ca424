/*
 * Computes the quantities of component stock entries and looks up the data they need. Standard qty
 * comes from the BOM numerator, denominator and use ratio, and demand qty adds scrap by one of two
 * wastage formulas. Issued, sendable, unissued, used and work-in-process quantities come from an
 * entry's issue and return figures, each floored at zero. Other helpers resolve step quantities,
 * replacement-plan parent links, process-material allocations, org owners, default bill types, app
 * parameters and the property list for a given order kind. All members are static and keep no
 * state between calls.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.entity.Promater;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 组件清单数量、替代关系及基础数据的计算
 */
public class MPDMMftGenStocksUtils {
    /**
     * Percent base: use ratios and scrap rates are stored as percentages and divided by this.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /**
     * Properties shared by every stock query; selectStockProperties appends the ones that depend
     * on the order entity.
     */
    private static final String STOCK_PROPERTIES = "billno,billstatus,org,orderid,orderentryid,orderno,"
            + "transactiontypeid,productid,productmasterid,qty,unitid,baseqty,baseunitid,bomid,processroute,"
            + "configuredcode,tracknumber,modifier,modifytime,stockentry,stockentry.bomentryid,stockentry.isstep,"
            + "stockentry.materialid,stockentry.materialunitid,stockentry.qtytype,stockentry.useratio,"
            + "stockentry.qtynumerator,stockentry.qtydenominator,stockentry.scraprate,stockentry.fixscrap,"
            + "stockentry.wastagerateformula,stockentry.standqty,stockentry.demandqty,stockentry.issinhighlimit,"
            + "stockentry.issinlowlimit,stockentry.extraratioqty,stockentry.lackraitioqty,stockentry.issueqty,"
            + "stockentry.returnqty,stockentry.actissueqty,stockentry.cansendqty,stockentry.unissueqty,"
            + "stockentry.useqty,stockentry.wipqty,stockentry.leadtime,stockentry.demanddate,stockentry.isbackflush,"
            + "stockentry.warehouseid,stockentry.location,stockentry.oprworkcenter,stockentry.childauxpropertyid,"
            + "stockentry.batchno,stockentry.lot,stockentry.entryconfiguredcode";

    private MPDMMftGenStocksUtils() {

    }

    /**
     * Fixed usage (type B) is numerator / denominator x useratio; other types baseqty x numerator / denominator x
     * useratio. Rounded half up to the unit's precision.
     */
    public static BigDecimal calculateStandQty(DynamicObject unit, String qtyType, BigDecimal useratio,
            BigDecimal baseqty, BigDecimal qtynumerator, BigDecimal qtydenominator) {
        // Worked example, type A: numerator 2, useratio 0.5, baseqty 10, denominator 4, precision
        // 2 gives 2 x 0.5 x 10 / 4 = 2.50; type B skips baseqty and gives 0.25.
        BigDecimal qty = qtynumerator.multiply(useratio);
        if (!"B".equals(qtyType)) {
            qty = qty.multiply(baseqty);
        }
        // Only this division rounds, so the products before it stay exact; qtydenominator must be
        // non-zero, as BigDecimal.divide throws ArithmeticException on zero.
        return qty.divide(qtydenominator, getPrecision(unit), RoundingMode.HALF_UP);
    }

    /**
     * Formula A: standqty x (1 + scraprate/100) + fixscrap; B: standqty / (1 - scraprate/100) + fixscrap; none:
     * standqty. Rounded half up to the precision. The callers choose the formula from isconsiderloss.
     */
    public static BigDecimal calculateDemadQty(int precision, boolean isconsiderloss, BigDecimal standqty,
            BigDecimal scraprate, BigDecimal fixscrap, String wastagerateformula) {
        BigDecimal demandqty = standqty;
        if ("A".equals(wastagerateformula)) {
            // Division by exactly 100 always terminates, so no scale is needed; e.g. standqty 10,
            // scraprate 5, fixscrap 1 gives 10 x 105 / 100 + 1 = 11.5.
            demandqty = standqty.multiply(HUNDRED.add(scraprate)).divide(HUNDRED).add(fixscrap);
        } else if ("B".equals(wastagerateformula)) {
            // Division by 100 - scraprate may not terminate, so it keeps precision + 6 digits
            // before the final rounding; scraprate must be below 100. E.g. standqty 10, scraprate
            // 5, fixscrap 1, precision 2: 1000 / 95 = 10.52631579, plus 1, rounds to 11.53.
            demandqty = standqty.multiply(HUNDRED).divide(HUNDRED.subtract(scraprate), precision + 6, RoundingMode.HALF_UP)
                    .add(fixscrap);
        }
        // Any other formula value leaves standqty unchanged and only rescales it; e.g. 11.5 at
        // precision 0 becomes 12.
        return demandqty.setScale(precision, RoundingMode.HALF_UP);
    }

    public static BigDecimal getStandQty(DynamicObject bomEntry, DynamicObject orderEntry, DynamicObject stockEntry) {
        // The stored use ratio is a percentage, turned into a fraction rounded to four places;
        // e.g. 50 becomes 0.5000 and 33.33333 becomes 0.3333.
        BigDecimal useratio = stockEntry.getBigDecimal("useratio").divide(HUNDRED, 4, RoundingMode.HALF_UP);
        return calculateStandQty(stockEntry.getDynamicObject("materialunitid"), stockEntry.getString("qtytype"), useratio,
                orderEntry.getBigDecimal("baseqty"), stockEntry.getBigDecimal("qtynumerator"),
                stockEntry.getBigDecimal("qtydenominator"));
    }

    public static BigDecimal getDemandQty(DynamicObject bomEntry, boolean isconsiderloss, DynamicObject stockEntry,
            String wastagerateformula) {
        // Reads standqty from the entry itself, so getStandQty's result must be stored on the
        // entry before this is called.
        return calculateDemadQty(getPrecision(stockEntry.getDynamicObject("materialunitid")), isconsiderloss,
                stockEntry.getBigDecimal("standqty"), stockEntry.getBigDecimal("scraprate"),
                stockEntry.getBigDecimal("fixscrap"), wastagerateformula);
    }

    public static int getPrecision(DynamicObject unit) {
        return unit.getInt("precision");
    }

    /**
     * BOM子项的计量单位，没有时取物料的基本单位
     */
    public static DynamicObject getEntryUnit(DynamicObject bomEntry, DynamicObject materialMftInfo) {
        DynamicObject unit = bomEntry.getDynamicObject("entryunit");
        // Falls back to the master's base unit, so materialMftInfo must carry masterid whenever
        // the BOM entry has no unit.
        return unit != null ? unit : materialMftInfo.getDynamicObject("masterid").getDynamicObject("baseunit");
    }

    public static String getIssuemode(Object issuemode) {
        // Maps null to the empty string so callers can compare with equals without a null check.
        return issuemode == null ? "" : issuemode.toString();
    }

    /**
     * 阶梯用量：numerator and denominator from the BOM entry's step row whose range holds the order's base qty.
     */
    public static void setQtyByType(DynamicObject stockEntry, DynamicObject stock, DynamicObject orderEntry) {
        Long bomEntryId = stockEntry.getLong("bomentryid");
        // Looks up the single BOM entry by its id through the cached query.
        DynamicObject bomEntry = MsBomQueryHelper.getBomEntryFromCache(Collections.singleton(bomEntryId)).get(bomEntryId);
        BigDecimal baseqty = orderEntry.getBigDecimal("baseqty");
        for (DynamicObject step : bomEntry.getDynamicObjectCollection("qtyentry")) {
            // Both bounds are inclusive, so with rows 0-100 and 100-200 a base qty of 100 takes
            // the first; rows are tried in order and the first match wins. When no row matches,
            // the entry keeps its previous numerator and denominator.
            if (step.getBigDecimal("startqty").compareTo(baseqty) <= 0 && step.getBigDecimal("endqty").compareTo(baseqty) >= 0) {
                stockEntry.set("qtynumerator", step.get("qtynumerator"));
                stockEntry.set("qtydenominator", step.get("qtydenominator"));
                return;
            }
        }
    }

    /**
     * 已领 = issueqty - returnqty
     */
    public static BigDecimal aculActissueQty(DynamicObject stockEntry) {
        // E.g. issued 10, returned 12 gives 0, not -2.
        return notBelowZero(stockEntry.getBigDecimal("issueqty").subtract(stockEntry.getBigDecimal("returnqty")));
    }

    /**
     * 可领 = extraratioqty - actissueqty
     */
    public static BigDecimal aculCanSendQty(DynamicObject stockEntry) {
        return notBelowZero(stockEntry.getBigDecimal("extraratioqty").subtract(stockEntry.getBigDecimal("actissueqty")));
    }

    /**
     * 未领 = demandqty - actissueqty
     */
    public static BigDecimal aculUnSendQty(DynamicObject stockEntry) {
        return notBelowZero(stockEntry.getBigDecimal("demandqty").subtract(stockEntry.getBigDecimal("actissueqty")));
    }

    /**
     * 已用: the lesser of actissueqty and the usage of the order entry's completed qty (demandqty, or standqty when the
     * transaction type does not consider loss, x stockinqty / baseqty).
     */
    public static BigDecimal aculUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactiontype,
            String orderName) {
        String entryName = CreateStockUtils.getOrderEntryName(orderName);
        // Demand qty includes loss, so it is chosen only when the transaction type considers loss.
        BigDecimal qty = stockEntry.getBigDecimal(transactiontype.getBoolean("isconsiderloss") ? "demandqty" : "standqty");
        BigDecimal useqty = BigDecimal.ZERO;
        // try-with-resources closes the DataSet even when reading throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("aculUseQty", orderName,
                entryName + ".stockinqty," + entryName + ".baseqty",
                new QFilter[] { new QFilter(entryName + ".id", "=", orderEntryId) }, null)) {
            // Only the first row is read; with no row useqty stays zero.
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                BigDecimal baseqty = row.getBigDecimal(entryName + ".baseqty");
                // A zero base qty leaves useqty at zero instead of dividing by it.
                if (baseqty.signum() != 0) {
                    // E.g. qty 20, stockinqty 3, baseqty 10 gives 6; with actissueqty 5 the result
                    // below is 5.
                    useqty = qty.multiply(row.getBigDecimal(entryName + ".stockinqty")).divide(baseqty,
                            getPrecision(stockEntry.getDynamicObject("materialunitid")), RoundingMode.HALF_UP);
                }
            }
        }
        return notBelowZero(useqty.min(stockEntry.getBigDecimal("actissueqty")));
    }

    /**
     * 在制 = actissueqty - useqty
     */
    public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
        return notBelowZero(stockEntry.getBigDecimal("actissueqty").subtract(stockEntry.getBigDecimal("useqty")));
    }

    /**
     * Clamps negatives to zero; a positive or zero value passes through unchanged.
     */
    private static BigDecimal notBelowZero(BigDecimal qty) {
        return qty.max(BigDecimal.ZERO);
    }

    /**
     * 替代方案内的子项指向主料分录：the entries of one replacement plan point their pid at the id of the plan's
     * main entry, whose own pid is 0.
     */
    public static void updateRepPid(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
            // Built per stock, so plan ids are matched only among entries of the same stock.
            Map<Long, Object> mainEntryIds = new HashMap<>(16);
            // The first pass collects every main entry before any pid is set, because a main entry
            // may come after its substitutes; if one plan has two main entries, the later one
            // stays in the map.
            for (DynamicObject stockEntry : stockEntrys) {
                if (stockEntry.getLong("replaceplan") != 0 && stockEntry.getBoolean("ismainreplace")) {
                    mainEntryIds.put(stockEntry.getLong("replaceplan"), stockEntry.getPkValue());
                }
            }
            for (DynamicObject stockEntry : stockEntrys) {
                Long replaceplan = stockEntry.getLong("replaceplan");
                // Entries with plan 0, or whose plan has no main entry, keep their pid.
                if (mainEntryIds.containsKey(replaceplan)) {
                    stockEntry.set("pid", stockEntry.getBoolean("ismainreplace") ? 0L : mainEntryIds.get(replaceplan));
                }
            }
        }
    }

    /**
     * 工序物料分配：one Promater per allocation row of the entry's process route and that BOM, with the work plan
     * id of its operation (0 when there is none).
     */
    public static List<Promater> getPromaterResult(DynamicObject orderEntry, String bomId,
            Map<String, Long> workPlanIDMap) {
        List<Promater> promaters = new ArrayList<>(16);
        // Loads the allocation bills for this order entry's process route and the given BOM; each
        // bill may hold many rows.
        DynamicObject[] allocations = BusinessDataServiceHelper.load("mpdm_promaterial", "processroute,bom,entryentity",
                new QFilter[] { new QFilter("processroute", "=", orderEntry.get("processroute")),
                        new QFilter("bom", "=", bomId) });
        for (DynamicObject allocation : allocations) {
            for (DynamicObject row : allocation.getDynamicObjectCollection("entryentity")) {
                Promater promater = new Promater();
                promater.setBomEntry(row.getDynamicObject("bomentry"));
                promater.setOprno(row.getString("oprno"));
                promater.setProcessseq(row.getString("processseq"));
                promater.setMachiningtype(row.get("machiningtype"));
                promater.setWorkprocedure(row.get("workprocedure"));
                promater.setWorkcenter(row.get("workcenter"));
                promater.setOutsupply(row.get("outsupply"));
                promater.setOperationdesc(row.getString("operationdesc"));
                promater.setPromaterEntryid(row.getLong("id"));
                // Key is order entry id, operation parent and operation number joined by
                // underscores, e.g. 1001_10_20.
                Long workplanid = workPlanIDMap.get(orderEntry.getPkValue() + "_" + row.getString("oprparent") + "_"
                        + row.getString("oprno"));
                promater.setWorkplanid(workplanid == null ? 0L : workplanid);
                promaters.add(promater);
            }
        }
        return promaters;
    }

    /**
     * 供应组织的货主组织
     */
    public static List<Object> getOwners(Long supplyOrgId) {
        List<Object> owners = new ArrayList<>(4);
        // Adds one owner per row returned for the org; an org id that matches nothing gives an
        // empty list.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getOwners", "bos_org", "ownerentry.owner",
                new QFilter[] { new QFilter("id", "=", supplyOrgId) }, null)) {
            while (dataSet.hasNext()) {
                owners.add(dataSet.next().getLong("ownerentry.owner"));
            }
        }
        return owners;
    }

    public static String getErrByRes(ConvertOperationResult result) {
        return result.getMessage();
    }

    public static DynamicObject getDefalutBillType(String stockname) {
        // Reads, through the cache, the bill type marked default for that form id.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", "id,number,name",
                new QFilter[] { new QFilter("billformid", "=", stockname), new QFilter("isdefault", "=", true) });
    }

    /**
     * 生产应用参数 (fwarehousesource: 生产对象仓库取数顺序)
     */
    public static Map<String, Object> getPmAppParameterMap(Long orgId) {
        // Parameters of the pom app for the given org, read through the parameter cache.
        return SystemParamServiceHelper.loadAppParameterFromCache("pom", orgId);
    }

    public static String selectStockProperties(String orderName) {
        // Purchase-order stocks also load supplier. MRO-order stocks load customer, work card and
        // project instead of the replacement and auxiliary fields. Every other order entity gets
        // replacement, plan prepare time, auxiliary and department fields.
        if ("pm_om_purorderbill".equals(orderName)) {
            return STOCK_PROPERTIES + ",replaceno,auxproperty,billauxqty,billauxunit,supplier";
        }
        if ("pom_mroorder".equals(orderName)) {
            return STOCK_PROPERTIES + ",customer,workcard,project";
        }
        return STOCK_PROPERTIES + ",replaceno,planpreparetime,auxproperty,billauxqty,billauxunit,mftdeptorgid";
    }
}
