// Stand-in for the platform's code rule service: the store's "coderule" holds, per entity, a prefix and the last
// running number; no rule gives no numbers.
package kd.bos.servicehelper.coderule;

import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;

public class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String orgId) {
        JSONObject rule = DataStore.system("coderule").getJSONObject(entity);
        return rule == null ? null : new CodeRuleInfo();
    }

    public static String[] getBatchNumber(String entity, DynamicObject obj, String orgId, int count) {
        JSONObject rule = DataStore.system("coderule").getJSONObject(entity);
        if (rule == null) {
            return null;
        }
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            rule.put("seq", rule.getIntValue("seq") + 1);
            numbers[i] = String.format("%s%04d", rule.getString("prefix"), rule.getIntValue("seq"));
        }
        return numbers;
    }
}
