/*
 * Plays a playlist of audio tracks in a list screen. It drives a bound AudioService through
 * intents and mirrors the service's state back into a seek bar, time labels, play/pause buttons
 * and shuffle/repeat indicators. The playlist is either built straight from resource arrays or,
 * when it is expandable, requested from Audio224391_PlaylistManager with LOAD, EXPAND and SAVE
 * intents; results come back as broadcasts and are handed over through the manager's static
 * playlist slot. Services and receivers are bound and registered in onStart and released in
 * onStop, while list position, modes and track-info state survive in preferences and the instance
 * bundle. The per-track context menu chains write-settings and storage permissions before
 * SetRingtoneService, and also offers sharing, a track-info dialog fed by background tasks, and
 * AudioCacheService download and cache actions.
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

public class Audio224391 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Null until onCreate looks it up. CacheStatusTask and several handlers check it before use,
     * but playTrackAt, setShuffleMode and onClick dereference it directly and so depend on
     * onCreate having run first.
     */
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before refreshMenuItem exists; onCreateOptionsMenu
     * starts the spinner once the item is found, and the bundle carries the flag so a recreated
     * screen keeps the pending spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and restored from the bundle on recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that Audio224391_PlaylistManager must load
     * or expand; it moves onCreate, onRestart and onStop onto the manager-based path instead of
     * building the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter or onServiceConnected start track 0 and then clear it; onCreate
     * resets it to false on every creation.
     */
    private boolean pendingAutoPlay;
    private Playlist playlist;
    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity for the parent
     * reachability test.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    private CacheManager pendingCacheOperation;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and onCreate can show it again; the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it once through AppLabel.resolve, and both share
     * actions use it for their fallback label.
     */
    int appNameRes = -1;
    /**
     * Together with pendingPermissionIndex, remembers which action (1 ringtone, 2 notification, 3
     * alarm, the context menu group numbers) and which playlist row are waiting on a permission;
     * -1 in either means nothing is pending. The permission dialogs, onRequestPermissionsResult
     * and onActivityResult reset both to -1 once a request ends.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * applyThemeColors replaces this when a toolbar theme is found or a swatch color is passed;
     * the play controls, labels and the mode indicators are tinted with it.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBindRequested marks a bindService call in flight and serviceBound a live connection;
     * onStart binds only when both are false and onStop unbinds when either is true, so each start
     * cycle binds the playback service at most once from onStart.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheServiceBound;
    private CacheStatusTask cacheStatusTask;

    /**
     * These switches gate both which entries populateContextMenu adds and whether
     * onContextItemSelected acts on them; shareIconEnabled instead controls the share action of
     * the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * Flipped on each progressBlinker tick; its value decides whether that tick shows or hides the
     * current time label.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; task
     * callbacks use it to run dialog and toast work there.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return (sParentChecker.isReachable(this, "material"));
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
     * Reads the parent activity class names from resources
     * @return array of qualified class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio224391_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView and its layout manager exist before any playlist is shown, and the bundle is
     * read before the playlist source is chosen, because the restored track-info state changes the
     * age limit used for loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio224391_activity_title);

        // The controls come from a ViewStub, so R.id.play, R.id.pause and the other control ids
        // only resolve after inflate runs below.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Click handlers
        if (playButton == null) {
            // Kept in fields so updatePlayPauseButtons can toggle the two buttons later without
            // another lookup.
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
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // Set up list control
        recyclerView = findViewById(R.id.recycler);
        // Declares that adapter changes never change the RecyclerView's own size, so the many
        // notifyDataSetChanged calls in this class do not make it re-measure itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppLabel.resolve(this);
        }

        // Handle rehydration
        boolean mightStartDetails = false;
        // Keys read here match those written in onSaveInstanceState, including the "LastBad7Html"
        // spelling; a mismatch would quietly restore null or false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means a track-info fetch was under way when the activity went
            // away; it marks this restore as one that may reopen details, which forces a zero age
            // limit for the playlist load below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                mightStartDetails = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Re-applies the restored title through setTrackTitle so statusText and the label
            // agree.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on each creation; nothing in the bundle restores it.
        pendingAutoPlay = false;

        // After activity is destroyed and recreated,
        // playlist is initialized either as expandable or
        // not expandable, unless the playlist manager is still
        // loading or expanding it.

        if (!Audio224391_PlaylistManager.isLoadingOrExpanding(this)) {
            // Recomputed from the resource arrays whenever the manager is idle, so it overrides
            // any value restored from the bundle.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio224391_track_types,
                    R.array.Audio224391_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload if we're not loading details
                long maxAge = ((showingTrackInfo || mightStartDetails) ? 0 : DateUtils.DAY_IN_MILLIS);

                loadPlaylist(maxAge);
            }
            else {
                // Build the playlist from the bundled track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder string appears in expandPlaylist and in the asset fallback
                // inside onPrepareDialog; the three must stay identical for asset paths and
                // ringtone folders to resolve the same way.
                builder.folder = "Audio224391/playlist_703883_585695_224391";
                builder = builder.fromResources(this,
                        R.array.Audio224391_track_files,
                        R.array.Audio224391_track_titles,
                        R.array.Audio224391_track_descriptions,
                        R.array.Audio224391_track_types);
                // Shuffle and repeat come from the stored preferences, so a rebuilt playlist keeps
                // the last modes chosen.
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // refreshAdapter then installs or updates the adapter and scrolls to the saved
                // list position.
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // The playlist manager is still loading or expanding the playlist;
            // its broadcast delivers the result.
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the bundle's expandable and refresh
                // flags are kept, since the manager's coming broadcast will deliver the playlist.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio224391_track_types,
                        R.array.Audio224391_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the refresh item is not in the menu yet, startRefreshSpinner only sets
            // startProgressWhenReady and onCreateOptionsMenu starts the spinner later.
            if (Audio224391_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up for future ads if configured
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the colors from the toolbar theme rather than from a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Chooses primaryColor and accentColor and tints the controls with them. With swatchColor -1
     * the primary becomes the text color for the toolbar theme's primary color, and stays
     * unchanged if no theme is found; any other value is used as is. Play, pause, previous, next,
     * the title and both time labels take the primary, while shuffle and repeat take the accent
     * whatever the current modes; updateModeIndicators tints those two by mode.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getPrimaryColor(this, theme));
            }
        }
        else {
            primaryColor = swatchColor;
        }
        // Without a toolbar theme the accent stays equal to the primary; with one it is derived
        // from the theme primary and the chosen primary.
        accentColor = primaryColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, theme), primaryColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView current = findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(primaryColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }


    /**
     * Last screen color other than -1 from onToolbarSwatchReady, used as the controls background.
     */
    private int toolbarSwatchColor;

    @Override
    protected void onToolbarSwatchReady(int screenColor, int titleColor) {
        // -1 means no swatch color, so the controls background is left alone; titleColor is still
        // passed on, where -1 again selects the theme colors.
        if (screenColor != -1) {
            toolbarSwatchColor = screenColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(titleColor);
    }

    private static String getEventKey() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each start reads the player type, binds the playback service unless a binding exists or is
     * pending, binds the cache service, registers the three receivers that onStop removed, and
     * refreshes the seek bar. The playback bind uses the START action with PLAYER_TYPE 0 and
     * BIND_AUTO_CREATE, so the service is created if it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev585695.app703883.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev585695.app703883.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a guard, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // The receivers are null after onStop, so each start registers fresh ones; the null checks
        // prevent a second registration within one start cycle.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev585695.app703883.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev585695.app703883.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev585695.app703883.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev585695.app703883.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev585695.app703883.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.mivorio.dev585695.app703883.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev585695.app703883.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        // Registered for all five manager results; PlaylistManagerReceiver acts on LOADED,
        // NOT_LOADED, EXPANDED and ERROR.
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction(
                    "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction(
                    "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction(
                    "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction(
                    "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // On a first start audioService is still null here, so this only disables the bar;
        // onServiceConnected calls updateSeekBar again once the connection arrives.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the manager; a playlist built from resources is kept
        // as is across a restart.
        if (playlistExpandable) {
            AdManager.refresh();

            // EXPANDED runs the expansion again and SAVED reloads with a one-day age limit; any
            // other status leaves the current playlist unchanged.
            PlaylistStatus status = Audio224391_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Storing the list position on every pause lets refreshAdapter scroll back to it when the
        // playlist is next shown.
        super.onPause();
        savePlaylistPosition();
        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        // Releases what onStart acquired: the expandable playlist is saved, the cache status task
        // cancelled, both services unbound, the receivers unregistered and cached views dropped so
        // the next start looks them up again.
        super.onStop();

        // Save the expandable playlist unless the playlist manager is saving or expanding
        if (playlistExpandable && !Audio224391_PlaylistManager.isSavingOrExpanding(this)) {
            // Saved on stop unless the manager is already saving or expanding this playlist.
            savePlaylist();
        }

        // Stop asynchronous tasks
        if (cacheStatusTask != null) {
            // cancel(true) may also interrupt doInBackground, which checks isCancelled between
            // playlist items.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from services
        if (serviceBound || serviceBindRequested) {
            // Unbinding, also of a still pending connection, clears both flags so the next
            // onStart binds again.
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // With audioCacheService null, the context menu cache actions fall back to starting
        // AudioCacheService with intents until the next connection.
        unbindService(cacheServiceConnection); cacheServiceBound = false; audioCacheService = null;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // A null titleText makes the next updateSeekBar reload the title from the service, and a
        // null seekBar stops progressUpdater from scheduling itself again.
        titleText = null;
        seekBar = null;

        // Stopping the spinner also clears startProgressWhenReady, so a deferred start does not
        // survive the stop.
        stopRefreshSpinner();
        // onServiceConnected starts blinking again for a paused service.
        stopBlinking();
    }

    @Override
    protected void onDestroy() {
        // The track-info task is cancelled and its item forgotten; audioService is cleared only
        // here, so the reference outlives the unbinding done in onStop.
        super.onDestroy();

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * True between a configuration-change retain and the next onPause.
     */
    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Every value written here is read back in onCreate under the same key.
        super.onSaveInstanceState(bundle);

        // Written only while a fetch is pending, so onCreate reads null otherwise and skips the
        // details path.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll view offset for our track info dialogs.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog only while it is shown; otherwise
                // the key is not written and onCreate's default of 0 applies.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. A playlist built
     * without fromResources, carrying the folder and current modes, is put into the manager's
     * static slot first; the EXPAND intent then carries the resource ids, the file name and a
     * request to save afterwards. The spinner runs until PlaylistManagerReceiver gets EXPANDED or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // Uses the application context, so the service intent does not hold this activity.
        Intent expandIntent = new Intent(
                "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio224391_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio224391/playlist_703883_585695_224391";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio224391_PlaylistManager.setPlaylist(playlist);

        // Resource ids rather than array contents are sent, so the manager reads the same arrays
        // onCreate uses.
        expandIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio224391_track_files);
        expandIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio224391_track_titles);
        expandIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio224391_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio224391_track_types);
        expandIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME",
                "Audio224391_playlist.json");
        // Because saving is requested here, the EXPANDED handler, unlike the LOADED one, does not
        // call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Installs the adapter on the first call and afterwards swaps in the current playlist, then
     * scrolls to the listIndex stored by savePlaylistPosition, 0 when none is stored. With
     * pendingAutoPlay set and the service connected, it starts track 0 if the service is stopped,
     * or paused on a playlist that does not match this one; the flag is cleared whether or not
     * playback started. A null recyclerView skips all of it.
     */
    void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio224391));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Example: if row 12 was the first fully visible row at the last pause, the list
                // reopens scrolled to row 12.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions from the adapter are ignored.
        if (position >=0) {
            playTrackAt(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Starts playback at position: the playlist's current index moves, the whole playlist goes to
     * the service with start position 0 and auto-play off, then the PLAY action is sent with
     * TRACK_INDEX. Nothing is sent when the adapter has no item there or audioService is null.
     * titleText is dropped so the next updateSeekBar reloads the title; when audioService is set
     * but serviceBound is false, the play intent is also used to bind again, otherwise the seek
     * bar is refreshed at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is looked up through the adapter, so recyclerView must already exist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null ? adapter.getItem(position) : null);
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev585695.app703883.extra.TRACK_INDEX", position);
                startService(playIntent);

                titleText = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            // The service, the local playlist and the indicator are updated together so all three
            // show the same mode.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Modes live in a named preferences file shared with getRepeatMode and getShuffleMode,
        // separate from the activity-private preferences that hold the list position; commit
        // writes synchronously before returning.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev585695.app703883.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the indicator button produces a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies shuffleMode to the local playlist and to the service's playlist, reshuffling when
     * switching to SHUFFLE. The local list is shuffled and redrawn first; the service playlist is
     * shuffled only if its order differs from the local one, or if there is no local playlist.
     * SEQUENTIAL only sets the mode field and keeps the current order. The indicator, the
     * PLAYLIST_MODE preference and the optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When both already share one order, for example after onServiceConnected
                    // adopted the service's instance, the second shuffle is skipped so the service
                    // keeps the order the list shows.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev585695.app703883.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference comes first, with OFF when the key is missing. Enum.valueOf never
        // returns null and throws IllegalArgumentException for an unknown stored name, so the
        // fallbacks below run only when getSharedPreferences yields null.
        Playlist.RepeatMode savedRepeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev585695.app703883.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            savedRepeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (savedRepeatMode == null) {
            if (playlist != null) {
                savedRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                savedRepeatMode = audioService.getRepeatMode();
            }
            else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode under PLAYLIST_MODE with SEQUENTIAL as default; the
        // fallback chain is reached only without preferences.
        Playlist.ShuffleMode savedShuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev585695.app703883.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            savedShuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (savedShuffleMode == null) {
            if (playlist != null) {
                savedShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                savedShuffleMode = audioService.getShuffleMode();
            }
            else {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedShuffleMode;
    }

    private void savePlaylistPosition() {
        // Stores the first fully visible row as listIndex, plus the playlist's player state name
        // and current index, in the activity-private preferences. NO_POSITION, -1 when no row is
        // fully visible such as on an empty list, becomes 0; nothing is saved before layoutManager
        // exists.
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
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
        // The share item becomes an always-visible icon or is removed, depending on
        // shareIconEnabled. The refresh item is kept and remembered only when a refresh action is
        // needed, and a spinner requested earlier starts now that the item exists.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument variant with this inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat entries always follow
        // the stored preferences.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int checkedItem = (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem checkedMenuItem = shuffleSubMenu.findItem(checkedItem);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int checkedItem = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        checkedItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedMenuItem = repeatSubMenu.findItem(checkedItem);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // First choice for share text: the service's now-playing text when the service is
                // prepared and the text is not the no_track string, wrapped in listening_to, with
                // a shareable item URI appended after a space. Example: text "Song" and URI U give
                // listening_to("Song") + " " + U.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem songItem = audioService.getCurrentItem();
                    if (songItem != null && songItem.hasShareableUri()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += songItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                // The last resort shares listening_to with the app label, so the text sent is
                // never empty.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabel.getLabel(this, appNameRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                eventHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                eventHandled = true;
                break;
            // The list position is stored before expanding so refreshAdapter can restore it when
            // the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;
            // Shuffle selections leave eventHandled false, so the base class also receives them;
            // repeat selections count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;
        }
        return eventHandled || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistActive() {
        // True only when the service is connected and its playlist matches this activity's; the
        // receivers, seek bar and play/pause buttons use it to ignore playback of other playlists.
        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Invalid positions leave the menu empty. The item id carries the position, which
        // onContextItemSelected reads back with getItemId, and the group id selects the action: 6
        // info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with a phone type; see isPhoneAvailable.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean eventHandled = false;
        // populateContextMenu stored the playlist position as the item id.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            // Groups 1 to 4, 6 and 11 to 19 are handled here; any other group returns the base
            // class's result directly. A handled group sets eventHandled even when its action was
            // skipped, for example because the option is disabled.
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    // Don't handle if this option is not enabled.
                    if (!ringtoneEnabled) {
                        break;
                    }
                    // From API 23 writing system settings needs a separate grant; when it is
                    // missing, the storage step is deferred until onActivityResult sees the grant.
                    // Below 23, or once granted, the storage step runs straight away.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, position);
                            break;
                        }
                    }
                    requestStoragePermission(1, position);
                    break;
                case 2: // Notification sound
                    // Don't handle if this option is not enabled.
                    if (!notificationSoundEnabled) {
                        break;
                    }
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, position);
                            break;
                        }
                    }
                    requestStoragePermission(2, position);
                    break;
                case 3: // Alarm sound
                    if (!alarmSoundEnabled) {
                        break;
                    }
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, position);
                            break;
                        }
                    }
                    requestStoragePermission(3, position);
                    break;
                case 4: // Share
                    // Don't handle if this option is not enabled.
                    if (!shareEnabled) {
                        break;
                    }

                    // Unlike the options-menu share, this uses only getNowPlayingText for the
                    // chosen track, falling back to the app label.
                    intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String shareText = getNowPlayingText(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppLabel.getLabel(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;

                case 6: // View track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Remember what item we're reporting on.
                            track.type.isLiveStream();
                            // onPrepareDialog(3) reads pendingItem to start the fetch once the
                            // progress dialog is shown; onSaveInstanceState also stores it, so a
                            // recreated screen knows a fetch was running.
                            pendingItem = track;

                            // Show progress while loading.
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable()) {
                            if (!track.type.isLiveStream()) {
                                // A connected cache service is called directly with auto-play on;
                                // otherwise a DOWNLOAD intent carries the URI and AUTOPLAY true,
                                // so the service can be started without a binding. Live streams
                                // and tracks that are not cacheable are skipped.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true);
                                } else {
                                    Intent startIntent = new Intent(
                                            "com.mivorio.dev585695.app703883.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev585695.app703883.extra.FROM_URI", track.uri);
                                    startIntent.putExtra("com.mivorio.dev585695.app703883.extra.AUTOPLAY", true);
                                    startService(startIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Same path as group 11, but with auto-play off in both the direct call and the
                // intent.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable()) {
                            if (!track.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, false);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev585695.app703883.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev585695.app703883.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.mivorio.dev585695.app703883.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                // Needs a bound cache service; there is no intent path for cancelling.
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start playback at the chosen position.
                case 14: // Play now
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // Play now
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this playlist is the service's and the chosen row
                // is its current track; other rows are ignored.
                case 16: // Pause if this is the current track
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());
                        isPlaying = isPlaying && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // Stop if this is the current track
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());
                        isPlaying = isPlaying && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // For the current track of the active playlist the service seeks to 0 and the
                // cached progress is reset; for any other row only the cached progress is reset,
                // which needs the cache service. The list redraws if either happened.
                case 18: // Restart at beginning
                    boolean serviceChanged = false;
                    boolean cacheChanged = false;
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());
                        isPlaying = isPlaying && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            serviceChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            cacheChanged = true;
                        }
                        if (serviceChanged || cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Falls back to a DELETE intent when the cache service is not bound.
                case 19: // Delete cached file
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev585695.app703883.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev585695.app703883.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            eventHandled = true;
        }
        return eventHandled || super.onContextItemSelected(item);
    }

    /*
     * Obtain necessary permissions for audio file saving
     */
    private void requestStoragePermission(final int ringtoneType, final int itemIndex) {
        // Remembers the action and row, then either asks for WRITE_EXTERNAL_STORAGE or, when it is
        // already granted, calls setAudioAs directly and clears the pending state. The request
        // code is the action number, 1 to 3, which onRequestPermissionsResult maps back. Action 3
        // becomes type 4 for setAudioAs, whose types are 1 ringtone, 2 notification sound and 4
        // alarm sound, as getTypeLabel expects.
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; request the permission
                // again once the user has accepted it.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Permission not granted
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still equals ringtoneType here
                                        // unless another request replaced it while the dialog was
                                        // open.
                                        ActivityCompat.requestPermissions(Audio224391.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);

                                        break;
                                    default:
                                        // Permission not granted
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Permission not granted
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                case 1:
                    setAudioAs(itemIndex, 1);
                    break;
                case 2:
                    setAudioAs(itemIndex, 2);
                    break;
                case 3:
                    setAudioAs(itemIndex, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    private void showPermissionDialog(String dialogText, DialogInterface.OnClickListener buttonClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; cancelling
        // the dialog without a button, as with the back key, goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(dialogText)
        .setPositiveButton(android.R.string.ok, buttonClickListener)
        .setNegativeButton(android.R.string.cancel, buttonClickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the action numbers from requestStoragePermission; a denial does
        // nothing beyond clearing the pending state. Example: code 3 granted with
        // pendingPermissionIndex 5 calls setAudioAs(5, 4).
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAudioAs(pendingPermissionIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAudioAs(pendingPermissionIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAudioAs(pendingPermissionIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones passed to the base class.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /*
     * Obtain necessary permissions for ringtone-setting
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        // Save these so that we can re-use them after user
        // has granted permission.

        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = itemIndex;

        // Always shows the explanation dialog; the caller has already checked canWriteSettings. OK
        // opens the system write-settings screen for this package with request code 50 and leaves
        // the pending action set so onActivityResult can continue; cancel or any other button
        // clears it.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Permission not granted
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch main permission settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev585695.app703883"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                // Permission not granted
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Permission not granted
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Below API 23 this always reports true.
        if (Build.VERSION.SDK_INT>=23) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Fills the track-info fields from item and metadata and opens dialog 2. It may be reached
     * from a task callback, so the work is posted to handler, while pendingItem and currentTask
     * are cleared at once so the fetch no longer counts as pending. The progress dialog is removed
     * rather than dismissed, so the next showDialog(3) builds a new one.
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastMetadata info) {
        pendingItem = null;
        currentTask = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Audio224391.this.removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // Metadata is compared by reference with ShoutcastMetadata.empty(); a null or
                    // empty result leaves only the item title and no stream section.
                    if (info == null || info == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder shoutcastBuilder = new StringBuilder();
                        // Each stream line comes from a string resource: status 0 reads offline
                        // and any other value online, followed by current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        shoutcastBuilder.append((info.status == 0)
                                ? getString(R.string.metadata_status_offline)
                                : getString(R.string.metadata_status_online));
                        shoutcastBuilder.append(lineSeparator);
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        shoutcastBuilder.append(lineSeparator);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcastBuilder.append(lineSeparator);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcastBuilder.append(lineSeparator);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view and
                    // onSaveInstanceState stores the scroll offset.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track-info texts and scroll offset are stored in the bundle so dialog 2 can be refilled
     * after recreation; pendingItem is the item whose info is being fetched, currentTask the fetch
     * running for it, and the progress dialog's cancel listener and onDestroy cancel that task.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    BackgroundTask currentTask;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Holds the last live-stream URI whose status fetch came back empty, so onPrepareDialog does
     * not fetch it again; volatile so a write made on one thread is seen by readers on others.
     */
    volatile String lastBadHtml;

    private boolean isDifferentHtml(String url) {
        // False for a null URI or one equal to lastBadHtml, so only new, non-null URIs are
        // fetched.
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // creating an object depending on id to create proper dialog.
        switch (id) {
            // Dialog ids: 2 is the track-info dialog and 3 the progress dialog shown while info
            // loads. Both are managed dialogs, so the Activity shows them again and calls
            // onPrepareDialog after a configuration change.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel stops the dialog from being
                                // refilled, or its scroll saved, once it is gone.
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
                // Use an indeterminate progress dialog for waiting
                ProgressDialog progressDialog
                        = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes the dialog, so a later
                // showDialog(3) creates and prepares a fresh one; when no task is running the
                // dialog is only cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                // no such dialog
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section is a heading, a divider line and a text view, shown only when its text is
        // non-empty; the title instead falls back to the track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackTitleText = trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitleText.setText(trackInfoTitle);
                        } else {
                            trackTitleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView;
                    View lineView;
                    TextView contentText;
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    contentText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (contentText != null) {
                            contentText.setText(trackInfoArtist);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (contentText != null)
                            contentText.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    contentText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (contentText != null) {
                            contentText.setText(trackInfoAlbum);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (contentText != null)
                            contentText.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    contentText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (contentText != null) {
                            contentText.setText(trackInfoYear);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (contentText != null)
                            contentText.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (contentText != null) {
                            contentText.setText(trackInfoShoutcast);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (contentText != null)
                            contentText.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    contentText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (contentText != null) {
                            contentText.setText(trackInfoDescription);
                            contentText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // ScrollView clamps scrollTo to the content height, so scrolling
                                // earlier could stop short.
                                scrollView.post(new Runnable() {
                                    // Should scroll to previous Y position when activity is recreated
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (contentText != null)
                            contentText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Preparing dialog 3 is what starts the info fetch, so each time the progress dialog
            // is prepared a task for pendingItem is launched.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get their status from ShoutcastStatusTask; a URI that last returned
                // nothing goes straight to the info dialog with empty metadata.
                if (item.type.isLiveStream()) {
                    // Live stream: fetch its metadata unless the last attempt for this URL failed
                    if (isDifferentHtml(item.uri)) {
                        pendingItem = item;
                        BackgroundTask.Callback callback = new BackgroundTask.Callback() {
                            @Override
                            public void onComplete(Object result) {
                                ShoutcastMetadata metadata = (ShoutcastMetadata) result;
                                if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                                    // Recording the URI here makes the next request for the same
                                    // stream skip the fetch.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };

                        ShoutcastStatusTask task = new ShoutcastStatusTask(callback);
                        currentTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;

                    BackgroundTask.Callback callback = new BackgroundTask.Callback() {
                        @Override
                        public void onComplete(Object result) {
                            // For non-live items the callback clears the task state itself and
                            // posts the dialog work to handler; an empty result shows a failure
                            // toast naming the track instead of the dialog.
                            final ShoutcastMetadata metadata = (ShoutcastMetadata) result;

                            currentTask = null;
                            Audio224391.this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(3);
                                        if (metadata != ShoutcastMetadata.empty()) {
                                            showTrackInfo(item, metadata);
                                        }
                                        else {
                                            Toast
                                                    .makeText(Audio224391.this,
                                                            getString(
                                                                    R.string.error_failed_to_get_track_info,
                                                                    item.title),
                                                            Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Assets are read through a file descriptor opened here; other items hand
                    // their URI to MetadataFetchTask.
                    if (item.isAsset()) {
                        AssetFetchTask task = new AssetFetchTask(callback);
                        currentTask = task;
                        try {
                            String itemUrl = item.uri;
                            // Before a reloaded playlist arrives (after a rotation), the
                            // folder is the one this screen's playlists are built with.
                            String source = playlist != null ? playlist.folder : "Audio224391/playlist_703883_585695_224391";
                            // Example: folder "F" and item URI "a.mp3" open "F/a.mp3"; a null or
                            // empty folder opens "a.mp3".
                            String fileName = (source == null || "".equals(source)
                                    ? itemUrl : source + "/" + itemUrl);
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);

                        } catch (IOException e) {
                            // When the asset cannot be opened the task never runs, so the pending
                            // state is cleared here and the progress dialog is replaced by a
                            // failure toast.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast
                                                .makeText(Audio224391.this,
                                                        getString(
                                                                R.string.error_failed_to_get_track_info,
                                                                item.title),
                                                        Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        currentTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // Safety check
                if (handler != null) {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed after the current prepare pass.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 50) {
            // The result code is not used; the write-settings permission is checked again instead.
            // On success the saved action continues with the storage step; otherwise it is
            // dropped.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having a phone; only PHONE_TYPE_NONE
        // counts as no phone.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAudioAs(int index, int type) {
        // Hands the track at index to SetRingtoneService with its folder and type, after checking
        // that external storage is mounted, that a playlist exists and the index is valid, that
        // the track is not a live stream and, for a ringtone (type 1), that the device has a
        // phone. Each failed check shows its own toast; types 2 and 4 skip the phone check.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (isPhoneAvailable() || type != 1) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev585695.app703883.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev585695.app703883.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev585695.app703883.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are accepted, the values setAudioAs receives from the permission paths;
     * anything else throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String typeLabel;

        switch (type) {
            case 1:
                typeLabel = getString(R.string.ringtone);
                break;
            case 2:
                typeLabel = getString(R.string.notification_sound);
                break;
            case 4:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Builds the share text. For example title "Song", album "A", artist "B" and year "Y" give
     * "Song (A, B, Y)"; with only a year, "Song (Y)". A web URL is appended after a space, and an
     * empty title falls back to the URL. A non-empty result is wrapped in R.string.listening_to;
     * with neither title nor URL it is empty, so the caller shares the app title instead.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                title = trackTitle;
                String albumName = item.album;
                String artistName = item.artist;
                String releaseYear = item.year;
                boolean haveAlbum = (albumName != null && albumName.length() > 0);
                boolean haveArtist = (artistName != null && artistName.length() > 0);
                boolean haveYear = (releaseYear != null && releaseYear.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += albumName;
                        if (haveArtist) {
                            title += ", " + artistName;
                        }
                        if (haveYear) {
                            title += ", " + releaseYear;
                        }
                    } else if (haveArtist) {
                        title += artistName;
                        if (haveYear) {
                            title += ", " + releaseYear;
                        }
                    } else if (haveYear) {
                        title += releaseYear;
                    }
                    title += ")";
                }
                // The URI is appended only when the track has a title; a track without a title
                // shares the bare URI instead.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            } else {
                // Fall back to the track's URL
                trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this activity's playlist; otherwise
        // play shows, so exactly one of the two is visible when both exist.
        boolean playingThisPlaylist = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any other mode restore the shuffle icon with the accent tint; SHUFFLE
        // keeps the current icon and switches to the primary tint.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF and unknown modes use the plain repeat icon in the accent color; ONE_TRACK uses
            // the repeat-one icon in the primary color.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // setColorFilter replaces any earlier filter, so the primaryColor filter on
                    // the next line is the one that stays.
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        // Both indicators follow the stored preferences, not the service.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid mode toggles update its text instead of queuing new
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int identifier = view.getId();
            // Play hands this playlist to the service and starts its current index, or 0 without a
            // playlist; unlike playTrackAt it leaves auto-play as it is and does not bind. Pause
            // and stop only send their actions to the service.
            if (identifier == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev585695.app703883.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev585695.app703883.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (identifier == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (identifier == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (identifier == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list redraws, without
                // starting playback.
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (identifier == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (identifier == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (identifier == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                }
            }
        }
    }

    /**
     * Shows refresh progress on the refresh item, or defers it until the item exists
     * */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            // onCreateOptionsMenu reads this flag once refreshMenuItem exists, and
            // onSaveInstanceState carries it over recreation.
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops refresh progress on the refresh item
     * */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Cleared even without a menu item, so a deferred start is cancelled as well.
        startProgressWhenReady = false;
    }

    private ServiceConnection playlistServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the binder, marks the binding live and refreshes the seek
            // bar, blinking the time if playback is paused. It then reconciles playlists: a
            // non-empty service playlist that matches this one replaces the local playlist, so
            // both share one object; an empty or missing service playlist receives the local one;
            // a non-empty one that does not match is left alone. Pending auto-play and the mode
            // indicators follow.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Hand our playlist to the service, or adopt the service's
            // playlist if it matches ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Adopting the service's instance means index changes made by the service show up
                // in the adapter without copying.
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
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Handled here as well as in refreshAdapter, because the connection may arrive
                // after the playlist.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Restore repeat & shuffle indicators
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service until the
            // next connection or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Every new connection points the cache service at this screen's cache file,
            // Audio224391_cache.dat.
            audioCacheService.switchCache("Audio224391_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The disconnected cache service is dropped with the connection.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; startBlinking runs it
     * while playback is paused and stopBlinking leaves the label visible. The tick interval is
     * BlinkTimer's.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service and posts itself again on the seek
     * bar every second while the service plays; the chain ends once playback stops or seekBar is
     * null. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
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

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopBlinking() {
        if (progressBlinker != null) {
            progressBlinker.stop();
            if (currentTimeText != null) {
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used on Stopped to put the bar and label back to zero; it looks the bar up again if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the seek bar from the service. The bar is enabled only while this playlist is
     * active. Once the service is prepared, max becomes the duration, the title is reloaded if
     * titleText was cleared, progress and both time labels are set with -1 shown as "0:00", and
     * progressUpdater is scheduled while playing; an unprepared service gets progress 0. The drag
     * listener and the play/pause buttons are updated only in the active case.
     */
    private void updateSeekBar() {
        // Looked up on every call, since onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int maxProgress = audioService.getDuration();
                    seekBar.setMax(maxProgress);
                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentProgress = audioService.getCurrentPosition();
                    if (currentProgress != -1) {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime(TimeFormatter.format(currentProgress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Seek the service when the user drags the bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count; the service seeks only while this playlist is
                        // still active, but the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // audioService is non-null here because this branch required it.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts on service broadcasts only while isPlaylistActive, so playback of another playlist
     * leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.mivorio.dev585695.app703883.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev585695.app703883.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or names an unknown state.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                    switch (state) {
                        // Preparing shows the new title and the pause button with progress at
                        // zero; Stopped resets the bar, shows play and blanks the title unless it
                        // already reads no_track; Playing rebuilds the seek bar; Paused shows play
                        // and starts blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                    }

                    // Update adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the list so the rows can reflect the new state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev585695.app703883.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev585695.app703883.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev585695.app703883.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.mivorio.dev585695.app703883.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no_track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        // While stopped, keep a status other than "no track" from being
                        // replaced by new now-playing text.
                        boolean isStopped = (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped);
                        if (isStopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.mivorio.dev585695.app703883.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev585695.app703883.broadcast.ERROR".equals(action)) {
                    // Because of the two-part condition only ERROR reaches this branch;
                    // TRACK_CHANGED is received but changes nothing here.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev585695.app703883.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev585695.app703883.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: true when the service is connected and
                // either has no playlist or plays one matching the old local playlist.
                boolean isActive = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // For LOADED the manager's playlist gets the stored modes, is synced with the
                // service, shown and saved back; if the old playlist was active the service also
                // gets it with start position 0, and then the seek bar and blinking are brought up
                // to date.
                Playlist loadedPlaylist = Audio224391_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Save the playlist!
                    savePlaylist();
                    // savePlaylist writes the loaded playlist back through the manager under the
                    // same file name.
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // EXPANDED repeats the LOADED steps except saving, seek bar and blinking, and
                // stops the spinner even when no playlist arrived.
                boolean isActive = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio224391_PlaylistManager.getPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; valueOf throws on an unknown status
                // name.
                String status = intent.getStringExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The time labels are looked up lazily and then cached.
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded first, so the text is kept for the bundle even when the view is missing.
        statusText = title;
        if (titleText == null) {
            titleText = findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Asks the manager to read Audio224391_playlist.json with the given age limit;
     * PlaylistManagerReceiver gets LOADED or NOT_LOADED in answer.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.action.LOAD", null, this,
                Audio224391_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME",
                "Audio224391_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * The playlist goes through the manager's static slot before the SAVE intent is sent, under
     * the same file name used for loading and expanding.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.action.SAVE", null,
                this, Audio224391_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", "Audio224391_playlist.json");
        Audio224391_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Prepares newPlaylist to replace the service's playlist. If the service's playlist differs
     * from the local playlist field and does not match newPlaylist, nothing is handed over.
     * Otherwise the service's current track is carried over: its index is kept if it still points
     * at the service's current item, else the item is searched in newPlaylist by item and then by
     * URI, and a valid result becomes the current index. The service state is copied and the new
     * playlist handed over with start position 0.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 still holding the current item makes 3 the current
                    // index of the new list if valid; with index -1 and the item found by URI at
                    // 5, index 5 is used; with no current item nothing is set.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copied whenever the service has a playlist, even when no index was carried over.
                newPlaylist.playerState = audioService.getState();
            }
            // Without a service playlist the new one is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFileSaved(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Background pass that brings the cache service's per-track records in line with playback and
     * the files on disk. The activity field must be set before execute, since both callbacks read
     * it without a null check. The pass returns whether any record changed, and onPostExecute then
     * redraws the list unless cancelled.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio224391 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per run, so preference changes during a pass apply from the next one.
                boolean keepSavedFiles = CachePreferences.isCacheEnabled();
                boolean processQueue = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean servicePlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Compared with AudioItem.empty() when the service plays another playlist; the
                    // status writes below also require servicePlaylistPlaying.
                    AudioItem serviceTrackPlaying = (servicePlaylistPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int itemCount = activity.playlist.size();
                    listChanged = false;
                    // Stops early when cancelled, returning whatever changes were made so far.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(serviceTrackPlaying);
                            if (activity.audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // Unmark saved items whose file is gone
                                if (cacheItem.downloaded && !(keepSavedFiles && activity.isCachedFileSaved(itemUri))) {
                                    // Example: with keepSavedFiles false every downloaded record
                                    // is unmarked even if its file still exists; with it true only
                                    // records whose file is gone are unmarked.
                                    activity.audioCacheService.setSaved(itemUri, false);
                                    listChanged = true;
                                }

                                CacheItem.CacheState rawState = cacheItem.state;
                                // With auto-download on, a queued track that is cacheable and not
                                // live is downloaded; a record left PLAYING or STREAMING for a
                                // track that is no longer current becomes STOPPED.
                                if (processQueue && rawState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((rawState == CacheItem.CacheState.PLAYING
                                        || rawState == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylistPlaying || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // The current track's record is then set from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; each write marks the
                            // list as changed.
                            if (servicePlaylistPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Audio service not connected: only check saved files
                    int itemCount = activity.playlist.size();
                    listChanged = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.contains(itemUri)
                                    && activity.audioCacheService.getItem(itemUri).downloaded
                                    && !(keepSavedFiles && activity.isCachedFileSaved(itemUri))) {
                                activity.audioCacheService.setSaved(itemUri, false);
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                listChanged = false;
            }

            return new Boolean(listChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;

            // A cancelled task or an unchanged list skips the redraw.
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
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
}
