/*
 * Test host that plays content in a MediaPlayer, lays an AdsVastView over it and acts as that
 * view's IPlayer and event listener. Each event's type and ad are appended to two lists the tests
 * read, and contentpauserequested and contentresumerequested pause or restart the content.
 * onCreate prepares and starts the content before wiring the view and starting its ad request on a
 * new thread.
 */
package ads.vast.view;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.vcc.playerads.events.AdsEvent;
import com.vcc.playerads.events.AdsEvent.AdsEventType;
import com.vcc.playerads.events.IPlayer;
import com.vcc.playerads.events.OnAdsEventListener;
import com.vcc.playerads.models.AdsModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Example host, not part of the library: lays AdsVastView over its content player and plays the
 * ad tag whose URL is the launching Intent's data. The content URL is the "content" extra.
 */
public class ExampleHostActivity extends Activity implements IPlayer, OnAdsEventListener {
	public final MediaPlayer content = new MediaPlayer();
	/**
	 * events and eventAds grow together, one entry per event, so the same index pairs a type with
	 * its ad.
	 */
	public final List<AdsEventType> events = new ArrayList<>();
	public final List<AdsModel> eventAds = new ArrayList<>();
	public AdsVastView adsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		adsView = new AdsVastView(this);
		root.addView(adsView);
		setContentView(root);
		try {
			content.setDataSource(this, Uri.parse(getIntent().getStringExtra("content")));
			content.prepare();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		content.start();

		// The view is wired before the request thread starts, since the request task reads
		// currentMediaUrl.
		adsView.player = this;
		adsView.setAdsEventListener(this);
		adsView.currentMediaUrl = getIntent().getDataString();
		adsView.playerThread = new Thread(adsView.adRequestTask);
		adsView.playerThread.start();
	}

	@Override
	public void onAdsEventListener(AdsEvent event) {
		Log.i("ExampleHost", "ad event " + event.getType());
		events.add(event.getType());
		eventAds.add(event.getAds());
		if (event.getType() == AdsEventType.contentpauserequested) {
			pause();
		} else if (event.getType() == AdsEventType.contentresumerequested) {
			resume();
		}
	}

	@Override
	public void resume() {
		content.start();
	}

	@Override
	public void pause() {
		// A pause request while the content is already paused leaves the player as it is.
		if (content.isPlaying()) {
			content.pause();
		}
	}

	@Override
	public int getCurentTime() {
		return content.getCurrentPosition();
	}

	@Override
	public int getDurationPlayer() {
		return content.getDuration();
	}

	@Override
	public void seekTo(int position) {
		content.seekTo(position);
	}
}
