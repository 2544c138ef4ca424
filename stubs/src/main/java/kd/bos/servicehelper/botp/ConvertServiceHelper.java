// Stand-in for the platform's conversion (push): copies each selected source record into a new target record,
// header fields and entry collections of the same name, with sourcebillid = the source id.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {
    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        List<DynamicObject> targets = new ArrayList<>();
        StringBuilder message = new StringBuilder();
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = BusinessDataServiceHelper.loadSingleFromCache(row.getPrimaryKeyValue(),
                    args.getSourceEntityNumber());
            if (source == null) {
                message.append(String.format("%s %s does not exist. ", args.getSourceEntityNumber(), row.getPrimaryKeyValue()));
                continue;
            }
            DynamicObject target = ORM.create().newDynamicObject(args.getTargetEntityNumber());
            copy(source, target, args.getTargetEntityNumber());
            target.set("sourcebillid", source.getPkValue());
            targets.add(target);
        }
        return new ConvertOperationResult(targets, message.toString().trim());
    }

    private static void copy(DynamicObject source, DynamicObject target, String targetName) {
        // No conversion rule is read here, so the field mappings, filters and grouping that the
        // platform's push applies have no effect and fields match by name only.
        for (Map.Entry<String, String> p : target.getDataEntityType().getProperties().entrySet()) {
            if ("id".equals(p.getKey()) || !source.containsProperty(p.getKey())) {
                continue;
            }
            if (!"entry".equals(p.getValue())) {
                target.set(p.getKey(), source.get(p.getKey()));
                continue;
            }
            for (DynamicObject sourceEntry : source.getDynamicObjectCollection(p.getKey())) {
                DynamicObject targetEntry = ORM.create().newDynamicObject(targetName + "." + p.getKey());
                copy(sourceEntry, targetEntry, targetName + "." + p.getKey());
                target.getDynamicObjectCollection(p.getKey()).add(targetEntry);
            }
        }
    }
}
