// Stand-in for the platform's MainEntityType.
package kd.bos.entity;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * This stub adds nothing to DynamicObjectType.
 */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, DataEntityPropertyCollection properties) {
        super(name, properties);
    }
}
