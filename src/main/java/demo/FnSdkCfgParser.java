/*
 * Pulls an IPv4 address and a continent code out of an SDK config carried by FNParam. parse reads
 * the config text through reflective getters, trying the "cfgStr" key and then "cfgJson", parses
 * it as JSON and reads the nested "itp" object. Any failure yields a CfgIpInfo with empty fields
 * rather than an exception.
 */
package demo;

import android.text.TextUtils;
import android.util.Log;

import com.ssjj.fnsdk.lib.sdk.FNParam;

import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * SDK config callback parser: extract only "itp.value"(IP int to x.x.x.x)
 * and "itp.continent.code"(optional). Supports multiple invocation ways of FNParam by reflection to avoid hard-coding method names.
 */
public class FnSdkCfgParser {
    private static final String TAG = "FnSdkCfgParser";
    public static class CfgIpInfo {
        /**
         * Both fields start empty and stay so when the matching value is absent or zero.
         */
        public String ip = "";
        public String countryCode = "";
    }

    public static CfgIpInfo parse(FNParam param) {
        CfgIpInfo info = new CfgIpInfo();
        if (param == null) return info;

        try {
            JSONObject cfg = null;

            // 1) param.cfgStr
            String cfgStr = getParamString(param, "cfgStr");
            if (!TextUtils.isEmpty(cfgStr)) {
                cfg = tryParseJson(cfgStr);
            }

            // 2) param.cfgJson, only when cfgStr gave no JSON
            if (cfg == null) {
                String cfgJson = getParamString(param, "cfgJson");
                if (!TextUtils.isEmpty(cfgJson)) {
                    cfg = tryParseJson(cfgJson);
                }
            }

            // A missing or unparseable config leaves cfg null, so info is returned with its
            // defaults.
            JSONObject itp = cfg != null ? cfg.optJSONObject("itp") : null;

            if (itp != null) {
                long value = itp.optLong("value", 0);
                // Zero doubles as "absent", since optLong returns the 0 default for a missing or
                // non-numeric value.
                if (value != 0) {
                    info.ip = intToIp(value);
                }
                JSONObject continent = itp.optJSONObject("continent");
                if (continent != null) {
                    info.countryCode = continent.optString("code", "").toUpperCase();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parse error: " + e.getMessage());
        }
        return info;
    }

    private static JSONObject tryParseJson(String s) {
        // Returns null instead of throwing so parse can fall through to the next source.
        try { return new JSONObject(s); } catch (Exception ignore) { return null; }
    }

    private static String intToIp(long ipInt) {
        // big-endian: highest byte first
        long a = (ipInt >> 24) & 0xFF;
        long b = (ipInt >> 16) & 0xFF;
        long c = (ipInt >> 8) & 0xFF;
        long d = ipInt & 0xFF;
        return a + "." + b + "." + c + "." + d;
    }

    /**
     * By reflection, compatible with FNParam many get methods, return string value.
     * Tried in order:
     * - getObj(key) -> Object
     * - get(key) -> Object
     * - getString(key) -> String
     */
    private static String getParamString(FNParam param, String key) {
        Object obj;

        // The first non-null result wins, so a missing method, a failed call or a null value moves
        // on to get and then getString.
        obj = invokeParamGetter(param, "getObj", key);
        if (obj == null) obj = invokeParamGetter(param, "get", key);
        if (obj == null) obj = invokeParamGetter(param, "getString", key);

        if (obj == null) return null;
        // Non-string values become their String.valueOf text, so a JSONObject arrives as JSON
        // text.
        return String.valueOf(obj);
    }

    private static Object invokeParamGetter(FNParam param, String methodName, String key) {
        try {
            // getMethod finds only public methods taking one String; an absent one returns null
            // silently, while invocation errors are logged as warnings.
            Method m = param.getClass().getMethod(methodName, String.class);
            return m.invoke(param, key);
        } catch (NoSuchMethodException ignore) {
            return null;
        } catch (Exception e) {
            Log.w(TAG, methodName + " failed: " + e.getMessage());
            return null;
        }
    }
}
