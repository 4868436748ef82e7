/*
 * Stream-info callback for one audio item: incoming stream info goes to the radio's showTrackInfo
 * together with that item, and status text of type -3 or -1 is stored in lastStatusHtml.
 */
package com.mivorio.dev137436.app448507;

final class TrackStreamInfoCallback implements StreamInfoLoader.StreamCallback
{
	final Radio88683 radio;
	final AudioItem item;
	
	TrackStreamInfoCallback(final Radio88683 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo incomingStreamInfo) {
		this.radio.showTrackInfo(this.item, incomingStreamInfo);
	}
	
	@Override
	public final void onStatusChanged(final String status, final int type) {
		switch (type) {
			case -3:
			case -1: {
				this.radio.lastStatusHtml = status;
				break;
			}
			default:
				break;
		}
	}
}
