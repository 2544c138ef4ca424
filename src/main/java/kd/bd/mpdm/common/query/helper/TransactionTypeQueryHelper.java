/*
 * Loads one production transaction type by primary key through the platform's single-object cache
 * lookup on mpdm_transactproduct.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产事务类型查询
 */
public class TransactionTypeQueryHelper {
    private TransactionTypeQueryHelper() {

    }

    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_transactproduct");
    }
}
