/*
 * Drives AdsVastView through ExampleHostActivity under Robolectric: a loopback HTTP server answers
 * /tag with the current answer, and ShadowMediaPlayer gets a duration for the content and for each
 * ad URL. launch starts the host and waits for its request thread; each test then advances the
 * main looper with play and checks widgets, the ads keyed by time offset and the event types the
 * host recorded.
 */
package ads.vast.view;

import static android.os.Looper.getMainLooper;
import static com.vcc.playerads.events.AdsEvent.AdsEventType.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ads.vast.model.MediaFileInfo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.vcc.playerads.events.AdsEvent.AdsEventType;
import com.vcc.playerads.models.AdsModel;
import com.ynsuper.parservast.R;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of AdsVastView, run through ExampleHostActivity with ad tags served over loopback HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsVastViewTest {
	private static final String CONTENT = "http://content.test/movie.mp4";
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it in
	 * launch.
	 */
	private volatile String answer;
	private ExampleHostActivity host;
	private AdsVastView view;

	@Before
	public void serveAdTag() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/tag", exchange -> {
			byte[] body = answer.getBytes(UTF_8);
			// HttpServer takes -1 as no body, while 0 would announce a body of any length, so an
			// empty answer goes out with no body at all.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		media(CONTENT, 60000);
		// Animations advance the clock only as the test idles it.
		ShadowChoreographer.setPaused(true);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * A shadow player only plays sources that have MediaInfo; the 100 is the preparation delay in
	 * ms, so an ad is prepared 100 ms of looper time after its URI is set. The info is returned so
	 * a test can schedule an error on it.
	 */
	private static MediaInfo media(String url, int durationMs) {
		MediaInfo info = new MediaInfo(durationMs, 100);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)), info);
		return info;
	}

	/** A VAST answer with one 10 s ad per title, skippable after 5 s. */
	private static String vast(String... titles) {
		StringBuilder xml = new StringBuilder("<VAST version=\"3.0\">");
		for (String title : titles) {
			String url = "http://ads.test/" + title + ".mp4";
			media(url, 10000);
			// The MediaFile URL is wrapped in a newline and a space, so the test also checks that
			// its text is trimmed.
			xml.append("<Ad id=\"").append(title).append("\"><InLine><AdTitle>").append(title)
					.append("</AdTitle><Creatives><Creative><Linear skipoffset=\"00:00:05\"><MediaFiles>")
					.append("<MediaFile width=\"640\" height=\"360\">\n ").append(url).append("\n</MediaFile></MediaFiles>")
					.append("<VideoClicks><ClickThrough>https://advertiser.test/").append(title)
					.append("</ClickThrough></VideoClicks></Linear></Creative></Creatives></InLine></Ad>");
		}
		return xml.append("</VAST>").toString();
	}

	/** A VMAP answer with one break per offset, each holding the URL-encoded VAST of ad "break" + index. */
	private static String vmap(String... offsets) {
		StringBuilder xml = new StringBuilder("<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">");
		for (int i = 0; i < offsets.length; i++) {
			// Each break's VAST is percent-encoded into the AdSource text, so its markup is read
			// as text rather than as child elements.
			xml.append("<vmap:AdBreak timeOffset=\"").append(offsets[i]).append("\"><vmap:AdSource>")
					.append(URLEncoder.encode(vast("break" + i), UTF_8)).append("</vmap:AdSource></vmap:AdBreak>");
		}
		return xml.append("</vmap:VMAP>").toString();
	}

	private void launch(String adTag) throws InterruptedException {
		answer = adTag;
		String url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/tag";
		host = Robolectric.buildActivity(ExampleHostActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))
				.putExtra("content", CONTENT)).setup().get();
		view = host.adsView;
		// join waits for the request and its parsing, but whatever the thread posted to the main
		// looper runs only once play idles it.
		view.playerThread.join();
		play(20); // the first frame attaches the view, which runs what it posted
	}

	/** Runs the main looper for ms, in 20 ms steps: each step's end lets a paused frame through. */
	private static void play(long ms) {
		// Rounded up to whole steps: 5100 ms is 255 steps, 1500 ms is 75.
		for (long step = 0; step < ms; step += 20) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static AdsVastView detachedView() {
		return new AdsVastView(Robolectric.buildActivity(Activity.class).get());
	}

	@Test
	public void buildsTheViewWithEveryControl() {
		AdsVastView view = detachedView();
		for (View control : new View[] {view.adsContainer, view.loadingProgress, view.playerProgressBar, view.numberOfAdsText,
				view.adTitleText, view.skipCountdownView, view.skipProgressLayout, view.skipText, view.learnMoreText,
				view.muteImage, view.getAdsRootView()}) {
			assertNotNull(control);
		}
		assertEquals(View.GONE, view.adsContainer.getVisibility());
		assertEquals(100, view.playerProgressBar.getMax());
	}

	@Test
	public void requestsTheAdTagOverHttp() throws Exception {
		launch(vast("a1"));
		assertTrue(host.events.contains(gotAds));
		assertEquals(1, view.adsByTimeOffset.get("start").size());
	}

	@Test
	public void anEmptyAnswerOrUrlResumesTheContent() throws Exception {
		// An empty answer leads only to noAdsToShow, with no loadError.
		launch("");
		assertEquals(List.of(noAdsToShow), host.events);

		host.content.pause();
		// Running the request task again on the test thread, with the content paused first, must
		// start the content again.
		view.adRequestTask.run();
		assertTrue(host.content.isPlaying());

		host.events.clear();
		host.content.pause();
		view.currentMediaUrl = "";
		view.adRequestTask.run();
		assertEquals(List.of(loadError, noAdsToShow), host.events);
		assertTrue(host.content.isPlaying());
	}

	@Test
	public void readsAVastAnswerAtTheStartOrFiveSecondsAhead() throws Exception {
		launch(vast("a1", "a2"));
		List<AdsModel> ads = view.adsByTimeOffset.get("start");
		assertEquals("a2", ads.get(1).getAdsTitles());
		MediaFileInfo file = ads.get(1).getMediaFiles().get(0);
		assertEquals("http://ads.test/a2.mp4", file.url);
		assertEquals(640, file.width);
		assertEquals(360, file.height);
		assertEquals("https://advertiser.test/a2", ads.get(1).getVideoClicks().getClickThrough());
		assertEquals("00:00:05", ads.get(1).getSkipOffset());

		launch("");
		// 12 s into the content, a VAST answer becomes one break five seconds ahead: 12 + 5 = 17
		// s, formatted "00:00:17".
		play(12000);
		view.parseAdsXml(vast("late"));
		assertEquals(List.of("00:00:17"), view.getSortedTimeOffsets());
	}

	@Test
	public void readsAVmapAnswerIntoSortedBreaks() throws Exception {
		// Breaks arrive out of order and come back sorted: start, numeric offsets ascending, then
		// end.
		launch(vmap("end", "00:00:10", "start"));
		assertEquals(List.of("start", "00:00:10", "end"), view.getSortedTimeOffsets());
		AdsModel midRoll = view.adsByTimeOffset.get("00:00:10").get(0);
		assertEquals("break1", midRoll.getAdsTitles());
		assertEquals("00:00:10", midRoll.getTimeOffset());
	}

	@Test
	public void playsAPreRoll() throws Exception {
		launch(vast("a1", "a2"));
		// The host paused the content on contentpauserequested; the title and count show the first
		// of the two ads.
		assertFalse(host.content.isPlaying());
		assertEquals("a1", view.adTitleText.getText().toString());
		assertEquals("1 of 2 Ads", view.numberOfAdsText.getText().toString());
		assertTrue(host.events.containsAll(List.of(adbuffering, loaded, contentpauserequested)));
		play(100);
		assertTrue(view.videoView.isPlaying());
	}

	@Test
	public void tracksProgressAndEnablesSkipAtTheOffset() throws Exception {
		launch(vast("a1"));
		// About 1.5 s in, before the 5 s skip offset, the skip text counts down and is disabled.
		play(1500);
		assertEquals("You can skip in 4", view.skipText.getText().toString());
		assertFalse(view.skipText.isEnabled());
		play(4000);
		assertEquals("Skip ad", view.skipText.getText().toString());
		assertTrue(view.skipText.isEnabled());
		// 9.5 s of the 10 s ad have passed, so each quartile event fired exactly once and progress
		// is at least 70 of 100.
		play(4000);
		for (AdsEventType type : List.of(firstQuartile, midpoint, thirdQuartile)) {
			assertEquals(type.name(), 1, Collections.frequency(host.events, type));
		}
		assertTrue(host.events.containsAll(List.of(start, loaded, adprogress)));
		assertTrue(view.playerProgressBar.getProgress() >= 70);
	}

	@Test
	public void playsAPreRollPodThenResumesTheContent() throws Exception {
		launch(vast("a1", "a2"));
		play(11500);
		assertEquals("2 of 2 Ads", view.numberOfAdsText.getText().toString());
		assertTrue(host.events.contains(complete));
		// Another 11 s lets the second ad finish, after which the view drops its video view, hides
		// the container and the content plays again.
		play(11000);
		assertNull(view.videoView);
		assertEquals(View.GONE, view.adsContainer.getVisibility());
		assertTrue(host.events.containsAll(List.of(contentresumerequested, alladscompleted)));
		assertTrue(host.content.isPlaying());
		List<String> completed = new ArrayList<>();
		// Since events and eventAds share indexes, each complete is matched with its ad; both ads
		// completed, in pod order.
		for (int i = 0; i < host.events.size(); i++) {
			if (host.events.get(i) == complete) {
				completed.add(host.eventAds.get(i).getAdsTitles());
			}
		}
		assertEquals(List.of("a1", "a2"), completed);
	}

	@Test
	public void anAdWithoutMediaResumesTheContent() throws Exception {
		// The VAST in this break holds an ad with a title but no Linear or MediaFile.
		launch("<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\"><vmap:AdBreak timeOffset=\"start\"><vmap:AdSource>"
				+ URLEncoder.encode("<VAST><Ad><InLine><AdTitle>none</AdTitle></InLine></Ad></VAST>", UTF_8)
				+ "</vmap:AdSource></vmap:AdBreak></vmap:VMAP>");
		play(2000);
		assertFalse(view.adPlaying);
		assertTrue(host.content.isPlaying());
		assertTrue(host.events.contains(alladscompleted));
	}

	@Test
	public void countsDownToAMidRoll() throws Exception {
		launch(vmap("00:00:10"));
		// Five seconds into the content, the break at 10 s is announced with its countdown shown.
		play(5000);
		assertEquals(View.VISIBLE, view.skipProgressLayout.getVisibility());
		assertEquals(4, view.skipCountdown);
		assertTrue(host.events.contains(adbreakready));
		play(6000);
		assertEquals(View.GONE, view.skipProgressLayout.getVisibility());
		assertTrue(view.videoView.isPlaying());
		assertFalse(host.content.isPlaying());
	}

	@Test
	public void aLaterBreakTracksItsAdAgain() throws Exception {
		launch(vmap("start", "00:00:10"));
		// With a pre-roll and a mid-roll of one ad each, every quartile event fires once per
		// break, twice in all.
		play(35000);
		for (AdsEventType type : List.of(firstQuartile, midpoint, thirdQuartile)) {
			assertEquals(type.name(), 2, Collections.frequency(host.events, type));
		}
	}

	@Test
	public void playsThePostRollAtTheEnd() throws Exception {
		// Registered again with 20 s so the content ends, and the post-roll plays, within 21 s.
		media(CONTENT, 20000);
		launch(vmap("end"));
		play(21000);
		assertEquals("break0", view.adTitleText.getText().toString());
		assertTrue(view.videoView.isPlaying());
	}

	@Test
	public void skippingEndsTheWholeBreak() throws Exception {
		launch(vast("a1", "a2"));
		// 5.1 s in, one click on skip ends the whole pod: the video view is dropped and the
		// content resumes without a2.
		play(5100);
		view.skipText.performClick();
		assertTrue(host.events.containsAll(List.of(skipped, contentresumerequested)));
		assertNull(view.videoView);
	}

	@Test
	public void aPlaybackErrorSkipsToTheNextAd() throws Exception {
		String adTag = vast("a1", "a2");
		// a1 fails 2 s into its playback; the error is scheduled on the MediaInfo registered for
		// its URL.
		media("http://ads.test/a1.mp4", 10000).scheduleErrorAtOffset(2000, 1, 0);
		launch(adTag);
		// With skipMultiAds cleared, the failed ad is expected to give way to a2 rather than end
		// the break.
		view.skipMultiAds = false;
		play(3000);
		assertTrue(host.events.containsAll(List.of(skipped, playError)));
		assertEquals("2 of 2 Ads", view.numberOfAdsText.getText().toString());
	}

	@Test
	public void learnMoreOpensTheClickThrough() throws Exception {
		launch(vast("a1"));
		view.learnMoreText.performClick();
		Intent browser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://advertiser.test/a1", browser.getDataString());
		assertTrue(host.events.contains(clicked));
	}

	@Test
	public void mutesBeforeAndAfterPreparation() throws Exception {
		launch(vast("a1"));
		// Muting before the ad is prepared sends no mute yet; once preparation ends 100 ms later
		// the volume is 0 and mute is sent.
		view.setMuted(true);
		assertFalse(host.events.contains(mute));
		play(100);
		assertEquals(0f, view.videoView.getVolume(), 0);
		assertTrue(host.events.contains(mute));
		view.muteImage.performClick();
		assertEquals(1f, view.videoView.getVolume(), 0);
		assertTrue(host.events.contains(unmute));
		assertEquals(R.drawable.icon_unmute, shadowOf(view.muteImage.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void resetClearsEverythingAndStopsPolling() throws Exception {
		launch(vast("a1"));
		view.reset();
		int sent = host.events.size();
		// No event arrives in the 15 s after reset, so nothing is still polling the players.
		play(15000);
		assertEquals(sent, host.events.size());
		assertTrue(view.adsByTimeOffset.isEmpty());
		assertNull(view.videoView);
		assertEquals(View.GONE, view.adsContainer.getVisibility());
	}

	@Test
	public void picksTheSmallestMediaFileThatCoversTheView() {
		List<MediaFileInfo> files = new ArrayList<>();
		for (int width : new int[] {1920, 640, 1280}) {
			MediaFileInfo file = new MediaFileInfo();
			file.width = width;
			file.height = width * 9 / 16;
			files.add(file);
		}
		AdsVastView view = detachedView();
		// For a 1080x608 view, 640x360 is too small and 1280x720 is the smallest file covering
		// both sides; for 2000x2000 none covers, so the largest wins; an empty list gives an info
		// with no URL.
		assertEquals(1280, view.pickMediaFile(1080, 608, files).width);
		assertEquals(1920, view.pickMediaFile(2000, 2000, files).width);
		assertNull(view.pickMediaFile(100, 100, new ArrayList<>()).url);
	}
}
