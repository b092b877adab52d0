/*
 * Runs AudioService and its soundboard subclass under Robolectric, driving them with start intents
 * and checking what they broadcast, the foreground notification they post and the audio focus they
 * ask for. setUp registers two fake 3000 ms media sources, builds a two-track playlist from them
 * and registers a receiver that records each status broadcast in order. start() builds a fresh
 * service and hands it that shared playlist, and command() delivers an intent and drains the main
 * looper so the service's posted work has run before the asserts. Simulated time moves only
 * through idleFor, so position reports, track ends and scheduled errors are reached by advancing
 * the main looper's clock.
 */
package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.mivorio.dev585695.app703883.AudioService.PlaybackState;
import com.mivorio.dev585695.app703883.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * P is the prefix shared by the service's actions, broadcasts and extras; SB prefixes the
     * soundboard's own actions, which the base service's commands do not cover.
     */
    private static final String P = "com.mivorio.dev585695.app703883.";
    private static final String SB = P + "soundboard.action.";
    /**
     * Two tracks are enough to reach skip, rewind and the end of the list; index 1 is always the
     * last track.
     */
    private static final String[] URIS = {"file:///music/one.mp3", "file:///music/two.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver caught, in arrival order; tests clear it so later asserts see
     * only what followed a given step.
     */
    private final List<Intent> reports = new ArrayList<Intent>();
    /**
     * The running service; start() destroys it before building the next one, so a test such as
     * trackEndFollowsTheRepeatMode can start several services in turn.
     */
    private ServiceController<? extends AudioService> controller;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // MediaInfo(3000, 0) gives each track a 3000 ms duration and no preparation delay, so
            // a single idle finishes preparing and idleFor(3000) reaches the track's end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(3000, 0));
        }
        // Both tracks are of type remote with empty descriptions; their titles One and Two come
        // back as now-playing text and notification titles.
        playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(URIS, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"remote", "remote"}).build();
        // The screens' AudioServiceReceiver filter.
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded, so an assert that a broadcast is absent covers
        // only them.
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent);
            }
        }, filter);
    }

    /**
     * Generic so that the soundboard tests get a SoundboardService back; the playlist is set right
     * after create and before any command, since each play command reads it.
     */
    private <T extends AudioService> T start(Class<T> serviceClass) {
        if (controller != null) {
            controller.destroy();
        }
        ServiceController<T> c = Robolectric.buildService(serviceClass).create();
        controller = c;
        c.get().setPlaylist(playlist);
        return c.get();
    }

    /** Sends a command the way startService does and lets the main looper run. */
    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action);
        // -2 means that no TRACK_INDEX extra is sent at all, while -1 is sent as an explicit
        // value, and playPicksTheCurrentItemOrTheFirst tells the two apart.
        if (trackIndex != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        command(intent);
    }

    private void command(Intent intent) {
        // Each command reuses start id 1 with no flags.
        controller.withIntent(intent).startCommand(0, 1);
        // idle() runs only tasks that are due now; delayed work such as position updates waits for
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that window,
     * the fake player's progress included.
     */
    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The extras of the given broadcast, in order. */
    private List<Object> sent(String action, String extra) {
        List<Object> values = new ArrayList<Object>();
        for (Intent intent : reports) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                // With a null extra the caller only counts matches, so a null is stored per match
                // to keep the list size meaningful.
                values.add(extra == null ? null : intent.getExtras().get(P + "extra." + extra));
            }
        }
        return values;
    }

    private List<Object> states() {
        return sent("STATE_CHANGED", "STATE");
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Reads the title of the last notification the service passed to startForeground.
     */
    private static String notificationTitle(AudioService service) {
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void bindHandsOutABinderHoldingTheService() {
        // This service is built outside start(), so it has no playlist; only the binder is
        // checked.
        Intent intent = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().get();
        assertSame(service, ((ServiceBinder<?>) service.onBind(intent)).serviceReference.get());
    }

    @Test
    public void playTrackIndexPreparesPlaysAndReports() {
        AudioService service = start(AudioService.class);
        command(service.getPlayAction(), 1);

        // With no preparation delay, the one idle after the command carries the player from
        // Preparing to Playing, and each state is broadcast with player type 0.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(List.of(0, 0), sent("STATE_CHANGED", "PLAYER_TYPE"));
        assertEquals(List.of("Two"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, sent("TRACK_CHANGED", null).size());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, playlist.playerState);
        assertEquals("Two", notificationTitle(service));
        assertEquals("playback", shadowOf(service).getLastForegroundNotification().getChannelId());
        // The focus request must use the service's focusHelper as listener, the music stream and
        // full gain, unlike the soundboard's transient may-duck request.
        ShadowAudioManager.AudioFocusRequest focus = audio().getLastAudioFocusRequest();
        assertSame(service.focusHelper, focus.listener);
        assertEquals(AudioManager.STREAM_MUSIC, focus.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);

        // After one simulated second of play exactly one position report is expected, carrying
        // 1000.
        reports.clear();
        idleFor(1000);
        assertEquals(List.of(1000), sent("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(3000, service.getDuration());
    }

    @Test
    public void playPicksTheCurrentItemOrTheFirst() {
        AudioService service = start(AudioService.class);
        // With no index extra the current index 1 is kept; after the current index is reset to -1,
        // an explicit -1 makes the service fall back to index 0.
        playlist.setCurrentIndex(1);
        command(service.getPlayAction(), -2);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(-1);
        command(service.getPlayAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("One", service.getNowPlayingText());
    }

    @Test
    public void assetItemIsOpenedFromItsPlaylistFolder() throws IOException {
        // Asset tracks are looked up under the builder's folder, so the fake player only knows
        // this track when it is registered under the file descriptor of folder/sample.mp3 from the
        // app's assets.
        String folder = "Audio224376/playlist_703883_585695_224376";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd(folder + "/sample.mp3")),
                new MediaInfo(3000, 0));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.folder = folder;
        playlist = builder.addTracks(new String[] {"sample.mp3"}, new String[] {"Sample"}, new String[] {""},
                new String[] {"asset"}).build();
        AudioService service = start(AudioService.class);
        command(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Playing"), states());
    }

    @Test
    public void pauseKeepsTheNotificationAndStopRemovesIt() {
        AudioService service = start(AudioService.class);
        command(service.getPlayAction(), 0);
        reports.clear();

        // While paused for 2000 ms no position reports may be sent, and foreground is dropped but
        // the notification is kept; stop then removes it, abandons focus and leaves position -1.
        command(service.getPauseAction(), -2);
        idleFor(2000);
        assertEquals(List.of("Paused"), states());
        assertTrue(sent("POSITION_CHANGED", null).isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).getNotificationShouldRemoved());

        command(service.getStopAction(), -2);
        assertEquals(List.of("Paused", "Stopped"), states());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertSame(service.focusHelper, audio().getLastAbandonedAudioFocusListener());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void skipAndRewindPlayTheNextAndPreviousTrack() {
        AudioService service = start(AudioService.class);
        command(service.getPlayAction(), 0);
        reports.clear();
        // Skip and rewind each run a full Preparing and Playing cycle and report the new track's
        // title.
        command(service.getSkipAction(), -2);
        assertEquals(1, playlist.getCurrentIndex());
        command(service.getRewindAction(), -2);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());
        assertEquals(List.of("Two", "One"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    }

    @Test
    public void seekToMovesOnlyAPreparedPlayer() {
        // A 100 ms preparation delay keeps the first track in preparation after the command has
        // been delivered.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(URIS[0])).setPreparationDelay(100);
        AudioService service = start(AudioService.class);
        command(service.getPlayAction(), 0);
        // Still preparing: a seek now would be an invalid call on the player.
        shadowOf(service.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // With ASSERT behaviour, any call made on the player in an invalid state would fail the
        // test, so this seek must not reach the still-preparing player.
        service.seekTo(500);
        idleFor(100);
        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getCurrentPosition());
    }

    /** Plays track index of the two to its end under the repeat mode. */
    private AudioService playToEnd(RepeatMode mode, int index) {
        AudioService service = start(AudioService.class);
        service.setRepeatMode(mode);
        command(service.getPlayAction(), index);
        reports.clear();
        idleFor(3000);
        return service;
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // With repeat OFF, the end of track 0 moves on to track 1 and plays it, while the end of
        // the last track stops, reports a final position of 0 and removes the notification.
        AudioService service = playToEnd(RepeatMode.OFF, 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing"), states());

        service = playToEnd(RepeatMode.OFF, 1);
        assertEquals(List.of("Stopped"), states());
        List<Object> positions = sent("POSITION_CHANGED", "SEEK_POSITION");
        assertEquals(0, positions.get(positions.size() - 1));
        assertTrue(shadowOf(service).getNotificationShouldRemoved());

        // ONE_TRACK replays the same index, while ALL_TRACKS wraps from the last track to index 0.
        service = playToEnd(RepeatMode.ONE_TRACK, 1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getState());

        service = playToEnd(RepeatMode.ALL_TRACKS, 1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void playerErrorsReportErrorAndStop() {
        // The fake player raises an error with what 1 and extra 0 at 500 ms into the track, which
        // idleFor(1000) passes; the error message is "Error playing " followed by the title.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(URIS[0])).scheduleErrorAtOffset(500, 1, 0);
        AudioService service = start(AudioService.class);
        command(service.getPlayAction(), 0);
        idleFor(1000);
        assertEquals(List.of("Error playing One"), sent("ERROR", "ERROR_MESSAGE"));
        assertEquals(List.of("Preparing", "Playing", "Stopped"), states());

        // A source that cannot be opened: nothing is prepared.
        reports.clear();
        // Here setting the data source throws, so there is no Preparing state, only the error and
        // Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("unreadable"));
        command(service.getPlayAction(), 1);
        assertEquals(List.of("Error playing Two"), sent("ERROR", "ERROR_MESSAGE"));
        assertEquals(List.of("Stopped"), states());
    }

    @Test
    public void soundboardPlaysWithoutReportsAndRestartsFromZero() {
        // The soundboard marks its notification title with "(playing)" and asks for transient
        // may-duck focus; playing the same index again after 1500 ms restarts it at position 0.
        SoundboardService service = start(SoundboardService.class);
        command(SB + "PLAY", 0);
        assertEquals("One (playing)", notificationTitle(service));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio().getLastAudioFocusRequest().durationHint);
        idleFor(1500);
        command(SB + "PLAY", 0);
        assertEquals(0, service.getCurrentPosition());
        idleFor(1500);
        assertTrue(sent("POSITION_CHANGED", null).isEmpty());
        assertTrue(sent("NOW_PLAYING_TEXT_CHANGED", null).isEmpty());
        assertTrue(sent("TRACK_CHANGED", null).isEmpty());
        // The screens' actions are not its own.
        command(P + "audio.action.STOP", -2);
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void soundboardPausesResumesAndStops() {
        // The position stays at 1000 through pause and resume because the clock does not advance
        // between them.
        SoundboardService service = start(SoundboardService.class);
        command(SB + "PLAY", 0);
        idleFor(1000);
        command(SB + "PAUSE", -2);
        assertEquals(PlaybackState.Paused, service.getState());
        command(SB + "PLAY_IF_PAUSED", -2);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(1000, service.getCurrentPosition());
        command(SB + "PAUSE_IF_PLAYING", -2);
        assertEquals(PlaybackState.Paused, service.getState());
        command(SB + "STOP", -2);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void soundboardSkipsRewindsAndPlaysAUrl() {
        SoundboardService service = start(SoundboardService.class);
        command(SB + "PLAY", 0);
        command(SB + "SKIP", -2);
        assertEquals("Two (playing)", notificationTitle(service));
        command(SB + "REWIND", -2);
        assertEquals("One (playing)", notificationTitle(service));
        // A URL intent plays its data URI, which becomes the now-playing text, while the
        // playlist's current index stays at 0, the index REWIND left it on.
        command(new Intent(SB + "URL", Uri.parse(URIS[1])));
        assertEquals(URIS[1], service.getNowPlayingText());
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(0, playlist.getCurrentIndex());
    }
}
