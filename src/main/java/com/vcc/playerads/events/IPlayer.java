package com.vcc.playerads.events;

/**
 * The host's content player, which the ad view pauses, resumes and reads. Times are in
 * milliseconds.
 */
public interface IPlayer {
	void resume();

	void pause();

	int getCurentTime();

	int getDurationPlayer();

	void seekTo(int position);
}
