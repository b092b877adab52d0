/*
 * Keeps the text of the track info dialog in package fields and renders it into dialog 2.
 * showTrackInfo fills the fields from Shoutcast metadata on the UI thread, removes progress dialog
 * 3 and shows dialog 2. onCreateDialog inflates the layout and keeps it in trackInfoView.
 * onPrepareDialog copies the fields into that layout through showSection before each showing.
 */
package com.mivorio.dev585695.app703883;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Screen that only hosts its track-info helpers: they fill the info fields and show dialog 2.
 */
public class Audio224373 extends MivorioActivity {
    /**
     * Written by the track listeners on error codes -1 and -3.
     */
    String lastBadHtml;
    /**
     * Dialog texts: an empty or null value hides its section, while the title is never hidden
     * here.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Null until dialog 2 is first created, so updateTrackInfoViews and resetTrackInfoDisplay do
     * nothing before then.
     */
    private View trackInfoView;

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata r) {
        // Posting to the UI thread lets this be called from any thread while the field writes and
        // dialog calls happen where the views live.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                // A null result, or the very object empty() returns (compared by identity), falls
                // back to the item's own title with blank fields.
                if (r != null && r != ShoutcastMetadata.empty()) {
                    final String eol = System.getProperty("line.separator");
                    // Example: item title "News" and song title "Song" give "News", two line
                    // separators, then "Song". An empty song title leaves just "News".
                    trackInfoTitle = r.getSongTitle().length() > 0 ? item.title + eol + eol + r.getSongTitle() : item.title;
                    // Five lines joined by the line separator: online or offline by whether status
                    // is non-zero, then current and unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = (r.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            + eol + getString(R.string.metadata_current_listeners, r.currentListeners, r.uniqueListeners)
                            + eol + getString(R.string.metadata_peak_listeners, r.peakListeners)
                            + eol + getString(R.string.metadata_max_listeners, r.maxListeners)
                            + eol + getString(R.string.metadata_bitrate, r.bitrate);
                    // Null tags become empty strings, so showSection hides those sections.
                    trackInfoArtist = r.artist != null ? r.artist : "";
                    trackInfoAlbum = r.album != null ? r.album : "";
                    trackInfoYear = r.year != null ? r.year : "";
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                }
                trackInfoDescription = item.description;
                showingTrackInfo = true;
                // The first call creates the dialog through onCreateDialog. Every call then runs
                // onPrepareDialog, which reads the fields just set.
                showDialog(2);
            }
        });
    }

    /**
     * Only the fields are blanked; the views keep their text until updateTrackInfoViews runs.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        showingTrackInfo = false;
    }

    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        }
    }

    void resetTrackInfoDisplay() {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only dialog 2 is built here; other ids go to the superclass.
        if (id != 2) {
            return super.onCreateDialog(id);
        }
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog(2), not just the first, so each showing reflects the current
        // fields.
        if (id == 2) {
            updateTrackInfoViews();
        }
    }

    /** Shows a section's heading, divider and text for a non-empty value, hides them otherwise. */
    private void showSection(int heading, int line, int text, String value) {
        // Example: "" or null gives GONE for heading, divider and text, while "1999" gives
        // VISIBLE.
        final int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        ((TextView) trackInfoView.findViewById(text)).setText(value);
        trackInfoView.findViewById(text).setVisibility(visibility);
    }
}
