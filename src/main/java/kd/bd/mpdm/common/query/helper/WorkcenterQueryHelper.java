/*
 * Fetches one work centre by id through the platform's cached single-object load of
 * mpdm_workcentre.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工作中心查询
 */
public class WorkcenterQueryHelper {
    private WorkcenterQueryHelper() {

    }

    public static DynamicObject getDataCacheByID(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_workcentre");
    }
}
