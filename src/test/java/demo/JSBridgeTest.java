/*
 * Drives JSBridge's static entry points the way game script would, after startGame has built a
 * MainActivity, and checks what each call changes: the splash dialog, the storage paths, the time
 * zone JSON, the FNSDK log tag and the VoiceService singleton. Splash calls only take effect once
 * the main looper runs, so these tests idle it explicitly before asserting. JVM-wide state changed
 * by a test, such as the default time zone, is put back in a finally block.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import voice.VoiceService;

/** Game script's calls into Java, through JSBridge after MainActivity has started. */
@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest {
    /**
     * Reassigned inside a test when another activity subclass is needed; JSBridge then answers
     * from the newest activity, as storageDirsFallBackToInternalOnes expects.
     */
    private MainActivity activity;

    /** An activity whose external storage gives no directories. */
    public static class NoExternalStorageActivity extends MainActivity {
        @Override
        public File getExternalCacheDir() {
            return null;
        }

        @Override
        public File getExternalFilesDir(String type) {
            return null;
        }
    }

    @Before
    public void startGame() {
        // setup() takes the activity through create, start, resume and visible, so the splash and
        // JSBridge's activity exist before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void splashShowsWhatScriptSets() {
        SplashDialog splash = MainActivity.mSplashDialog;
        // 42.9 is expected to show as "42%", so the fraction is dropped rather than rounded.
        JSBridge.loading(42.9);
        JSBridge.showTips("Loading maps");
        JSBridge.setFontColor("#FF0000");
        JSBridge.bgColor("#00FF00");
        JSBridge.showTextInfo(false);
        // Still empty: the calls above only posted their work to the main looper.
        assertEquals("", splash.mPercentView.getText().toString());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42%", splash.mPercentView.getText().toString());
        assertEquals("Loading maps", splash.mTipsView.getText().toString());
        // One font colour is applied to both the tips text and the percent text.
        assertEquals(Color.RED, splash.mTipsView.getCurrentTextColor());
        assertEquals(Color.RED, splash.mPercentView.getCurrentTextColor());
        assertEquals(Color.GREEN, ((ColorDrawable) splash.mRoot.getBackground()).getColor());
        assertEquals(View.GONE, splash.mTipsView.getVisibility());
        assertEquals(View.GONE, splash.mPercentView.getVisibility());

        // showTextInfo(true) undoes the earlier GONE, and hideSplash dismisses the dialog, both
        // once the looper is idled again.
        JSBridge.showTextInfo(true);
        JSBridge.hideSplash();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, splash.mPercentView.getVisibility());
        assertFalse(splash.isShowing());
    }

    @Test
    public void storageDirsFallBackToInternalOnes() {
        assertEquals(activity.getExternalCacheDir().toString(), JSBridge.getExternalCacheDir());
        assertEquals(activity.getExternalFilesDir("res").toString(), JSBridge.getExternalFilesDir("res"));

        // Rebuilding with the subclass switches JSBridge to an activity whose external getters
        // return null.
        activity = Robolectric.buildActivity(NoExternalStorageActivity.class).setup().get();
        assertEquals(activity.getCacheDir().toString(), JSBridge.getExternalCacheDir());
        assertEquals(activity.getFilesDir().toString(), JSBridge.getExternalFilesDir("res"));
    }

    @Test
    public void timeZoneInfoGivesIdAndOffsetInHours() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // Kolkata is UTC+5:30, so the offset must come out as the fractional 5.5 hours rather than
        // a whole number.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            JSONObject info = new JSONObject(JSBridge.getTimeZoneInfo());
            assertEquals("Asia/Kolkata", info.getString("timeZoneId"));
            assertEquals(5.5, info.getDouble("localTimeZone"), 0);
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even when an
            // assertion fails.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void logCustomReachesTheFnSdk() {
        JSBridge.logCustom("level_up", "12", "progress");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FNSDK");
        // Only the newest FNSDK entry is checked, so entries logged before this call don't matter;
        // passing logged as the message shows it on failure.
        String logged = logs.get(logs.size() - 1).msg;
        assertTrue(logged, logged.startsWith("invoke logCustom "));
        assertTrue(logged, logged.contains("name=level_up") && logged.contains("value=12") && logged.contains("type=progress"));
    }

    @Test
    public void voiceCallsReachTheVoiceService() {
        VoiceService service = VoiceService.getInstance();
        JSBridge.InitTMG("1400000001");
        assertEquals("1400000001", service.getAppId());
        JSBridge.EnterRoom("player-7", "room-token");
        assertEquals("player-7", service.getRoomUser());
        assertEquals("room-token", service.getRoomToken());
        JSBridge.AddAudioBlackList("spammer-1");
        JSBridge.AddAudioBlackList("spammer-2");
        JSBridge.RemoveAudioBlackList("spammer-1");
        // Set equality ignores order; removing spammer-1 leaves only spammer-2.
        assertEquals(new LinkedHashSet<>(Arrays.asList("spammer-2")), service.getBlacklist());
        JSBridge.EnableMic(true);
        JSBridge.EnableSpeaker(false);
        assertTrue(service.isMicEnabled());
        assertFalse(service.isSpeakerEnabled());
        JSBridge.SetMicVolume(80);
        JSBridge.SetSpeakerVolume(35);
        assertEquals(80, service.getMicVolume());
        assertEquals(35, service.getSpeakerVolume());
        JSBridge.ExitRoom();
        // ExitRoom clears the room user, and UninitTMG then clears both the app id and the
        // blacklist.
        assertNull(service.getRoomUser());
        JSBridge.UninitTMG();
        assertNull(service.getAppId());
        assertTrue(service.getBlacklist().isEmpty());
    }
}
