/*
 * Stand-in for ExoMedia's listener of the same name (ExoMedia 4.x is not served by the registry).
 * Only what AdsVastView calls.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
	void onPrepared();
}
