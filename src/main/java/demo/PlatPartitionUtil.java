/*
 * Picks between the america and europe platform strings from a time-zone offset and a country
 * code. With neither known it returns america; otherwise the time zone decides, and Spain or
 * Portugal overrides to america.
 */
package demo;

import android.text.TextUtils;

/**
 * 美国版多平台分区工具类
 *
 * 根据本地时区和国家代码在美国版平台与欧洲版平台之间选择：
 * - 时区偏移在 [-1, 10] 内取欧洲版平台，否则取美国版平台
 * - 国家代码为 ES 或 PT 时取美国版平台
 */
public class PlatPartitionUtil {

    public static String resolve(String americaTlogGamePlat, String europeTlogGamePlat, Double localTimeZone, String userCountry) {
        boolean isLocalTimezoneNULL = (localTimeZone == null);
        boolean isUserCountryNULL = TextUtils.isEmpty(userCountry);
        if (isLocalTimezoneNULL && isUserCountryNULL) {   // 全部获取失败，用 a
            return americaTlogGamePlat;
        } else {
            // Example: tz 8 with country "es" gives europe by time zone, then upper-cases to ES
            // and switches to america. tz -5 with no country gives america. Both bounds, -1 and
            // 10, count as europe.
            boolean isEUTimezone = (!isLocalTimezoneNULL && localTimeZone >= -1 && localTimeZone <= 10);
            String targetPlat = isEUTimezone ? europeTlogGamePlat : americaTlogGamePlat;
            if (!isUserCountryNULL) {
                String upperCountry = userCountry.toUpperCase();
                if ("ES".equals(upperCountry) || "PT".equals(upperCountry)) {
                    targetPlat = americaTlogGamePlat;
                }
            }
            return targetPlat;
        }
    }
}
