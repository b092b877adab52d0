/*
 * Once loading finishes, closes dialog 3, fills the activity's fields with the item's title and
 * description and the result's artist, album and year, then opens dialog 2.
 */
package com.mivorio.dev585695.app703883;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	private final Audio224412 outer;
	private final AudioItem item;

	TrackInfoReadyCallback(Audio224412 owningActivity, AudioItem itemToShow) {
		outer = owningActivity;
		item = itemToShow;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Here resetTrackInfoDisplay runs after the views are updated, the reverse of the direct
		// runnable.
		outer.resetTrackInfoDisplay();
		outer.showDialog(2);
	}

}
