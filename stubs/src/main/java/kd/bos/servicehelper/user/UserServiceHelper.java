// Stand-in for the platform's UserServiceHelper: the current user is the bos_user whose id the store's "user" holds.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static DynamicObject getCurrentUser(String selectProperties) {
        return BusinessDataServiceHelper.loadSingleFromCache(DataStore.system("user").get("id"), "bos_user");
    }
}
