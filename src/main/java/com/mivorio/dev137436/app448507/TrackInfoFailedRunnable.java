/*
 * Handles a failed track-info request by removing the radio's dialog 3 and showing a long toast,
 * with the radio as its context.
 */
package com.mivorio.dev137436.app448507;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Radio88683 radio;
	
	TrackInfoFailedRunnable(final Radio88683 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and reports failure.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
