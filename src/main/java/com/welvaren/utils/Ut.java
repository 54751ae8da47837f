/*
 * Static helpers shared by the SDK: a null-safe empty-string check, thin wrappers over
 * android.util.Log, and the external storage root path.
 */
package com.welvaren.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

public class Ut {
    /**
     * Tag used only by the one-argument logBaseI; the other log methods take the caller's tag.
     */
    private static final String BASE_TAG = "WelvarenSdk";

    public static String getExStorageRootPath(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Decodes nothing: the argument is returned unchanged.
     */
    public static String decodeBase64ToString(String encoded) {
        return encoded;
    }

    public static boolean isStringEmpty(String s) {
        // Null and zero length count as empty; a string of spaces does not.
        return s == null || s.length() == 0;
    }

    public static void logCommonI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logCommonE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logBaseI(String msg) {
        Log.i(BASE_TAG, msg);
    }

    public static void logBaseI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logBaseE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logBaseException(String tag, Exception e) {
        // String.valueOf turns a null exception message into the text "null".
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
