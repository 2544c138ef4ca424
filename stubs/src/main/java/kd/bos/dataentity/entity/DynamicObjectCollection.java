// Stand-in for the platform's DynamicObjectCollection: a list of objects; adding to an object's collection sets the parent.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(null);
    }

    DynamicObjectCollection(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public boolean add(DynamicObject entry) {
        if (parent != null) {
            entry.setParent(parent);
        }
        return super.add(entry);
    }
}
