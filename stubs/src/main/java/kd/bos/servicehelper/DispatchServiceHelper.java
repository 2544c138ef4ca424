// Stand-in for the platform's service dispatch, with the BOM search service stand-in behind it:
// BOMSearchService.allLevelForwardSearch reads each filtered BOM from the store and writes the JSON array of its
// entries into cache region "mmc-fmm-bomsearch" under the key of CreateStockByBomUtils.getBomFilterStrType.
package kd.bos.servicehelper;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String appId, String cloudId, String service, String method, Object... params) {
        // Only BOMSearchService.allLevelForwardSearch is answered and appId and cloudId are
        // ignored; any other service or method throws here, whereas the platform's dispatch calls
        // whichever service is named.
        if (!"BOMSearchService".equals(service) || !"allLevelForwardSearch".equals(method)) {
            throw new KDBizException(String.format("service %s.%s is not served here.", service, method));
        }
        for (Object item : JSON.parseArray((String) params[0])) {
            JSONObject filter = (JSONObject) item;
            BigDecimal num = filter.getBigDecimal("num");
            DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(filter.get("id"), "pdm_mftbom");
            if (bom == null) {
                continue;
            }
            JSONArray entries = new JSONArray();
            for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
                // Type D leaves jump-level entries out, E keeps them.
                if ("D".equals(filter.getString("type")) && entry.getBoolean("entryisjumplevel")) {
                    continue;
                }
                JSONObject res = new JSONObject();
                res.put("entry_Id", entry.getPkValue());
                res.put("id", bom.getPkValue());
                res.put("entryqtytype", entry.getString("entryqtytype"));
                res.put("entryqtynumerator", entry.getBigDecimal("entryqtynumerator"));
                res.put("entryqtydenominator", entry.getBigDecimal("entryqtydenominator"));
                // Step usage takes numerator and denominator from the step row whose range holds num.
                for (DynamicObject step : entry.getDynamicObjectCollection("qtyentry")) {
                    if ("C".equals(entry.getString("entryqtytype")) && step.getBigDecimal("startqty").compareTo(num) <= 0
                            && step.getBigDecimal("endqty").compareTo(num) >= 0) {
                        res.put("entryqtynumerator", step.getBigDecimal("qtynumerator"));
                        res.put("entryqtydenominator", step.getBigDecimal("qtydenominator"));
                        break;
                    }
                }
                res.put("entryscraprate", entry.getBigDecimal("entryscraprate"));
                res.put("entryfixscrap", entry.getBigDecimal("entryfixscrap"));
                res.put("entryisjumplevel", entry.getBoolean("entryisjumplevel"));
                res.put("materialInfo", bom.getDynamicObject("material").getPkValue());
                entries.add(res);
            }
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch").put(
                    CreateStockByBomUtils.getBomFilterStrType(bom.getLong("id"), num, filter.getDate("time"),
                            filter.getString("type")), entries.toJSONString());
        }
        return "true";
    }
}
