/*
 * Keeps an Android PerformanceHintManager session open for one thread, driving it through
 * reflection, and reports per-frame work durations to it. It also switches window sustained
 * performance mode on only while that session is live. Callers enable it, may set a target frame
 * rate, wrap each frame in beginFrame/endFrame, and forward pause, resume and destroy. Every
 * non-private instance method is synchronized, so the session, the cached reflection handles and
 * the status string are read and changed under the instance lock. Sessions are created lazily by
 * ensureSessionLocked and dropped by closeSessionLocked, and both end by calling
 * updatePerformanceModesLocked.
 */
package eldetia.game.conch;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.Window;

import java.lang.reflect.Method;

/**
 * Android ADPF 控制器，负责维护 PerformanceHintSession 生命周期。
 */
final class AndroidAdpfController {

    private static final String TAG = "AndroidAdpfController";
    private static final String PERFORMANCE_HINT_MANAGER_CLASS = "android.os.PerformanceHintManager";
    private static final String PERFORMANCE_HINT_SESSION_CLASS = "android.os.PerformanceHintManager$Session";
    private static final String SYSTEM_CLOCK_CLASS = "android.os.SystemClock";
    private static final int DEFAULT_TARGET_FPS = 60;
    /**
     * The hint target is 85% of the frame period, so at 60 fps the target is 1e9 * 0.85 / 60 =
     * 14,166,666.67, which rounds to 14,166,667 ns.
     */
    private static final double TARGET_DURATION_SCALE = 0.85D;

    /**
     * mStatus always holds one of these values, and getStatus and getCompatibilityStatus return
     * them.
     */
    private static final String STATUS_DISABLED = "disabled";
    private static final String STATUS_UNSUPPORTED_API = "unsupported_api";
    private static final String STATUS_MANAGER_UNAVAILABLE = "manager_unavailable";
    private static final String STATUS_SESSION_CREATE_FAILED = "session_create_failed";
    private static final String STATUS_SESSION_CREATE_EXCEPTION = "session_create_exception";
    private static final String STATUS_TARGET_UPDATE_FAILED = "target_update_failed";
    private static final String STATUS_REPORT_FAILED = "report_failed";
    private static final String STATUS_ENABLED = "enabled";
    private static final String STATUS_COMPATIBLE = "compatible";
    private static final String STATUS_COMPATIBILITY_CHECK_FAILED = "compatibility_check_failed";
    private static final String STATUS_PAUSED = "paused";
    private static final String STATUS_DESTROYED = "destroyed";

    /**
     * Stands in for a null controller passed to the constructor, so updatePerformanceModesLocked
     * can call setEnabled without a null check.
     */
    private static final SustainedPerformanceModeController NO_OP_SUSTAINED_PERFORMANCE_MODE_CONTROLLER =
            new SustainedPerformanceModeController() {
                @Override
                public void setEnabled(boolean enabled) {
                }
            };

    /**
     * These are shared by all instances and resolved at most once per class load; either handle
     * stays null when its SystemClock method cannot be found.
     */
    private static Method sUptimeNanosMethod;
    private static Method sElapsedRealtimeNanosMethod;
    private static boolean sResolvedUptimeNanosMethod;

    private final Context mContext;
    private final SustainedPerformanceModeController mSustainedPerformanceModeController;

    private boolean mEnabled;
    /**
     * Starts true so that setEnabled(true) can create a session before any onResume arrives.
     */
    private boolean mResumed = true;
    /**
     * This holds the last value passed successfully to the controller; the flag below stays false
     * until the first successful call.
     */
    private boolean mSustainedPerformanceModeEnabled;
    private boolean mHasAppliedSustainedPerformanceMode;
    private int mTargetFps = DEFAULT_TARGET_FPS;
    /**
     * This initializer depends on mTargetFps, which is declared above it, and gives 14,166,667 ns
     * for the default 60 fps.
     */
    private long mTargetDurationNanos = fpsToDurationNanos(mTargetFps);
    /**
     * The manager and method handles are cached across sessions, while mHintSession is non-null
     * only while a session is open.
     */
    private Object mPerformanceHintManager;
    private Object mHintSession;
    private Method mCreateHintSessionMethod;
    private Method mUpdateTargetWorkDurationMethod;
    private Method mReportActualWorkDurationMethod;
    private Method mCloseSessionMethod;
    private String mStatus = STATUS_DISABLED;

    /**
     * The Activity window is looked up once, here, from the given context.
     */
    AndroidAdpfController(Context context) {
        this(context, new WindowSustainedPerformanceModeController(context));
    }

    AndroidAdpfController(Context context, SustainedPerformanceModeController sustainedPerformanceModeController) {
        mContext = context;
        mSustainedPerformanceModeController = sustainedPerformanceModeController != null
                ? sustainedPerformanceModeController
                : NO_OP_SUSTAINED_PERFORMANCE_MODE_CONTROLLER;
    }

    /**
     * Calling with true again retries session creation after an earlier failure, while calling
     * with false again does nothing. When disabling, the status is set after closing, so the close
     * logs the previous status.
     */
    synchronized void setEnabled(boolean enabled) {
        if (mEnabled == enabled) {
            if (enabled) {
                ensureSessionLocked();
            }
            return;
        }

        mEnabled = enabled;
        if (!mEnabled) {
            closeSessionLocked();
            mStatus = STATUS_DISABLED;
            return;
        }

        ensureSessionLocked();
    }

    /**
     * Non-positive rates fall back to 60. The duration is stored even with no session, so the next
     * createHintSession uses it. For example, 120 fps gives 1e9 * 0.85 / 120, which rounds to
     * 7,083,333 ns.
     */
    synchronized void setTargetFrameRate(int targetFps) {
        mTargetFps = sanitizeTargetFps(targetFps);
        mTargetDurationNanos = fpsToDurationNanos(mTargetFps);
        if (mHintSession == null) {
            return;
        }

        Throwable error = null;
        try {
            mUpdateTargetWorkDurationMethod.invoke(mHintSession, mTargetDurationNanos);
        } catch (Throwable e) {
            error = e;
        }

        // On failure the session is dropped but mEnabled stays true, so the next beginFrame or
        // getStatus tries a new session and overwrites this status.
        if (error != null) {
            Log.w(TAG, "updateTargetWorkDuration failed", error);
            closeSessionLocked();
            mStatus = STATUS_TARGET_UPDATE_FAILED;
        }
    }

    /**
     * While enabled with no session, this retries creation first, so the value returned reflects a
     * fresh attempt.
     */
    synchronized String getStatus() {
        if (mEnabled && mHintSession == null) {
            ensureSessionLocked();
        }
        return mStatus;
    }

    /**
     * This needs API 31 (S) and all five reflection handles, although ensureSessionLocked needs
     * only two. It never touches mStatus or the live session. If a session is already open, it
     * reports compatible without probing.
     */
    synchronized String getCompatibilityStatus() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            return STATUS_UNSUPPORTED_API;
        }

        try {
            ensureReflectionHandlesLocked();
            if (mPerformanceHintManager == null
                    || mCreateHintSessionMethod == null
                    || mUpdateTargetWorkDurationMethod == null
                    || mReportActualWorkDurationMethod == null
                    || mCloseSessionMethod == null) {
                return STATUS_MANAGER_UNAVAILABLE;
            }

            if (mHintSession != null) {
                return STATUS_COMPATIBLE;
            }

            // Create a temporary session to probe support, then close it again.
            Object probeSession = null;
            // The finally block runs after the return value is computed, so a created probe is
            // closed before the status is returned; a failed close is only logged.
            try {
                int[] threadIds = {android.os.Process.myTid()};
                probeSession = mCreateHintSessionMethod.invoke(
                        mPerformanceHintManager,
                        threadIds,
                        mTargetDurationNanos
                );
                return probeSession != null ? STATUS_COMPATIBLE : STATUS_SESSION_CREATE_FAILED;
            } catch (Throwable e) {
                Log.w(TAG, "compatibility probe createHintSession failed", e);
                return STATUS_SESSION_CREATE_EXCEPTION;
            } finally {
                if (probeSession != null && mCloseSessionMethod != null) {
                    try {
                        mCloseSessionMethod.invoke(probeSession, (Object[]) null);
                    } catch (Throwable e) {
                        Log.w(TAG, "compatibility probe close failed", e);
                    }
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "compatibility check failed", e);
            return STATUS_COMPATIBILITY_CHECK_FAILED;
        }
    }

    /**
     * Returns a start timestamp, or 0 when disabled or when no session could be opened. 0 is the
     * marker that endFrame ignores. Because each call may try to create a session, a failing
     * creation is retried on every frame.
     */
    synchronized long beginFrame() {
        if (!mEnabled) {
            return 0L;
        }

        ensureSessionLocked();
        if (mHintSession == null) {
            return 0L;
        }

        return currentUptimeNanos();
    }

    /**
     * Skips a zero start (from beginFrame) and any non-positive elapsed time. For example, a start
     * of 1,000,000 with a current reading of 15,000,000 reports 14,000,000 ns. A successful report
     * resets the status to enabled.
     */
    synchronized void endFrame(long frameStartNanos) {
        if (!mEnabled || mHintSession == null || frameStartNanos <= 0L) {
            return;
        }

        long duration = currentUptimeNanos() - frameStartNanos;
        if (duration <= 0L) {
            return;
        }

        Throwable error = null;
        try {
            mReportActualWorkDurationMethod.invoke(mHintSession, duration);
            mStatus = STATUS_ENABLED;
        } catch (Throwable e) {
            error = e;
        }

        if (error != null) {
            Log.w(TAG, "reportActualWorkDuration failed", error);
            closeSessionLocked();
            mStatus = STATUS_REPORT_FAILED;
        }
    }

    /**
     * The status becomes paused only when enabled, so a disabled controller keeps reporting
     * disabled. Closing also turns sustained mode back off.
     */
    synchronized void onPause() {
        mResumed = false;
        closeSessionLocked();
        if (mEnabled) {
            mStatus = STATUS_PAUSED;
        }
    }

    synchronized void onResume() {
        mResumed = true;
        if (mEnabled) {
            ensureSessionLocked();
        }
    }

    /**
     * mResumed is cleared before closing, so sustained mode is turned off. A later
     * setEnabled(true) stays paused until onResume.
     */
    synchronized void onDestroy() {
        mResumed = false;
        closeSessionLocked();
        mEnabled = false;
        mStatus = STATUS_DESTROYED;
    }

    /**
     * The checks run in a fixed order: enabled, resumed, API level, existing session, then
     * handles. The finally block syncs sustained mode on every path, including early returns and
     * exceptions.
     */
    private void ensureSessionLocked() {
        try {
            if (!mEnabled) {
                mStatus = STATUS_DISABLED;
                return;
            }

            // A paused game keeps no session: onResume creates the next one.
            if (!mResumed) {
                mStatus = STATUS_PAUSED;
                return;
            }

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                mStatus = STATUS_UNSUPPORTED_API;
                return;
            }

            if (mHintSession != null) {
                return;
            }

            // This throws when a class or method is missing, and the catch below turns that into
            // session_create_exception.
            ensureReflectionHandlesLocked();
            if (mPerformanceHintManager == null || mCreateHintSessionMethod == null) {
                mStatus = STATUS_MANAGER_UNAVAILABLE;
                return;
            }

            // The session is bound to whichever thread triggers creation, which can be a thread
            // calling setEnabled, getStatus or onResume rather than beginFrame.
            int[] threadIds = {android.os.Process.myTid()};
            mHintSession = mCreateHintSessionMethod.invoke(
                    mPerformanceHintManager,
                    threadIds,
                    mTargetDurationNanos
            );

            if (mHintSession == null) {
                mStatus = STATUS_SESSION_CREATE_FAILED;
                return;
            }

            mStatus = STATUS_ENABLED;
        } catch (Throwable e) {
            Log.w(TAG, "createHintSession failed", e);
            mStatus = STATUS_SESSION_CREATE_EXCEPTION;
        } finally {
            updatePerformanceModesLocked();
        }
    }

    /**
     * mHintSession is cleared even when close throws, so a failed session is never used again.
     * mStatus is left for the caller to set.
     */
    private void closeSessionLocked() {
        try {
            if (mHintSession != null && mCloseSessionMethod != null) {
                mCloseSessionMethod.invoke(mHintSession, (Object[]) null);
            }
        } catch (Throwable e) {
            Log.w(TAG, "close hint session failed", e);
        } finally {
            mHintSession = null;
            updatePerformanceModesLocked();
        }
    }

    /**
     * Returns at once when all five handles are cached. The manager comes from
     * Context.getSystemService(Class), called reflectively. If that returns null, no method
     * handles are set and the next call repeats the lookup.
     */
    private void ensureReflectionHandlesLocked() throws Exception {
        if (mPerformanceHintManager != null
                && mCreateHintSessionMethod != null
                && mUpdateTargetWorkDurationMethod != null
                && mReportActualWorkDurationMethod != null
                && mCloseSessionMethod != null) {
            return;
        }

        Class<?> managerClass = Class.forName(PERFORMANCE_HINT_MANAGER_CLASS);
        Class<?> sessionClass = Class.forName(PERFORMANCE_HINT_SESSION_CLASS);

        if (mPerformanceHintManager == null) {
            Method getSystemServiceMethod = Context.class.getMethod("getSystemService", Class.class);
            mPerformanceHintManager = getSystemServiceMethod.invoke(mContext, managerClass);
        }
        if (mPerformanceHintManager == null) {
            return;
        }

        if (mCreateHintSessionMethod == null) {
            mCreateHintSessionMethod = managerClass.getMethod("createHintSession", int[].class, long.class);
        }
        if (mUpdateTargetWorkDurationMethod == null) {
            mUpdateTargetWorkDurationMethod = sessionClass.getMethod("updateTargetWorkDuration", long.class);
        }
        if (mReportActualWorkDurationMethod == null) {
            mReportActualWorkDurationMethod = sessionClass.getMethod("reportActualWorkDuration", long.class);
        }
        if (mCloseSessionMethod == null) {
            mCloseSessionMethod = sessionClass.getMethod("close");
        }
    }

    /**
     * Sustained mode is wanted only when enabled, resumed and holding a session. Nothing is sent
     * until it is first wanted, so an initial false is skipped. After that, only changes are sent:
     * for example, applied true followed by a pause sends false. On an exception the recorded
     * state is left as it was, so the next call retries.
     */
    private void updatePerformanceModesLocked() {
        boolean shouldEnable = mEnabled && mResumed && mHintSession != null;
        boolean shouldApply = !mHasAppliedSustainedPerformanceMode && shouldEnable
                || mHasAppliedSustainedPerformanceMode && mSustainedPerformanceModeEnabled != shouldEnable;
        if (shouldApply) {
            try {
                Log.i(
                        TAG,
                        "PowerHAL sustained mode -> " + shouldEnable
                                + ", adpfEnabled=" + mEnabled
                                + ", resumed=" + mResumed
                                + ", hasHintSession=" + (mHintSession != null)
                                + ", status=" + mStatus
                                + ", targetFps=" + mTargetFps
                );
                mSustainedPerformanceModeController.setEnabled(shouldEnable);
                mHasAppliedSustainedPerformanceMode = true;
                mSustainedPerformanceModeEnabled = shouldEnable;
            } catch (Throwable e) {
                Log.w(TAG, "setSustainedPerformanceMode failed, requestedEnabled=" + shouldEnable
                        + ", adpfEnabled=" + mEnabled
                        + ", resumed=" + mResumed
                        + ", hasHintSession=" + (mHintSession != null), e);
            }
        }
    }

    private static int sanitizeTargetFps(int targetFps) {
        return targetFps > 0 ? targetFps : DEFAULT_TARGET_FPS;
    }

    /**
     * The floor of 1 keeps the duration positive for huge rates: at Integer.MAX_VALUE fps,
     * 850,000,000 / 2,147,483,647 is about 0.396, which rounds to 0 and becomes 1.
     */
    private static long fpsToDurationNanos(int targetFps) {
        long duration = Math.round((1_000_000_000D * TARGET_DURATION_SCALE) / sanitizeTargetFps(targetFps));
        return Math.max(1L, duration);
    }

    /**
     * Tries SystemClock.uptimeNanos, then elapsedRealtimeNanos, then System.nanoTime, moving on
     * whenever a source yields a non-positive value.
     */
    private static long currentUptimeNanos() {
        if (!sResolvedUptimeNanosMethod) {
            resolveUptimeNanosMethod();
        }

        long nanos = invokeNanosClockMethod(sUptimeNanosMethod);
        if (nanos > 0L) {
            return nanos;
        }

        nanos = invokeNanosClockMethod(sElapsedRealtimeNanosMethod);
        if (nanos > 0L) {
            return nanos;
        }

        return System.nanoTime();
    }

    /**
     * The flag is set before the lookups, so a missing method is not searched for again. Each
     * method is looked up on its own, so losing one keeps the other.
     */
    private static synchronized void resolveUptimeNanosMethod() {
        if (sResolvedUptimeNanosMethod) {
            return;
        }

        sResolvedUptimeNanosMethod = true;
        try {
            Class<?> systemClockClass = Class.forName(SYSTEM_CLOCK_CLASS);
            try {
                sUptimeNanosMethod = systemClockClass.getMethod("uptimeNanos");
            } catch (Throwable ignored) {
                sUptimeNanosMethod = null;
            }

            try {
                sElapsedRealtimeNanosMethod = systemClockClass.getMethod("elapsedRealtimeNanos");
            } catch (Throwable ignored) {
                sElapsedRealtimeNanosMethod = null;
            }
        } catch (Throwable ignored) {
            sUptimeNanosMethod = null;
            sElapsedRealtimeNanosMethod = null;
        }
    }

    /**
     * A static method is invoked with a null receiver. A result of 0 means the clock is
     * unavailable and makes the caller fall back.
     */
    private static long invokeNanosClockMethod(Method method) {
        if (method == null) {
            return 0L;
        }

        try {
            Object value = method.invoke(null);
            return value instanceof Long ? (Long) value : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Used only in the init log line.
     */
    private static String describeContext(Context context) {
        return context != null ? context.getClass().getName() : "null";
    }

    /**
     * Receives the on/off decisions from updatePerformanceModesLocked, and the second constructor
     * lets callers supply their own implementation.
     */
    interface SustainedPerformanceModeController {
        void setEnabled(boolean enabled);
    }

    /**
     * If the context neither is nor wraps an Activity, mWindow is null and every call logs and
     * skips.
     */
    private static final class WindowSustainedPerformanceModeController implements SustainedPerformanceModeController {

        private final Window mWindow;

        WindowSustainedPerformanceModeController(Context context) {
            mWindow = resolveWindow(context);
            Log.i(
                    TAG,
                    "PowerHAL controller init, api=" + android.os.Build.VERSION.SDK_INT
                            + ", context=" + describeContext(context)
                            + ", hasWindow=" + (mWindow != null)
            );
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Window.setSustainedPerformanceMode needs API 24 (N).
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                Log.i(TAG, "Skip PowerHAL sustained mode: unsupported api=" + android.os.Build.VERSION.SDK_INT);
                return;
            }

            if (mWindow == null) {
                Log.w(TAG, "Skip PowerHAL sustained mode: activity window unavailable");
                return;
            }

            mWindow.setSustainedPerformanceMode(enabled);
        }

        private static Window resolveWindow(Context context) {
            Activity activity = resolveActivity(context);
            return activity != null ? activity.getWindow() : null;
        }

        /**
         * Walks the ContextWrapper chain through getBaseContext. It stops if a wrapper returns
         * itself, which would otherwise loop forever, and a null base ends the loop because null
         * is not a ContextWrapper.
         */
        private static Activity resolveActivity(Context context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }

                Context baseContext = ((ContextWrapper) context).getBaseContext();
                if (baseContext == context) {
                    break;
                }
                context = baseContext;
            }

            return context instanceof Activity ? (Activity) context : null;
        }
    }
}
