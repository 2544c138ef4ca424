// Stand-in for the platform's DynamicObjectType: an entity's name and fields.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties;

    public DynamicObjectType(String name, DataEntityPropertyCollection properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    /**
     * This stub maps field names to kind strings, while the platform's collection holds property
     * objects.
     */
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
