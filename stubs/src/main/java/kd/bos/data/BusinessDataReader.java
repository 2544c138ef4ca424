// Stand-in for the platform's BusinessDataReader: resolves the references of given objects from the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DataStore;

public class BusinessDataReader {
    private BusinessDataReader() {
    }

    public static void loadRefence(Object[] objs, DynamicObjectType type) {
        for (Object obj : objs) {
            DataStore.resolve((DynamicObject) obj);
        }
    }
}
