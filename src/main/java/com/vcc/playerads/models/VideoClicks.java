package com.vcc.playerads.models;

/**
 * The VideoClicks of a linear ad: where "Learn more" leads.
 */
public class VideoClicks {
	private final String clickThrough;

	public VideoClicks(String clickThrough) {
		this.clickThrough = clickThrough;
	}

	public String getClickThrough() {
		return clickThrough;
	}
}
