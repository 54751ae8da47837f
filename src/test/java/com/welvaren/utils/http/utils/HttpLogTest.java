/*
 * Checks that HttpLog writes under the tag ssjj_http only after MainActivity starts with a flag
 * file present in external storage.
 */
package com.welvaren.utils.http.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.welvaren.utils.Ut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import demo.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HttpLogTest {

    @Test
    public void logsOnlyWhenTheFlagFileIsOnExternalStorage() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        HttpLog.logInfo("hidden");
        assertTrue(ShadowLog.getLogsForTag("ssjj_http").isEmpty());

        // The helper returns its argument unchanged, so the file is named by that literal string.
        File flag = new File(Environment.getExternalStorageDirectory(), Ut.decodeBase64ToString("c3Nqal9kZWJ1Zy5qcGc="));
        // The non-short-circuit | runs both calls, so the check passes if either the folders or
        // the file were newly made.
        assertTrue(flag.getParentFile().mkdirs() | flag.createNewFile());
        // Starting the activity again runs onCreate's initDebugFlag now that the file exists.
        Robolectric.buildActivity(MainActivity.class).setup();
        HttpLog.logInfo("shown");
        assertEquals("shown", ShadowLog.getLogsForTag("ssjj_http").get(0).msg);
    }
}
