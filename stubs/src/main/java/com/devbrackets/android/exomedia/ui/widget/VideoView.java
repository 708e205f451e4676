/*
 * Stand-in for ExoMedia's VideoView (ExoMedia 4.x is not served by the registry): a plain
 * FrameLayout that hands playback to android.media.MediaPlayer. Only what AdsVastView calls.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import java.io.IOException;

public class VideoView extends FrameLayout {
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private float volume = 1;

	public VideoView(Context context) {
		super(context);
	}

	/**
	 * Sets the media and starts preparing it; the prepared listener hears when it is ready.
	 */
	public void setVideoURI(Uri uri) {
		try {
			mediaPlayer.setDataSource(getContext(), uri);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		mediaPlayer.prepareAsync();
	}

	public void start() {
		mediaPlayer.start();
	}

	/**
	 * Stops playback and returns the player to idle, ready for a new URI.
	 */
	public void stopPlayback() {
		mediaPlayer.reset();
	}

	public void reset() {
		mediaPlayer.reset();
	}

	/**
	 * A video view taken off the screen stops playing.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mediaPlayer.reset();
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(float volume) {
		this.volume = volume;
		mediaPlayer.setVolume(volume, volume);
	}

	public long getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	public long getDuration() {
		return mediaPlayer.getDuration();
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		mediaPlayer.setOnPreparedListener(mp -> listener.onPrepared());
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		mediaPlayer.setOnCompletionListener(mp -> listener.onCompletion());
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mediaPlayer.setOnErrorListener((mp, what, extra) -> listener.onError(new Exception("MediaPlayer error " + what + ", " + extra)));
	}
}
