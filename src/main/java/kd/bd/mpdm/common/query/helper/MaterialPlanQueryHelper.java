package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料计划信息查询
 */
public class MaterialPlanQueryHelper {
    private MaterialPlanQueryHelper() {

    }

    /**
     * The planning info of that org for those masters, keyed by id.
     */
    public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> masterIds, Long orgId) {
        return BusinessDataServiceHelper.loadFromCache("bd_materialplaninfo",
                new QFilter[] { new QFilter("masterid", "in", masterIds), new QFilter("org", "=", orgId) });
    }
}
