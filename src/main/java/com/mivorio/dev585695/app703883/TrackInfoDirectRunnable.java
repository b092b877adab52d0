/*
 * Shows track info built only from the item's own title and description, blanking artist, album,
 * year and shoutcast fields, then replaces dialog 3 with dialog 2 in the owning activity.
 */
package com.mivorio.dev585695.app703883;

final class TrackInfoDirectRunnable implements Runnable {
	private final Audio224412 outer;
	private final AudioItem item;

	TrackInfoDirectRunnable(Audio224412 owningActivity, AudioItem itemToShow) {
		outer = owningActivity;
		item = itemToShow;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.resetTrackInfoDisplay();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Views are refreshed from the new fields before the flag is set and the dialog shown.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
