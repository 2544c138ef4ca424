// Stand-in for the platform's MmcCommonHelper: the BOM-expand-time switch is system parameter mmc/0/isbomexpandtime.
package kd.bos.ext.mmc.business.query.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class MmcCommonHelper {
    private MmcCommonHelper() {
    }

    public static boolean IsBomExpandTime() {
        return Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameterFromCache("mmc", 0L).get("isbomexpandtime"));
    }
}
