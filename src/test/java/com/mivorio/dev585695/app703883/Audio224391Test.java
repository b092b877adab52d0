/*
 * Robolectric tests that drive the Audio224391 playlist screen as a user would. They check the
 * screen against the audio service, preferences, dialogs, bound connections and started services.
 * Besides the flows shared with the other playlist screen, they cover a manager that is still busy
 * and a paused-time blink tied to the screen's lifecycle. They also cover a foreign playlist in
 * the service, unbinding on stop, and track info from file tags, failed reads, a cancelled fetch
 * and a stream that gives nothing. Tests that must catch a fetch before it finishes call
 * pauseTasks after the screen has opened, then release the queued work with runAll.
 */
package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev585695.app703883.AudioService.PlaybackState;
import com.mivorio.dev585695.app703883.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/** The Audio224391 playlist screen, used as a person would, with its services and manager running. */
@RunWith(RobolectricTestRunner.class)
public class Audio224391Test {
    private static final String P = ScreenTestSupport.P;
    private static final String NL = System.lineSeparator();
    /**
     * These are the rows openSaved writes; they are checked again after rotation and after
     * restart.
     */
    private static final List<String> SAVED_ROWS = Arrays.asList("Sample", "Remote", "Live");
    private final ScreenTestSupport<Audio224391> s = new ScreenTestSupport<>(Audio224391.class, "Audio224391");
    private Audio224391 screen;
    private String base;

    @Before
    public void serveStreamStatus() throws Exception {
        base = s.serveStreamStatus();
    }

    @After
    public void stopServer() {
        s.close();
    }

    /** Opens the screen on a saved playlist: an asset, a tagged remote file and a stream on the server. */
    private void openSaved() throws Exception {
        Playlist saved = s.savedPlaylist(base);
        // Album and year on row 1 feed the tagged share text checked in the long-press test.
        saved.getItem(1).album = "Album";
        saved.getItem(1).year = "1999";
        s.writePlaylist(saved);
        screen = s.open();
    }

    /** The text of the info dialog's view, or null when the view is hidden. */
    private String infoText(int id) {
        Dialog info = shadowOf(screen).getDialogById(2);
        // Asserting that the dialog is showing makes a closed dialog fail here, before any text is
        // read.
        assertTrue(info.isShowing());
        TextView view = info.findViewById(id);
        // Returning null for a hidden view lets a test assert that a section is absent with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Fetch tasks then run only when the test runs them. */
    private static PausedExecutorService pauseTasks() {
        // Callers invoke this after the screen has opened, so the screen's own load has already
        // run on the normal executor.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        return tasks;
    }

    /** How many times a service whose class name ends so was started (or bound). */
    private int starts(String component) {
        int count = 0;
        // This counts every start since the test began, so 0 means no such service was started at
        // any point.
        for (Intent started : shadowOf(s.app).getAllStartedServices()) {
            count += started.getComponent().getClassName().endsWith(component) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void opensByExpandingTheArraysBehindTheSpinnerAndRefreshExpandsAgain() {
        screen = s.launch();
        s.step();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        s.settle();
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        assertEquals(Arrays.asList("Sample", "Remote sample", "Live stream"), s.rowTitles());
        assertEquals(PlaylistStatus.SAVED, Audio224391_PlaylistManager.getStatus(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        s.settle();
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        assertEquals(3, s.rowTitles().size());
    }

    @Test
    public void opensTheSavedListGivesItToTheServiceSwitchesTheCacheAndTints() throws Exception {
        openSaved();
        assertEquals("Playlist 224391", screen.getTitle().toString());
        assertEquals(SAVED_ROWS, s.rowTitles());
        assertEquals(base + "/stream", s.audioService().getPlaylist().getUri(2));
        boolean switched = false;
        for (Intent sent : shadowOf(s.app).getBroadcastIntents()) {
            switched |= (P + "AudioCache.broadcast.LOADED").equals(sent.getAction())
                    && "Audio224391_cache.dat".equals(sent.getStringExtra(P + "extra.FILENAME"));
        }
        assertTrue(switched);
        // The toolbar theme's primary colour is dark: white controls, the accent on the indicators.
        int accent = ThemeUtils.getAccentColor(Color.parseColor("#3F51B5"), Color.WHITE);
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.next)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void aBusyManagerIsWaitedForAndTheButtonsTellThereIsNoList() {
        // A manager status of EXPANDING makes the screen wait. No manager service starts, the
        // spinner shows, and next finds no playlist. Stopping the screen still starts nothing.
        s.app.getSharedPreferences(P + "Audio224391.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", "EXPANDING").commit();
        screen = s.launch();
        assertEquals(0, starts("PlaylistManager"));
        assertNotNull(MenuItemCompat.getActionView(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
        s.click(R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        s.controller.pause().stop();
        assertEquals(0, starts("PlaylistManager"));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowThePlayer() throws Exception {
        openSaved();
        s.tap(0);
        assertEquals(PlaybackState.Playing, s.audioService().getState());
        assertEquals("Sample", s.text(R.id.track_title));
        // The playing row's title is bold; the foreign-playlist check below relies on this.
        assertEquals(Typeface.BOLD, s.rowTitle(0).getTypeface().getStyle());
        assertTrue(s.shown(R.id.pause) && !s.shown(R.id.play));
        assertEquals("3:05", s.text(R.id.time_total));
        s.idleFor(2000);
        assertEquals("0:02", s.text(R.id.time_current));

        s.click(R.id.pause);
        assertEquals(PlaybackState.Paused, s.audioService().getState());
        assertTrue(s.shown(R.id.play) && !s.shown(R.id.pause));
        s.idleFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        s.click(R.id.play);
        assertEquals(PlaybackState.Playing, s.audioService().getState());
        assertTrue(s.shown(R.id.pause) && s.shown(R.id.time_current));
    }

    @Test
    public void aPausedTracksTimeBlinksOnlyWhileTheScreenIsStarted() throws Exception {
        openSaved();
        s.tap(0);
        s.click(R.id.pause);
        s.idleFor(500);
        // Half a second after pausing, the blinking time is hidden.
        assertFalse(s.shown(R.id.time_current));

        s.controller.pause().stop();
        s.settle();
        // Once the screen is stopped the blink halts, and the label stays shown on every
        // half-second tick.
        for (int tick = 0; tick < 2; tick++) {
            assertTrue(s.shown(R.id.time_current));
            s.idleFor(500);
        }

        s.controller.restart().resume();
        s.settle();
        s.idleFor(500);
        // Whatever phase the blink is in after restart, half a second later it must have flipped,
        // which shows the blink restarted.
        boolean shown = s.shown(R.id.time_current);
        s.idleFor(500);
        assertNotEquals(shown, s.shown(R.id.time_current));
    }

    @Test
    public void nextPrevAndSeekDriveTheServiceOnlyWhileItPlaysThisList() throws Exception {
        openSaved();
        s.row(0).performClick();
        s.click(R.id.next);
        assertEquals(1, s.audioService().getPlaylist().getCurrentIndex());
        assertEquals("Remote", s.text(R.id.track_title));
        s.click(R.id.prev);
        s.click(R.id.prev);
        // As on the other screen, prev wraps from index 0 to the last row.
        assertEquals(2, s.audioService().getPlaylist().getCurrentIndex());
        assertEquals("Live", s.text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        s.settle();
        assertEquals(61000, s.audioService().getCurrentPosition());
        assertEquals("1:01", s.text(R.id.time_current));

        // Another screen's list in the service: next only moves this list's own row.
        Playlist other = s.playlist(new String[] {"other.mp3", "Other", "", "asset"});
        other.folder = "elsewhere";
        s.audioService().setPlaylist(other);
        s.click(R.id.next);
        // Before the switch this list was on index 2, so next wraps it around to row 0, which
        // turns bold. The other list's index staying at -1 shows next never touched it.
        assertEquals(Typeface.BOLD, s.rowTitle(0).getTypeface().getStyle());
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void afterShuffleTheRowsShowTheNewOrderAndATappedRowPlaysIt() throws Exception {
        openSaved();
        s.assertShuffledRowsPlayWhatTheyShow();
    }

    @Test
    public void shuffleAndRepeatCycleByButtonAndAreSetFromTheMenu() throws Exception {
        openSaved();
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", s.modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audioService().getShuffleMode());

        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            s.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], s.audioService().getRepeatMode());
            assertEquals(modes[i].name(), s.modes().getString("REPEAT_MODE", null));
            assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                    shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        int toastCount = ShadowToast.shownToastCount();
        s.menu(R.id.shuffle_mode_off);
        s.menu(R.id.repeat_mode_single);
        assertEquals(toastCount, ShadowToast.shownToastCount());
        assertEquals("SEQUENTIAL", s.modes().getString("PLAYLIST_MODE", null));
        // repeat_mode_single sets ONE_TRACK without a toast, just as the button cycle's first step
        // does.
        assertEquals(RepeatMode.ONE_TRACK, s.audioService().getRepeatMode());
        screen.invalidateOptionsMenu();
        s.settle();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void menuSharesWhatPlaysStopsItAndHasNoTrackToGoTo() throws Exception {
        openSaved();
        s.tap(2);
        s.menu(R.id.share);
        assertEquals("Listening to Live " + base + "/stream", s.sharedText());

        s.menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, s.audioService().getState());
        assertTrue(s.shown(R.id.play) && !s.shown(R.id.pause));
        assertEquals("", s.text(R.id.track_title));
        // Stop also resets the current time to 0:00.
        assertEquals("0:00", s.text(R.id.time_current));

        s.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOffersTheRowActionsAndSharesTheRowWithItsTags() throws Exception {
        openSaved();
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), s.longPress(0));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        s.choose(1, "Share");
        // With album and year set, the share text puts them in parentheses after the title:
        // "Remote (Album, 1999)".
        assertEquals("Listening to Remote (Album, 1999) " + base + "/song.mp3", s.sharedText());
    }

    @Test
    public void setAsNotificationAsksForSettingsThenStorageThenStoresTheSoundButNoStream() throws Exception {
        AppOpsManager appOps = (AppOpsManager) s.app.getSystemService(Context.APP_OPS_SERVICE);
        // Storage is denied with no rationale flag, so unlike the alarm test on the other screen,
        // only the write-settings prompt needs a positive click.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_IGNORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(s.app).denyPermissions(storage);
        openSaved();

        s.choose(0, "Set as notification sound");
        s.clickPositive();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + s.app.getPackageName(), settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Storage is requested straight away, with no explanation dialog in front of it.
        assertEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(s.app).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {storage}, new int[] {PackageManager.PERMISSION_GRANTED});
        s.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_NOTIFICATION));

        s.choose(2, "Set as notification sound");
        // A stream row is refused with a toast before any ringtone service starts.
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, starts("SetRingtoneService"));
    }

    @Test
    public void stopSavesAndUnbindsAndRestartReloadsWhilePlaybackGoesOn() throws Exception {
        openSaved();
        s.tap(1);
        s.controller.pause().stop();
        s.settle();
        SharedPreferences screenPrefs = screen.getPreferences(0);
        assertEquals(1, screenPrefs.getInt("currentTrack", -1));
        assertEquals("Playing", screenPrefs.getString("playerState", null));
        assertEquals(PlaylistStatus.SAVED, Audio224391_PlaylistManager.getStatus(screen));
        assertTrue(shadowOf(s.app).getBoundServiceConnections().isEmpty());

        s.controller.restart().resume();
        s.settle();
        assertEquals(2, shadowOf(s.app).getBoundServiceConnections().size());
        assertEquals(SAVED_ROWS, s.rowTitles());
        assertEquals(PlaybackState.Playing, s.audioService().getState());
        assertTrue(s.shown(R.id.pause));
        assertEquals("Remote", s.text(R.id.track_title));
    }

    @Test
    public void streamInfoComesBehindAProgressDialogAndRestartsAfterRotation() throws Exception {
        openSaved();
        // Tasks are paused only now, so the status fetch queued by the next pick cannot finish
        // before the rotation.
        PausedExecutorService tasks = pauseTasks();
        s.choose(2, "Track info");
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        s.controller.recreate();
        screen = s.controller.get();
        s.settle();
        assertEquals(SAVED_ROWS, s.rowTitles());
        // Android shows the saved dialog again; Robolectric leaves that to the test.
        screen.showDialog(3);
        // The fetch queued before the rotation runs only now, and its result reaches the recreated
        // screen.
        tasks.runAll();
        s.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Live" + NL + NL + "Band - Song", infoText(R.id.title_text));
        // The page line behind this is 12,status,45,100,9,128,Band - Song with a non-zero status,
        // read in parse's field order: current, status, peak, max, unique, bitrate, title.
        assertEquals("Stream is online" + NL + "Listeners: 12 current, 9 unique" + NL + "Peak listeners: 45" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", infoText(R.id.shoutcast_text));
        // A stream's info has no artist, so the artist text is hidden.
        assertNull(infoText(R.id.artist_text));
        assertEquals("On air", infoText(R.id.description_text));
    }

    @Test
    public void assetTrackInfoAskedForJustBeforeARotationOpensBeforeTheListIsReloaded() throws Exception {
        openSaved();
        assertEquals("Sample", s.assetInfoTitleAfterARotationWhileItLoads(0));
    }

    @Test
    public void fileTagsTakeTheStreamFormatFailuresToastCancelStopsAndBadStreamsAreNotAskedAgain() throws Exception {
        // This second status page has no commas, so parse finds fewer than seven fields and the
        // Dead stream gets the empty info.
        String dead = s.serve("/7.html", "<html><body>offline</body></html>");
        s.writePlaylist(s.playlist(new String[] {"sample.mp3", "Sample", "", "asset"},
                new String[] {base + "/song.mp3", "Remote", "", "remote"},
                new String[] {base + "/broken.mp3", "Broken", "", "remote"},
                new String[] {dead + "/stream", "Dead", "", "stream"}));
        screen = s.open();
        PausedExecutorService tasks = pauseTasks();
        s.choose(0, "Track info");
        // The progress dialog is cancelled before the task runs, so even after the task finishes
        // no info dialog appears.
        shadowOf(screen).getDialogById(3).cancel();
        s.settle();
        tasks.runAll();
        s.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));

        for (int key : new int[] {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST}) {
            // Both title and artist tags of the remote file read "Tone".
            ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", key, "Tone");
        }
        s.choose(1, "Track info");
        tasks.runAll();
        s.settle();
        // The file's song title is its title tag, so "Tone" follows the row title after a blank
        // line.
        assertEquals("Remote" + NL + NL + "Tone", infoText(R.id.title_text));
        // File tags are shown in the stream format. The tag constructor sets no status or counts,
        // so status 0 reads offline and the listeners read 0.
        assertTrue(infoText(R.id.shoutcast_text).startsWith("Stream is offline" + NL + "Listeners: 0 current"));
        assertNull(infoText(R.id.artist_text));
        // Android prepares the info dialog on every show; Robolectric only when it creates one.
        screen.removeDialog(2);

        // When the retriever throws for broken.mp3, the result is a failure toast and neither
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/broken.mp3"), new IllegalArgumentException());
        s.choose(2, "Track info");
        tasks.runAll();
        s.settle();
        assertEquals("Failed to get track info for Broken", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));

        s.choose(3, "Track info");
        tasks.runAll();
        s.settle();
        // The empty info has a null song title, which getSongTitle turns into "". The title is
        // therefore just the row title, and the stream section is hidden.
        assertEquals("Dead", infoText(R.id.title_text));
        assertNull(infoText(R.id.shoutcast_text));
        screen.removeDialog(2);
        // The stream that gave nothing is not fetched again: its info shows with no task run.
        s.choose(3, "Track info");
        s.settle();
        // Settling alone, with no tasks run, leaves no progress dialog, so no fetch was queued
        // this time.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Dead", infoText(R.id.title_text));
    }
}
