// Stand-in for the game engine's call into game script (the engine is a host, not rebuilt): each
// call is logged under the tag ExportJavaFunction as "Class.method: value".
package eldetia.game.browser;

import android.util.Log;

public class ExportJavaFunction {
    public static final String TAG = "ExportJavaFunction";

    public static void CallBackToJS(Class<?> cls, String method, Object value) {
        Log.i(TAG, cls.getSimpleName() + "." + method + ": " + value);
    }
}
