/*
 * Finds BOM entries by entry id. It loads each BOM holding any wanted entry, then walks every
 * entry of those BOMs and keeps only the requested ones, so the result is keyed by entry id rather
 * than by BOM.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * BOM查询
 */
public class MsBomQueryHelper {
    private MsBomQueryHelper() {

    }

    /**
     * The BOM entries with those ids, keyed by id; each entry has its BOM as parent.
     */
    public static Map<Long, DynamicObject> getBomEntryFromCache(Set<Long> bomEntryIds) {
        Map<Long, DynamicObject> bomEntryMap = new HashMap<>(bomEntryIds.size());
        // The filter matches whole BOMs, so every entry of a matched BOM comes back, not just the
        // wanted ones.
        DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", "id,entry",
                new QFilter[] { new QFilter("entry.id", "in", bomEntryIds) });
        for (DynamicObject bom : boms) {
            for (DynamicObject bomEntry : bom.getDynamicObjectCollection("entry")) {
                // Drops the other entries of a matched BOM; a requested id found in no BOM is
                // simply missing from the map.
                if (bomEntryIds.contains(bomEntry.getLong("id"))) {
                    bomEntryMap.put(bomEntry.getLong("id"), bomEntry);
                }
            }
        }
        return bomEntryMap;
    }
}
