// Stand-in for the platform's OrgQueryHelper: bos_org records by id.
package kd.bos.ext.mmc.business.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgQueryHelper {
    private OrgQueryHelper() {
    }

    public static Map<Object, DynamicObject> getOrgBySet(Set<Long> orgIds) {
        return BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[] { new QFilter("id", "in", orgIds) });
    }
}
