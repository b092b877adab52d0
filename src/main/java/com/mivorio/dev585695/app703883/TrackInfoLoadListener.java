/*
 * Hands loaded track metadata to the owning activity for display; on error code -3 or -1 it stores
 * the failing URL in lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev585695.app703883;

final class TrackInfoLoadListener implements TrackInfoLoader.TrackLoadListener {
	private final Audio224412 outer;
	private final AudioItem item;

	TrackInfoLoadListener(Audio224412 owningActivity, AudioItem itemToShow) {
		outer = owningActivity;
		item = itemToShow;
	}

	@Override
	public final void onTrackLoaded(ShoutcastMetadata trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onTrackError(String url, int code) {
		switch (code) {
		case -3:
		case -1:
			outer.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

}
