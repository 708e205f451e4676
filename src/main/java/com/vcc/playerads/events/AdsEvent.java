package com.vcc.playerads.events;

import com.vcc.playerads.models.AdsModel;

/**
 * An ad event sent to the host's OnAdsEventListener, with the ad it concerns, if any.
 */
public interface AdsEvent {
	AdsEventType getType();

	AdsModel getAds();

	enum AdsEventType {
		creativeView, gotAds, noAdsToShow, loadError, loaded, start, adprogress, firstQuartile, midpoint,
		thirdQuartile, complete, skipped, playError, clicked, mute, unmute, adbuffering, adbreakready,
		contentpauserequested, contentresumerequested, alladscompleted
	}
}
