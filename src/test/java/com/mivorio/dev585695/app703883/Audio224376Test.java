/*
 * Robolectric tests that drive the Audio224376 playlist screen through taps, menu items, dialogs
 * and lifecycle changes. They check what the screen shows and also the state it leaves in the
 * audio service, its preferences and the app's broadcasts. Each test gets a server address in base
 * before it runs and releases it afterwards. Most tests start from openSaved, which stores a
 * three-row playlist and opens the screen on it. The stream row points at that server, so the
 * track-info numbers asserted here (12 current, 9 unique, 128 kbps, "Band - Song") are what
 * ShoutcastStatusTask parses from the status page there.
 */
package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

/** The first playlist screen, used as a person would, with its services and manager running. */
@RunWith(RobolectricTestRunner.class)
public class Audio224376Test {
    private static final String P = ScreenTestSupport.P;
    private final ScreenTestSupport<Audio224376> s = new ScreenTestSupport<>(Audio224376.class, "Audio224376");
    private Audio224376 screen;
    private String base;

    @Before
    public void serveStreamStatus() throws Exception {
        // base is the server root; the tests build the stream and file URIs from it, as base +
        // "/stream" and base + "/song.mp3".
        base = s.serveStreamStatus();
    }

    @After
    public void stopServer() {
        // Runs after every test, including one whose assertion failed.
        s.close();
    }

    /** Opens the screen on a saved playlist: an asset, a remote file and a stream on the server. */
    private void openSaved() throws Exception {
        s.writePlaylist(s.savedPlaylist(base));
        screen = s.open();
    }

    /**
     * Launches with no stored playlist, so the screen has to build its rows from the track arrays.
     * The refresh item holds an action view only while that work is under way.
     */
    @Test
    public void opensExpandingTheTrackArraysBehindTheSpinnerAndRefreshExpandsAgain() {
        screen = s.launch();
        s.step();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        s.settle();
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        // These longer titles differ from the "Remote" and "Live" of openSaved, which shows the
        // rows came from the arrays and not from a stored playlist.
        assertEquals(Arrays.asList("Sample", "Remote sample", "Live stream"), s.rowTitles());
        // The stop test expects this same SAVED status once the screen has stopped.
        assertEquals(PlaylistStatus.SAVED, Audio224376_PlaylistManager.getStatus(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
        // The hardware volume keys on this screen adjust the media volume.
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());

        // Refresh runs the same expansion again: the spinner returns, then the same three rows
        // appear.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        s.settle();
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        assertEquals(3, s.rowTitles().size());
    }

    @Test
    public void opensTheSavedPlaylistHandsItToTheServiceSwitchesTheCacheAndTintsTheControls() throws Exception {
        openSaved();
        assertEquals("Playlist 224376", screen.getTitle().toString());
        assertEquals(Arrays.asList("Sample", "Remote", "Live"), s.rowTitles());
        assertEquals(3, s.audioService().getPlaylist().size());
        // The service's third URI is the server stream, so the service holds this screen's
        // playlist and not some other one.
        assertEquals(base + "/stream", s.audioService().getPlaylist().getUri(2));
        boolean switched = false;
        // The cache switch is only visible as a broadcast. Any broadcast with the LOADED action
        // and this screen's cache file name counts, and |= keeps the flag true once a match is
        // found.
        for (Intent sent : shadowOf(s.app).getBroadcastIntents()) {
            switched |= (P + "AudioCache.broadcast.LOADED").equals(sent.getAction())
                    && "Audio224376_cache.dat".equals(sent.getStringExtra(P + "extra.FILENAME"));
        }
        assertTrue(switched);
        // The toolbar theme's primary colour is dark: white controls, the accent on the indicators.
        int accent = ThemeUtils.getAccentColor(Color.parseColor("#3F51B5"), Color.WHITE);
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowThePlayer() throws Exception {
        openSaved();
        // TimeFormatter gives any duration from 185000 to 185999 ms as 3:05 (185 s is 3 min 5 s).
        s.tap(0);
        assertEquals(PlaybackState.Playing, s.audioService().getState());
        assertEquals("Sample", s.text(R.id.track_title));
        assertTrue(s.shown(R.id.pause) && !s.shown(R.id.play));
        assertEquals("3:05", s.text(R.id.time_total));
        // After 2000 ms of idle time both clocks agree: the label reads 0:02, and the seekbar's
        // progress, kept in ms, divides to 2.
        s.idleFor(2000);
        assertEquals("0:02", s.text(R.id.time_current));
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);

        s.click(R.id.pause);
        assertEquals(PlaybackState.Paused, s.audioService().getState());
        assertTrue(s.shown(R.id.play) && !s.shown(R.id.pause));
        // While paused the current time blinks; half a second in, the label is INVISIBLE.
        s.idleFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Play resumes the same track at index 0 instead of moving on, and the time label is shown
        // again.
        s.click(R.id.play);
        assertEquals(PlaybackState.Playing, s.audioService().getState());
        assertEquals(0, s.audioService().getPlaylist().getCurrentIndex());
        assertTrue(s.shown(R.id.pause) && s.shown(R.id.time_current));
    }

    @Test
    public void aTrackThatCannotBeOpenedLeavesItsErrorAsTheTitle() throws Exception {
        openSaved();
        // The server answers the remote file with 404: the player cannot open it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "/song.mp3"), new IOException("404"));
        s.tap(1);
        assertEquals(PlaybackState.Stopped, s.audioService().getState());
        // The error text takes the place of the track name, and the controls go back to the
        // stopped layout.
        assertEquals("Error playing Remote", s.text(R.id.track_title));
        assertTrue(s.shown(R.id.play) && !s.shown(R.id.pause));
        // This is the same 0:00 that TimeFormatter gives for zero or less.
        assertEquals("0:00", s.text(R.id.time_current));
    }

    @Test
    public void nextPrevAndTheSeekBarDriveTheService() throws Exception {
        openSaved();
        // Playback starts on row 0 so that next and prev have a current index to move from.
        s.row(0).performClick();
        s.click(R.id.next);
        assertEquals(1, s.audioService().getPlaylist().getCurrentIndex());
        assertEquals("Remote", s.text(R.id.track_title));
        // From index 1, the first prev goes to 0 and the second wraps to 2, the last row.
        s.click(R.id.prev);
        s.click(R.id.prev);
        assertEquals(2, s.audioService().getPlaylist().getCurrentIndex());
        assertEquals("Live", s.text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true seeks the service to 61000 ms, which the label
        // shows as 1:01 (61 s is 1 min 1 s).
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        s.settle();
        assertEquals(61000, s.audioService().getCurrentPosition());
        assertEquals("1:01", s.text(R.id.time_current));
    }

    @Test
    public void afterShuffleTheRowsShowTheNewOrderAndATappedRowPlaysIt() throws Exception {
        openSaved();
        s.assertShuffledRowsPlayWhatTheyShow();
    }

    @Test
    public void shuffleAndRepeatCycleFromTheButtonsAndAreSetFromTheMenu() throws Exception {
        openSaved();
        // Once shuffle is on, its indicator is plain white rather than the accent tint.
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", s.modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audioService().getShuffleMode());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // Starting from OFF, each click moves repeat one step: ONE_TRACK, then ALL_TRACKS, then
        // OFF again. Each step shows a toast and stores the mode name. The icon is the repeat-one
        // drawable only for ONE_TRACK.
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

        // Modes chosen from the menu change silently, so the toast count must not move.
        int toastCount = ShadowToast.shownToastCount();
        s.menu(R.id.shuffle_mode_off);
        s.menu(R.id.repeat_mode_all);
        assertEquals(toastCount, ShadowToast.shownToastCount());
        assertEquals("SEQUENTIAL", s.modes().getString("PLAYLIST_MODE", null));
        assertEquals(RepeatMode.ALL_TRACKS, s.audioService().getRepeatMode());
        // The check marks are read only after the menu is rebuilt, so they reflect the modes now
        // stored.
        screen.invalidateOptionsMenu();
        s.settle();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void menuSharesWhatPlaysStopsItAndHasNoCurrentTrackToGoTo() throws Exception {
        openSaved();
        s.tap(1);
        s.menu(R.id.share);
        // For a row with no album or year, the share text is "Listening to", then the title, then
        // the URI.
        assertEquals("Listening to Remote " + base + "/song.mp3", s.sharedText());

        s.menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, s.audioService().getState());
        assertTrue(s.shown(R.id.play) && !s.shown(R.id.pause));
        // Stop clears the track title to an empty string.
        assertEquals("", s.text(R.id.track_title));

        s.menu(R.id.goto_current_track);
        // With playback stopped there is no current track, so going to it only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOffersTheRowActionsAndSharesTheRow() throws Exception {
        openSaved();
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), s.longPress(0));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Sharing from a row uses that row's own title and URI even though nothing is playing.
        s.pick(2, "Share");
        assertEquals("Listening to Live " + base + "/stream", s.sharedText());
    }

    @Test
    public void trackInfoFetchesTheStreamStatusBehindAProgressDialogAndSurvivesRotation() throws Exception {
        openSaved();
        s.pick(2, "Track info");
        // The second dialog shown in this test is a ProgressDialog, so the status fetch runs
        // behind one.
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        // The test waits on a condition rather than a single settle, because the fetch finishes
        // off the main thread.
        s.settleUntil(() -> shadowOf(screen).getDialogById(3) == null);
        // The dialog title is the row title, a blank line, then the stream's song title from the
        // status page.
        String title = "Live" + System.lineSeparator() + System.lineSeparator() + "Band - Song";
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(title, s.text(info, R.id.title_text));
        String stream = s.text(info, R.id.shoutcast_text);
        // stream is passed as the message, so a failed startsWith prints the whole text.
        assertTrue(stream, stream.startsWith("Stream is online" + System.lineSeparator() + "Listeners: 12 current, 9 unique"));
        assertTrue(stream.endsWith("Bitrate: 128 kbps"));
        // A stream has no artist, so the artist heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals("On air", s.text(info, R.id.description_text));

        // After rotation Android brings the open dialog back from the saved state.
        s.controller.recreate();
        screen = s.controller.get();
        s.settle();
        assertEquals(Arrays.asList("Sample", "Remote", "Live"), s.rowTitles());
        // After recreate the dialog is shown again by hand. It must still carry the same title and
        // keep its stream section visible.
        screen.showDialog(2);
        info = shadowOf(screen).getDialogById(2);
        assertEquals(title, s.text(info, R.id.title_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void assetTrackInfoAskedForJustBeforeARotationOpensBeforeTheListIsReloaded() throws Exception {
        openSaved();
        assertEquals("Sample", s.assetInfoTitleAfterARotationWhileItLoads(0));
    }

    @Test
    public void setAsAlarmAsksToWriteSettingsThenForStorageThenStoresTheSound() throws Exception {
        AppOpsManager appOps = (AppOpsManager) s.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is set to ignored and storage is denied with a rationale flag set.
        // Setting the alarm must therefore ask for both, write-settings first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_IGNORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(s.app).denyPermissions(storage);
        shadowOf(s.app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        openSaved();

        s.pick(0, "Set as alarm sound");
        // The first prompt is the write-settings explanation; its positive button opens the system
        // settings screen for this package.
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                s.text(ShadowDialog.getLatestDialog(), android.R.id.message));
        s.clickPositive();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + s.app.getPackageName(), settings.getDataString());

        // The op is granted before the result is handed back, so the screen finds it allowed and
        // moves on to the storage step.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Because the rationale flag is set, the storage request comes with its own explanation
        // dialog first.
        assertEquals(screen.getString(R.string.file_save_permission_request),
                s.text(ShadowDialog.getLatestDialog(), android.R.id.message));
        s.clickPositive();
        assertEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(s.app).grantPermissions(storage);
        // The grant is delivered by hand, using the request code the screen itself used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {storage}, new int[] {PackageManager.PERMISSION_GRANTED});
        s.settle();
        // An alarm URI being present shows the sound was stored and registered.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void stopSavesThePlaylistAndRestartReloadsItWhilePlaybackGoesOn() throws Exception {
        openSaved();
        s.tap(1);
        // Stopping the screen while row 1 plays must save that index and the Playing state in the
        // screen's own preferences.
        s.controller.pause().stop();
        s.settle();
        SharedPreferences screenPrefs = screen.getPreferences(0);
        assertEquals(1, screenPrefs.getInt("currentTrack", -1));
        assertEquals("Playing", screenPrefs.getString("playerState", null));
        assertEquals(PlaylistStatus.SAVED, Audio224376_PlaylistManager.getStatus(screen));

        // After restart the rows come from the saved playlist, and the service is still playing
        // row 1, so pause and "Remote" are shown.
        s.controller.restart().resume();
        s.settle();
        assertEquals(Arrays.asList("Sample", "Remote", "Live"), s.rowTitles());
        assertEquals(PlaybackState.Playing, s.audioService().getState());
        assertTrue(s.shown(R.id.pause));
        assertEquals("Remote", s.text(R.id.track_title));
    }
}
