// Stand-in for the platform's property collection: field name -> kind from the entity schema.
package kd.bos.dataentity.metadata.clr;

import java.util.LinkedHashMap;

public class DataEntityPropertyCollection extends LinkedHashMap<String, String> {
}
