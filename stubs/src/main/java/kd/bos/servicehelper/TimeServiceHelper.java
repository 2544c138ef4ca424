// Stand-in for the platform's TimeServiceHelper: the machine's clock.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }
}
