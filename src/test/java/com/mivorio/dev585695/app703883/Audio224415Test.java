package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.res.AssetFileDescriptor;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** The Audio224415 playlist screen, used as a person would, with its services and manager running. */
@RunWith(RobolectricTestRunner.class)
public class Audio224415Test {
    private static final String P = ScreenTestSupport.P;
    private static final String NL = System.lineSeparator();
    /** The indicators' tint: white at 54 % over the toolbar theme's dark primary colour. */
    private static final int ACCENT = ThemeUtils.getAccentColor(Color.parseColor("#3F51B5"), Color.WHITE);
    private final ScreenTestSupport<Audio224415> s = new ScreenTestSupport<>(Audio224415.class, "Audio224415");
    private Audio224415 screen;
    private String base;

    @Before
    public void serveStreamStatus() throws Exception {
        base = s.serveStreamStatus();
    }

    @After
    public void stopServer() {
        s.close();
        DataSource.reset();
    }

    /** Opens the screen on a saved playlist: an asset, a tagged remote file and a stream on the server. */
    private void openSaved() throws Exception {
        Playlist saved = s.savedPlaylist(base);
        saved.getItem(1).artist = "Band";
        saved.getItem(1).year = "1999";
        s.writePlaylist(saved);
        screen = s.open();
    }

    private boolean bold(int position) {
        Typeface typeface = s.rowTitle(position).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void opensExpandingTheTrackArraysBehindTheSpinnerAndRefreshExpandsAgain() {
        screen = s.launch();
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        s.step();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        s.settle();
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        assertEquals(Arrays.asList("Sample", "Remote sample", "Live stream"), s.rowTitles());
        assertEquals(PlaylistStatus.SAVED, Audio224415_PlaylistManager.getStatus(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        s.settle();
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
    }

    @Test
    public void opensTheSavedPlaylistHandsItToTheServiceBindsItsCacheAndTintsTheControls() throws Exception {
        openSaved();
        assertEquals("Playlist 224415", screen.getTitle().toString());
        assertEquals(Arrays.asList("Sample", "Remote", "Live"), s.rowTitles());
        assertEquals(base + "/stream", s.audioService().getPlaylist().getUri(2));
        boolean switched = false;
        for (Intent sent : shadowOf(s.app).getBroadcastIntents()) {
            switched |= (P + "AudioCache.broadcast.LOADED").equals(sent.getAction())
                    && "Audio224415_cache.dat".equals(sent.getStringExtra(P + "extra.FILENAME"));
        }
        assertTrue(switched);
        // The toolbar theme's primary colour is dark: white controls, the accent on the indicators.
        assertEquals(tint(Color.WHITE), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(tint(ACCENT), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowThePlayer() throws Exception {
        openSaved();
        s.tap(0);
        assertEquals(PlaybackState.Playing, s.audioService().getState());
        assertEquals("Sample", s.text(R.id.track_title));
        assertTrue(s.shown(R.id.pause) && !s.shown(R.id.play));
        assertEquals("3:05", s.text(R.id.time_total));
        s.idleFor(2000);
        assertEquals("0:02", s.text(R.id.time_current));
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);

        s.click(R.id.pause);
        assertEquals(PlaybackState.Paused, s.audioService().getState());
        assertTrue(s.shown(R.id.play) && !s.shown(R.id.pause));
        s.idleFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        s.click(R.id.play);
        assertEquals(PlaybackState.Playing, s.audioService().getState());
        assertEquals(0, s.audioService().getPlaylist().getCurrentIndex());
        assertTrue(s.shown(R.id.pause) && s.shown(R.id.time_current));
    }

    @Test
    public void nextPrevAndTheSeekBarDriveTheServiceWhileItPlaysThisList() throws Exception {
        openSaved();
        s.tap(0);
        s.click(R.id.next);
        assertEquals(1, s.audioService().getPlaylist().getCurrentIndex());
        assertEquals("Remote", s.text(R.id.track_title));
        s.click(R.id.prev);
        s.click(R.id.prev);
        assertEquals(2, s.audioService().getPlaylist().getCurrentIndex());
        assertEquals("Live", s.text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        s.settle();
        assertEquals(61000, s.audioService().getCurrentPosition());
        assertEquals("1:01", s.text(R.id.time_current));

        // With another screen's list in the service, next and prev only move this list's row.
        Playlist other = s.playlist(new String[] {"sample.mp3", "Other", "", "asset"});
        other.folder = "elsewhere";
        s.audioService().setPlaylist(other);
        s.click(R.id.next);
        assertTrue(bold(0));
        s.click(R.id.prev);
        assertTrue(bold(2) && !bold(0));
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void afterShuffleTheRowsShowTheNewOrderAndATappedRowPlaysIt() throws Exception {
        openSaved();
        s.assertShuffledRowsPlayWhatTheyShow();
    }

    @Test
    public void shuffleAndRepeatCycleFromTheButtonsAndAreSetFromTheMenu() throws Exception {
        openSaved();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", s.modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audioService().getShuffleMode());
        assertEquals(tint(Color.WHITE), shuffle.getColorFilter());
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(ACCENT), shuffle.getColorFilter());

        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            s.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], s.audioService().getRepeatMode());
            assertEquals(modes[i], s.audioService().getPlaylist().repeatMode);
            assertEquals(modes[i].name(), s.modes().getString("REPEAT_MODE", null));
            assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                    shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        int toastCount = ShadowToast.shownToastCount();
        s.menu(R.id.shuffle_mode_on);
        s.menu(R.id.repeat_mode_single);
        assertEquals(toastCount, ShadowToast.shownToastCount());
        assertEquals(RepeatMode.ONE_TRACK, s.audioService().getRepeatMode());
        screen.invalidateOptionsMenu();
        s.settle();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void theSavedRepeatModeIsPlayedByANewService() throws Exception {
        s.modes().edit().putString("REPEAT_MODE", RepeatMode.ALL_TRACKS.name()).commit();
        openSaved();
        s.tap(2);
        s.idleFor(ScreenTestSupport.DURATION);
        // The last track's end wraps to the first, as the repeat-all icon says.
        assertEquals(0, s.audioService().getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, s.audioService().getState());
        assertEquals("Sample", s.text(R.id.track_title));
    }

    @Test
    public void menuSharesTheAppOrWhatPlaysAndStopsIt_aLongPressedRowSharesItselfWithItsTags() throws Exception {
        openSaved();
        s.menu(R.id.share);
        assertEquals("Listening to Mivorio Audio", s.sharedText());
        s.tap(1);
        s.menu(R.id.share);
        assertEquals("Listening to Remote " + base + "/song.mp3", s.sharedText());

        s.menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, s.audioService().getState());
        assertTrue(s.shown(R.id.play) && !s.shown(R.id.pause));
        assertEquals("", s.text(R.id.track_title));
        s.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), s.longPress(0));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        s.pick(1, "Share");
        assertEquals("Listening to Remote (Band, 1999) " + base + "/song.mp3", s.sharedText());
    }

    @Test
    public void trackInfoShowsTheAssetsOwnTagsAndCancellingStopsTheFetch() throws Exception {
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = s.app.getAssets().openFd(s.folder() + "/sample.mp3");
        DataSource tagged = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        openSaved();

        s.pick(0, "Track info");
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        tasks.runAll();
        s.settle();
        // The file's tags replace the playlist's title and description.
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone", s.text(info, R.id.title_text));
        assertEquals("Band", s.text(info, R.id.artist_text));
        assertEquals("1999", s.text(info, R.id.year_text));
        for (int id : new int[] {R.id.album_text, R.id.shoutcast_text, R.id.description_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
        s.clickPositive(info);

        s.pick(1, "Track info");
        shadowOf(screen).getDialogById(3).cancel();
        s.settle();
        tasks.runAll();
        s.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(info.isShowing());
    }

    @Test
    public void trackInfoOnAnUntaggedFileShowsTheRowsTitleAndDescription() throws Exception {
        openSaved();
        s.pick(0, "Track info");
        s.settleUntil(() -> shadowOf(screen).getDialogById(3) == null);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Sample", s.text(info, R.id.title_text));
        assertEquals("Asset tone", s.text(info, R.id.description_text));
    }

    @Test
    public void assetTrackInfoAskedForJustBeforeARotationOpensBeforeTheListIsReloaded() throws Exception {
        openSaved();
        assertEquals("Sample", s.assetInfoTitleAfterARotationWhileItLoads(0));
    }

    @Test
    public void setAsNotificationAsksToWriteSettingsThenForStorageThenStoresTheSoundButRefusesAStream() throws Exception {
        AppOpsManager appOps = (AppOpsManager) s.app.getSystemService(Context.APP_OPS_SERVICE);
        String app = s.app.getPackageName();
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_IGNORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(s.app).denyPermissions(storage);
        shadowOf(s.app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        openSaved();

        s.pick(0, "Set as notification sound");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), s.text(ask, android.R.id.message));
        s.clickPositive(ask);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app, settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request), s.text(ask, android.R.id.message));
        s.clickPositive(ask);
        assertEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(s.app).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {storage}, new int[] {PackageManager.PERMISSION_GRANTED});
        s.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_NOTIFICATION));

        s.pick(2, "Set as notification sound");
        assertEquals("A live stream cannot be set as " + screen.getString(R.string.notification_sound) + ".",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s.app).getNextStartedService());
    }

    @Test
    public void streamTrackInfoShowsItsStatusAndRotationKeepsItsDialogScrollAndTheTitle() throws Exception {
        openSaved();
        s.tap(1);
        s.pick(2, "Track info");
        s.settleUntil(() -> shadowOf(screen).getDialogById(3) == null);
        Dialog info = shadowOf(screen).getDialogById(2);
        String title = "Live" + NL + NL + "Band - Song";
        String status = "Stream is online" + NL + "Listeners: 12 current, 9 unique" + NL + "Peak listeners: 45"
                + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps";
        assertTrue(info.isShowing());
        assertEquals(title, s.text(info, R.id.title_text));
        assertEquals(status, s.text(info, R.id.shoutcast_text));
        assertEquals("On air", s.text(info, R.id.description_text));
        info.findViewById(R.id.scrollview).setScrollY(40);

        s.controller.recreate();
        screen = s.controller.get();
        s.settle();
        assertEquals("Remote", s.text(R.id.track_title));
        assertEquals(Arrays.asList("Sample", "Remote", "Live"), s.rowTitles());
        // Android shows the managed dialog again after recreation.
        screen.showDialog(2);
        s.settle();
        info = shadowOf(screen).getDialogById(2);
        assertEquals(title, s.text(info, R.id.title_text));
        assertEquals(status, s.text(info, R.id.shoutcast_text));
        assertEquals(40, info.findViewById(R.id.scrollview).getScrollY());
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
        assertEquals(0, screenPrefs.getInt("listIndex", -1));
        assertEquals(PlaylistStatus.SAVED, Audio224415_PlaylistManager.getStatus(screen));
        assertTrue(shadowOf(s.app).getBoundServiceConnections().isEmpty());

        // Restarting loads the saved file again: here one rewritten meanwhile.
        s.writePlaylist(s.playlist(new String[] {"sample.mp3", "One", "", "asset"},
                new String[] {base + "/song.mp3", "Two", "", "remote"}));
        s.controller.restart().resume();
        s.settle();
        assertEquals(2, shadowOf(s.app).getBoundServiceConnections().size());
        assertEquals(Arrays.asList("One", "Two"), s.rowTitles());
        assertEquals("Two", s.audioService().getPlaylist().getItem(1).title);
        assertTrue(s.shown(R.id.pause));
        assertEquals("Remote", s.text(R.id.track_title));
    }
}
