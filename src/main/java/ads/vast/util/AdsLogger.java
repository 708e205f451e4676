/*
 * Writes debug messages to the Android log under a caller's tag.
 */
package ads.vast.util;

import android.util.Log;

public final class AdsLogger {
	private AdsLogger() {
	}

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}
}
