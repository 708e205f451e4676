/*
 * Host callback that receives every AdsEvent the ad view reports.
 */
package com.vcc.playerads.events;

public interface OnAdsEventListener {
	void onAdsEventListener(AdsEvent event);
}
