/*
 * Robolectric routes PerformanceHintManager's native calls to these static methods when a test
 * lists this class in its Config; each call is recorded in static fields that tests read and
 * reset() clears.
 */
package eldetia.game.conch;

import android.os.PerformanceHintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper standing in for the device's hint service, which Robolectric does not publish: it
 * backs PerformanceHintManager and its Session's native calls. Sessions are numbered from 1; a
 * test can make creating, updating or reporting fail.
 */
@Implements(PerformanceHintManager.class)
public class ShadowPerformanceHintManager {
    /**
     * Maps each open session's id to its current target in nanoseconds; closing removes the entry,
     * so an empty map means no session is open.
     */
    static final Map<Long, Long> openSessionTargets = new HashMap<>();
    static final List<Long> reportedDurations = new ArrayList<>();
    static long sessionsCreated;
    static boolean failCreate;
    static boolean failUpdate;
    static boolean failReport;

    static void reset() {
        openSessionTargets.clear();
        reportedDurations.clear();
        sessionsCreated = 0;
        failCreate = failUpdate = failReport = false;
    }

    @Implementation
    protected static long nativeAcquireManager() {
        // Always the nonzero handle 1.
        return 1L;
    }

    @Implementation
    protected static long nativeCreateSession(long manager, int[] threadIds, long targetNanos) {
        if (failCreate) {
            // 0 is the failure value; a failed creation doesn't advance sessionsCreated, so
            // successful sessions are numbered 1, 2, 3 in turn.
            return 0L;
        }
        openSessionTargets.put(++sessionsCreated, targetNanos);
        return sessionsCreated;
    }

    @Implementation
    protected static void nativeUpdateTargetWorkDuration(long session, long targetNanos) {
        if (failUpdate) {
            throw new IllegalStateException("hint service refused the target");
        }
        openSessionTargets.put(session, targetNanos);
    }

    @Implementation
    protected static void nativeReportActualWorkDuration(long session, long actualNanos) {
        if (failReport) {
            throw new IllegalStateException("hint service refused the report");
        }
        reportedDurations.add(actualNanos);
    }

    @Implementation
    protected static void nativeCloseSession(long session) {
        openSessionTargets.remove(session);
    }
}
