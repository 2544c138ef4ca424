package kd.bd.mpdm.common.stockchange.utils;

/**
 * 组件清单与订单的实体对应关系：row 0 is the stock entity, row 1 its order entity.
 */
public class EntityNameUtils {
    private static final String[][] ENTITY_NAMES = {
            { "pom_mftstock", "om_mftstock", "om_componentlist", "pom_mrostock" },
            { "pom_mftorder", "om_mftorder", "pm_om_purorderbill", "pom_mroorder" } };

    private EntityNameUtils() {

    }

    /**
     * The name in row "to" that stands beside the given name in row "from"; null when row "from" lacks it.
     */
    public static String getEntityName(int to, int from, String name) {
        for (int i = 0; i < ENTITY_NAMES[from].length; i++) {
            if (ENTITY_NAMES[from][i].equals(name)) {
                return ENTITY_NAMES[to][i];
            }
        }
        return null;
    }
}
