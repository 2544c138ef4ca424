/*
 * Looks up outsourcing transaction types in bulk from the cache, using one id filter for the whole
 * set.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 委外事务类型查询
 */
public class WwTransactionTypeQueryHelper {
    private WwTransactionTypeQueryHelper() {

    }

    /**
     * Outsourcing transaction types keyed by id.
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        // Ids with no matching record are simply absent from the returned map.
        return BusinessDataServiceHelper.loadFromCache("mpdm_transactout", new QFilter[] { new QFilter("id", "in", ids) });
    }
}
