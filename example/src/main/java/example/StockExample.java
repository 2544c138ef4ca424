package example;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The host's part of an order's save or delete: builds the stocks of every order of the data file, stores them and
 * writes the file back. Usage: StockExample <data.json> <stock entity> <save|delete>
 */
public class StockExample {
    public static void main(String[] args) throws IOException {
        DataStore.read(args[0]);
        OrderBaseData baseData;
        try {
            baseData = run(args[1], args[2]);
        } catch (KDBizException e) {
            System.out.println(e.getMessage());
            System.exit(1);
            return;
        }
        DataStore.write(args[0]);
        for (DynamicObject stock : baseData.getSaveStocks()) {
            print("new", stock);
        }
        for (DynamicObject stock : baseData.getUpdateStocks()) {
            print("updated", stock);
        }
        System.out.println("deleted order entry ids: " + baseData.getDeleteOrderEntryIds());
        System.out.println("errors: " + baseData.getOrderErrInfoMap());
    }

    /**
     * Calls getStocks on the orders of the stock's order entity in the store, then saves as the host does: removes
     * the stocks of the deleted order entries, then stores the new and updated stocks.
     */
    public static OrderBaseData run(String stockEntity, String operation) {
        String orderEntity = EntityNameUtils.getEntityName(1, 0, stockEntity);
        List<DynamicObject> orders = Arrays.asList(BusinessDataServiceHelper.load(orderEntity, "", null));
        OrderBaseData baseData = CreateStockUtils.getStocks(orders, operation, stockEntity);
        for (DynamicObject stock : BusinessDataServiceHelper.load(stockEntity, "id",
                new QFilter[] { new QFilter("orderentryid", "in", baseData.getDeleteOrderEntryIds()) })) {
            DataStore.delete(stockEntity, stock.getPkValue());
        }
        List<DynamicObject> stocks = new ArrayList<>(baseData.getSaveStocks());
        stocks.addAll(baseData.getUpdateStocks());
        for (DynamicObject stock : stocks) {
            DataStore.save(stock);
        }
        return baseData;
    }

    private static void print(String state, DynamicObject stock) {
        System.out.printf("%s stock %s (order entry %s, bom %s)%n", state, stock.get("billno"),
                stock.getLong("orderentryid"), stock.getLong("bomid"));
        for (DynamicObject entry : stock.getDynamicObjectCollection("stockentry")) {
            System.out.println("  " + DataStore.toRecord(entry));
        }
    }
}
