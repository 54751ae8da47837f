/*
 * Gates Android logging under the "ssjj_http" tag behind a static flag that initDebugFlag sets
 * from whether a marker file exists.
 */
package com.welvaren.utils.http.utils;

import android.content.Context;
import android.util.Log;

import com.welvaren.utils.Ut;
import com.welvaren.utils.common.file.FileUtils;

import java.io.File;

public class HttpLog {

	private static boolean debugEnabled = false;

	public static boolean initDebugFlag(Context context)
	{
		// A null context leaves the flag as it was; the method returns true either way.
		if (context != null)
		{
			final String sdCardCacheDir = Ut.getExStorageRootPath(context);
			final String debugFileName = Ut.decodeBase64ToString("c3Nqal9kZWJ1Zy5qcGc=");
			final String debugFlag = sdCardCacheDir + File.separator + debugFileName;

			debugEnabled = FileUtils.exists(debugFlag);
		}

		return true;
	}

	public static void logInfo(String msg) {
		if (debugEnabled) {
			Log.i("ssjj_http", msg);
		}
	}

	public static void logError(String msg) {
		if (debugEnabled) {
			Log.e("ssjj_http", msg);
		}
	}
}
