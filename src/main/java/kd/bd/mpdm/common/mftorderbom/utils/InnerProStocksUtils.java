package kd.bd.mpdm.common.mftorderbom.utils;

import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 内协加工组件清单
 */
public class InnerProStocksUtils {
    private InnerProStocksUtils() {

    }

    /**
     * Inner-process orders expand by the order entry's work card, as CreateStockCardUtils does.
     */
    public static void expandGKStocks(List<DynamicObject> stocks, OrderBaseData baseData, String stockname) {
        CreateStockCardUtils.expandGKStocks(stocks, baseData, stockname);
    }
}
