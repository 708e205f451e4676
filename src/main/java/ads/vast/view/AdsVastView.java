/*
 * Plays VAST or VMAP video ads over a content player, pausing and resuming the content around each
 * ad break. adRequestTask fetches the ad document from currentMediaUrl. parseAdsXml groups the ads
 * into adsByTimeOffset and starts checkAds, which polls once a second to pick a pre-roll,
 * post-roll or mid-roll list into currentAds. An ad is started either by showAd or by the mid-roll
 * countdown. While it plays, updateProgress ticks every second, sending tracking events and
 * updating the skip label. onCompletion, skipCurrentAd and playNextAd advance currentAdIndex, and
 * when a break runs out they rewind the content slightly and drop the VideoView. All of these
 * methods share the index, list and flag fields, and every outcome is reported through
 * dispatchAdEvent.
 */
package ads.vast.view;

import static com.vcc.playerads.events.AdsEvent.AdsEventType.*;

import ads.vast.model.MediaFileInfo;
import ads.vast.model.VastParser;
import ads.vast.util.AdsConstants;
import ads.vast.util.AdsLogger;
import ads.vast.util.TimeUtils;
import ads.vast.util.XmlUtils;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.vcc.playerads.customviews.CircularProgressBar;
import com.vcc.playerads.events.AdsEvent;
import com.vcc.playerads.events.AdsEvent.AdsEventType;
import com.vcc.playerads.events.IPlayer;
import com.vcc.playerads.events.OnAdsEventListener;
import com.vcc.playerads.models.AdsModel;
import com.vcc.playerads.natives.APIRequest;
import com.ynsuper.parservast.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the ExoMedia prepared, completion and error callbacks so that setupVideoView can
 * register this view on each VideoView it creates.
 */
public class AdsVastView extends RelativeLayout implements OnPreparedListener, OnCompletionListener, OnErrorListener {
	public static final String TAG = "AdsVastView";

	public IPlayer player;

	/**
	 * Seconds left before the ad may be skipped. updateProgress recomputes it as
	 * AdsConstants.skipOffset minus the ad position in whole seconds, and reset restores it from
	 * that shared value.
	 */
	public long skipOffsetSeconds = AdsConstants.skipOffset;

	public FrameLayout adsContainer;
	public ProgressBar loadingProgress;
	public ProgressBar playerProgressBar;
	public TextView numberOfAdsText;
	public TextView adTitleText;
	public CircularProgressBar skipCountdownView;
	public LinearLayout skipProgressLayout;
	public TextView skipText;
	public TextView learnMoreText;
	public ImageView muteImage;
	public VideoView videoView;

	/**
	 * Keys of adsByTimeOffset whose break has been shown. checkAds stops polling once this holds
	 * as many entries as the map has keys.
	 */
	public List<String> shownTimeOffsets = new ArrayList<>();
	/**
	 * Keyed by "start", "end" or a clock-style offset string. Each value holds the ads of one
	 * break in document order.
	 */
	public Map<String, List<AdsModel>> adsByTimeOffset = new HashMap<>();
	/**
	 * Assigned directly from adsByTimeOffset, so clearing it in playNextAd also empties that list
	 * inside the map. A later lookup of the same key then finds an empty list, which checkAds
	 * skips.
	 */
	public List<AdsModel> currentAds = new CopyOnWriteArrayList<>();
	public boolean checkingAds = false;
	/**
	 * Position within currentAds. Any value at or past the size means the break is over;
	 * onCompletion and skipCurrentAd jump it to the size to end the whole break at once.
	 */
	public int currentAdIndex;
	/**
	 * Mid-roll lead-in counter, stepped once per checkAds tick from 5 down to -1. At 5 the first
	 * ad is preloaded and at -1 it starts, so the lead-in lasts seven ticks.
	 */
	public int skipCountdown = 5;
	/**
	 * Set by onPrepared and cleared when a mid-roll is preloaded. checkAds starts the preloaded ad
	 * only when this is true.
	 */
	public boolean videoPrepared;
	/**
	 * True while a mid-roll lead-in countdown runs. In that state onPrepared neither starts
	 * playback nor sends start or loaded, and updateProgress sends no adprogress.
	 */
	public boolean inAdBreak;
	public String currentTimeOffset = "";
	/**
	 * When true, a skip ends the whole break rather than only the current ad.
	 */
	public boolean skipMultiAds = true;
	/**
	 * When false, the counter stays hidden and onCompletion ends the whole break after a single
	 * ad.
	 */
	public boolean showAdCounter = true;
	public boolean hasVastAdBreaks;
	public boolean muted = false;
	/**
	 * Volume restored on unmute, taken from the VideoView in setupVideoView.
	 */
	public float volume;

	/**
	 * These four flags keep each tracking event to one dispatch per ad; playNextAd clears them.
	 */
	public boolean thirdQuartileSent;
	public boolean midpointSent;
	public boolean firstQuartileSent;
	public boolean startSent;
	public String skipCountdownFormat;

	/**
	 * Set by showAd and by the mid-roll preload; getCurrentAd returns it before looking in
	 * currentAds.
	 */
	public AdsModel currentAdModel;

	public OnAdsEventListener adsEventListener;

	public Thread playerThread;

	public boolean adPlaying;
	/**
	 * Ad tag address that adRequestTask fetches; it must be set before that task runs.
	 */
	public String currentMediaUrl;
	/**
	 * Stops a second run of adRequestTask from starting while one is in progress.
	 */
	public boolean requestingAds;

	/**
	 * Created once in setupControls so that removeCallbacks finds the same instance.
	 * progressUpdater is posted on this view and adCheckTask on adsContainer, so each must be
	 * removed from the view it was posted on.
	 */
	public Runnable progressUpdater;
	public Runnable adCheckTask;

	/**
	 * Fetches the document synchronously through APIRequest.getRequest. With a non-empty body it
	 * parses it and sends gotAds. With an empty body it sends noAdsToShow and resumes the content.
	 * With no URL at all it resumes the content and sends loadError followed by noAdsToShow.
	 */
	public Runnable adRequestTask = new Runnable() {
		@Override
		public void run() {
			if (requestingAds) {
				return;
			}
			requestingAds = true;

			if (!TextUtils.isEmpty(currentMediaUrl)) {
				String xml = APIRequest.getRequest(currentMediaUrl);
				if (!TextUtils.isEmpty(xml)) {
					AdsLogger.log(TAG, "runableRequestAds xml ");
					// parseAdsXml ends by posting adCheckTask, which starts the polling loop.
					parseAdsXml(xml);
					try {
						dispatchAdEvent(null, AdsEvent.AdsEventType.gotAds);
					} catch (Exception e1) {
						// An exception thrown by the listener while handling gotAds drops the ad
						// VideoView.
						releaseVideoView();
					}
				} else {
					AdsLogger.log(TAG, "runableRequestAds xml isEmpty");
					try {
						dispatchAdEvent(null, AdsEvent.AdsEventType.noAdsToShow);
					} catch (Exception e) {
						// do nothing
					}
					AdsLogger.log(TAG, "vastModel2 onResponse: null");

					// No ads will be checked, so the content is resumed here.
					player.resume();
				}
			} else {
				player.resume();
				AdsLogger.log(TAG, "runableRequestAds xml isEmpty");
				dispatchAdEvent(null, AdsEvent.AdsEventType.loadError);
				dispatchAdEvent(null, AdsEvent.AdsEventType.noAdsToShow);
				AdsLogger.log(TAG, "vastModel2 onResponse: null");
			}
			requestingAds = false;
		}
	};

	/**
	 * Orders media files by pixel area, smaller first: 640x360 (230400) sorts before 1280x720
	 * (921600). Used by pickMediaFile.
	 */
	public static int compareByArea(MediaFileInfo left, MediaFileInfo right) {
		return left.width * left.height >= right.width * right.height ? 1 : -1;
	}

	public AdsVastView(Context context) {
		super(context, null, 0);
		inflate(getContext(), R.layout.video_player_vast, this);

		loadingProgress = findViewById(R.id.prgress_loading_ads);
		muteImage = findViewById(R.id.image_mute);
		numberOfAdsText = findViewById(R.id.text_number_of_ads);
		adTitleText = findViewById(R.id.text_ads_title);
		skipCountdownView = findViewById(R.id.progress_time_before);
		learnMoreText = findViewById(R.id.text_learn_more);
		adsContainer = findViewById(R.id.view_container_ads);
		skipProgressLayout = findViewById(R.id.linear_progress_show_ads_before);
		skipText = findViewById(R.id.text_skip_ads);
		playerProgressBar = findViewById(R.id.progress_current_position);
		skipCountdownFormat = getResources().getString(R.string.string_can_skip_after);

		// Must follow the findViewById lookups, because setupControls dereferences every one of
		// those views.
		setupControls();

		dispatchAdEvent(null, creativeView);
	}

	/**
	 * Returns the view to its pre-request state. It stops both polling loops, empties the ad maps
	 * and lists, removes the ad VideoView and hides the overlay.
	 */
	public void reset() {
		try {
			playerThread.stop();
		} catch (Exception e) {
		}
		requestingAds = false;
		adsContainer.removeCallbacks(adCheckTask);
		removeCallbacks(progressUpdater);
		shownTimeOffsets.clear();
		adsByTimeOffset.clear();
		if (currentAds != null) {
			currentAds.clear();
		}
		adPlaying = false;
		checkingAds = false;
		currentAdIndex = 0;
		currentTimeOffset = "";
		skipCountdown = 5;
		if (videoView != null) {
			try {
				adsContainer.removeView(videoView);
				adsContainer.removeAllViews();
				videoView = null;
			} catch (Exception e) {
			}
		}

		hasVastAdBreaks = false;
		videoPrepared = false;
		inAdBreak = false;
		skipOffsetSeconds = AdsConstants.skipOffset;
		adPlaying = false;

		setControlsVisibility(View.GONE);
	}

	/**
	 * Advances to the next ad and clears the quartile flags. If the index passes the end of
	 * currentAds, the break is closed: the content is rewound and the overlay is dropped.
	 * Otherwise it stops the finished ad and sends complete. The next ad is then started by
	 * checkAds on its next tick, because adPlaying is now false while the index is still in range.
	 */
	public void playNextAd() {
		currentAdIndex++;

		thirdQuartileSent = false;
		midpointSent = false;
		firstQuartileSent = false;
		startSent = false;

		if (currentAds != null && currentAdIndex >= currentAds.size()) {
			currentAds.clear();
			currentAdIndex = 0;
			dispatchAdEvent(getCurrentAd(), complete);
			int currentPos = player.getCurentTime();
			int durationPlayer = player.getDurationPlayer();
			int seek;

			// rewind two seconds before resuming content; -1000 means the content has ended
			if (currentPos - 2000 <= 0) {
				// Worked cases: a position of 1500 ms gives a seek of 0. A position of 30500 ms in
				// a 600000 ms video gives 28500. At 600200 ms, 600 is not below 600, so the result
				// is -1000 and neither the seek nor contentresumerequested happens.
				seek = 0;
			} else if ((currentPos / 1000) < (durationPlayer / 1000)) {
				seek = currentPos - 2000;
			} else {
				seek = -1000;
			}

			if (seek != -1000) {
				player.seekTo(seek);
				dispatchAdEvent(getCurrentAd(), contentresumerequested);
			}

			if (videoView != null) {
				videoView.reset();
			}
			// With the reference dropped, the next break builds a fresh VideoView in showAd or
			// checkAds.
			releaseVideoView();
			Animation animationSlideOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_ads);
			adsContainer.startAnimation(animationSlideOut);
			setControlsVisibility(View.GONE);
			adPlaying = false;
			inAdBreak = false;
			return;
		} else if (videoView != null) {
			videoView.stopPlayback();
		}

		adPlaying = false;
		AdsLogger.log(TAG, "checkProgressAds : >= " + 99 + " : " + 99 + "%   " + "currentListVast: " + currentAds.get(0).getAdsTitles());
		// The index was already incremented, so index minus one is the ad that just finished.
		dispatchAdEvent(currentAds.get(currentAdIndex - 1), complete);
	}

	/**
	 * Video view callbacks
	 */
	@Override
	public void onPrepared() {
		// Restores the stored volume, unless the user muted, before playback can start.
		if (!muted && videoView != null) {
			videoView.setVolume(volume);
		}

		videoPrepared = true;

		// During a mid-roll lead-in the ad stays prepared but idle; checkAds starts it when the
		// countdown ends.
		if (!inAdBreak) {
			dispatchAdEvent(getCurrentAd(), start);
			startSent = true;

			loadingProgress.setVisibility(GONE);
		
			if (videoView != null) 	{
				videoView.start();
			}			
		
			// Re-applies the mute state now that videoPrepared is true, so a mute chosen before
			// preparation takes effect and sends mute or unmute.
			setMuted(muted);

			AdsModel adsModel = null;
			if (currentAds != null && currentAds.size() > 0) {
				try {
					adsModel = currentAds.get(currentAdIndex);
				} catch (Exception e) {
				}
			}
			dispatchAdEvent(adsModel, loaded);
		}

		// The progress loop is scheduled even during a lead-in; updateProgress itself avoids
		// adprogress while inAdBreak is set.
		postDelayed(progressUpdater, 1000L);
	}

	@Override
	public void onCompletion() {
		if (!showAdCounter && currentAds != null) {
			currentAdIndex = currentAds.size();
		}

		// Stops the progress ticks before advancing so that they do not act on the finished ad.
		removeCallbacks(progressUpdater);

		if (currentAds != null) {
			playNextAd();
		}
	}

	public int getProgressPercent() {
		if (videoView != null) {
			long currentPosition = videoView.getCurrentPosition();

			// For example, 7500 of 30000 ms gives 25. With a zero duration, a zero position gives
			// 0 because NaN casts to 0, and a positive position gives Integer.MAX_VALUE because
			// infinity casts to that.
			return (int) ((float) currentPosition / videoView.getDuration() * 100);
		}

		return 0;
	}


	/**
	 * Used by the skip label, by onError and by a failed showAd. When skipMultiAds is set, the
	 * index is moved to the size, so playNextAd's increment passes the end and closes the break.
	 */
	public void skipCurrentAd() {
		try {
			// The try absorbs an index already past the end, for example after onCompletion moved
			// it.
			dispatchAdEvent(currentAds.get(currentAdIndex), skipped);
		} catch (Exception e) {
			// do nothing
		}
		if (skipMultiAds) {
			currentAdIndex = currentAds.size();
		}
		playNextAd();
	}

	@Override
	public boolean onError(Exception e) {
		// An ad that fails to play is treated like a skip, so the break moves on.
		skipCurrentAd();
		try {
			dispatchAdEvent(null, playError);
		} catch (Exception ex) {
			// do nothing
		}
		AdsLogger.log(TAG, "onError Exception: " + e.getMessage());
		return true;
	}
	// ------------------------------------- VIDEO VIEW CALLBACKS END


	// ------------------------------------- PUBLIC API STARTS

	/**
	 * Sets the listener that receives ad events.
	 *
	 * @param l the listener to notify
	 */
	public void setAdsEventListener(OnAdsEventListener l) {
		adsEventListener = l;
	}

	/**
	 * Compares offsets as strings with "start" treated as "00:00:00". Fixed-width clock strings
	 * sort by time, so "00:01:30" comes before "00:10:00". "end" sorts last because 'e' orders
	 * after every digit.
	 */
	public List<String> getSortedTimeOffsets() {
		List<String> timeOffsets = new ArrayList<>(adsByTimeOffset.keySet());
		Collections.sort(timeOffsets, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				if (lhs.equals("start"))
					lhs = "00:00:00";
				if (rhs.equals("start"))
					rhs = "00:00:00";

				return lhs.compareTo(rhs);
			}
		});
		if (adsByTimeOffset == null) {
			timeOffsets = new CopyOnWriteArrayList<>();
		}

		return timeOffsets;
	}

	public View getAdsRootView() {
		return this.findViewById(R.id.relative_root_view);
	}

	/**
	 * With currentAdModel unset, this indexes currentAds. An index past the end throws, so callers
	 * that may hold such an index use it inside a try.
	 */
	public AdsModel getCurrentAd() {
		if (currentAdModel != null) {
			return currentAdModel;
		}
		if (currentAds != null && currentAds.size() > 0) {
			return currentAds.get(currentAdIndex);
		}

		return null;
	}
	// ------------------------------------- PUBLIC API END

	public final void setupControls() {
		loadingProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_progress_ads), PorterDuff.Mode.SRC_IN);
		playerProgressBar.setMax(100);
		playerProgressBar.setProgress(0);

		// Maximum of 5, matching the starting value of skipCountdown.
		skipCountdownView.setmMaxProgress(5);
		skipCountdownView.setTextColor(Color.WHITE);
		skipCountdownView.setProgress(5);

		// Opens the current ad's click-through address with an ACTION_VIEW intent and sends
		// clicked. Any failure, such as an out-of-range index or no activity able to handle the
		// intent, is ignored.
		learnMoreText.setOnClickListener(v -> {
			try {
				AdsModel ad = currentAds.get(currentAdIndex);
				if (!TextUtils.isEmpty(ad.getVideoClicks().getClickThrough())) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getVideoClicks().getClickThrough()));
					getContext().startActivity(browserIntent);
					dispatchAdEvent(getCurrentAd(), AdsEvent.AdsEventType.clicked);
				}
			} catch (Exception e) {
				// do nothing
			}
		});

		skipText.setOnClickListener(v -> skipCurrentAd());

		muteImage.setOnClickListener(v -> {
			AdsModel adsModel = null;
			if (currentAds != null && currentAds.size() > 0) {
				adsModel = currentAds.get(currentAdIndex);
			}

			// Taps made before the ad is prepared change nothing, not even the stored flag.
			if (videoView != null && videoPrepared) {
				if (muted) {
					muteImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_unmute));
					videoView.setVolume(volume);
					dispatchAdEvent(adsModel, unmute);
				} else {
					muteImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_mute));
					videoView.setVolume(0);
					dispatchAdEvent(adsModel, mute);
				}

				muted = !muted;
			}
		});

		// Bound as method references once, so that postDelayed and removeCallbacks always use the
		// same Runnable.
		progressUpdater = this::updateProgress;
		adCheckTask = this::checkAds;
	}



	/**
	 * Called right after each VideoView is created, in showAd and in checkAds, so that this view
	 * receives that player's callbacks.
	 */
	public final void setupVideoView() {
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);

		volume = videoView.getVolume();
		// A non-positive reading is replaced by 0.5, so unmuting never restores silence.
		if (volume <= 0) {
			volume = 0.5F;
		}

		muteImage.setImageResource(R.drawable.icon_unmute);
	}





	/**
	 * Handles two shapes of document. If AdsModel finds VAST ads, they form one break keyed by the
	 * current position or by the document's own offset. Otherwise each vmap:AdBreak is read: the
	 * text of its vmap:AdSource children is decoded, parsed as a document and tagged with the
	 * break's timeOffset.
	 */
	public final void parseAdsXml(String xml) {
		Document doc = XmlUtils.parseDocument(xml);
		AdsModel adsModel = new AdsModel(doc);
		List<AdsModel> vastModels = adsModel.getAllVASTModels();
		if (vastModels.size() == 0 ) {
			hasVastAdBreaks = false;
			VastParser parser = new VastParser(doc);
			vastModels = new ArrayList<>(5);
			// Matches the prefixed element name literally, as written in the document.
			NodeList adBrList = parser.document.getElementsByTagName("vmap:AdBreak");
			for (int i = 0; i < adBrList.getLength(); i++) {
				Node adBreak = adBrList.item(i);
				String offset = XmlUtils.getAttribute(adBreak, "timeOffset");
				NodeList adBrChilds = adBreak.getChildNodes();
				for(int c = 0; c < adBrChilds.getLength(); c++) {
					Node brChild = adBrChilds.item(c);
					if (brChild.getNodeName().equalsIgnoreCase("vmap:AdSource")) {
						String url = brChild.getTextContent().trim();
						url = TimeUtils.decodeUrl(url);

						Document parsedDoc = XmlUtils.parseDocument(url);
						AdsModel model = new AdsModel(parsedDoc);
						model.setTimeOffset(offset);

						vastModels.add(model);
					}
				}
			}

			// Appends each model to the list for its offset, so breaks sharing an offset keep
			// document order.
			for(AdsModel model : vastModels) {
				String timeOff = model.getTimeOffset();
				if (adsByTimeOffset.containsKey(timeOff)) {
					List<AdsModel> offsetAds = adsByTimeOffset.get(timeOff);
					if (offsetAds == null) {
						offsetAds = new CopyOnWriteArrayList<>();
					}
					offsetAds.add(model);
					adsByTimeOffset.remove(timeOff);
					adsByTimeOffset.put(timeOff, offsetAds);
				} else {
					List<AdsModel> offsetAds = new CopyOnWriteArrayList<>();
					offsetAds.add(model);
					adsByTimeOffset.put(timeOff, offsetAds);
				}
			}
		} else {
			hasVastAdBreaks = true;

			// Keys the break five seconds ahead, matching the look-ahead in checkAds. At 42 s both
			// sides format 47 s, so the next tick finds it.
			int currentPosition = player.getCurentTime() / 1000;
			String key = "";

			if (currentPosition <= 0) {
				key = TimeUtils.formatTimeOffset(currentPosition);
			} else {
				key = TimeUtils.formatTimeOffset(currentPosition + 5);
			}

			// An offset carried by the document takes precedence over the computed key.
			String timeOffset = adsModel.getTimeOffset();

			if (!TextUtils.isEmpty(timeOffset)) {
				key = timeOffset;
			} else {
				if (key.equals("00:00:00")) {
					key = "start";
				}
			}

			// An explicit "00:00:00" is also mapped to "start", so the pre-roll branch of checkAds
			// finds it.
			if (key.equals("00:00:00")) {
				key = "start";
			}

			if (vastModels.size() > 0) {
				// Replaces any list already stored under the same key.
				adsByTimeOffset.put(key, vastModels);

				AdsLogger.log(TAG, "getMediaFiles key " + key);
			}
		}

		adsContainer.post(adCheckTask);
	}

	/**
	 * Pauses the content, marks the offset as shown, makes sure a VideoView exists, shows the
	 * overlay and loads the media URI. Playback itself starts later in onPrepared. adPlaying is
	 * set at the end so that checkAds only reschedules while this ad runs.
	 */
	public final void showAd(AdsModel adsModel) {

		String mediaUrl = getMediaUrl(adsModel);

		AdsLogger.log(TAG, "checkScreenForAdsAndShow: " + mediaUrl);

		String key = adsModel.getTimeOffset();

		player.pause();
		skipText.setVisibility(GONE);

		if (!hasShownTimeOffset(key)) {
			shownTimeOffsets.add(key);
		}

		adsModel.setCurrentUrlVideo(mediaUrl);

		currentAdModel = adsModel;

		if (videoView == null) {
			videoView = new VideoView(getContext());
			setupVideoView();

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			adsContainer.addView(videoView, layoutParams);
		}

		// The fade-in runs only for the first ad of a break.
		if (currentAdIndex <= 0) {
			Animation animationSlideIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_ads);
			adsContainer.startAnimation(animationSlideIn);
		}

		playerProgressBar.setProgress(0);

		playerProgressBar.setVisibility(VISIBLE);
		loadingProgress.setVisibility(VISIBLE);
		muteImage.setVisibility(VISIBLE);
		learnMoreText.setVisibility(VISIBLE);
		adsContainer.setVisibility(VISIBLE);
		videoView.setVisibility(VISIBLE);
		adTitleText.setVisibility(VISIBLE);
		adTitleText.setText(adsModel.getAdsTitles());

		if (videoView != null) {
			try {
				videoView.stopPlayback();
			} catch (Exception e) {
				// do nothing
			}
		}

		Uri uri;
		try {
			uri = Uri.parse(mediaUrl);
			if (uri == null) {
				throw new NullPointerException("Adverts uri is null.");
			}
		} catch (Exception ex) {
			// adPlaying is set before the skip; playNextAd then clears it, so the failed ad is
			// passed over.
			adPlaying = true;

			dispatchAdEvent(adsModel, contentpauserequested);
			skipCurrentAd();
			return;
		}
		videoView.setVideoURI(uri);

		dispatchAdEvent(getCurrentAd(), adbuffering);

		try {
			// Parses HH:MM:SS into seconds: "00:00:05" gives 5 and "00:01:30" gives 90. A missing
			// or malformed value falls back to 6. AdsConstants.skipOffset is static, so the result
			// is shared by every instance.
			String skipOff = adsModel.getSkipOffset();
			String[] skipOffParts = skipOff.split(":");
			AdsConstants.skipOffset = Integer.parseInt(skipOffParts[0]) * 60 * 60 + Integer.parseInt(skipOffParts[1]) * 60 + Integer.parseInt(skipOffParts[2]);
		} catch (Exception e) {
			AdsConstants.skipOffset = 6;
		}

		skipOffsetSeconds = AdsConstants.skipOffset;

		updateAdCounter();

		if (adsEventListener != null) {
			dispatchAdEvent(adsModel, loaded);
		}

		adPlaying = true;

		dispatchAdEvent(adsModel, contentpauserequested);
	}

	/**
	 * For VMAP breaks, the file is chosen by this view's size. For VAST breaks, the first listed
	 * file is used, and an empty list throws; when showAd is called from checkAds, that exception
	 * leads to skipCurrentAd.
	 */
	public final String getMediaUrl(AdsModel model) {
		String mediaUrl = "";
		if (!hasVastAdBreaks) {
			MediaFileInfo mediaInfo = pickMediaFile(getWidth(), getHeight(), model.getMediaFiles());
			mediaUrl = mediaInfo.url;
		} else {
			MediaFileInfo info = model.getMediaFiles().get(0);
			mediaUrl = info.url;
		}
		return mediaUrl;
	}

	/**
	 * Selects an appropriate media file.
	 */
	public final MediaFileInfo pickMediaFile(int width, int height, List<MediaFileInfo> mediaList) {
		// Sorts the caller's list in place before scanning it, smallest area first.
		Collections.sort(mediaList, AdsVastView::compareByArea);

		MediaFileInfo fallbackInfo = new MediaFileInfo();
		for (MediaFileInfo info : mediaList) {

			// Returns the first file at least as large as the view in both dimensions. For a
			// 1080x608 view with files of 640x360, 1280x720 and 1920x1080, the result is 1280x720.
			// A view with zero size gets the smallest file.
			if (info.width >= width && info.height >= height) {
				return info;
			}
			
		}

		// When no file covers the view, a non-empty list yields its largest file; an empty list
		// yields the fresh MediaFileInfo.
		if (fallbackInfo.url == null) {
			if (mediaList.size() > 0) {
				try {
					return mediaList.get(mediaList.size() - 1);
				} catch (Exception e) {
					// do nothing
				}
			}
		}

		return fallbackInfo;
	}

	/**
	 * Updates on screen progress bar.
	 */
	@SuppressLint("SetTextI18n")
	public final void updateProgress() {
		// The loop ends here once the VideoView has been dropped, because no further tick is
		// posted.
		if (videoView == null) {
			return;
		}

		int percentage = getProgressPercent();

		AdsModel ad = null;
		// A percentage below the bar's current value means a new ad started, so the bar is reset
		// before the animation.
		if (playerProgressBar.getProgress() > percentage) {
			playerProgressBar.setProgress(0);
		}

		if (currentAds != null && currentAds.size() > 0) {
			ad = currentAds.get(currentAdIndex);
		}


		try {
			if (!inAdBreak)
				dispatchAdEvent(ad, AdsEventType.adprogress);

		} catch (Exception e) {
			// do nothing
		}

		/*##### sent event Tracking */
		if (percentage >= 75) {
			if (!thirdQuartileSent) {
				AdsLogger.log(TAG, "checkProgressAds : " + ">= " + 75 + " : " + percentage + "%   " + "numberAdsShow: " + currentAdIndex);
				dispatchAdEvent(ad, AdsEventType.thirdQuartile);
				thirdQuartileSent = true;
			}
		} else if (percentage >= 50) {
			if (!midpointSent) {
				AdsLogger.log(TAG, "checkProgressAds : " + ">= " + 50 + " : " + percentage + "%   " + "numberAdsShow: " + currentAdIndex);
				dispatchAdEvent(ad, AdsEventType.midpoint);
				midpointSent = true;
			}
		} else if (percentage >= 25) {
			if (!firstQuartileSent) {
				AdsLogger.log(TAG, "checkProgressAds : " + ">= " + 25 + " : " + percentage + "%   " + "numberAdsShow: " + currentAdIndex);
				dispatchAdEvent(ad, AdsEventType.firstQuartile);
				firstQuartileSent = true;
			}
		} else if (percentage >= 0 && !inAdBreak) {
			if (!startSent) {
				AdsLogger.log(TAG, "checkProgressAds : " + ">= " + 0 + " : " + percentage + "%   " + "numberAdsShow: " + currentAdIndex);
				dispatchAdEvent(ad, start);
				startSent = true;
			}
		}

		ObjectAnimator animation = ObjectAnimator.ofInt(playerProgressBar, "progress", percentage);
		animation.setDuration(1000);
		animation.setInterpolator(new LinearInterpolator());
		animation.start();

		// With a skip offset of 5 s and a position of 2300 ms, this gives 5 - 2 = 3 s left, so the
		// label shows the format text with 3 and stays disabled. From 5000 ms on it reaches 0 and
		// the label becomes enabled.
		skipOffsetSeconds = AdsConstants.skipOffset - videoView.getCurrentPosition() / 1000;

		if (skipOffsetSeconds > 0) {
			if (videoView.isPlaying())
				skipText.setVisibility(VISIBLE);
			else
				skipText.setVisibility(GONE);

			skipText.setText(skipCountdownFormat + " " + skipOffsetSeconds);
			skipText.setEnabled(false);
		} else {

			skipText.setVisibility(videoView.isPlaying() ? VISIBLE : GONE);
			skipText.setText(getContext().getString(R.string.string_skipable));
			skipText.setEnabled(true);
		}


		// Reposts itself each second until removeCallbacks is called or the VideoView is null.
		postDelayed(progressUpdater, 1000);
	}

	public final void checkAds() {
		// While an ad plays, the loop only keeps ticking.
		if (adPlaying) {
			adsContainer.postDelayed(adCheckTask, 1000L);
			return;
		}
		boolean isFinishCheckAds = false;
		// checkingAds blocks re-entry while one check is running.
		if (!checkingAds && (player != null)) {
			checkingAds = true;
			int totalDuration = player.getDurationPlayer();
			int currentTime = player.getCurentTime();
			// The key is the content position in whole seconds plus 5, the same look-ahead that
			// parseAdsXml uses.
			String timeOffset = TimeUtils.formatTimeOffset((player.getCurentTime() / 1000) + 5);

			AdsLogger.log(TAG, "currentPosition): " + " " + currentTime + " duration: " + " " + totalDuration
					+ " " + "| listTimeOfSetShowed" + shownTimeOffsets.size() + "   | mapListVAST: " + " " + adsByTimeOffset.keySet().size() + " skipMultiAds: " + skipMultiAds);

			// check preroll
			if (currentTime <= 1000) {
				inAdBreak = false;
				currentAds = adsByTimeOffset.get("start");

				if (currentAds != null && !currentAds.isEmpty()) {
					player.pause();
				}
			} else if (currentTime / 1000 >= totalDuration / 1000) { // post roll
				inAdBreak = false;
				currentAds = adsByTimeOffset.get("end");
			} else if (adsByTimeOffset.containsKey(timeOffset)) { // check pre-mid-roll
				inAdBreak = true;
				currentAds = adsByTimeOffset.get(timeOffset);
			}

			if (currentAds != null && !currentAds.isEmpty()) {
				if (inAdBreak) {
					if (skipProgressLayout.getVisibility() != View.VISIBLE) {
						skipProgressLayout.setVisibility(View.VISIBLE);
					}
					skipCountdownView.setProgress(skipCountdown);
					AdsLogger.log(TAG, "checkAdsBefore TIME_CHECK_ADS_BEFORE: " + skipCountdown);

					// The first lead-in tick animates the countdown in and preloads the break's
					// first ad, then sends adbreakready.
					if (skipCountdown == 5) {
						Animation animationSlideIn = AnimationUtils.loadAnimation(getContext(), R.anim.translate_left_right);
						skipProgressLayout.startAnimation(animationSlideIn);
						if (videoView == null) {
							videoView = new VideoView(getContext());
							setupVideoView();
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
							adsContainer.addView(videoView, layoutParams);
						}

						if (videoView != null) {
							videoView.stopPlayback();
						}

						videoPrepared = false;
						currentAdIndex = 0;

						if (currentAds != null && currentAdIndex < currentAds.size()) {
							AdsModel ads = currentAds.get(currentAdIndex);
							currentAdModel = ads;
							currentTimeOffset = ads.getTimeOffset();
							String mediaUrl = getMediaUrl(ads);

							if (!TextUtils.isEmpty(mediaUrl))
							{
								videoView.setVideoURI(Uri.parse(mediaUrl));
								dispatchAdEvent(ads, adbreakready);
							}
						}
					}

					// When the countdown is over, the offset is marked as shown and the counter
					// goes back to 5. The content is paused and the preloaded ad is started,
					// provided onPrepared has already run.
					if (skipCountdown < 0) {
						Animation animationSlideIn = AnimationUtils.loadAnimation(getContext(), R.anim.translate_right_left);
						skipProgressLayout.startAnimation(animationSlideIn);
						inAdBreak = false;
						if (!hasShownTimeOffset(currentTimeOffset)) {
							shownTimeOffsets.add(currentTimeOffset);
						}
						skipCountdown = 5;
						skipProgressLayout.setVisibility(GONE);
						if (videoPrepared && videoView != null) {
							player.pause();
							setControlsVisibility(View.VISIBLE);
							loadingProgress.setVisibility(GONE);
							updateAdCounter();
							adPlaying = true;
							videoView.start();
						}
						skipProgressLayout.setVisibility(GONE);
					} else {
						skipCountdown = skipCountdown - 1;
					}
				} else if ((adsContainer.getVisibility() != VISIBLE && currentAds != null) || currentAdIndex < currentAds.size()) {

					try {
						AdsLogger.log(TAG, "checkAds numberOfAds multi " + currentAdIndex + " of " + currentAds.size());
						showAd(currentAds.get(currentAdIndex));
					} catch (Exception e) {
						// A failure while showing the ad, such as an empty media list, skips it.
						skipCurrentAd();
					}
				}
			}

			checkingAds = false;

			// Polling ends once the current break is exhausted and every offset key has been
			// marked as shown. The content is then resumed and alladscompleted is sent.
			if ((currentAds == null || currentAdIndex >= currentAds.size()) && shownTimeOffsets.size() >= adsByTimeOffset.keySet().size()) {
				isFinishCheckAds = true;
				adsContainer.removeCallbacks(adCheckTask);

				if (currentAds != null && !currentAds.isEmpty()) {
					try {
						dispatchAdEvent(currentAds.get(currentAdIndex), alladscompleted);
					} catch (Exception e) {
						// do nothing
					}
				} else {

					dispatchAdEvent(null, alladscompleted);
				}

				this.player.resume();
			}
		}
		// In every other case, including when a check is already running, the next tick is
		// scheduled one second later.
		if (!isFinishCheckAds) {
			adsContainer.postDelayed(adCheckTask, 1000L);
		}
	}

	public final void updateAdCounter() {
		// For index 1 of 3 ads the label reads "2 of 3 Ads". A break with a single ad hides it.
		if (currentAds != null && currentAds.size() > 1) {
			if (showAdCounter) {
				numberOfAdsText.setVisibility(VISIBLE);
				numberOfAdsText.setText(String.format("%d of %d Ads", currentAdIndex + 1, currentAds.size()));
			} else {
				numberOfAdsText.setVisibility(GONE);
			}
		} else {
			numberOfAdsText.setVisibility(GONE);
			numberOfAdsText.setText("");
		}
	}

	public final boolean hasShownTimeOffset(String timeOffset) {
		if (shownTimeOffsets != null) {
			return shownTimeOffsets.contains(timeOffset);
		} else {
			// Recreates the list if it is null, so later adds do not fail.
			shownTimeOffsets = new CopyOnWriteArrayList<>();
		}

		return false;
	}

	/**
	 * Wraps the ad and type in an AdsEvent and calls the listener synchronously on the caller's
	 * thread. With no listener set, the event is dropped.
	 */
	public final void dispatchAdEvent(final AdsModel ad, final AdsEventType type) {
		AdsEvent event = new AdsEvent() {
			@Override
			public AdsEventType getType() {
				return type;
			}

			@Override
			public AdsModel getAds() {
				return ad;
			}
		};

		if (adsEventListener != null) {
			adsEventListener.onAdsEventListener(event);
		}
	}

	/**
	 * Changes the overlay and the container but not the VideoView's own visibility.
	 */
	public final void setControlsVisibility(int visibility) {
		loadingProgress.setVisibility(visibility);
		playerProgressBar.setVisibility(visibility);
		skipProgressLayout.setVisibility(visibility);
		muteImage.setVisibility(visibility);
		learnMoreText.setVisibility(visibility);
		skipText.setVisibility(visibility);
		numberOfAdsText.setVisibility(visibility);
		adsContainer.setVisibility(visibility);
		adTitleText.setVisibility(visibility);
	}

	/**
	 * Removes every child of adsContainer and drops the reference, so the next break creates a new
	 * VideoView.
	 */
	public final void releaseVideoView() {
		try {
			adsContainer.removeView(videoView);
			adsContainer.removeAllViews();
			videoView = null;
		} catch (Exception e) {
		}
	}

	public final void setMuted(boolean mute) {
		// Before a VideoView exists, or before it is prepared, only the flag is stored; onPrepared
		// applies it later.
		if (videoView == null) {
			muted = mute;
		} else if (videoPrepared) {
			if (mute) {
				muteImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_mute));
				videoView.setVolume(0);
				// Mute events sent from here carry no ad.
				dispatchAdEvent(null, AdsEventType.mute);
			} else {
				muteImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_unmute));
				videoView.setVolume(volume);
				dispatchAdEvent(null, unmute);
			}
			muted = mute;
		} else {
			muted = mute;
		}
	}

}
