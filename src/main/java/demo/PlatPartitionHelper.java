/*
 * Chooses which of two configured Tlog platform values, the america and europe arguments, a device
 * reports under, and remembers that choice. Every entry point first asks loadCachedPlat, which
 * checks a static in-memory value and then a SharedPreferences entry. Only a miss leads to reading
 * the local time zone, requesting getCfgData from the FN SDK for the country code and IP, passing
 * both to PlatPartitionUtil.resolve, and storing the result with saveCachedPlat. The blocking
 * helper waits on a latch for at most five seconds. The async path races the SDK reply against a
 * main-thread timeout through a shared AtomicBoolean.
 */
package demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ssjj.fnsdk.lib.sdk.FNBack;
import com.ssjj.fnsdk.lib.sdk.FNCode;
import com.ssjj.fnsdk.lib.sdk.FNParam;
import com.ssjj.fnsdk.lib.sdk.FNSDK;

import demo.FnSdkCfgParser.CfgIpInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 美国版多平台分区解析工具类
 *
 * 负责处理 Java 侧的平台分区逻辑：
 * - 同步/异步两种解析模式
 * - 本地存储缓存管理
 * - getCfgData 请求失败或超时时降级
 */
public class PlatPartitionHelper {

    private static final String TAG = "PlatPartitionHelper";
    private static final String LOG_PREFIX = "[us multi-platform] ";

    /** getCfgData 超时毫秒数，防止长时间阻塞 */
    private static final long GET_CFG_TIMEOUT_MS = 5_000;

    // ==================== 本地存储相关 ====================

    private static final String PREFS_NAME = "us_plat_partition";
    /**
     * A cached value survives restarts under this one key. It is checked against the current
     * america/europe pair on every load, so changing either configured value makes an old entry
     * count as a miss.
     */
    private static final String PREFS_KEY_PLAT = "tlog_game_plat";

    /** 内存缓存，避免频繁读 SP */
    private static volatile String sMemCachedPlat = null;

    // ==================== 同步解析 ====================

    /**
     * 同步解析数据平台（含本地缓存优先策略）
     *
     * 策略：
     * 1. 优先从本地缓存读取 plat，命中且有效则直接返回
     * 2. 缓存未命中时调用 FN SDK 的 getCfgData 获取 ipInfo（含 countryCode）
     * 3. 通过 {@link PlatPartitionUtil#resolve} 解析 tlogGamePlat，并写入本地缓存
     *
     * 注意：本方法内部可能调用 getCfgData 阻塞当前线程，仅用于非主线程。
     * 若需在可能被主线程调用的场景使用，请优先使用
     * {@link #resolveTlogGamePlatAsync(String, String, ResolveCallback)}。
     *
     * @param americaTlogGamePlat 美国版平台（Tlog）
     * @param europeTlogGamePlat  欧洲版平台（Tlog）
     * @return 实际写入 Tlog 的平台值
     */
    public static String resolveTlogGamePlat(String americaTlogGamePlat, String europeTlogGamePlat) {
        // 1. 优先使用本地缓存
        String cachedPlat = loadCachedPlat(americaTlogGamePlat, europeTlogGamePlat);
        // A hit skips both the time zone read and the network request, so once a valid value is
        // stored this method returns it without deciding again.
        if (!TextUtils.isEmpty(cachedPlat)) {
            Log.d(TAG, LOG_PREFIX + "resolveTlogGamePlat sync use cache, resolved=" + cachedPlat);
            return cachedPlat;
        }

        // 2. 读取本地时区
        Double localTimezone = readLocalTimeZone();

        // 3. 调用 getCfgData 获取 ipInfo（含 countryCode）
        CfgIpInfo ipInfo = fetchCfgIpInfoSync();
        // On failure or timeout the helper returns a freshly constructed CfgIpInfo; resolve treats
        // a null or empty country alike, through TextUtils.isEmpty.
        String location = (ipInfo != null) ? ipInfo.countryCode : "";

        // 4. 解析并缓存
        String resolved = PlatPartitionUtil.resolve(americaTlogGamePlat, europeTlogGamePlat, localTimezone, location);
        // The result is stored even when it came from a reply with no country, so a timeout on the
        // first call fixes the platform for later calls.
        saveCachedPlat(resolved);

        Log.d(TAG, LOG_PREFIX + "resolveTlogGamePlat sync, america=" + americaTlogGamePlat
                + ", europe=" + europeTlogGamePlat + ", tz=" + localTimezone
                + ", country=" + location + ", resolved=" + resolved);
        return resolved;
    }

    /**
     * 同步解析数据平台：返回包含 tlogGamePlat、localTimeZone、countryCode、ip、fromCache 的 JSON 字符串。
     *
     * 约定：
     * 1. tlogGamePlat：最终写入 Tlog 的平台值
     * 2. localTimeZone：本地时区偏移（小时）
     * 3. countryCode：国家/地区代码（仅在实际请求到 getCfgData 后赋值，缓存命中时为空字符串）
     * 4. ip：用户当前 IP
     * 5. fromCache：是否本次命中本地缓存（true=命中缓存，未请求 getCfgData；false=本次重新解析并缓存）
     *
     * 同样，优先读取本地缓存；若非主线程，缓存为空时尝试同步获取 countryCode。
     */
    public static String resolveTlogGamePlatJson(String americaTlogGamePlat, String europeTlogGamePlat) {
        // The time zone is read before the cache check because the JSON carries localTimeZone even
        // on a cache hit.
        Double localTimezone = readLocalTimeZone();

        // 先尝试读取本地缓存
        String cachedPlat = loadCachedPlat(americaTlogGamePlat, europeTlogGamePlat);
        if (!TextUtils.isEmpty(cachedPlat)) {
            // On a hit countryCode and ip are empty and fromCache is true, signalling that
            // getCfgData was not called.
            String json = buildJson(cachedPlat, localTimezone, "", "", true);
            Log.d(TAG, LOG_PREFIX + "resolveTlogGamePlatJson use cache, resolved=" + cachedPlat);
            return json;
        }

        // 主线程调用：跳过阻塞式 getCfgData，用 countryCode 为空值保守解析后缓存，fromCache=false
        if (isMainThread()) {
            // This avoids blocking the main thread for up to five seconds. With the country empty,
            // resolve decides by time zone alone: tz -5 gives america, tz 2 gives europe, and a
            // null tz gives america.
            Log.e(TAG, LOG_PREFIX + "resolveTlogGamePlatJson called on main thread, skip getCfgData wait");
            String fallback = PlatPartitionUtil.resolve(americaTlogGamePlat, europeTlogGamePlat, localTimezone, "");
            saveCachedPlat(fallback);
            String json = buildJson(fallback, localTimezone, "", "", false);
            Log.d(TAG, LOG_PREFIX + "resolveTlogGamePlatJson main-thread fallback, tz=" + localTimezone + ", resolved=" + fallback + ", json=" + json);
            return json;
        }

        // 缓存未命中：调用同步解析（阻塞，仅允许在非主线程使用），fromCache=false
        CfgIpInfo ipInfo = fetchCfgIpInfoSync();
        String location = (ipInfo != null) ? ipInfo.countryCode : "";
        // Only this path can fill ip; the cache hit and main-thread fallback leave it empty.
        String ip = (ipInfo != null) ? ipInfo.ip : "";
        String resolved = PlatPartitionUtil.resolve(americaTlogGamePlat, europeTlogGamePlat, localTimezone, location);
        saveCachedPlat(resolved);
        String json = buildJson(resolved, localTimezone, location, ip, false);
        Log.d(TAG, LOG_PREFIX + "resolveTlogGamePlatJson ok, america=" + americaTlogGamePlat
                + ", europe=" + europeTlogGamePlat + ", tz=" + localTimezone
                + ", country=" + location + ", ip=" + ip + ", resolved=" + resolved);
        return json;
    }

    // ==================== 异步解析 ====================

    /**
     * 异步解析数据平台（含本地缓存优先策略，防止主线程阻塞）
     *
     * - 优先从本地缓存读取，命中则直接回调
     * - 缓存未命中时走 getCfgData 异步获取 countryCode
     * - 超时（{@link #GET_CFG_TIMEOUT_MS}ms）自动降级，countryCode 置空
     * - 缓存命中、请求返回及超时的回调均在主线程执行
     *
     * @param americaTlogGamePlat 美国版平台（Tlog）
     * @param europeTlogGamePlat  欧洲版平台（Tlog）
     * @param callback  解析结果回调
     */
    public static void resolveTlogGamePlatAsync(String americaTlogGamePlat, String europeTlogGamePlat, ResolveCallback callback) {
        Log.d(TAG, LOG_PREFIX + "resolveTlogGamePlatAsync start, america=" + americaTlogGamePlat
                + ", europe=" + europeTlogGamePlat);

        Double localTimezone = readLocalTimeZone();
        // Created per call and captured by the callbacks below, so removeCallbacks in onBack can
        // cancel the timeout posted on this same handler.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // 1. 优先使用本地缓存
        String preCachedPlat = loadCachedPlat(americaTlogGamePlat, europeTlogGamePlat);
        if (!TextUtils.isEmpty(preCachedPlat)) {
            Log.d(TAG, LOG_PREFIX + "resolveTlogGamePlatAsync use cache, resolved=" + preCachedPlat);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        // Posted rather than called directly, so even a cache hit reaches the
                        // callback on the main thread after this method has returned.
                        callback.onResolved(preCachedPlat, localTimezone, "", "", true);
                    }
                }
            });
            return;
        }

        // 资源请求完成 标记
        AtomicBoolean done = new AtomicBoolean(false);

        // 2. 超时降级：时间超出后取消等待，用空 countryCode 解析
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // 资源请求还没完成时，超出时间进行 data 兜底赋值，之后的请求结果不作处理
                if (done.compareAndSet(false, true)) {
                    // Whichever of this runnable and onBack first wins compareAndSet(false, true)
                    // owns the result; the other does nothing, so the callback fires once and a
                    // late SDK reply cannot overwrite the fallback. The country is empty here, so
                    // resolve uses only the time zone.
                    String fallback = PlatPartitionUtil.resolve(americaTlogGamePlat, europeTlogGamePlat, localTimezone, "");
                    saveCachedPlat(fallback);
                    Log.w(TAG, LOG_PREFIX + "resolveTlogGamePlatAsync fallback without ip, tz=" + localTimezone + ", resolved=" + fallback);
                    if (callback != null) {
                        // This calls the callback directly on whichever thread runs the runnable:
                        // the main looper when posted by the timer, or the calling thread when run
                        // from the catch block below.
                        callback.onResolved(fallback, localTimezone, "", "", false);
                    }
                }
            }
        };

        // The timer is posted only after invoke returns. If onBack already ran inside invoke, done
        // is true and the later timeout finds compareAndSet false and does nothing.
        try {
            FNParam param = new FNParam();
            FNSDK.invoke("getCfgData", param, new FNBack() {
                @Override
                public void onBack(int code, String msg, FNParam backParam) {
                    // 资源请求已返回，检查是否已经来执行过兜底方法
                    if (done.compareAndSet(false, true)) {
                        // 取消超时定时器
                        mainHandler.removeCallbacks(timeoutRunnable);

                        // Starts from an empty CfgIpInfo so a failed or null reply still has
                        // fields to read; the null checks below turn missing values into empty
                        // strings.
                        CfgIpInfo ipInfo = new CfgIpInfo();
                        if (FNCode.isSucc(code) && backParam != null) {
                            ipInfo = FnSdkCfgParser.parse(backParam);
                        } else {
                            Log.w(TAG, LOG_PREFIX + "getCfgData failed, code=" + code + ", msg=" + msg);
                        }
                        String location = (ipInfo.countryCode != null) ? ipInfo.countryCode : "";
                        String ip = (ipInfo.ip != null) ? ipInfo.ip : "";
                        String resolved = PlatPartitionUtil.resolve(americaTlogGamePlat, europeTlogGamePlat, localTimezone, location);
                        saveCachedPlat(resolved);
                        Log.d(TAG, LOG_PREFIX + "resolveTlogGamePlatAsync done, tz=" + localTimezone
                                + ", country=" + location + ", ip=" + ip + ", resolved=" + resolved);
                        // Posting makes the callback run on the main thread whichever thread
                        // delivered onBack.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onResolved(resolved, localTimezone, location, ip, false);
                                }
                            }
                        });
                    }
                }
            });
            // 启动超时定时器
            mainHandler.postDelayed(timeoutRunnable, GET_CFG_TIMEOUT_MS);
        } catch (Exception e) {
            // An exception from invoke or from posting falls back at once instead of waiting for
            // the timer; compareAndSet still keeps the result to a single delivery.
            Log.e(TAG, LOG_PREFIX + "resolveTlogGamePlatAsync error: " + e.getMessage());
            // 启动 data 兜底赋值方法
            timeoutRunnable.run();
        }
    }

    // ==================== 本地存储 API（公开，供外部直接调用） ====================

    /**
     * 从本地缓存读取已解析的 plat 值
     *
     * @param americaTlogGamePlat 美国版平台（用于缓存有效性校验）
     * @param europeTlogGamePlat  欧洲版平台（用于缓存有效性校验）
     * @return 缓存命中返回已解析平台值，未命中或无效返回 null
     */
    public static String loadCachedPlat(String americaTlogGamePlat, String europeTlogGamePlat) {
        // 内存缓存优先
        if (!TextUtils.isEmpty(sMemCachedPlat) && isValidCachedPlat(sMemCachedPlat, americaTlogGamePlat, europeTlogGamePlat)) {
            // The memory copy is validated again too, so switching to another configuration pair
            // within one process does not return a value chosen for the old pair.
            return sMemCachedPlat;
        }

        // 从 SharedPreferences 读取
        Context context = getAppContext();
        // Without the activity there is no Context, so storage is skipped and this counts as a
        // miss, sending callers on to a fresh resolve.
        if (context == null) {
            Log.w(TAG, LOG_PREFIX + "loadCachedPlat skip, context null");
            return null;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The empty default makes a missing key look the same as an empty stored value: both
            // are misses.
            String cached = sp.getString(PREFS_KEY_PLAT, "");
            if (TextUtils.isEmpty(cached)) {
                Log.d(TAG, LOG_PREFIX + "loadCachedPlat miss (empty)");
                return null;
            }
            // 校验缓存是否在当前配置范围内
            if (!isValidCachedPlat(cached, americaTlogGamePlat, europeTlogGamePlat)) {
                Log.w(TAG, LOG_PREFIX + "loadCachedPlat invalid for current config, cached=" + cached
                        + ", america=" + americaTlogGamePlat + ", europe=" + europeTlogGamePlat);
                return null;
            }
            // Copying the stored value into memory lets later loads skip SharedPreferences.
            sMemCachedPlat = cached;
            Log.d(TAG, LOG_PREFIX + "loadCachedPlat hit=" + cached);
            return cached;
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "loadCachedPlat error: " + e.getMessage());
            return null;
        }
    }

    /**
     * 将解析后的 plat 值持久化到本地
     *
     * @param plat 已解析的平台值
     */
    public static void saveCachedPlat(String plat) {
        // Null or empty values are never stored, so a resolve that returned an empty configured
        // platform leaves the previous cache as it was.
        if (TextUtils.isEmpty(plat)) {
            return;
        }
        // Memory is updated before the Context check, so the value is cached in-process even when
        // it cannot be written to storage.
        sMemCachedPlat = plat;
        Context context = getAppContext();
        if (context == null) {
            Log.w(TAG, LOG_PREFIX + "saveCachedPlat skip, context null, mem only plat=" + plat);
            return;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // apply() writes in the background; the memory copy is already updated, so a load
            // right after this sees the new value.
            sp.edit().putString(PREFS_KEY_PLAT, plat).apply();
            Log.d(TAG, LOG_PREFIX + "saveCachedPlat plat=" + plat);
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "saveCachedPlat error: " + e.getMessage());
        }
    }

    /**
     * 校验缓存值是否在当前配置的 america/europe 范围内
     * 缓存值等于 america 或 europe 之一时视为有效缓存
     */
    private static boolean isValidCachedPlat(String cached, String america, String europe) {
        // Both call sites pass a non-empty cached value, so equals cannot throw; a null america or
        // europe simply fails to match.
        return cached.equals(america) || cached.equals(europe);
    }

    // ==================== 内部工具方法 ====================

    private static Context getAppContext() {
        // Depends on the static activity reference. Until it is set, caching works only in memory.
        if (JSBridge.mMainActivity != null) {
            return JSBridge.mMainActivity.getApplicationContext();
        }
        return null;
    }

    /**
     * 判断调用是否处于主线程
     */
    private static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * 组装解析结果 JSON 字符串。
     * 字段说明：
     *   tlogGamePlat  : 最终写入 Tlog 的平台值
     *   localTimeZone : 本地时区偏移（小时）
     *   countryCode   : 国家/地区代码，缓存命中时为空字符串（未实际请求 getCfgData）
     *   ip            : 用户 IP，缓存命中时为空字符串
     *   fromCache     : 是否命中本地缓存；true 表示本次未请求 getCfgData
     */
    public static String buildJson(String tlogGamePlat, Double localTimeZone, String countryCode, String ip, boolean fromCache) {
        try {
            JSONObject json = new JSONObject();
            json.put("tlogGamePlat", (tlogGamePlat != null) ? tlogGamePlat : "");
            // When the time zone is unknown, the key is left out entirely rather than written as
            // null, so readers must treat localTimeZone as optional.
            if (localTimeZone != null) {
                json.put("localTimeZone", localTimeZone);
            }
            json.put("countryCode", (countryCode != null) ? countryCode : "");
            json.put("ip", (ip != null) ? ip : "");
            json.put("fromCache", fromCache);
            return json.toString();
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "buildJson error: " + e.getMessage());
            // An empty string is what resolveTlogGamePlatJson callers receive if building the JSON
            // fails.
            return "";
        }
    }

    /**
     * 读取本地时区偏移（小时）
     *
     * @return 时区偏移（小时），读取失败返回 null
     */
    private static Double readLocalTimeZone() {
        try {
            // Reads the localTimeZone field, in hours, from the JSON string; a missing, null or
            // unparsable field yields null, which resolve treats as an unknown time zone.
            String tzJson = JSBridge.getTimeZoneInfo();
            if (TextUtils.isEmpty(tzJson)) {
                Log.w(TAG, LOG_PREFIX + "readLocalTimeZone empty");
                return null;
            }
            JSONObject tzObj = new JSONObject(tzJson);
            if (tzObj.has("localTimeZone") && !tzObj.isNull("localTimeZone")) {
                return tzObj.getDouble("localTimeZone");
            }
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "readLocalTimeZone error: " + e.getMessage());
        }
        return null;
    }

    /**
     * 同步调用 FN SDK 的 getCfgData 获取 ip 信息（带超时保护）
     *
     * 使用 CountDownLatch 将异步回调转为同步等待，等待时间上限为 {@link #GET_CFG_TIMEOUT_MS}ms。
     * 超时后返回空的 CfgIpInfo（countryCode 为空），上层会降级为保守解析。
     *
     * @return ipInfo 解析后的 ip 信息（失败或超时返回空 countryCode 的 CfgIpInfo）
     */
    private static CfgIpInfo fetchCfgIpInfoSync() {
        // A one-element array lets the anonymous callback replace the result, since captured
        // locals must be effectively final. It starts as an empty CfgIpInfo so failure and timeout
        // still return a non-null object.
        final CfgIpInfo[] result = {new CfgIpInfo()};
        final CountDownLatch latch = new CountDownLatch(1);

        try {
            FNParam param = new FNParam();
            FNSDK.invoke("getCfgData", param, new FNBack() {
                @Override
                public void onBack(int code, String msg, FNParam backParam) {
                    try {
                        if (FNCode.isSucc(code) && backParam != null) {
                            result[0] = FnSdkCfgParser.parse(backParam);
                        } else {
                            Log.w(TAG, LOG_PREFIX + "getCfgData failed, code=" + code + ", msg=" + msg);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, LOG_PREFIX + "getCfgData parse error: " + e.getMessage());
                    } finally {
                        // Released in finally so a parse exception still wakes the waiting thread
                        // instead of leaving it until the timeout.
                        latch.countDown();
                    }
                }
            });
            // 等待超时保护，防止长时间阻塞
            latch.await(GET_CFG_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see it; the
            // result as it stands is returned.
            Thread.currentThread().interrupt();
            Log.e(TAG, LOG_PREFIX + "getCfgData interrupted: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "getCfgData invoke error: " + e.getMessage());
            latch.countDown();
        }
        // After a timeout this returns whatever result[0] holds at that moment, normally the
        // initial empty value.
        return result[0];
    }

    // ==================== 数据结构 ====================

    /**
     * 异步解析回调
     */
    public interface ResolveCallback {
        /**
         * @param resolvedPlat 最终写入 Tlog 的平台值
         * @param localTimeZone 本地时区偏移（小时）
         * @param countryCode 国家/地区代码（缓存命中或超时为空字符串）
         * @param ip 用户 IP（缓存命中或超时为空字符串）
         * @param fromCache fromCache 为 true 时，表示本次未请求 getCfgData，地区及 IP 未被赋值，为空字符串
         */
        void onResolved(String resolvedPlat, Double localTimeZone, String countryCode, String ip, boolean fromCache);
    }
}
