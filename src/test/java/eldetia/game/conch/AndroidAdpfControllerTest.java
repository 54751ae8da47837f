/*
 * Exercises AndroidAdpfController on a Robolectric activity through enabling, frame timing, pause,
 * resume, destroy and failing calls, checked by its status strings, the window's sustained
 * performance flag and the sessions, targets and durations that ShadowPerformanceHintManager
 * records. A test without that shadow in its Config sees no hint service at all. The shadow's
 * static state is reset before each test, so counts and session ids start afresh.
 */
package eldetia.game.conch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The controller driven as the engine drives it, on an activity. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAdpfControllerTest {
    private Activity activity;

    @Before
    public void setUp() {
        ShadowPerformanceHintManager.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private boolean sustainedMode() {
        // Reads the private window flag that sustained performance mode sets, from the layout
        // params the window currently holds.
        return (activity.getWindow().getAttributes().privateFlags
                & WindowManager.LayoutParams.PRIVATE_FLAG_SUSTAINED_PERFORMANCE_MODE) != 0;
    }

    private static void runFrame(AndroidAdpfController controller) {
        // beginFrame gives a start time; idling 8 ms advances Robolectric's clock, so endFrame
        // reports exactly 8,000,000 ns.
        long start = controller.beginFrame();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8));
        controller.endFrame(start);
    }

    @Test
    @Config(shadows = ShadowPerformanceHintManager.class)
    public void sessionFollowsTheGameLifecycle() {
        AndroidAdpfController controller = new AndroidAdpfController(activity);
        controller.setTargetFrameRate(60);
        controller.setEnabled(true);
        assertEquals("enabled", controller.getStatus());
        assertTrue(sustainedMode());

        runFrame(controller);
        assertEquals(Collections.singletonList(8_000_000L), ShadowPerformanceHintManager.reportedDurations);

        // Pausing closes the session and turns sustained mode off; resuming opens exactly one new
        // session.
        controller.onPause();
        assertEquals("paused", controller.getStatus());
        assertTrue(ShadowPerformanceHintManager.openSessionTargets.isEmpty());
        assertEquals(false, sustainedMode());

        controller.onResume();
        assertEquals("enabled", controller.getStatus());
        assertEquals(1, ShadowPerformanceHintManager.openSessionTargets.size());
        assertTrue(sustainedMode());

        controller.onDestroy();
        assertEquals("destroyed", controller.getStatus());
        assertTrue(ShadowPerformanceHintManager.openSessionTargets.isEmpty());
    }

    @Test
    public void withoutTheHintServiceNothingIsReported() {
        List<Boolean> sustainedCalls = new ArrayList<>();
        // The second argument receives each sustained-mode change; it stays empty because, with no
        // hint service, none is ever requested.
        AndroidAdpfController controller = new AndroidAdpfController(activity, sustainedCalls::add);
        controller.setEnabled(true);
        assertEquals("manager_unavailable", controller.getStatus());
        // beginFrame gives 0 when there is no session to time.
        assertEquals(0L, controller.beginFrame());
        assertTrue(sustainedCalls.isEmpty());
    }

    @Test
    @Config(shadows = ShadowPerformanceHintManager.class)
    public void zeroFpsTargetsSixtyAndFailingCallsDropTheSession() {
        AndroidAdpfController controller = new AndroidAdpfController(activity);
        controller.setEnabled(true);
        controller.setTargetFrameRate(120);
        // Session 1 is the one setEnabled opened. The expected targets equal 85% of the frame
        // period, rounded: 10^9/120 × 0.85 ≈ 7,083,333 ns, and a rate of 0 is taken as 60, giving
        // 10^9/60 × 0.85 ≈ 14,166,667 ns.
        assertEquals(Long.valueOf(7_083_333L), ShadowPerformanceHintManager.openSessionTargets.get(1L));
        controller.setTargetFrameRate(0);
        assertEquals(Long.valueOf(14_166_667L), ShadowPerformanceHintManager.openSessionTargets.get(1L));

        ShadowPerformanceHintManager.failReport = true;
        runFrame(controller);
        // mStatus is read by reflection because getStatus() reports "enabled" again afterwards, as
        // checked below.
        assertEquals("report_failed", ReflectionHelpers.getField(controller, "mStatus"));
        assertTrue(ShadowPerformanceHintManager.openSessionTargets.isEmpty());
        assertEquals(false, sustainedMode());

        ShadowPerformanceHintManager.failUpdate = true;
        assertEquals("enabled", controller.getStatus());
        // With updates failing, changing the rate records target_update_failed and leaves no
        // session open.
        controller.setTargetFrameRate(30);
        assertEquals("target_update_failed", ReflectionHelpers.getField(controller, "mStatus"));
        assertTrue(ShadowPerformanceHintManager.openSessionTargets.isEmpty());
    }

    @Test
    @Config(shadows = ShadowPerformanceHintManager.class)
    public void compatibilityProbeClosesItsSessionAndSparesALiveOne() {
        AndroidAdpfController controller = new AndroidAdpfController(activity);
        // The compatibility probe opens a session and closes it again, so one was created but none
        // stays open.
        assertEquals("compatible", controller.getCompatibilityStatus());
        assertEquals(1, ShadowPerformanceHintManager.sessionsCreated);
        assertTrue(ShadowPerformanceHintManager.openSessionTargets.isEmpty());

        controller.setEnabled(true);
        // With a session already live the probe uses it: the count is 2 only because setEnabled
        // created one.
        assertEquals("compatible", controller.getCompatibilityStatus());
        assertEquals(2, ShadowPerformanceHintManager.sessionsCreated);
        assertEquals(1, ShadowPerformanceHintManager.openSessionTargets.size());

        ShadowPerformanceHintManager.failCreate = true;
        // The shadow returns handle 0 when creation fails, which the probe reports as
        // session_create_failed.
        assertEquals("session_create_failed", new AndroidAdpfController(activity).getCompatibilityStatus());
    }
}
