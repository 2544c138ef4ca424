// Stand-in for the platform's parameter service: the store's "param" holds app -> org id -> parameters.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DataStore;

public class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Map<String, Object> loadAppParameterFromCache(String appId, Long orgId) {
        JSONObject app = DataStore.system("param").getJSONObject(appId);
        JSONObject params = app == null ? null : app.getJSONObject(String.valueOf(orgId));
        return params == null ? new HashMap<>() : new HashMap<>(params);
    }
}
