/*
 * Static entry points that the JavaScript layer calls into. Splash methods post Runnables to a
 * main-looper Handler so the dialog in MainActivity.mSplashDialog is touched only on the UI
 * thread; directory and logging methods read mMainActivity directly, so it must be set first.
 * Voice methods forward to MainActivity.tmgVoice, and resolveTlogGamePlat answers through
 * ExportJavaFunction.CallBackToJS rather than a return value.
 */
package demo;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.TimeZone;

import eldetia.game.browser.ExportJavaFunction;

import org.json.JSONObject;

public class JSBridge {
    /**
     * Assigned outside this class; getExternalCacheDir, getExternalFilesDir and logCustom
     * dereference it without a null check.
     */
    public static MainActivity mMainActivity = null;

    /**
     * Bound to the main looper, so posted Runnables run on the UI thread whatever thread the
     * bridge call arrives on.
     */
    public static Handler m_Handler = new Handler(Looper.getMainLooper());

    //隐藏loading
    public static void hideSplash() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the UI thread, so the caller returns before the splash is
                // dismissed.
                MainActivity.mSplashDialog.dismissSplash();
            }
        });
    }

    public static void setFontColor(String color) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB".
                MainActivity.mSplashDialog.setFontColor(Color.parseColor(color));
            }
        });
    }

    public static void showTips(String tips) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.mSplashDialog.showTips(tips);
            }
        });
    }

    public static void bgColor(String color) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips silently when the splash dialog has not been created.
                if (MainActivity.mSplashDialog != null){
                    MainActivity.mSplashDialog.setBackgroundColor(Color.parseColor(color));
                }
            }
        });
    }

    public static void loading(double percent){
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // The cast truncates, so 45.9 becomes 45.
                MainActivity.mSplashDialog.setPercent((int)percent);
            }
        });
    }

    public static void showTextInfo(boolean show) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.mSplashDialog.showTextInfo(show);
            }
        });
    }

    public static String getExternalCacheDir()
    {
        File file = mMainActivity.getExternalCacheDir();
        String dirPath = "";
        if (file != null)
        {
            dirPath = file.toString();
        }
        // Falls back to the internal cache when external storage gives no directory; the result is
        // "" only if both are null.
        if (TextUtils.isEmpty(dirPath)) {
            // fall back to internal cache dir
            file = mMainActivity.getCacheDir();
            if (file != null)
            {
                dirPath = file.toString();
            }
        }
        return dirPath;
    }

    public static String getExternalFilesDir(String path)
    {
        // path is passed to getExternalFilesDir as the subdirectory type; the getFilesDir fallback
        // ignores it.
        File file = mMainActivity.getExternalFilesDir(path);
        String dirPath = "";
        if (file != null)
        {
            dirPath = file.toString();
        }
        if (TextUtils.isEmpty(dirPath))
        {
            file = mMainActivity.getFilesDir();
            if (file != null)
            {
                dirPath = file.toString();
            }
        }
        return dirPath;
    }

	public static void InitTMG(String appId){
        // The voice methods below forward directly to MainActivity.tmgVoice on the caller's
        // thread, without posting to the handler.
        MainActivity.tmgVoice.InitTMG(appId);
    }

    public static void UninitTMG(){
        MainActivity.tmgVoice.UninitTMG();
    }

    public static void EnterRoom(String openId,String token){
        MainActivity.tmgVoice.EnterRoom(openId,token);
    }

    public static void ExitRoom(){
        MainActivity.tmgVoice.ExitRoom();
    }

    public static void AddAudioBlackList(String openId){
        MainActivity.tmgVoice.AddAudioBlackList(openId);
    }

    public static void RemoveAudioBlackList(String openId){
        MainActivity.tmgVoice.RemoveAudioBlackList(openId);
    }

    public static void EnableMic(boolean enable){
        MainActivity.tmgVoice.EnableMic(enable);
    }

    public static void EnableSpeaker(boolean enable){
        MainActivity.tmgVoice.EnableSpeaker(enable);
    }

    public static void SetMicVolume(int volume){
        MainActivity.tmgVoice.SetMicVolume(volume);
    }

    public static void SetSpeakerVolume(int volume){
        MainActivity.tmgVoice.SetSpeakerVolume(volume);
    }

    public static void logCustom(String name , String value , String type){
        mMainActivity.LogCustom(name, value, type);
    }

    /**
     * 获取设备的时区信息
     * @return JSON字符串，包含timeZoneId与localTimeZone（时区偏移，小时）
     */
    public static String getTimeZoneInfo() {
        try {
            TimeZone tz = TimeZone.getDefault();
            // getOffset at the current instant includes daylight saving; 19800000 ms divided by
            // 3600000.0 gives 5.5 hours.
            double localTimeZone = tz.getOffset(System.currentTimeMillis()) / 3600000.0;

            JSONObject timeZoneInfo = new JSONObject();
            timeZoneInfo.put("timeZoneId", tz.getID());
            timeZoneInfo.put("localTimeZone", localTimeZone);

            return timeZoneInfo.toString();
        } catch (Exception e) {
            Log.e("JSBridge", "getTimeZoneInfo error: " + e.getMessage());
            // On failure the JS side receives an empty string instead of JSON.
            return "";
        }
    }

    /**
     * JS调用：解析分服地区，通过 CallBackToJS 回调 resolveTlogGamePlat；
     * europePlat 为空时直接回调 americaPlat，否则异步判定后回调。
     * @param americaPlat 美洲平台 tlog 原值
     * @param europePlat 欧洲平台值，非空表示需要分服判定
     */
    public static void resolveTlogGamePlat(final String americaPlat, final String europePlat) {
        // With no European platform there is nothing to decide, so the reply goes out at once with
        // the American value, no time zone, empty continent and ip, and fromCache false.
        if (TextUtils.isEmpty(europePlat)) {
            String json = PlatPartitionHelper.buildJson(americaPlat, null, "", "", false);
            // A null from buildJson is replaced by an empty string so the callback still receives
            // a string.
            if (json == null) json = "";
            ExportJavaFunction.CallBackToJS(JSBridge.class, "resolveTlogGamePlat", json);
            return;
        }
        Log.d("JSBridge", "[us multi-platform] resolveTlogGamePlat async start, america=" + americaPlat + ", europe=" + europePlat);
        PlatPartitionHelper.resolveTlogGamePlatAsync(americaPlat, europePlat,
                new PlatPartitionHelper.ResolveCallback() {
                    @Override
                    public void onResolved(String resolvedPlat, Double localTimeZone, String continent, String ip, boolean fromCache) {
                        Log.d("JSBridge", "[us multi-platform] resolveTlogGamePlat async done, resolved=" + resolvedPlat
                                + ", country=" + continent + ", ip=" + ip + ", fromCache=" + fromCache);
                        String json = PlatPartitionHelper.buildJson(resolvedPlat, localTimeZone, continent, ip, fromCache);
                        if (json == null) json = "";
                        ExportJavaFunction.CallBackToJS(JSBridge.class, "resolveTlogGamePlat", json);
                    }
                });
    }
}
