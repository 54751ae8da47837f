package demo;

import android.app.Activity;
import android.os.Bundle;

import com.ssjj.fnsdk.lib.sdk.FNParam;
import com.ssjj.fnsdk.lib.sdk.FNSDK;
import com.welvaren.utils.http.utils.HttpLog;

/**
 * The game's launcher activity: the engine draws behind the splash, and JSBridge reaches the
 * splash, the voice wrapper and the FN SDK through it.
 */
public class MainActivity extends Activity {
    public static SplashDialog mSplashDialog = null;
    public static TMGVoice tmgVoice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSBridge.mMainActivity = this;
        mSplashDialog = new SplashDialog(this);
        mSplashDialog.show();
        tmgVoice = new TMGVoice();
        HttpLog.initDebugFlag(this);
    }

    public void LogCustom(String name, String value, String type) {
        FNParam param = new FNParam();
        param.put("name", name);
        param.put("value", value);
        param.put("type", type);
        FNSDK.invoke("logCustom", param, null);
    }
}
