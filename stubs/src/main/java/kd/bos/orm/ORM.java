// Stand-in for the platform's ORM: new objects of a schema type, with a new id from the store's sequence.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.EntityMetadataCache;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String name) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(name));
        obj.set("id", DataStore.newId());
        return obj;
    }
}
