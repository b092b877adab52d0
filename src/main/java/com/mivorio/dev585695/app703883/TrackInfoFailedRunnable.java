/*
 * Closes dialog 3 in the owning activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev585695.app703883;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	private final Audio224412 outer;

	TrackInfoFailedRunnable(Audio224412 owningActivity) {
		outer = owningActivity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
