/*
 * Fills the radio's track-info fields from the audio item alone, blanks the others, shows the
 * track-info views and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev137436.app448507;

final class BasicTrackInfoRunnable implements Runnable
{
	final Radio88683    radio;
	final AudioItem item;
	
	BasicTrackInfoRunnable(final Radio88683 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfoContentViews();
		this.radio.trackInfoTitle = this.item.title;
		// Blanked rather than left alone, so values from a previously shown track do not carry
		// over.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.sendAdView();
		this.radio.showingTrackInfo = true;
		this.radio.showTrackInfoContentViews();
		this.radio.showDialog(2);
	}
}
