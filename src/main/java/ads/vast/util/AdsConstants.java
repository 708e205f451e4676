package ads.vast.util;

public final class AdsConstants {
	/**
	 * Seconds before an ad can be skipped. Shared by every view: the last ad shown sets it.
	 */
	public static int skipOffset = 6;

	private AdsConstants() {
	}
}
