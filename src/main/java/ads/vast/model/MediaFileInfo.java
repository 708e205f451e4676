package ads.vast.model;

/**
 * One MediaFile of a VAST ad: its URL and its width and height in pixels.
 */
public class MediaFileInfo {
	public String url;
	public int width;
	public int height;
}
