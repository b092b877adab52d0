/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, alongside a bound cache service and a playlist manager service that loads, expands
 * and saves the playlist. onCreate either builds the playlist from resource arrays or asks the
 * manager for it. onStart binds both services and registers three broadcast receivers, and onStop
 * saves, unbinds and unregisters them again. The services report back by broadcast: playback
 * state, position and title go to AudioServiceReceiver, and load or expand results go to
 * PlaylistManagerReceiver, which replaces the playlist field, hands it to the service and rebinds
 * the adapter. Shuffle and repeat modes live in a named SharedPreferences file and are read back
 * on every use. Context-menu actions set a track as a system sound after the settings and storage
 * permission steps, share text, or fetch track info in a background task shown first in a progress
 * dialog and then in an info dialog.
 */
package com.mivorio.dev585695.app703883;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio224399 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean sAllowed = true;

    /**
     * Gates for the ringtone, notification-sound, alarm-sound and share context-menu entries.
     * populateContextMenu checks them when adding entries, and onContextItemSelected checks them
     * again before acting, so an entry that reaches the handler while its flag is false does
     * nothing.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar with its
     * icon or removed from the options menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Mirrors playback broadcasts from AudioService into the seek bar, time text, title and
     * play/pause buttons. Every action is ignored unless isPlaylistPlaying reports that the
     * service is playing this screen's playlist, so playback started from another playlist never
     * moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev585695.app703883.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.STATE");

                    int playerNum = intent.getIntExtra("com.mivorio.dev585695.app703883.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws if the state extra is absent or names no PlaybackState
                    // constant, so every STATE_CHANGED sender must include a valid state name.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again before being reset to
                            // the start.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Stopping the blink can leave the clock mid-cycle with the view
                            // INVISIBLE, so it is forced back to VISIBLE; the Preparing and
                            // Playing branches do the same.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared only when it is not already the no-track
                            // placeholder, and a null statusText skips the clear. Example: a title
                            // of 'Song A' is blanked, while the placeholder text stays.
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            // The service's now-playing text appears as soon as preparation
                            // starts, and the pause button is shown before audio is audible.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // updateSeekBar reads the duration and position from the service and,
                            // while it is playing, schedules progressUpdater to tick once a
                            // second.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // A paused track makes the current-time text blink; the other three
                            // states stop the timer.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Redraws every row so the list's playing and paused markers follow the new
                    // state; trackList is set in onCreate and assumed non-null here.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev585695.app703883.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in milliseconds, the same unit as the seek bar maximum
                        // that updateSeekBar takes from getDuration; a missing extra moves the bar
                        // to 0.
                        int msec = intent.getIntExtra(
                                "com.mivorio.dev585695.app703883.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    }
                } else if ("com.mivorio.dev585695.app703883.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes the no-track placeholder. Non-empty text that
                    // arrives while the service is Stopped is shown only if the current title is
                    // null or already the placeholder; otherwise the title becomes an empty
                    // string. Example: with the service stopped and 'Song A' on screen, an
                    // incoming 'Song B' clears the title, but with the placeholder showing 'Song
                    // B' is displayed.
                    String msg = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.NOW_PLAYING_TEXT");
                    if (msg != null && msg.length() != 0) {
                        if (audioService != null) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Stopped) {
                                // Not playing - only show a title
                                // in some circumstances
                                if ((statusText == null)
                                        || statusText.equals(
                                        getString(R.string.no_track))
                                        ) {
                                    // Show whatever title we got
                                } else {
                                    msg = "";
                                }
                            }
                        }
                    } else {
                        msg = getString(R.string.no_track);
                    }
                    setTrackTitle(msg);
                } else if ("com.mivorio.dev585695.app703883.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev585695.app703883.broadcast.ERROR".equals(action)) {
                    String errMsg = intent.getStringExtra(
                            "com.mivorio.dev585695.app703883.extra.ERROR_MESSAGE");
                    // An error message replaces the title; an error without a message leaves the
                    // current title in place.
                    if (errMsg != null) {
                        setTrackTitle(errMsg);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev585695.app703883.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if (
                    "com.mivorio.dev585695.app703883.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from Audio224399_PlaylistManager. The intents carry no playlist: the new one
     * is read from the manager's static getCurrentPlaylist, so a null there leaves this screen's
     * playlist unchanged.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The playlist has been loaded.
                boolean playlistIsPlaying =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().matches(playlist));

                // The user's stored repeat and shuffle choices override whatever modes the loaded
                // playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio224399_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The playlist goes to the service first, so that when the service is already
                    // playing a matching playlist, the selected index follows the track it is
                    // playing.
                    attachPlaylistToService(playlist);

                    // Creates the adapter on the first load or swaps the playlist into the
                    // existing one, then restores the saved scroll position.
                    bindPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Passes the loaded playlist, with its overridden modes, back to the manager
                    // as a SAVE request.
                    savePlaylistToFile();

                    // playlistIsPlaying was computed before playlist was replaced: it is true when
                    // the service has no playlist or its playlist matches the old one. Only then
                    // is the new list set on the service; a service busy with an unrelated
                    // playlist keeps that one.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the seek bar, since isPlaylistPlaying may give a different answer
                    // for the new playlist.
                    updateSeekBar();

                    // Restarts the clock blink when the service is paused on this playlist,
                    // matching what the Paused broadcast does.
                    if ((audioService != null) &&
                            isPlaylistPlaying()) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist couldn't be loaded, so expand it again.
                expandPlaylist();
            } else if ("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist has been expanded.
                boolean playlistIsPlaying =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same handover as PLAYLIST_LOADED but without savePlaylistToFile, because
                // expandPlaylist already asks for a save through its SAVE_AFTER_EXPANDING extra.
                Playlist pl = Audio224399_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    bindPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not the manager had a playlist to hand over.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra means the error is ignored; a present one must be a
                // PlaylistStatus name, or valueOf throws.
                String statusStr = intent.getStringExtra(
                        "com.mivorio.dev585695.app703883.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        // Only a failed expansion stops the spinner; other errors leave the menu
                        // as it is.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Track whose info is being fetched. It is saved under GettingTrackInfo so a recreated
     * activity restarts the fetch through the progress dialog, and it is cleared when results
     * arrive, on cancel and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    BackgroundTask pendingTask;
    /**
     * URI of the last live stream whose status fetch returned nothing, which isNewHtml uses to
     * skip fetching it again. It is kept across recreation under LastBad7Html and is declared
     * volatile because the task callback writes it.
     */
    volatile String lastBadHtml;

    /**
     * One checker shared by all instances of this activity; isParentReachable asks it about the
     * material parent.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * True when the track resource arrays describe a playlist that the manager must load or
     * expand. It chooses between the manager path and building the playlist directly from
     * resources, keeps the refresh action in the menu, and makes onRestart and onStop reload or
     * save.
     */
    private boolean playlistExpandable;
    /**
     * When true, bindPlaylistAdapter and onServiceConnected start track 0 once both a playlist and
     * the service exist; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio224399_activity_title);
    }

    /**
     * Track list; bindPlaylistAdapter creates its adapter once and reuses it for later playlists.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh action, or null before the options menu exists and whenever needRefreshAction
     * removed it; startRefreshSpinner and stopRefreshSpinner touch it only when it is non-null.
     */
    private MenuItem refreshMenuItem;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set when a spinner was requested before the menu existed, so that onCreateOptionsMenu can
     * replay the request; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the menu; it is true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Builds the controls and the list and restores the track-info and title state. It then either
     * waits for a manager request already running, asks the manager to load the playlist, or
     * builds the playlist directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio224399_activity_title);

        // The controls layout is inflated into the stub; a null result hides the stub so no empty
        // area is left.
        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids from their own layout, so
            // the lookups below find them.
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackList = findViewById(R.id.recycler);
        // Tells RecyclerView that changes to the adapter's contents do not change the list's own
        // size, so updates skip a full relayout of its bounds.
        trackList.setHasFixedSize(true);

        // Use a linear layout manager
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // -1 marks the app label resource as not yet resolved. It is resolved once here and used
        // when sharing falls back to the app name.
        if (appNameRes == -1) {
            appNameRes = AppLabel.resolve(this);
        }

        boolean autoRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // autoRefresh is true when the activity was recreated while a track-info fetch was
            // pending or the info dialog was showing; it shortens the max age of the playlist load
            // below.
            autoRefresh = (pendingItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is written back to both the view and statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The deferred spinner and refresh-action flags survive recreation, so the menu built
            // later matches the request that is still running.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the manager is already loading or expanding, for example after a rotation, no second
        // request is sent, and its broadcast reaches the receiver registered in onStart.
        // Expandability is computed here only on a fresh start, because otherwise it was restored
        // from the saved state.
        pendingPlaylistRefresh = false;
        if (Audio224399_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio224399_track_types,
                        R.array.Audio224399_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner now, or defers it until the menu exists.
            if (Audio224399_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio224399_track_types,
                R.array.Audio224399_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = ONE_DAY_MILLISECONDS;
                // The double negation means showingTrackInfo || autoRefresh. Example: a fresh
                // launch has both false and loads with a one-day max age, while a recreation with
                // the info dialog open passes 0.
                if (!(!showingTrackInfo && !autoRefresh)) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays and bound at once; no manager request or broadcast is involved.
                Playlist.PlaylistBuilder playlistBuilder =
                    new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio224399/playlist_703883_585695_224399";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio224399_track_files,
                        R.array.Audio224399_track_titles,
                        R.array.Audio224399_track_descriptions,
                        R.array.Audio224399_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                bindPlaylistAdapter();
            }
        }

        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout parent = findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, parent);

        // The rotation is recorded when the default display is available; otherwise
        // displayRotation stays -1.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects theme-derived tints before any toolbar swatch arrives.
        applyColorTheme(-1);
    }

    /**
     * Computes activeTint and inactiveTint and applies them to the controls. With -1, activeTint
     * is the text color for the toolbar theme's primary color, and it stays unchanged if the theme
     * id is 0; any other value is used as given. inactiveTint, used for shuffle and repeat, is an
     * accent of the primary color against activeTint, or equal to activeTint when there is no
     * toolbar theme. Because -1 is also the int for opaque white, that color takes the theme path.
     */
    private void applyColorTheme(int customThemeSwatch) {
        if (customThemeSwatch == -1) {
            int materialTheme = ThemeUtils.getThemeResId(
                this, R.attr.toolbar_theme);

            if (materialTheme != 0) {
                activeTint = ThemeUtils.getTextColor(
                        ThemeUtils.getPrimaryColor(this, materialTheme));
            }
        } else {
            activeTint = customThemeSwatch;
        }

        inactiveTint = activeTint;
        int materialTheme = ThemeUtils.getThemeResId(
            this, R.attr.toolbar_theme);

        if (materialTheme != 0) {
            inactiveTint = ThemeUtils.getAccentColor(
                    ThemeUtils.getPrimaryColor(this, materialTheme), activeTint);
        }

        // SRC_IN keeps the drawable's alpha, so the icon keeps its shape but takes the tint color.
        ImageView playButton =
                findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeTint,
                PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton =
                findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeTint,
                PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle =
                findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }

        TextView currentTimeText =
                findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeTint);
        }

        ImageView prevButton =
                findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint,
                PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton =
                findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint,
                PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeTint for their on states.
        ImageView shuffleIndicator =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveTint,
                PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator =
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveTint,
                PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText =
                findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeTint);
        }
    }

    private int toolbarSwatchColor;

    /**
     * A toolbarColor of -1 means there is no swatch for the background, so the controls keep
     * theirs. color is passed on to applyColorTheme, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int color) {

        if (toolbarColor != -1) {
            toolbarSwatchColor = toolbarColor;
            LinearLayout musicControls =
                findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyColorTheme(color);
    }

    /**
     * Builds the event name by lower-casing the type, giving 'audio_event'.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() +
                "_event";
    }

    /**
     * Binds the audio and cache services and registers the three receivers. onStop undoes each of
     * these steps, so the pairs stay balanced across start and stop cycles.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second onStart before onServiceConnected
        // does not bind twice and onStop still unbinds a connection that is pending.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent svcIntent =
                    new Intent(
                            "com.mivorio.dev585695.app703883.audio.action.START",
                            null, this,
                            AudioService.class);
            svcIntent.putExtra("com.mivorio.dev585695.app703883.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it unconditionally, giving
        // one unbind for each bind.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Receivers are created only when the field is null. onStop unregisters them and resets
        // the fields, so each start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev585695.app703883.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev585695.app703883.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev585695.app703883.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev585695.app703883.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev585695.app703883.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev585695.app703883.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev585695.app703883.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case the seek bar stays disabled until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Max age for loads of the saved playlist, used by onCreate and onRestart.
     */
    private static final long ONE_DAY_MILLISECONDS = DateUtils.DAY_IN_MILLIS;

    /**
     * Handles a return to a stopped screen with an expandable playlist. An EXPANDED status
     * re-expands it, a SAVED status reloads the saved file if it is older than a day, and any
     * other status, such as a request still running, changes nothing. Ads are refreshed only on
     * this path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Audio224399_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload if it is older than a day
                loadPlaylist(ONE_DAY_MILLISECONDS);
            }
        }
    }

    /**
     * True while the track info dialog should be showing. Its OK button or a cancel clears it, and
     * it is saved so a recreated activity prepares the dialog again.
     */
    boolean showingTrackInfo;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and the current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, so requests
     * don't overlap. It then cancels the cache sync, unbinds both services, unregisters the
     * receivers and drops cached views, leaving the fields ready for the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio224399_PlaylistManager.isSavingOrExpanding(
                    this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress; both flags are reset so that onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheService is nulled here as well as in onServiceDisconnected, because an explicit
        // unbindService does not trigger that callback.
        unbindService(cacheServiceConnection); cacheBound = false; cacheService = null;
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView makes the next updateSeekBar with a prepared service rewrite the
        // title from getNowPlayingText; seekBar is looked up again there.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
        // onServiceConnected starts blinking again for a paused service.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels an info fetch that is still running and drops the service reference; audioService
     * survives onStop and is cleared only here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Texts shown in the track info dialog. showTrackInfo fills them and they are saved so the
     * dialog can be rebuilt after recreation; trackInfoScrollY holds the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The keys here must match those read in onCreate. pendingItem is written only when set, so
     * onCreate reads null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no
        // TrackInfoScrollY is written and onCreate defaults it to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Asks the manager service to rebuild the playlist from resources. A new, empty playlist with
     * this screen's folder and modes becomes the manager's current playlist before the service
     * starts. The intent carries the resource array ids, the save file name and a request to save
     * afterwards. The outcome returns as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver,
     * which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio224399_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder =
            new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio224399/playlist_703883_585695_224399";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio224399_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio224399_track_files);
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio224399_track_titles);
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio224399_track_descriptions);
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio224399_track_types);
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME",
                "Audio224399_playlist.json");
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as the item-click and context-menu
     * listener, or swaps the playlist into the existing adapter. It then restores the list
     * position saved by savePlaylistState. If a refresh is pending, it starts track 0 when the
     * service is stopped or is paused on a different playlist. Without trackList nothing happens.
     */
    void bindPlaylistAdapter() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio224399
                    );
                trackList.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // getPreferences is this activity's own preferences file, separate from the named file
            // that holds the shuffle and repeat modes.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(listIndex);
                }
            }

            // The pending refresh is consumed only when both the playlist and the service are
            // present; otherwise onServiceConnected consumes it later.
            if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects position in the playlist. Then, when the adapter has an item there and the service
     * exists, it hands the playlist to the service and sends the play action with TRACK_INDEX;
     * without a service nothing is sent. trackTitleView is cleared so the title is read again. If
     * the service is not bound yet, it is bound with the same intent and the seek bar waits for
     * onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev585695.app703883.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and plays the current
     * index, or 0 without a playlist. Prev and next go to the service only when it is playing this
     * playlist; otherwise they just move the playlist's selection and redraw. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
     * OFF, each step showing a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev585695.app703883.extra.TRACK_INDEX",
                            (playlist != null)
                                    ? playlist.getCurrentIndex()
                                    : 0);
                    intent.putExtra("com.mivorio.dev585695.app703883.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying implies audioService is non-null, so the service calls below
                // run only with a service present.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the spinner in the refresh action. Before onCreateOptionsMenu has set refreshMenuItem,
     * it instead records the request so the menu can start the spinner. Example: onCreate during
     * an expansion sets startProgressWhenReady, and the later menu creation finds it true and
     * calls back here.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the action view and any deferred request, so a later menu does not restart the
     * spinner.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Cached views, each looked up lazily by its setter or updater; onStop clears seekBar and
     * trackTitleView.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    int appNameRes = -1;

    /**
     * A ringtone request carried across the permission dialogs and the system settings screen: the
     * request code picks the sound type and the track index picks the item. -1 means no request is
     * pending, and every exit path resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Player type, read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the visible one instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Defaults used until applyColorTheme computes the theme colors.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /**
     * The current playlist. Manager broadcasts replace it, and so does the service's copy when the
     * service already holds a matching playlist.
     */
    private Playlist playlist;

    private CacheManager cacheManager;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected clears just
     * serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * On connect, gets the service from the binder's serviceReference and syncs the playlists. A
     * non-empty service playlist that matches this one replaces the local copy, so selection and
     * order follow playback; an empty or absent one is replaced by this screen's playlist; a
     * non-matching one is left alone. It then consumes a pending refresh and draws the mode
     * indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            updateSeekBar();

            // A service that is already paused at bind time starts the blinking clock here, as the
            // Paused broadcast would.
            if (audioService.getState()
                    == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // The service already has a playlist; if it is this one,
                    // use the service's copy.
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;

                        // Start position 0 and autoPlay false are set whether the playlist is
                        // adopted from the service or handed to it.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update the adapter with the up-to-date playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // Give the current playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The indicator modes come from preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private int displayRotation = -1;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Binds to the cache service and points it at this screen's cache file each time it connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            cacheService.switchCache("Audio224399_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    // Clock blink support
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Alternates the current-time view's visibility on each tick. The flag starts false, so
        // the first tick hides the text; because a stop can leave the text hidden, every place
        // that stops the timer sets it VISIBLE.
        private boolean blinkVisible = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created together with the activity, so it posts to the main looper; showTrackInfo and the
     * asset error path use it to reach the UI from task callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Hands newPlaylist to the service while keeping the playing track selected. If the service's
     * playlist differs from the field and does not match newPlaylist, the method returns without
     * touching the service. Otherwise the service's index is kept when it still points at the
     * playing item; if it does not, the item is looked up in newPlaylist first by item and then by
     * URI. Example: with service index -1 and the playing item at 5 in the new list, index 5 is
     * selected.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.validate();
                // Both callers assign playlist = newPlaylist first, so this compares the service's
                // list with the new one.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is playing selected
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's selection as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new playlist before handing it
                // over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, then stores its name
     * under REPEAT_MODE in the shared mode file with a synchronous commit. A null or empty msg,
     * which the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev585695.app703883.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Records the shuffle mode on the local and service playlists and shuffles each one when
     * switching on; switching to SEQUENTIAL only records the mode, without reordering.
     * hasSameOrder skips a second shuffle when the service's playlist already has the order just
     * produced. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // trackList is assumed non-null; the list redraws in its new order.
                if (trackList.getAdapter() != null) trackList.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it is the one
                // already shuffled above
                boolean isCurrentPlaying =
                    (playlist != null) && svcPlaylist.hasSameOrder(playlist);
                if (!isCurrentPlaying) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev585695.app703883.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reads REPEAT_MODE from the mode file, defaulting to OFF. valueOf throws if the stored name
     * is not a constant. The fallbacks to the playlist, the service and then OFF apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev585695.app703883.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev585695.app703883.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in the
     * activity's own preferences. RecyclerView.NO_POSITION (-1), as with an empty or not yet
     * laid-out list, becomes 0 so scrollToPosition later gets a valid start. playerState must be
     * non-null here.
     */
    private void savePlaylistState() {
        if (trackLayoutManager != null) {
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor =
                        prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.playerState.name());
                        prefsEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    // Music player menu stuff
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, pins or removes share, and keeps the refresh action only when
        // needRefreshAction is set; keeping it replays a spinner request that arrived before the
        // menu existed. When refresh is removed, refreshMenuItem becomes null so the spinner calls
        // skip it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleMenuItemId =
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(shuffleMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatMenuItemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    default:
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(repeatMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu actions. Share builds its text in three tiers: a prepared service gives
     * 'listening to' its now-playing text plus the track URI when shareable; failing that, the
     * playlist's current item goes through buildListeningText; if both give nothing, the app label
     * is used. Shuffle items leave done false, so the base class also sees them; repeat items
     * count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        switch (item.getItemId()) {

            case R.id.share: {
                String msg = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    // Share the currently playing track
                    String msgTitle = audioService.getNowPlayingText();
                    // The placeholder title is never shared. Example: now-playing 'Song A' on a
                    // shareable stream gives listening_to('Song A') followed by a space and the
                    // URI.
                    if ((msgTitle != null)
                            && (msgTitle.length() > 0)
                            && !msgTitle.equals(
                            getString(R.string.no_track))
                            ) {
                        msg = getString(R.string.listening_to, msgTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.hasShareableUri()) {
                            // Only add the URL if it is a stream
                            if (msg.length() > 0) {
                                msg += " ";
                            }
                            msg += track.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = buildListeningText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    // Nothing playing - just put the name of the app
                    String appName = AppLabel.getLabel(this, appNameRes);

                    msg = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT, msg);

                startActivity(sendIntent);

                done = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first, so bindPlaylistAdapter can restore it when
                // the expanded playlist arrives.
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                done = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Shows the no-current-track message without checking the playlist, and consumes
                // the event.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            }
        }

        // Unhandled ids, and handled ones that left done false, are offered to the base class.
        if (done || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * True only with a service and a playlist whose matches() accepts the service's playlist; the
     * receivers, buttons, seek bar and sync code all gate on this.
     */
    private boolean isPlaylistPlaying() {
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        boolean playlistIsPlaying =
            (audioService != null) && (playlist != null) && playlist.matches(
                svcPlaylist);
        return playlistIsPlaying;
    }

    /**
     * Context-menu entries use the group id to select the action and the item id to carry the
     * track position. populateContextMenu adds the ringtone, notification, alarm, share and
     * track-info groups; onContextItemSelected also acts on the other groups when an item with
     * their id arrives.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;

    private static final int SYNCED_DOWNLOAD_GROUP_ID = 11;
    private static final int ON_DEMAND_DOWNLOAD_GROUP_ID = 12;
    private static final int DELETE_TRACK_GROUP_ID = 13;
    private static final int ON_DEMAND_VISIT_GROUP_ID = 14;
    private static final int GO_TO_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESET_POSITION_GROUP_ID = 18;
    private static final int REMOVE_DOWNLOAD_GROUP_ID = 19;

    /**
     * Request codes double as sound-type selectors: the same value goes to requestPermissions and
     * into pendingRequestCode, and the result callback maps it to a RingtoneManager type. 50
     * identifies the return from the write-settings screen.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int MANAGE_WRITE_SETTINGS_FOR_RINGTONE = 50;

    /**
     * Builds the menu for a row only when its index is valid. A non-null item supplies its title
     * as the header plus a track-info entry, and every entry's item id is the row position.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                    TRACK_INFO_GROUP_ID, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification and alarm sounds do not.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(
                    RINGTONE_GROUP_ID, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(
                    NOTIFICATION_SOUND_GROUP_ID, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(
                    ALARM_SOUND_GROUP_ID, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(
                    SHARE_GROUP_ID, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the track index carried in the item id. Handled groups
     * return true even when their guard stopped the action; unknown groups and INVALID_POSITION go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex != AdapterView.INVALID_POSITION) {
            int gid = item.getGroupId();
            switch (gid) {
                // Setting a sound needs two grants in order: first the right to write system
                // settings, through the settings screen when it is missing, and then storage. Both
                // paths store the request code and index so the flow can resume later.
                case RINGTONE_GROUP_ID: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                                trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                                trackIndex);
                        }
                    }
                    break;
                }
                case NOTIFICATION_SOUND_GROUP_ID: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                trackIndex);
                        }
                    }
                    break;
                }
                case ALARM_SOUND_GROUP_ID: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
                                trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
                                trackIndex);
                        }
                    }
                    break;
                }
                case SHARE_GROUP_ID: {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                // A track with neither a title nor a URI yields empty text, which
                                // is replaced by the app name.
                                String msg = buildListeningText(track);

                                if (msg.length() == 0) {
                                    // Nothing to share - just put the name of the app
                                    String appName = AppLabel.getLabel(this,
                                            appNameRes);

                                    msg = getString(R.string.listening_to, appName);
                                }

                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(
                                        Intent.EXTRA_TEXT, msg);
                                intent = sendIntent;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case TRACK_INFO_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            track.type.isLiveStream();

                            // Records the track and opens the progress dialog; onPrepareDialog
                            // starts the fetch from pendingItem.
                            pendingItem = track;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }
                case SYNCED_DOWNLOAD_GROUP_ID: {
                    // Queues a download of a cacheable, non-live track, either directly on the
                    // bound cache service or, when it is not bound, through a DOWNLOAD intent with
                    // AUTOPLAY true.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() &&
                                !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(
                                        track.uri, false,
                                        true);
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.mivorio.dev585695.app703883.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev585695.app703883.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev585695.app703883.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case ON_DEMAND_DOWNLOAD_GROUP_ID: {
                    // Same as the synced download, but with AUTOPLAY false in the intent and false
                    // as the third download argument.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() &&
                                !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(
                                        track.uri, false, false);
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.mivorio.dev585695.app703883.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev585695.app703883.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev585695.app703883.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case DELETE_TRACK_GROUP_ID:
                {
                    // Needs the bound cache service; there is no intent fallback.
                    if ((playlist != null) && cacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            cacheService.cancelDownload(
                                    track.uri);
                        }
                    }
                    break;
                }
                case ON_DEMAND_VISIT_GROUP_ID:
                {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GO_TO_GROUP_ID: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case PAUSE_GROUP_ID: {
                    // Pause applies only when the service plays this playlist and the row is its
                    // current track; stop below uses the same test.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case STOP_GROUP_ID: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case RESET_POSITION_GROUP_ID:
                {
                    // For the current track of a playing playlist, the service seeks to 0 and the
                    // stored progress is reset. For any other track only the stored progress is
                    // reset, which needs the cache service. The list redraws when either of these
                    // happened.
                    if (audioService != null && playlist != null) {
                        boolean refreshList;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            refreshList = true;
                        } else {
                            refreshList = false;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case REMOVE_DOWNLOAD_GROUP_ID:
                {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            // Deletes the cached file through the bound service, or through a
                            // DELETE intent when the service is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCache(
                                        track.uri);
                            } else {
                                Intent removeIntent = new Intent(
                                    "com.mivorio.dev585695.app703883.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                removeIntent.putExtra(
                                        "com.mivorio.dev585695.app703883.extra.FROM_URI",
                                        track.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Second step of setting a sound: ensures WRITE_EXTERNAL_STORAGE. A missing permission leads
     * to a rationale dialog or a direct request, and the answer comes back in
     * onRequestPermissionsResult under the same code. With the permission granted, the code picks
     * the sound type (1 ringtone, 2 notification, 3 alarm) for setSystemSound and the pending
     * request is released.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // The positive button reuses pendingRequestCode, which holds this
                                // call's request code.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request permission
                                    ActivityCompat.requestPermissions(Audio224399.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    // Release the request data
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Release the request data
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                showPermissionRationale(message, listener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission has already been granted
            // Set the system ringtone or sound to the specified track
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Release the request data
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which; the cancel listener covers
     * back presses and outside taps, so every dismissal either requests the permission or releases
     * the pending data.
     */
    private void showPermissionRationale(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage-permission request. grantResults is empty when the request was
     * interrupted, and only a grant for the first permission sets the sound, using the index
     * stored before asking. The pending data is released for every code, including ones passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }

        // Release the request data
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of setting a sound when system settings cannot be written. It shows an
     * explanation and, on OK, opens the system write-settings screen for this package with request
     * code 50, and onActivityResult continues from there. Cancel or back releases the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Take the user to the write settings activity
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev585695.app703883"));
                            startActivityForResult(intent, MANAGE_WRITE_SETTINGS_FOR_RINGTONE);
                            break;

                        default:
                            // Release the request data
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Release the request data
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
        showPermissionRationale(message, listener, cancelListener);
    }

    /**
     * Below API level M, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Receives fetch results, possibly from a task callback, clears the pending fetch and posts
     * the dialog swap to the UI thread. With metadata other than the empty sentinel, the title
     * gains the current song after two line separators and the status text lists online state,
     * listeners, peak, maximum and bitrate; otherwise only the item title shows. Artist, album and
     * year are always emptied, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item,
        final ShoutcastMetadata metadata) {

        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    // Compared by reference with the empty sentinel, as the status-task callback
                    // also does.
                    if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
                        String sep = System.getProperty(
                                "line.separator");
                        trackInfoTitle = item.title;
                        // Example: item 'Morning Show' with song 'Track A' gives 'Morning Show', a
                        // blank line, then 'Track A'.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += sep;
                            trackInfoTitle += sep;
                            trackInfoTitle +=
                                metadata.getSongTitle();
                        }

                        // Fill in the metadata values
                        trackInfoShoutcast =
                                (metadata.status != 0)
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline);
                        // metadata.status chose the first status line (0 gives the offline text,
                        // any other value the online text); each following line is joined by a
                        // separator.
                        trackInfoShoutcast += sep;
                        trackInfoShoutcast +=
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners);
                        trackInfoShoutcast += sep;
                        trackInfoShoutcast +=
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners);
                        trackInfoShoutcast += sep;
                        trackInfoShoutcast +=
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners);
                        trackInfoShoutcast += sep;
                        trackInfoShoutcast +=
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A new result opens the dialog at the top; only a recreated dialog restores a
                    // saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies these fields into the view.
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI other than lastBadHtml. Example: after stream 'A' gave no status,
     * 'A' returns false and is shown without fetching, while 'B' returns true.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) &&
                !html.equals(lastBadHtml));
    }

    /**
     * Sends a LOAD request for the saved playlist file with a maximum age in milliseconds. The
     * result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.action.LOAD", null,
                Audio224399.this, Audio224399_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME",
                "Audio224399_playlist.json");
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than the
     * intent, and is placed there before the SAVE request starts. The file name is the same one
     * that LOAD and EXPAND use.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.action.SAVE", null,
                Audio224399.this, Audio224399_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME",
                "Audio224399_playlist.json");

        Audio224399_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Managed-dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Creates each managed dialog once; the platform then reuses it and calls onPrepareDialog
     * before every show. Cancelling the progress dialog while a task runs cancels the task and
     * removes the dialog, so the next request builds it anew. The info dialog's OK button and
     * cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(
                    R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;

                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        }
                    });
                break;
            }

            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                    R.layout.audio_track_info,
                    null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Refreshes dialog contents before each show. The info dialog shows the title, falling back to
     * the no-title text, and shows each section's heading, divider and text only when its field is
     * non-empty. The progress dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView =
                                trackInfoView.findViewById(
                                R.id.title_text);
                        if (titleTextView != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                titleTextView.setText(trackInfoTitle);
                            } else {
                                titleTextView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeadingView = trackInfoView.findViewById(
                                R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(
                                R.id.artist_line);
                        TextView artistTextView =
                                trackInfoView.findViewById(
                                        R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(
                                        R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(
                                        R.id.album_line);
                        TextView albumTextView =
                                trackInfoView.findViewById(
                                        R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(
                                        R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(
                                        R.id.year_line);
                        TextView yearTextView =
                                trackInfoView.findViewById(
                                        R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(
                                R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(
                                R.id.shoutcast_line);
                        TextView shoutcastTextView =
                                trackInfoView.findViewById(
                                        R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) &&
                                (trackInfoShoutcast.length() > 0)
                                ) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(
                                R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(
                                R.id.description_line);
                        TextView descriptionTextView =
                                trackInfoView.findViewById(
                                        R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after layout, when the
                                // description's height is known; ScrollView clamps scrollTo to the
                                // content height present at the time.
                                final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            // Live streams fetch their station status unless their URI last returned nothing, in
            // which case the info shows at once with the empty sentinel. Other tracks fetch
            // embedded metadata: bundled assets through an AssetFileDescriptor, anything else by
            // URI. Without a pendingItem, for example after a recreation with nothing pending, the
            // dialog is removed on the next loop.
            case GETTING_TRACK_INFO_DIALOG_ID: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            // pendingItem stays set while the task runs, so a recreation in that
                            // window restarts the fetch.
                            pendingItem = item;

                            ShoutcastStatusTask newTask = new ShoutcastStatusTask(
                                    new BackgroundTask.Callback<ShoutcastMetadata>() {
                                        @Override
                                        public void onComplete(ShoutcastMetadata metadata) {
                                            // A stream that gave no status is not fetched again.
                                            if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                                                lastBadHtml = item.uri;
                                            }
                                            showTrackInfo(item, metadata);
                                        }
                                    });
                            pendingTask = newTask;
                            newTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        BackgroundTask.Callback<ShoutcastMetadata> listener = new BackgroundTask.Callback<ShoutcastMetadata>() {
                            @Override
                            public void onComplete(ShoutcastMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        if (item.isAsset()) {
                            AssetFetchTask newTask = new AssetFetchTask(listener);
                            pendingTask = newTask;
                            try {
                                String uri = item.uri;
                                // Before a reloaded playlist arrives (after a rotation), the
                                // folder is the one this screen's playlists are built with.
                                String folder = playlist != null ? playlist.folder : "Audio224399/playlist_703883_585695_224399";
                                // Example: folder 'Audio224399/playlist_703883_585695_224399' and
                                // uri 'track.mp3' open 'track.mp3' inside that folder; a null or
                                // empty folder opens the uri as given.
                                String path = (folder != null && !"".equals(folder))
                                        ? folder + "/" + uri
                                        : uri;
                                // openFd throws for a missing asset or one stored compressed. The
                                // catch then shows the info with null metadata, which takes
                                // showTrackInfo's title-only path.
                                newTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask newTask = new MetadataFetchTask(listener);
                            pendingTask = newTask;
                            newTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Handles the return from the write-settings screen. If settings can now be written and a
     * request is pending, setRingtoneWithPermission moves on to the storage step; otherwise the
     * request is dropped. The decision uses canWriteSettings, not resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS_FOR_RINGTONE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that there is an
     * item at the index, that it is not a live stream, and that there is telephony unless the type
     * is notification or alarm. If all pass, SetRingtoneService starts with the item, the playlist
     * folder and the RingtoneManager type; each failed check shows its own toast.
     */
    private void setSystemSound(int trackIndex, int ringtoneType) {
        String ringtoneTypeString = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() ||
                            (ringtoneType != RingtoneManager.TYPE_RINGTONE)
                                ) {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.mivorio.dev585695.app703883.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.mivorio.dev585695.app703883.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.mivorio.dev585695.app703883.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        ringtoneTypeString = getRingtoneTypeName(ringtoneType);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeString),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            ringtoneTypeString = getRingtoneTypeName(ringtoneType);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeString),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other; every caller
     * passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeString = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeString = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeString = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeString = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return ringtoneTypeString;
    }

    /**
     * Builds share text for a track: the title plus a parenthesised list of album, artist and
     * year, comma-separated in that order with absent parts skipped, then the URI if it is
     * shareable. A missing title uses the URI alone. Example: title 'Song', album 'Live', artist
     * 'Band' and no year give 'Song (Live, Band)'. The result is wrapped in listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += String.format(", %s", artist);
                        }
                        if (hasYear) {
                            title += String.format(", %s", year);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += String.format(", %s", year);
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Only add the URL if it is a stream
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }

        // Empty with neither title nor URI, so the caller shares the app name instead.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Syncs the seek bar with the service, disabling it unless the service plays this playlist.
     * When the service is prepared, the max is the duration in milliseconds, the progress and time
     * text follow the position (-1 shows 0:00), and the total time is set. While the service is
     * playing, progressUpdater is posted one second later.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int msec = audioService.getCurrentPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    msec = audioService.getDuration();
                    if (msec != -1) {
                        setTotalTimeText(TimeFormatter.format(msec));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only when it plays this playlist, while the time
                // text follows the thumb in either case. Calls to setProgress from code arrive
                // with fromUser false and do nothing here.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }
                        });

                // Reached only on the branch where audioService is non-null.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when started is true and this
     * playlist is the one playing. Example: started true with isPlaylistPlaying false shows play.
     */
    private void updatePlayPauseButtons(boolean started) {
        boolean showPause = ((started) && isPlaylistPlaying());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon with the inactive tint; SHUFFLE keeps
     * the current icon and uses activeTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both with activeTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the shared Toast is created on first use.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks up the total-time view on first use and keeps it.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * The last title passed to setTrackTitle, blanks included. It is saved across recreation and
     * compared with the no-track placeholder to decide whether a stopped service may change the
     * title.
     */
    private String statusText;

    /**
     * Every title change goes through here, so statusText stays in step with the view.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Updates the seek bar and time once a second and posts itself again only while the service
     * reports playing, so the loop ends when playback stops or pauses. Nothing happens while
     * seekBar is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getCurrentPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Background pass that brings cache entries in line with the playlist and playback. The
     * activity field must be set before execute, and each loop checks isCancelled once per item.
     * It returns whether anything changed, so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio224399 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Bring the cache states in line with what is playing
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled =
                    CachePreferences.isCacheEnabled();
                boolean downloadWhatYouWatch =
                    CachePreferences.isAutoDownloadEnabled();

                // With a service, states follow playback as well; without one, only the
                // downloaded-file check below runs.
                boolean hasService = (activity.audioService != null);
                if (hasService) {
                    boolean playlistIsPlaying = activity.playlist.matches(
                        activity.audioService.getPlaylist());

                    // When another playlist is playing, items are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = (playlistIsPlaying)
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean downloaded = cacheItem.downloaded;
                                if (downloaded) {
                                    // A downloaded entry is marked as not saved when caching is
                                    // off, the URI is empty, or its file no longer exists at
                                    // getPath.
                                    if (!cacheEnabled ||
                                        (activity.cacheService == null) ||
                                        (uri == null) || (uri.length() == 0) ||
                                        !(new File(activity.cacheService.getPath(uri))).exists()) {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry that is cacheable and not
                                // live is downloaded now. A PLAYING or STREAMING entry that is not
                                // the current track of this playing playlist becomes STOPPED.
                                if (downloadWhatYouWatch &&
                                    (state == CacheItem.CacheState.QUEUED)
                                        ) {
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream()
                                        ) {
                                        activity.cacheService.download(
                                                item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)
                                        ) {
                                    if (!playlistIsPlaying || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while audio plays, PAUSED when paused; a stopped service leaves the
                            // state as it is.
                            if (playlistIsPlaying && isCurrentItem) {
                                boolean audioPlaying = activity.audioService.isPlaying();
                                if (audioPlaying) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean downloaded = cacheItem.downloaded;
                                if (downloaded) {
                                    if (!cacheEnabled ||
                                        (activity.cacheService == null) ||
                                        (uri == null) || (uri.length() == 0) ||
                                        !(new File(activity.cacheService.getPath(uri))).exists()) {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task redraws nothing; otherwise the list redraws only when the
            // background pass changed a state.
            if (!isCancelled()) {
                Boolean changedResult = (Boolean) result;
                if (changedResult) {
                    if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The cache sync in progress; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
}
