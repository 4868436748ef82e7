/*
 * Fills the radio's track-info fields when metadata arrives, then shows the track-info views and
 * replaces dialog 3 with dialog 2. Title and description come from the audio item, while artist,
 * album and year come from the metadata.
 */
package com.mivorio.dev137436.app448507;

final class TrackMetadataListener implements MetadataListener
{
	final Radio88683    radio;
	final AudioItem item;
	
	TrackMetadataListener(final Radio88683 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfoContentViews();
		this.radio.trackInfoTitle = this.item.title;
		// Null metadata blanks all three fields, which gives the same result as
		// BasicTrackInfoRunnable.
		if (metadata != null) {
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.sendAdView();
		this.radio.showingTrackInfo = true;
		this.radio.showTrackInfoContentViews();
		this.radio.showDialog(2);
	}
}
