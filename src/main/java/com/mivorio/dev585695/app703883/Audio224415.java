/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls and a
 * seek bar, plus long-press actions for setting a track as a phone sound, sharing it, caching it
 * and viewing its details. onStart binds AudioService for playback and AudioCacheService for
 * cached files, and registers receivers whose broadcasts drive the title, buttons, seek bar and
 * list; onStop undoes all of this. The playlist is either built straight from resource arrays or,
 * when expandable, loaded or expanded by Audio224415_PlaylistManager, which hands its result back
 * through a static current playlist and a broadcast. Shuffle and repeat modes are kept in named
 * shared preferences, and the list position in the activity's own preferences. Track details use
 * two managed dialogs: id 3 is a progress dialog whose preparation starts a background fetch, and
 * its callback then shows the details in dialog 2.
 */
package com.mivorio.dev585695.app703883;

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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter. Most fields below are shared between lifecycle
 * callbacks, service connections and broadcast receivers, all of which run on the main thread.
 */
public class Audio224415 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The three receivers are non-null only between registration in onStart and unregistration in
     * onStop. The null checks in onStart keep each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it in, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings hold the content of the details dialog. Each section is hidden when
     * its string is null or empty. They are saved and restored with the instance state, so the
     * dialog can be rebuilt after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. A non-null value means the progress dialog is up and a
     * fetch is in flight. It is saved under "GettingTrackInfo", and onCreate treats its presence
     * as a reason to reload the playlist with a zero maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * The background fetch now running for the details dialog. It is cancelled when the progress
     * dialog is cancelled and in onDestroy, and cleared when its result arrives.
     */
    BackgroundTask trackInfoTask;
    /**
     * Uri of the last live stream whose status fetch produced nothing usable. isNewStatus compares
     * against it, so opening details for that same stream again skips the network fetch and goes
     * straight to the fallback text.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Vertical scroll of the details dialog. It is captured in onSaveInstanceState, restored in
     * onCreate, re-applied after layout in onPrepareDialog, and reset to 0 whenever new details
     * arrive.
     */
    int trackInfoScrollY;
    /**
     * -1 means not resolved yet. onCreate fills it from AppLabel only while it is still -1.
     */
    int appNameRes = -1;
    /**
     * Set only from a toolbar swatch whose background is not -1.
     */
    private int controlsBackgroundColor;

    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText", and AudioServiceReceiver
     * compares it against the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingIndex (playlist position) carry
     * a sound request across the permission dialogs, the system settings screen and the permission
     * callback. -1 in either means nothing is pending. Every outcome, whether granted, denied or
     * cancelled, resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * The playlist shown in the list. onServiceConnected replaces it with the service's own
     * instance when the two match, and the playlist receiver replaces it with the manager's loaded
     * or expanded result.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so quick taps on shuffle or repeat change its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colors keep this default until applyColors sets them from the theme or the toolbar
     * swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Kept after unbinding and cleared only in onDestroy, so code that runs between onStop and the
     * next connection can still see the old reference.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheManager cacheLoader;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
     * set as soon as bindService is called, so a second onStart or playTrack does not bind again
     * before the connection arrives. onStop unbinds the playback connection if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindRequested = false;
    /**
     * These flags gate the entries that populateContextMenu adds and the branches in
     * onContextItemSelected that act on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped on every tick of blinkHelper to alternate the visibility of the current-time text.
     */
    private boolean blinkVisible = false;

    /**
     * Captured in onCreateOptionsMenu only when the refresh action is kept, and null otherwise.
     * While it is null, startRefreshAnimation only records startProgressWhenReady, and the spinner
     * starts once the menu is created.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh
     * item, and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * True while the details dialog is meant to be visible. It is saved, and on recreation it
     * forces the playlist load to use a maximum age of 0.
     */
    boolean showingTrackInfo;

    private boolean playlistExpandable;
    /**
     * When set, refreshAdapter and onServiceConnected start track 0 and then clear it. onCreate
     * always resets it to false.
     */
    private boolean playPending;
    /**
     * Set when the activity is being kept for a configuration change, and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * One checker shared by every instance of this activity.
     */
    private static ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    /**
     * @return Whether the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @return False since this is not a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return False; this activity does not handle a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return The class names of the parents.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return The activity type used for audio analytics reporting.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * @return The activity title used for audio analytics reporting.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio224415_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controls are inflated from a ViewStub. With View.NO_ID, the inflated root keeps
        // whatever id its own layout gives it. If inflation yields nothing, the stub is hidden.
        setToolbarTitle(R.string.Audio224415_activity_title);

        ViewStub controls = findViewById(R.id.music_controls);
        if (null != controls) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (null == inflated) controls.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields so updatePlayPauseButtons toggles the same
        // views. Each control routes its taps to onClick. Missing views are skipped.
        if (null == playButton) playButton = findViewById(R.id.play);
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) pauseButton = findViewById(R.id.pause);
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (null != indicatorShuffle) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (null != indicatorRepeat) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. Unlike the controls, it is used without a null
        // check here and in several other methods.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance, because the -1 check fails after the first assignment.
        if (appNameRes == -1) {
            appNameRes = AppLabel.resolve(this);
        }

        boolean gettingTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState, including "LastBad7Html"
        // exactly as spelled. A restored trackInfoItem means a details fetch was interrupted, and
        // onPrepareDialog for dialog 3 will start it again.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the restored text back also stores it in statusText and shows it in the
            // title view.
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        playPending = false;

        // If the manager is not busy loading or expanding, this decides between the two playlist
        // sources. For an expandable list, it asks the manager for the saved file, accepting one
        // up to a day old, or passing 0 when track details are involved. The result comes back to
        // PlaylistManagerReceiver once it is registered in onStart.
        if (!Audio224415_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio224415_track_types, R.array.Audio224415_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxPlaylistAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxPlaylistAge = 0; // If we're showing track info, always reload the playlist.
                }
                loadPlaylist(maxPlaylistAge);
            }
            else {
                // A non-expandable list is built synchronously from the files, titles,
                // descriptions and types arrays. It takes the folder used for assets and sounds
                // and the shuffle and repeat modes from preferences. refreshAdapter then creates
                // the list adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio224415/playlist_703883_585695_224415";
                Playlist.PlaylistBuilder trackBuilder = builder
                        .fromResources(this, R.array.Audio224415_track_files, R.array.Audio224415_track_titles, R.array.Audio224415_track_descriptions, R.array.Audio224415_track_types);
                trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is already working, for example after a rotation. A fresh start computes
            // expandability itself, while a recreation keeps the restored value. The refresh
            // spinner is requested only while an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio224415_track_types, R.array.Audio224415_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio224415_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // By default, allow the user to control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads load into the content ad layout.
        AdManager.loadAds(this, this.findViewById(R.id.contentAdLayout));

        // The rotation at creation is recorded in displayRotation, which otherwise stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the colors from the toolbar theme instead of a swatch.
        applyColors(-1);
    }

    /**
     * -1 selects the theme path: accentColor becomes the text color computed for the toolbar
     * theme's primary color, or keeps its previous value if there is no toolbar theme. Any other
     * value is used directly. A passed color whose int value is exactly -1 also takes the theme
     * path. secondaryColor starts as the accent and is then derived from the primary color and the
     * accent. Transport buttons and time texts get the accent color, and the shuffle and repeat
     * icons get the secondary color until their update methods repaint them.
     */
    private void applyColors(int srcColor) {
        if (srcColor == -1) {
            int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getPrimaryColor(this, toolbarResId));
            }
        } else {
            accentColor = srcColor;
        }
        secondaryColor = accentColor;

        int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, toolbarResId), accentColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if (null != playImage) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (null != pauseImage) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (null != trackTitle) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (null != currentTime) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (null != prevImage) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (null != nextImage) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (null != shuffleImage) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (null != repeatImage) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (null != totalTime) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (null != controlsLayout) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColors(accentColor);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Make sure this value is set before asking the audio service to play.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 0 is used only to bind. The guard stops a duplicate
        // bind while one is still pending. The connection result arrives in playbackConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev585695.app703883.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev585695.app703883.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, with no guard. onStop always unbinds it, so
        // each bind has a matching unbind.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each filter lists the exact actions its receiver compares against. If the action strings
        // drift apart, the broadcasts are silently ignored.
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app703883.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev585695.app703883.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev585695.app703883.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev585695.app703883.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev585695.app703883.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app703883.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev585695.app703883.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Show the appropriate progress and buttons.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed here. EXPANDED starts a new expansion, SAVED
        // reloads the file with a one-day limit, and any other manager status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio224415_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxPlaylistAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxPlaylistAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Stores the list position and player state so refreshAdapter can scroll back to the same
        // row later.
        super.onPause();
        savePreferences();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        // The current playlist goes to the manager to be written to disk, unless the manager is
        // already saving or expanding.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio224415_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The playback connection is unbound when it was bound or a bind was still pending, and
        // both flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache reference is dropped here, so the long-press cache actions fall back to
        // sending intents until the next connection.
        unbindService(cacheConnection); cacheServiceBound = false; cacheService = null;

        if (null != audioServiceReceiver) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != ringtoneReceiver) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes updateSeekBar look the views up again. A null title view also makes
        // it refill the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The blink is stopped and the time text forced visible, so a blink in progress does not
        // leave it hidden.
        stopRefreshAnimation();
        // onServiceConnected starts blinking again for a paused service.
        if (null != blinkHelper) {
            blinkHelper.stop();
            if (null != currentTimeView) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch and clearing the item keeps a late callback from acting for a
        // destroyed screen.
        super.onDestroy();
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the instance is kept for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and playlist state.
     *
     * @param outState A pointer to the outgoing object.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is in flight, so its absence on restore means no fetch needs
        // restarting.
        if (null != trackInfoItem) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while the details dialog is showing. Otherwise no value is
        // written and onCreate restores the default 0.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
     * Publishes an empty playlist, carrying this screen's folder, owner and modes, as the
     * manager's current playlist. It then sends EXPAND with the four resource array ids, the file
     * name and a request to save afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio224415_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio224415/playlist_703883_585695_224415";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio224415_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILES_RES_ID", R.array.Audio224415_track_files);
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio224415_track_titles);
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio224415_track_descriptions);
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio224415_track_types);
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", "Audio224415_playlist.json");
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter, and later calls hand the existing adapter the new
     * playlist. Either way, the list then scrolls to the index saved by savePreferences,
     * defaulting to 0.
     */
    void refreshAdapter() {
        if (null != recyclerView) {
            if (null == recyclerView.getAdapter()) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio224415));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    // Update the data set
                    adapter.setPlaylist(playlist);
                }
            }

            // Retrieve the desired list index, if it's defined.
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (null != preferences) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (null != layoutManager) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending play starts track 0 only when the service is stopped, or paused on a
            // different playlist. A paused service on this same playlist is left paused. The
            // pending flag is cleared in every case.
            if (playPending && null != playlist && null != audioService) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                playPending = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row with no position, are ignored.
        if (position >= 0) {
            playTrack(position);

            // Analytics event values (not reported).
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Makes index current in the playlist, then asks the adapter for that row. Nothing is sent
     * unless an item comes back and a service reference exists. The playlist is handed over with
     * start position 0 and autoplay off, then a play action with TRACK_INDEX starts it. Clearing
     * trackTitleView makes the next updateSeekBar refresh the title. When the service reference
     * survives an unbind, the same intent is used to bind again, and the UI updates on connection.
     */
    private void playTrack(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev585695.app703883.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * The binder exposes the service through serviceReference, which is read once per connection.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // A service that is already paused starts the blinking time right away.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (null != blinkHelper) {
                    blinkHelper.start();
                }
            }

            // If the service already holds a non-empty playlist matching this one, the activity
            // adopts the service's instance, so both share current index and order, and the
            // adapter is switched to it. If the service holds nothing or an empty list, it
            // receives this playlist instead. A non-matching non-empty playlist in the service is
            // left as it is.
            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending play is carried out only after the playlists are reconciled above.
                if (playPending) {
                    playTrack(0);
                    playPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * On every connection, the cache service is pointed at this screen's cache file before
     * anything else uses it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio224415_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Pushes the mode to the service, to the playlist and to the indicator, then commits it to
     * preferences. commit writes synchronously, so the next getRepeatMode already returns the new
     * value. An empty or null message shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev585695.app703883.AudioActivity", Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != toastMessage && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist and redraws the list. Turning it off only
     * changes the mode, without restoring the earlier order here. The service's playlist gets the
     * same mode and is reshuffled only when its order differs from this playlist's, or when there
     * is no local playlist.
     */
    private void applyPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (null != recyclerView.getAdapter()) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Re-shuffle the service's playlist unless it already matches this one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (null == playlist || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev585695.app703883.AudioActivity", Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (null != toastMessage && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins and defaults to OFF. Because valueOf either returns a constant or
     * throws on an unknown name, the fallback chain below runs only when the preferences object is
     * null. It then checks the playlist, then the service, then uses OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev585695.app703883.AudioActivity", Context.MODE_PRIVATE);
        if (null != preferences) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            }
            else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the stored default and as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev585695.app703883.AudioActivity", Context.MODE_PRIVATE);
        if (null != preferences) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible. For example, a list
     * scrolled so row 7 is the first complete row stores 7, and refreshAdapter later scrolls back
     * to 7. The player state and current track are stored only when there is a playlist. Nothing
     * is saved before the layout manager exists.
     */
    private void savePreferences() {
        if (null != layoutManager) {
            // Get the current desired list index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            // Save the desired list index.
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, share is pinned to the action bar with its icon. Otherwise the item is
        // removed.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else{
            // Remove the share button.
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. Capturing it here lets a spinner
        // requested earlier, recorded in startProgressWhenReady, start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This is the base class's three-argument variant, not the platform method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked shuffle entry follows the stored mode: SEQUENTIAL checks off, and any other
        // mode checks on.
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (null != modeMenuItem) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (null != subMenu) {
                int resId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }
                MenuItem mi = subMenu.findItem(resId);
                if (null != mi) {
                    mi.setChecked(true);
                }
            }
        }
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (null != modeMenuItem) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (null != subMenu) {
                // OFF, and any mode not listed in the switch, checks the off entry.
                int resId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mi = subMenu.findItem(resId);
                if (null != mi) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The shuffle entries are applied but still reported as unhandled, so the base class's
            // onOptionsItemSelected also sees them.
            case R.id.shuffle_mode_on:
                applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat entries act only with a playlist. Without one, they fall through to the base
            // class.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // The list position is saved before the expansion replaces the list.
            case R.id.refresh:
                savePreferences();

                expandPlaylist();

                // Analytics event values (not reported).
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Share text comes from the service while it is prepared: its now-playing text (unless
            // empty or equal to the no_track string), then a space, then the current item's uri
            // when that uri is shareable. If the service is not prepared, the text is built from
            // the playlist's current item. If the result is still empty, the app label is used. A
            // prepared service that yields no text does not fall back to the playlist item.
            case R.id.share:
                String inviteString = "";
                if (null != audioService && audioService.isPrepared()) {
                    String nameString = audioService.getNowPlayingText();
                    if (null != nameString && nameString.length() > 0 && !nameString.equals(getString(R.string.no_track))) {
                        inviteString = getString(R.string.listening_to, nameString);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem) {
                        if (currentItem.hasShareableUri()) {
                            if (inviteString.length() > 0) {
                                inviteString += " ";
                            }
                            inviteString += currentItem.uri;
                        }
                    }
                }
                else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    inviteString = getNowPlayingText(playlist.getCurrentItem());
                }

                if (inviteString.length() == 0) {
                    inviteString = getString(R.string.listening_to, AppLabel.getLabel(this, appNameRes));
                }

                // Use a share dialog.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, inviteString);
                startActivity(shareIntent);

                break;

            default:
                handled = false;
                break;
        }
        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service reference exists and its playlist matches the one shown. Most
     * playback UI updates are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return null != audioService && null != playlist && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Fills the context menu for a playlist entry.
     *
     * @see #onContextItemSelected
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry uses its group id as the action code and its item id as the playlist index.
        // onContextItemSelected reads them back the same way. The details entry appears only for a
        // non-null item, and the ringtone entry only on a device with phone service. Invalid
        // indexes get no entries at all.
        if (null != playlist && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids 1 to 4 and 6 come from populateContextMenu. Groups 11 to 19 are also handled
        // below, and any other group goes to the base class.
        boolean handled = true;

        // Get the menu information.
        int indexOfMenuItem = item.getItemId();

        // Make sure the item is valid.
        if (indexOfMenuItem != -1) {
            switch (item.getGroupId()) {

                // For the three sound types, write-settings access is checked first. Without it,
                // the settings screen opens, and onActivityResult resumes the same request at the
                // storage-permission step.
                case 1:
                    // Make a ringtone request.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, indexOfMenuItem);
                        } else {
                            requestWriteSettingsPermission(1, indexOfMenuItem);
                        }
                    }
                    break;

                case 2:
                    // Make a notification sound request.
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, indexOfMenuItem);
                        } else {
                            requestWriteSettingsPermission(2, indexOfMenuItem);
                        }
                    }
                    break;

                case 3:
                    // Make an alarm request.
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, indexOfMenuItem);
                        } else {
                            requestWriteSettingsPermission(3, indexOfMenuItem);
                        }
                    }
                    break;

                case 4:
                    // Make a share request.
                    if (shareMenuEnabled) {
                        // Builds the share text for the long-pressed row, not for the current
                        // track. It falls back to the app label when the row has no title and no
                        // uri.
                        Intent shareIntent = null;
                        if (null != playlist) {
                            AudioItem audioItem = playlist.getItem(indexOfMenuItem);
                            if (null != audioItem) {
                                String inviteString = getNowPlayingText(audioItem);
                                if (inviteString.length() == 0) {
                                    inviteString = getString(R.string.listening_to, AppLabel.getLabel(this, appNameRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, inviteString);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Launch the share intent.
                        if (null != shareIntent) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Display a track info window.
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(indexOfMenuItem);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Recording the item and showing dialog 3 starts the fetch, because
                            // onPrepareDialog for id 3 reads trackInfoItem.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Cache a file and play it.
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(indexOfMenuItem);
                        // Only cacheable, non-live items are downloaded. A bound cache service
                        // downloads directly with autoplay; otherwise a DOWNLOAD intent with
                        // AUTOPLAY true starts the service.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (null != cacheService) {
                                // Cache the file now.
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev585695.app703883.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev585695.app703883.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev585695.app703883.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            // Analytics event values (not reported).
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Cache a file but do not play it.
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(indexOfMenuItem);
                        // Same path as group 11, but with autoplay off in both the direct call and
                        // the intent.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (null != cacheService) {
                                // Cache the file now but do not play it.
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev585695.app703883.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev585695.app703883.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev585695.app703883.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Stop caching a file.
                    if (null != playlist && null != cacheService) {
                        AudioItem audioItem = playlist.getItem(indexOfMenuItem);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the long-pressed row.
                case 14:
                    // Play the selected track.
                    playTrack(indexOfMenuItem);

                    // Analytics event values (not reported).
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    // Play the selected track.
                    playTrack(indexOfMenuItem);

                    // Analytics event values (not reported).
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pausing affects the service only when it is playing this playlist and the row is
                // its current track. Otherwise nothing happens.
                case 16:
                    // Pause the selected track if it is the current one.
                    if (null != audioService && null != playlist) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());
                        if (isPlaying && playlist.isCurrentIndex(indexOfMenuItem)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    // Stop the selected track if it is the current one.
                    if (null != audioService && null != playlist) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());
                        if (isPlaying && playlist.isCurrentIndex(indexOfMenuItem)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // For the current track of the playing playlist, this seeks to 0 and sets the
                // cached progress to 0. For any other row, only the cached progress is reset, and
                // only with a bound cache service. The list redraws only if something changed.
                case 18:
                    // Reset the selected track to the start.
                    if (null != audioService && null != playlist) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());
                        boolean updateUI = false;
                        if (isPlaying && playlist.isCurrentIndex(indexOfMenuItem)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (null != cacheService) {
                                cacheService.setProgress(playlist.getUri(indexOfMenuItem), 0);
                            }
                            updateUI = true;
                        } else if (null != cacheService) {
                            cacheService.setProgress(playlist.getUri(indexOfMenuItem), 0);
                            updateUI = true;
                        }
                        if (updateUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // The cache is deleted directly when the service is bound, or through a DELETE
                // intent otherwise.
                case 19:
                    // Delete the cache, if any, for the item.
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(indexOfMenuItem);
                        if (null != audioItem) {
                            if (null != cacheService) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev585695.app703883.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev585695.app703883.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Delegate handling to the parent class.
                    return super.onContextItemSelected(item);
            }
        }

        // Use the parent class instead of trying to handle the item.
        else {
            return super.onContextItemSelected(item);
        }

        // If you're here, you handled the item.
        return handled;
    }

    /**
     * The type doubles as the permission request code, so onRequestPermissionsResult can map code
     * 1, 2 or 3 back to the sound type. If the permission is already granted, the sound is set at
     * once and the pending values are cleared. If not, a rationale dialog comes first when the
     * system says one should be shown.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType still equals the type passed in, so the
                                        // request code is the same as in the direct request below.
                                        ActivityCompat.requestPermissions(Audio224415.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request types 1, 2 and 3 map to ringtone, notification and alarm sounds.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * without a button goes to the cancel listener, which clears the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Only codes 1 to 3 are handled here, and they reuse pendingIndex from the original request. A
     * denial, or an empty result array from an interrupted request, sets nothing. The pending
     * values are cleared after every code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev585695.app703883"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Called from the live-stream status task's completion. The task and item are cleared first,
     * and the rest runs as a posted runnable on the main thread's handler. For a usable result,
     * the title joins the item title and the song title with a blank line between them; for
     * example, "Radio" and "Tune" give "Radio", an empty line, then "Tune". The status summary
     * lists online or offline, listeners, peak, maximum and bitrate.
     */
    void fetchTrackInfo(final AudioItem item, final ShoutcastMetadata trackResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Compares against ShoutcastMetadata.empty() by reference. Only that exact instance,
                    // or null, takes the fallback branch.
                    if (null != trackResult && trackResult != ShoutcastMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // status 0 counts as offline, and any other value counts as online.
                        trackInfoShoutcast = new StringBuilder()
                                .append(trackResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, trackResult.peakListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, trackResult.maxListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, trackResult.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        // A stream that gave no status is not fetched again.
                        lastBadHtml = item.uri;
                    }
                    // A stream has no artist, album or year, so those sections are emptied and
                    // hidden. The description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Display the information.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri that last gave no status, so that stream is not fetched
     * again. For example, after a failed "u1", "u1" returns false and "u2" returns true.
     */
    private boolean isNewStatus(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * These are managed dialogs: onCreateDialog runs once per id, and onPrepareDialog runs on
     * every show. removeDialog(3) discards the progress dialog, so each later showDialog(3)
     * prepares it again and starts a fresh fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and discards the
                // dialog. If no task is set, the cancel leaves the fields unchanged.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section below follows the same rule: its heading, divider line and text are hidden
        // when the value is null or empty, and shown with the value otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    // An empty title shows the track_has_no_title string instead.
                    if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (null == trackInfoArtist || trackInfoArtist.length() <= 0) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (null == trackInfoAlbum || trackInfoAlbum.length() <= 0) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (null == trackInfoYear || trackInfoYear.length() <= 0) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != yearText) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (null == trackInfoShoutcast || trackInfoShoutcast.length() <= 0) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (null == trackInfoDescription || trackInfoDescription.length() <= 0) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll is posted so it is applied after the new text is laid
                        // out. Scrolling at once would run against the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 is what starts a fetch. With no item, the dialog is removed in a
            // posted runnable, after this prepare call has returned.
            final AudioItem item = trackInfoItem;
            if (item == null) {
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            } else if (item.type.isLiveStream()) {
                // A live stream whose uri is not the last one that failed gets a network status
                // fetch, and its result goes to fetchTrackInfo. A stream that already failed goes
                // straight there with the empty marker, which takes the title-only fallback.
                boolean idIsNew = isNewStatus(item.uri);
                if (idIsNew) {
                    trackInfoItem = item;

                    BackgroundTask.Callback<ShoutcastMetadata> callback = new BackgroundTask.Callback<ShoutcastMetadata>() {
                        public void onPreExecute() {
                        }

                        public void onCancelled() {
                        }

                        @Override
                        public void onComplete(ShoutcastMetadata trackResult) {
                            fetchTrackInfo(item, trackResult);
                        }
                    };

                    ShoutcastStatusTask backgroundTask = new ShoutcastStatusTask(callback);
                    trackInfoTask = backgroundTask;
                    backgroundTask.execute(new String[]{item.uri});
                } else {
                    fetchTrackInfo(item, ShoutcastMetadata.empty());
                }
            } else {
                // A file track reads its tags instead. Bundled assets go through an asset file
                // descriptor, and anything else is fetched by uri. The shared callback below fills
                // the fields from the result, or from the playlist item when the result is null.
                trackInfoItem = item;

                BackgroundTask.Callback<ShoutcastMetadata> callback = new BackgroundTask.Callback<ShoutcastMetadata>() {
                    public void onPreExecute() {
                    }

                    public void onCancelled() {
                    }

                    @Override
                    public void onComplete(ShoutcastMetadata metadata) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (null != metadata) {
                            trackInfoTitle = metadata.title;
                            trackInfoArtist = metadata.artist;
                            trackInfoAlbum = metadata.album;
                            trackInfoYear = metadata.year;
                            trackInfoDescription = metadata.description;
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                        }
                        // File tracks never show the stream status section, so it is always
                        // emptied here.
                        trackInfoShoutcast = "";
                        trackInfoScrollY = 0;
                        // The progress dialog is removed before the details dialog is shown.
                        removeDialog(3);
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetFetchTask trackMetadataTask = new AssetFetchTask(callback);
                    trackInfoTask = trackMetadataTask;
                    try {
                        String assetFilePath = item.uri;
                        // Before a reloaded playlist arrives (after a rotation), the folder is the
                        // one this screen's playlists are built with.
                        String folder = playlist != null ? playlist.folder : "Audio224415/playlist_703883_585695_224415";
                        // With a folder, the asset path is the folder, a slash, then the item uri.
                        // For example, folder "f" and uri "a.mp3" open "f/a.mp3". A null or empty
                        // folder opens the uri as it is.
                        if (folder != null && !"".equals(folder)) {
                            assetFilePath = folder + "/" + assetFilePath;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFilePath);
                        trackMetadataTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the title-only details are shown through
                        // the handler, and the progress dialog is removed the same way the
                        // callback would remove it.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    removeDialog(3);
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                } else {
                    MetadataFetchTask trackMetadataTask = new MetadataFetchTask(callback);
                    trackInfoTask = trackMetadataTask;
                    trackMetadataTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. If access was granted and a request is pending,
        // the flow continues to the storage-permission step. Otherwise the pending request is
        // dropped. The result is always passed on to the base class.
        if (50 == requestCode) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony service counts as having phone service. Otherwise, any phone type except
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            hasPhoneService = true;
        } else {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = true;
            }
        }
        return hasPhoneService;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones only, phone service. Each failure shows its own toast. On success,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type. Its
     * result broadcasts go to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (null != playlist) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (null != audioItem) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev585695.app703883.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev585695.app703883.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev585695.app703883.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws for any other value. The
     * callers here pass only those three.
     */
    private String getTypeLabel(int type) {
        String message = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                message = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                message = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                message = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return message;
    }

    /**
     * Builds the share line. For example, title "Song", artist "A" and album "B" give "Song (A,
     * B)", followed by the uri when it is shareable. With no title, the uri alone is used. The
     * result is wrapped in the listening_to string unless it is empty; then the caller uses the
     * app title.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (null != audioItem) {
            String title = audioItem.title;
            if (null != title && title.length() > 0) {
                nowPlaying = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                // Only present fields are joined with ", ". For example, artist "A" with year "Y"
                // gives "Song (A, Y)", and album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";

                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                // Without a title, the uri is used as it is, whether or not it is shareable.
                String url = audioItem.uri;
                if (null != url && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    @Override
    public void onClick(View v) {
        if (null != v) {
            int id = v.getId();
            // Play hands the playlist to the service and starts from its current index, or 0
            // without a playlist, with start position 0 and player type 0. Unlike playTrack, it
            // leaves autoplay unchanged. All transport actions need a service reference and do
            // nothing otherwise.
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev585695.app703883.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev585695.app703883.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    // Analytics event values (not reported).
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service is playing this playlist, previous and next are sent as rewind
                // and skip actions. Otherwise only the local playlist cursor moves and the list
                // redraws, which changes the track the next play will start.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Each press shows a toast
                // naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Without the menu item, the spinner is only recorded as wanted, and onCreateOptionsMenu
     * starts it once the item exists.
     */
    private void startRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later does not start a spinner.
     */
    void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop drops it. It is enabled only while
     * the service is playing this playlist. When the service is prepared, the maximum is the
     * duration, a position or duration of -1 shows "0:00", and while playing, progressUpdater is
     * posted to run a second later. Otherwise the seek bar is disabled and nothing else changes.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null != audioService && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);
                    if (null == trackTitleView) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Make sure we show the right position.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Restart the progress updater if we're playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every call. Only user drags act: they seek
                // the service, if it is still playing this playlist, and update the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignore this.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignore this.
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && null != audioService) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                });

                // Show appropriate playback buttons.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file, accepting one no older than the given age.
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reports the outcome to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.action.LOAD", null, this, Audio224415_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", "Audio224415_playlist.json");
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist is published through the manager's static field before the SAVE intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.action.SAVE", null, this, Audio224415_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", "Audio224415_playlist.json");
        Audio224415_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev585695.app703883.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev585695.app703883.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, apply the stored modes,
     * reconcile it with the service, rebuild the list and refresh the indicators. NOT_LOADED falls
     * back to a full expansion. Only EXPANDED stops the spinner, and only LOADED writes the file
     * again, since expandPlaylist already asks the manager to save after expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is computed before the playlist is replaced, so it compares the
                // service with the old list. It is true when a service exists and has no playlist
                // or a matching one. For example, with no service it is false; with a service on
                // another list it is false; with a service holding no playlist it is true.
                boolean isPlaying = !(null == audioService || (null != audioService.getPlaylist() && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio224415_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Audio224415.this.playlist);

                    refreshAdapter();

                    // Update the shuffle and repeat indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on the new list, the time text starts blinking.
                    if (null != audioService && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (null != blinkHelper) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = !(null == audioService || (null != audioService.getPlaylist() && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio224415_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Audio224415.this.playlist);

                    refreshAdapter();

                    // Update the shuffle and repeat indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes anything, by stopping the spinner.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
                    switch (errorCode) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both callers pass the field itself, so playlist and newPlaylist are the same object here. If
     * the service's playlist neither equals nor matches it, the method returns and the service
     * keeps its own list. Otherwise, the service's current track is located in the new list and
     * made current, the playback state is copied, and the new list is handed to the service with
     * start position 0. With no service playlist, it is simply handed over.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * service gives for it.
     */
    private boolean hasCacheFile(String uri) {
        return null != cacheService && null != uri && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. STATE_CHANGED
     * carries the state name, and valueOf throws if it is null or unknown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev585695.app703883.broadcast.STATE_CHANGED".equals(action)) {
                    // Check what major state update the service is notifying us about.
                    String state = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev585695.app703883.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    switch (playbackState) {
                        // On stop, the progress and time are reset, play is shown, and the blink
                        // is stopped with the time left visible. The title is blanked unless it
                        // already shows the no_track string.
                        case Stopped:
                            // Reset the progress indicators.
                            if (null == seekBar) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            // Update the playback buttons.
                            updatePlayPauseButtons(false);
                            if (null != blinkHelper) {
                                if (null != currentTimeView) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // updateSeekBar restarts progressUpdater for the new playback, and the
                        // blink is stopped with the time left visible.
                        case Playing:
                            // Update the progress indicators.
                            updateSeekBar();

                            // Update the playback buttons.
                            updatePlayPauseButtons(true);
                            if (null != blinkHelper) {
                                if (null != currentTimeView) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:
                            // Update the playback buttons.
                            updatePlayPauseButtons(false);
                            if (null != blinkHelper) {
                                blinkHelper.start();
                            }
                            break;

                        // Preparing shows the new title and the pause button, and resets progress
                        // before the duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Update the playback buttons.
                            updatePlayPauseButtons(true);
                            if (null != blinkHelper) {
                                if (null != currentTimeView) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                    }

                    // Update the display.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev585695.app703883.broadcast.POSITION_CHANGED".equals(action)) {
                    if (null != seekBar) {
                        int position = intent.getIntExtra("com.mivorio.dev585695.app703883.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev585695.app703883.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows the no_track string. Non-empty text is replaced by an empty
                    // title while the service is stopped, unless the title already shows no_track.
                    // For example, a stopped service sending "Song" over "Old" leaves the title
                    // blank.
                    String text = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.NOW_PLAYING_TEXT");
                    if (null == text || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev585695.app703883.broadcast.TRACK_CHANGED".equals(action)) {
                    // Do nothing.
                } else if ("com.mivorio.dev585695.app703883.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.ERROR_MESSAGE");
                    if (null != text) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread to reconcile cache records with the current playback. activity must
     * be set before execute. The loops end early once the task is cancelled. The result tells
     * onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio224415 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean resumeDownloads = CachePreferences.isAutoDownloadEnabled();
                // With a service, each row is checked against the service's current item. When the
                // service is playing another playlist, an empty item stands in for the current
                // one, so no row counts as current.
                if (null != activity.audioService) {
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isCurrentMedia = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(audioUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUri);

                                // A saved item whose file is no longer available is no longer saved.
                                if (cacheItem.downloaded && !(storageAvailable && activity.hasCacheFile(audioUri))) {
                                    activity.cacheService.setSaved(audioUri, false);
                                    needsUpdate = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading again without autoplay. Records marked playing or
                                // streaming that are not the current track of the playing list are
                                // set back to stopped.
                                if (resumeDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Resume caching.
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentMedia)) {
                                    // Set the audioUri back to not playing.
                                    activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The current track's record follows the service: streaming or playing
                            // while it plays, paused while it is paused. A stopped service leaves
                            // the record unchanged.
                            if (isPlayingPlaylist && isCurrentMedia) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved-file check runs.
                    int itemCount = activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.cacheService.contains(audioUri) && activity.cacheService.getItem(audioUri).downloaded
                                    && !(storageAvailable && activity.hasCacheFile(audioUri))) {
                                activity.cacheService.setSaved(audioUri, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                needsUpdate = false;
            }
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            // Nothing is redrawn after a cancel, or when the activity has no list.
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is requested and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingPlaylist();

        if (null == playButton) playButton = findViewById(R.id.play);
        if (null != playButton) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) pauseButton = findViewById(R.id.pause);
        if (null != pauseButton) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reposts itself every second while the service is playing, and stops once it is not. After
     * onStop clears seekBar, the chain ends at its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * SHUFFLE only recolors the icon with the accent color. Any other mode restores the plain
     * shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and OFF share the same icon and differ only in color. ONE_TRACK uses its own
     * icon. In the ALL_TRACKS case the later accent filter replaces the first one, so the accent
     * color is the one shown.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty and null messages are ignored. The same Toast has its text replaced each time.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Each time setter looks its view up lazily and caches it. A missing view is skipped.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state still
     * holds the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // Runs on each BlinkTimer tick. Paused starts the timer, and the stop paths
                    // set the time visible again themselves.
                    if (null != currentTimeView) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * Created with the activity and used to post dialog changes from fetch callbacks onto the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

}
