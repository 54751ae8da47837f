// Stand-in for the FN SDK's entry point (outside code that can't be had). "getCfgData" fetches the
// config JSON over HTTP from the URL in the system property fnsdk.cfg.url, off the calling thread;
// every other function is only logged.
package com.ssjj.fnsdk.lib.sdk;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class FNSDK {
    private static final String TAG = "FNSDK";
    public static final String CFG_URL_PROPERTY = "fnsdk.cfg.url";

    public static void invoke(String func, FNParam param, FNBack back) {
        Log.i(TAG, "invoke " + func + " " + param);
        if ("getCfgData".equals(func)) {
            new Thread(() -> fetchCfgData(back), "fnsdk-getCfgData").start();
        } else if (back != null) {
            back.onBack(FNCode.SUCC, "", new FNParam());
        }
    }

    private static void fetchCfgData(FNBack back) {
        String url = System.getProperty(CFG_URL_PROPERTY, "");
        if (url.isEmpty()) {
            back.onBack(FNCode.FAIL, CFG_URL_PROPERTY + " is not set", null);
            return;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                back.onBack(FNCode.FAIL, "HTTP " + status, null);
                return;
            }
            FNParam result = new FNParam();
            try (InputStream in = conn.getInputStream()) {
                result.put("cfgStr", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            back.onBack(FNCode.SUCC, "", result);
        } catch (Exception e) {
            back.onBack(FNCode.FAIL, String.valueOf(e.getMessage()), null);
        }
    }
}
