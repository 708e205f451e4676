package ads.vast.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public final class TimeUtils {
	private TimeUtils() {
	}

	/**
	 * Formats whole seconds as a VMAP time offset, "HH:MM:SS": 17 gives "00:00:17".
	 */
	public static String formatTimeOffset(int seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * Decodes URL-encoded UTF-8 text, such as the VAST document of a vmap:AdSource.
	 */
	public static String decodeUrl(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
