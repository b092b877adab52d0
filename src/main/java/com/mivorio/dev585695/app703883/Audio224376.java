/*
 * Shows a playlist of audio tracks built from resource arrays and controls playback through a
 * bound AudioService. Playlist loading, expanding and saving runs in Audio224376_PlaylistManager,
 * which reports back through broadcasts that PlaylistManagerReceiver handles. Playback state,
 * position and errors arrive through AudioServiceReceiver. onStart binds the player and cache
 * services and registers the three receivers, and onStop undoes each of these. Shuffle and repeat
 * modes live in shared preferences and are pushed to both the local playlist and the service's
 * playlist. The playlist field is the state that nearly every handler reads, and after
 * onServiceConnected it can be the same object the service plays.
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
import android.graphics.Color;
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
import android.support.annotation.ColorInt;
import android.support.v4.app.ActivityCompat;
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

import com.mivorio.dev585695.app703883.AudioService.PlaybackState;
import com.mivorio.dev585695.app703883.CacheItem.CacheState;
import com.mivorio.dev585695.app703883.Playlist.AdvanceReason;
import com.mivorio.dev585695.app703883.Playlist.RepeatMode;
import com.mivorio.dev585695.app703883.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the tracks, drives the player service and offers per-track context actions:
 * details, share, and setting a track as ringtone, notification or alarm sound. It is its own
 * click, item-click and context-menu listener, so the buttons and the PlaylistAdapter call back
 * into this instance.
 */
public class Audio224376 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/** The minimum amount of time, in milliseconds, that the default playlist
	 *  can exist before it is considered stale and needs to be refreshed. */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/** The predefined playlist name for this activity. */
	private static final String PLAYLIST_NAME = "Audio224376/playlist_703883_585695_224376";
	
	/** The playlist and cache file name prefix. */
	private static final String FILENAME_PREFIX = "Audio224376";
	
	private static boolean sEnabled = true;
	
	/**
	 * One checker shared by all instances of this activity; isParentReachable asks it with the key
	 * "material".
	 */
	private static ParentChecker sParentChecker = new ParentChecker();
	
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. The
	 * runtime-permission requests use codes 1 to 3, which arrive in a different callback.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Set only by onToolbarSwatchReady when the swatch is not white, and then painted as the music
	 * controls' background.
	 */
	private int toolbarColor;

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, passing this activity and the key "material".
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
	 * The possible parent classes come from the resource array activity_000_classes, not from
	 * code.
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
		return getString(R.string.Audio224376_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls must be inflated before the buttons are looked up, the
        // RecyclerView must exist before any playlist is shown, and saved state must be read
        // before deciding whether to ask the playlist manager for a load. The playlist comes
        // either from the manager, asynchronously, or is built right away from resource arrays.
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio224376_activity_title);
        
        // Inflate the music controls from their stub; hide the stub if nothing was inflated.
        View controls = findViewById(R.id.music_controls);
        if (controls != null) {
        	// The view found under music_controls must be a ViewStub. Inflating it replaces the
        	// stub in the hierarchy. Passing NO_ID to setInflatedId lets the inflated root keep
        	// the id from its own layout, which onToolbarSwatchReady later looks up.
        	final ViewStub stub = (ViewStub) controls;
        	stub.setLayoutResource(R.layout.music_controls);
        	stub.setInflatedId(View.NO_ID);
        	View inflated = stub.inflate();
        	if (inflated == null) {
        		controls.setVisibility(View.GONE);
        	}
        }
        // The button fields start out null in each new instance. The null checks let
        // updatePlayPauseButtons and this method share the same lazy lookup.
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
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, because setHasFixedSize dereferences it with no
        // check. playTrack, the receivers and several menu handlers also use it unchecked.
        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
                
		// -1 means not resolved yet. The resolved resource feeds AppLabel.getLabel when share text
		// falls back to the app name.
		if (appNameRes == -1) {
			appNameRes = AppLabel.resolve(this);
		}
        
        // True when a details fetch was in progress or the details dialog was open. In that case
        // the manager is asked for the playlist with a maximum age of zero instead of one day.
        boolean hasDetails = false;
        if (savedInstanceState != null) {
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        // These keys must match those written in onSaveInstanceState. "LastBad7Html" in
	        // particular is spelled the same in both places.
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
	        hasDetails = pendingItem != null || showingTrackInfo;
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// setTitleText shows the text and also stores it back into statusText, so the later
			// comparisons against the no-track string see the restored value.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			// Carries a pending spinner request across recreation. onCreateOptionsMenu starts the
			// spinner once the refresh item exists.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        autoPlayPending = false;
        // When the manager is already loading or expanding, for example after a rotation, no new
        // request is sent. The result broadcast still reaches the receiver that onStart registers.
        if (!Audio224376_PlaylistManager.isLoadingOrExpanding(this)) {
	        // Expandability is decided from the track type and file arrays. Only expandable
	        // playlists go through the manager and show the refresh action.
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio224376_track_types, R.array.Audio224376_track_files);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
		        long maxAgeMilliseconds = PLAYLIST_MAX_AGE_MILLISECS;
		        if (showingTrackInfo || hasDetails) {
		        	maxAgeMilliseconds = 0;
		        }
	    		// The answer comes back as PLAYLIST_LOADED. PLAYLIST_NOT_LOADED makes the receiver
	    		// call expandPlaylist, which chains the load into an expansion.
	    		loadPlaylist(maxAgeMilliseconds);
	        } else {
	        	// For a non-expandable playlist, the tracks come straight from the four resource
	        	// arrays. The modes and owner are set on the builder that fromResources returns,
	        	// and the view is filled right away with no broadcast involved.
	        	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	        	builder.folder = PLAYLIST_NAME;
	        	Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio224376_track_files, R.array.Audio224376_track_titles, R.array.Audio224376_track_descriptions, R.array.Audio224376_track_types);
	        	trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
	        	trackBuilder.shuffleMode = getShuffleMode();
	        	trackBuilder.repeatMode = getRepeatMode();
	        	trackBuilder.ownerClassName = getClass().getName();
        	    playlist = trackBuilder.build();
        	    updatePlaylistView();
	        }
        } else {
        	// Without saved state the flags have no restored value, so they are recomputed. With
        	// saved state, the values read from the bundle above are kept.
        	if (savedInstanceState == null) {
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio224376_track_types, R.array.Audio224376_track_files);
        	}
        	// The spinner resumes only for an expansion in progress. A plain load shows none.
        	if (Audio224376_PlaylistManager.isExpanding(this)) {
            	startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
                
        // Banner code
        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, contentAdLayout);
        
        // Get the rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Color.WHITE makes applyToolbarColors take its colors from the toolbar theme.
        // onToolbarSwatchReady can repaint later with a real swatch.
        applyToolbarColors(Color.WHITE);
    }
    
    /** Colors the music controls; Color.WHITE means the colors come from the toolbar theme. */
    private void applyToolbarColors(@ColorInt int toolbarSwatchColor) {
		// highlightColor is the theme's text color on its primary color when the argument is
		// white, and otherwise the argument itself. If the theme attribute resolves to 0,
		// highlightColor keeps its previous value. accentColor starts equal to highlight and is
		// replaced by ThemeUtils.getAccentColor(primary, highlight) when the theme exists. Shuffle
		// and repeat take the accent color, and all other controls take the highlight color.
		if (toolbarSwatchColor == Color.WHITE) {
	    	int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	    	if (theme != 0) {
	    		highlightColor = ThemeUtils.getTextColor(ThemeUtils.getPrimaryColor(this, theme));
	    	}
		} else {
			highlightColor = toolbarSwatchColor;
		}
		accentColor = highlightColor;
    	int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    	if (theme != 0) {
    		int themeColor = ThemeUtils.getPrimaryColor(this, theme);
    		accentColor = ThemeUtils.getAccentColor(themeColor, highlightColor);
    	}
        ImageView play = findViewById(R.id.play);
        if (play != null) {
        	play.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN); 
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
        	pause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN); 
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
        	title.setTextColor(highlightColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
        	currentTime.setTextColor(highlightColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
        	prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN); 
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
        	next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN); 
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
        	shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); 
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
        	repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); 
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
        	totalTime.setTextColor(highlightColor);
        }
    }
    
    /**
     * A white swatch counts as no swatch, so the controls' background is left unchanged. The text
     * color is still applied, and if it is white too, applyToolbarColors falls back to the theme
     * colors.
     */
    @Override
    protected void onToolbarSwatchReady(@ColorInt int swatchColor, @ColorInt int textColor) {
    	if (swatchColor != Color.WHITE) {
		    toolbarColor = swatchColor;
			final LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
    	}
    	applyToolbarColors(textColor);
    }
    
    /**
     * Returns "audio_event", since the literal is lowercased before the suffix is added.
     */
    private static String getEventName() {
    	return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * The player service is bound at most once per start/stop cycle, the cache service is bound on
     * every start, and each receiver is registered only while its field is null. onStop releases
     * each of these, so the pairs stay balanced. refreshPlaybackUi runs last, but it only enables
     * the seek bar once the service has connected.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested guards the gap between bindService and onServiceConnected, so a second
        // bind is not issued. onStop clears both flags.
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
        	Intent intent = new Intent("com.mivorio.dev585695.app703883.audio.action.START", null, this, AudioService.class);
   		 	// The bind intent carries the START action and player type 0, whatever playerType was
   		 	// just read from preferences.
   		 	intent.putExtra("com.mivorio.dev585695.app703883.extra.PLAYER_TYPE", 0);
        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheConnection switches the service to this screen's cache file once it connects.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    	if (audioReceiver == null) {
    		// Playback broadcasts from AudioService. AudioServiceReceiver ignores them unless the
    		// service is playing this activity's playlist.
    		IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app703883.broadcast.STATE_CHANGED");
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
    		// Results of SetRingtoneService, which setAsSound starts.
    		IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app703883.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.mivorio.dev585695.app703883.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null) {
    	    	registerReceiver(ringtoneReceiver, filter);
    		}
    	}
    	if (playlistReceiver == null) {
    		// The five manager results. LOADED, NOT_LOADED, EXPANDED and the ERROR_EXPANDING
    		// status drive the playlist flow.
    		IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app703883.Audio224376.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.mivorio.dev585695.app703883.Audio224376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.mivorio.dev585695.app703883.Audio224376.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.mivorio.dev585695.app703883.Audio224376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.mivorio.dev585695.app703883.Audio224376.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new PlaylistManagerReceiver();
    		if (playlistReceiver != null) {
    	    	registerReceiver(playlistReceiver, filter);
    		}
    	}
        // Uses whatever service reference is present. On a first start that is still null, and
        // onServiceConnected calls this again.
        refreshPlaybackUi();
    }

    /**
     * While the activity was stopped the manager may have finished. An EXPANDED status repeats the
     * expansion so this instance receives the result, and SAVED reloads with the one-day age.
     * Other statuses, and non-expandable playlists, do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
		if (playlistExpandable) {
		    AdManager.refresh();
			final PlaylistStatus status = Audio224376_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
    
    /**
     * Saves the list scroll position and the playlist's player state and index to activity-private
     * preferences before the screen can be killed. retainingInstance is set again by
     * onRetainCustomNonConfigurationInstance when a configuration change keeps the instance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
        
    /**
     * Saving is skipped while the manager is already saving or expanding, since an expansion
     * started by expandPlaylist asks for its own save. The view fields cleared below are looked up
     * again on the next start.
     */
    @Override
    protected void onStop() {
    	super.onStop();
		if (playlistExpandable && !Audio224376_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
    	if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
		// Unbinds a made or a still pending connection. Resetting bindRequested lets onStart bind
		// again.
		if (serviceBound || bindRequested) {
        	// unbindService needs a bind that was made or is still pending. Both flags are reset
        	// so the next onStart binds afresh.
        	unbindService(playerConnection);
        	serviceBound = false;
        	bindRequested = false;
        }
        // Paired with the unconditional bind in onStart. cacheService is cleared because
        // onServiceConnected on the next start provides a new reference.
        unbindService(cacheConnection); cacheBound = false; cacheService = null;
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
    	// With titleView null, refreshPlaybackUi takes the title from the service again after the
    	// restart.
    	titleView = null;
    	seekBar = null;
    	stopRefreshAnimation();
    	// onServiceConnected starts blinking again for a paused service.
    	if (blinkTimer != null) {
    		// Stopping the blink leaves the elapsed-time text visible, not in the hidden half of a
    		// blink.
    		blinkTimer.stop();
    		if (currentTimeView != null) {
    			currentTimeView.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    @Override
    protected void onDestroy() {
    	// Cancels any running details fetch so its callback doesn't post dialog work to a
    	// destroyed activity. audioService is dropped, since onStop already unbound it.
    	super.onDestroy();
    	if (pendingTask != null) {
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}
    	pendingItem = null;
    	audioService = null;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks that the instance is being carried across a configuration change; onPause resets
    	// the flag.
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for broadcasts sent by SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The action strings must match those registered in onStart.
        	final String action = intent.getAction();
        	if ("com.mivorio.dev585695.app703883.SetRingtoneService.RINGTONE_SET".equals(action)) {
        	} else if ("com.mivorio.dev585695.app703883.SetRingtoneService.ERROR".equals(action)) {
        	}
        }
    }
    
    /**
     * Receiver for broadcasts sent by Audio224376_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The action strings must match those registered in onStart. A new action must be
        	// added to both places.
        	final String action = intent.getAction();
        	if ("com.mivorio.dev585695.app703883.Audio224376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Decided before playlist is replaced. The service gets the new list only if it
	        	// had none, or was playing a list matching the old local one, so a service busy
	        	// with another screen's playlist is left alone.
	        	boolean updateService = false;
	        	if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
	        		updateService = true;
	        	}
	        	// The modes stored in preferences override whatever the loaded playlist carried,
	        	// so the toggles stay as the user last set them.
	        	final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio224376_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
		            playlist = loadedPlaylist;
		            playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = shuffleMode;
		            // syncPlaylist gives the service the new list while keeping its current track
		            // and state. When updateService is set, the list is then handed over once more
		            // with startPosition reset.
		            syncPlaylist(playlist);
		            updatePlaylistView();
		            updateShuffleIcon(getShuffleMode());
		            updateRepeatIcon(getRepeatMode());
		            // Writes the freshly loaded list back through the manager, which refreshes the
		            // saved copy.
		            savePlaylist();
		            if (updateService) {
		            	audioService.setPlaylist(playlist);
		            	audioService.startPosition = 0;
		            }
		            refreshPlaybackUi();
		            // A service paused on this list needs the elapsed-time blink, which onStop had
		            // stopped.
		            if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
			        	if (blinkTimer != null) blinkTimer.start();
		            }
				}
        	} else if ("com.mivorio.dev585695.app703883.Audio224376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// No usable saved playlist, so it is rebuilt from the resource arrays; the
        		// EXPANDED broadcast finishes the flow.
        		expandPlaylist();
        	} else if ("com.mivorio.dev585695.app703883.Audio224376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	// Same handling as LOADED except for the save, because expandPlaylist already
	        	// asked the manager to save after expanding. The spinner stops even when no
	        	// playlist came back.
	        	boolean updateService = false;
	        	if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
	        		updateService = true;
	        	}
	        	final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio224376_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
		            playlist = loadedPlaylist;
		            playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = shuffleMode;
		            syncPlaylist(playlist);
		            updatePlaylistView();
		            updateShuffleIcon(getShuffleMode());
		            updateRepeatIcon(getRepeatMode());
		            if (updateService) {
		            	audioService.setPlaylist(playlist);
		            	audioService.startPosition = 0;
		            }
				}
        		stopRefreshAnimation();
        	} else if ("com.mivorio.dev585695.app703883.Audio224376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	} else if ("com.mivorio.dev585695.app703883.Audio224376.PlaylistManager.broadcast.ERROR".equals(action)) {
        		// The status extra must be a PlaylistStatus constant name, since valueOf throws
        		// IllegalArgumentException for any other string. Only ERROR_EXPANDING has an
        		// effect: it stops the spinner.
        		final String statusText = intent.getStringExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.STATUS");
        		if (statusText != null) {
            		final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
        	        switch (status) {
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

    private void expandPlaylist() {
		// The intent uses the application context, which outlives this activity while the manager
		// works. The manager receives an empty playlist with this screen's folder, modes and owner
		// through its static slot, plus the four array resource ids to fill it from.
		// SAVE_AFTER_EXPANDING makes it persist the result, and the spinner runs until EXPANDED or
		// ERROR_EXPANDING arrives.
		Intent intent = new Intent("com.mivorio.dev585695.app703883.Audio224376.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio224376_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = PLAYLIST_NAME;
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio224376_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILES_RES_ID", R.array.Audio224376_track_files);
		intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio224376_track_titles);
		intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio224376_track_descriptions);
		intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio224376_track_types);
		intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", FILENAME_PREFIX + "_playlist.json");
		intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	startRefreshAnimation();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate. The dialog's scroll offset is taken
        // only while the details dialog is open and its view exists, and otherwise the last stored
        // trackInfoScrollY is not written.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
	        View scrollview = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollview != null) {
	        	trackInfoScrollY = scrollview.getScrollY();
	        	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All saved state is read in onCreate, because the playlist decision there depends on it.
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /** Hands the given playlist to the service, keeping the service's current track and state. */
    private void syncPlaylist(Playlist serviceList) {
		// When the service already holds a list that is neither equal to the local playlist nor
		// matching serviceList, the method returns and hands nothing over. Otherwise it finds the
		// service's current track in serviceList: first the service list's own index when that
		// entry is the service's current item, then a search by item, then by URI. For example,
		// with index 3 holding the playing item, serviceList is set to 3. If the item is elsewhere
		// and is found at 5, it is set to 5. If both searches fail, trackNumber stays -1 and
		// setCurrentIndex runs only if isValidIndex accepts it.
		if (audioService != null && serviceList != null) {
			Playlist playlistToPlay = audioService.getPlaylist();
			if (playlistToPlay != null) {
				Playlist.validate();
				if (!playlistToPlay.isEqualTo(playlist)) {
					if (!playlistToPlay.matches(serviceList)) {
						return;
					}
					int trackNumber = playlistToPlay.getCurrentIndex();
					if (trackNumber == -1 || !AudioItem.areSame(playlistToPlay.getItem(trackNumber), audioService.getCurrentItem())) {
						trackNumber = -1;
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							trackNumber = serviceList.indexOf(track);
							if (trackNumber == -1) {
								trackNumber = serviceList.indexOfUri(track.uri);
							}
						}
					}
					if (serviceList.isValidIndex(trackNumber)) {
						serviceList.setCurrentIndex(trackNumber);
					}
				}
				// The player state is copied even when the lists are equal, so the saved list
				// reflects the service.
				serviceList.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist at all, so it starts with serviceList
			// as it is.
			audioService.setPlaylist(serviceList);
			audioService.startPosition = 0;
		}
    }
    
    /** Updates the playlist view on the screen. */
    void updatePlaylistView() {
    	// The first call creates the adapter with this activity as both item-click and
    	// context-menu listener, and later calls only swap in the current playlist. The list then
    	// scrolls to the "listIndex" that savePlaylistPosition stored, 0 if none.
    	if (recyclerView != null) {
        	if (recyclerView.getAdapter() == null) {
        		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio224376));
        	} else {
	        	final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        	if (adapter != null) {
	        		adapter.setPlaylist(playlist);
	        	}
        	}
	    	SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    	if (settings != null) {
	    		int firstItemIndex = settings.getInt("listIndex", 0);
	    		if (layoutManager != null) {
	    			layoutManager.scrollToPosition(firstItemIndex);
	    		}
	    	}
	        // && binds tighter than ||, so track 0 plays when the service is stopped, or when it
	        // is paused on a different playlist. The pending flag is cleared either way once the
	        // service is present.
	        if (autoPlayPending && playlist != null && audioService != null) {
		        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
		        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
		        	playTrack(0);
		        }
	            autoPlayPending = false;
	        }
	    }
    }
    
	/** Plays the clicked track. */
	@Override
	public final void onTrackSelected(int index) {
		// A negative index, such as RecyclerView.NO_POSITION, is ignored.
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	    
    /**
     * True while the details dialog is open. It is saved in the bundle and cleared by the dialog's
     * OK and cancel handlers.
     */
    boolean showingTrackInfo;
	/**
	 * Vertical scroll of the details dialog. It is saved on rotation, reset to 0 for each new
	 * fetch, and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
    /**
     * Texts shown by the details dialog. setTrackInfo fills them and onPrepareDialog hides each
     * section whose text is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Content view of the details dialog, created in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;
    
	/**
	 * Track whose details are being fetched. It is saved in the bundle, so showing the progress
	 * dialog after recreation starts the fetch again.
	 */
	AudioItem pendingItem;
    /**
     * The running details fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    BackgroundTask pendingTask;
    /**
     * URI of the last stream whose status came back null or empty. hasNewTrackInfo uses it to skip
     * asking that stream again.
     */
    volatile String lastBadHtml;
    
    /** Convenience method to set the current track information. */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		// For a stream with metadata, the title gets two line separators and the current song
		// title appended when one exists, and the status block is five lines. Those lines are
		// online or offline (status nonzero means online), current and unique listeners, peak,
		// maximum, and bitrate. Without metadata the status block is empty so that section is
		// hidden. Artist, album and year are always emptied, and the description comes from the
		// item.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			// Shoutcast streams
			final String eol = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
				+ eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
				+ eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
				+ eol + getString(R.string.metadata_max_listeners, metadata.maxListeners)
				+ eol + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			// Items without stream metadata
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
    }
    
    private boolean hasCacheFile(String audioUri) {
    	// True only when the cache service is bound, the URI is non-empty and the file at the
    	// service's path for that URI exists.
    	if (cacheService != null && audioUri != null && audioUri.length() > 0) {
            File file = new File(cacheService.getPath(audioUri));
            if (file.exists()) {
            	return true;
            }
        }
    	return false;
    }
    	
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		// The pending fields are cleared at once, before the posted dialog work runs. handler was
		// created on the main thread, so the posted code runs there even when a background
		// callback calls this method.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					// The progress dialog is removed rather than dismissed, so the next
					// showDialog(IDD_PROGRESS) creates it afresh. The new details start scrolled
					// to the top.
					removeDialog(IDD_PROGRESS);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(IDD_TRACK_INFO);
					hasNewTrackInfo(item.uri);
				}
			});
		}
    }
    
    private boolean hasNewTrackInfo(final String path) { 
		// True for a non-null path that differs from the last failed stream. For example, after
		// stream "a" failed, asking for "a" again gives false until another stream fails.
		return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Managed-dialog ids used by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int IDD_PROGRESS = 3;
    static final int IDD_TRACK_INFO = 2;
    
    /**
     * The managed-dialog system calls this once per id and reuses the dialog until removeDialog,
     * calling onPrepareDialog before each showing. The details view is kept in trackInfoView so
     * that method can fill it.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch (id) {
	        case IDD_TRACK_INFO:
	             trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	             dialog = new android.support.v7.app.AlertDialog.Builder(this)
		             .setTitle(R.string.audio_context_menu_track_info)
		             .setView(trackInfoView)
		             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                 @Override
	                 public void onClick(DialogInterface dialog, int whichButton) {
	                	 // Clearing the flag on OK and on cancel keeps the dialog from being shown
	                	 // again after the next rotation.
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
	        case IDD_PROGRESS:
	            ProgressDialog progress = new ProgressDialog(this);
	            progress.setMessage(getString(R.string.getting_track_info));
	            progress.setIndeterminate(true);
	            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            	 @Override
					 public void onCancel(DialogInterface dialog) {

	                	 // Cancelling only acts while a fetch is running. Removing the dialog
	                	 // makes a later request build a new one.
	                	 if (pendingTask != null) {
	                		 pendingTask.cancel(true);
	                		 pendingTask = null;
	                		 pendingItem = null;
	                		 removeDialog(IDD_PROGRESS);
	                	 }
	                 }
		         });
	            dialog = progress;
	            break;
	        default:
	        	dialog = super.onCreateDialog(id);
	    }
	    return dialog;
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    // Also runs when the system shows managed dialogs again after recreation, so the progress
	    // case restarts the fetch for a saved pendingItem.
	    super.onPrepareDialog(id, dialog);
	    
	    switch (id) {
	        case IDD_TRACK_INFO:
	        	// Each section below follows the same rule: heading, divider and text are visible
	        	// with the text set when the value is non-empty, and all three are GONE otherwise.
	        	// An empty title shows the no-title string instead.
	        	if (showingTrackInfo) {
		        	if (trackInfoView != null) {
		        		TextView titleText = trackInfoView.findViewById(R.id.title_text);
		        		if (titleText != null) {
		        			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		        				titleText.setText(trackInfoTitle);
		        			} else {
		        				titleText.setText(getString(R.string.track_has_no_title));
		        			}
		        		}
		        		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		        		View artistLine     = trackInfoView.findViewById(R.id.artist_line);
		        		TextView artistText = trackInfoView.findViewById(R.id.artist_text);
		        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        			if (artistHeading != null) {
		        				artistHeading.setVisibility(View.VISIBLE);
		        			}
		        			if (artistLine != null) {
		        				artistLine.setVisibility(View.VISIBLE);
		        			}
		        			if (artistText != null) {
		        				artistText.setText(trackInfoArtist);
		        				artistText.setVisibility(View.VISIBLE);
		        			}
		        		} else {
		        			if (artistHeading != null) {
		        				artistHeading.setVisibility(View.GONE);
		        			}
		        			if (artistLine != null) {
		        				artistLine.setVisibility(View.GONE);
		        			}
		        			if (artistText != null) {
		        				artistText.setVisibility(View.GONE);
		        			}
		        		}
		        		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		        		View albumLine     = trackInfoView.findViewById(R.id.album_line);
		        		TextView albumText = trackInfoView.findViewById(R.id.album_text);
		        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        			if (albumHeading != null) {
		        				albumHeading.setVisibility(View.VISIBLE);
		        			}
		        			if (albumLine != null) {
		        				albumLine.setVisibility(View.VISIBLE);
		        			}
		        			if (albumText != null) {
		        				albumText.setText(trackInfoAlbum);
		        				albumText.setVisibility(View.VISIBLE);
		        			}
		        		} else {
		        			if (albumHeading != null) {
		        				albumHeading.setVisibility(View.GONE);
		        			}
		        			if (albumLine != null) {
		        				albumLine.setVisibility(View.GONE);
		        			}
		        			if (albumText != null) {
		        				albumText.setVisibility(View.GONE);
		        			}
		        		}
		        		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		        		View yearLine     = trackInfoView.findViewById(R.id.year_line);
		        		TextView yearText = trackInfoView.findViewById(R.id.year_text);
		        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        			if (yearHeading != null) {
		        				yearHeading.setVisibility(View.VISIBLE);
		        			}
		        			if (yearLine != null) {
		        				yearLine.setVisibility(View.VISIBLE);
		        			}
		        			if (yearText != null) {
		        				yearText.setText(trackInfoYear);
		        				yearText.setVisibility(View.VISIBLE);
		        			}
		        		} else {
		        			if (yearHeading != null) {
		        				yearHeading.setVisibility(View.GONE);
		        			}
		        			if (yearLine != null) {
		        				yearLine.setVisibility(View.GONE);
		        			}
		        			if (yearText != null) {
		        				yearText.setVisibility(View.GONE);
		        			}
		        		}
		        		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        		View shoutcastLine     = trackInfoView.findViewById(R.id.shoutcast_line);
		        		TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
		        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        			if (shoutcastHeading != null) {
		        				shoutcastHeading.setVisibility(View.VISIBLE);
		        			}
		        			if (shoutcastLine != null) {
		        				shoutcastLine.setVisibility(View.VISIBLE);
		        			}
		        			if (shoutcastText != null) {
		        				shoutcastText.setText(trackInfoShoutcast);
		        				shoutcastText.setVisibility(View.VISIBLE);
		        			}
		        		} else {
		        			if (shoutcastHeading != null) {
		        				shoutcastHeading.setVisibility(View.GONE);
		        			}
		        			if (shoutcastLine != null) {
		        				shoutcastLine.setVisibility(View.GONE);
		        			}
		        			if (shoutcastText != null) {
		        				shoutcastText.setVisibility(View.GONE);
		        			}
		        		}
		        		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		        		View descriptionLine     = trackInfoView.findViewById(R.id.description_line);
		        		TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
		        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        			if (descriptionHeading != null) {
		        				descriptionHeading.setVisibility(View.VISIBLE);
		        			}
		        			if (descriptionLine != null) {
		        				descriptionLine.setVisibility(View.VISIBLE);
		        			}
		        			if (descriptionText != null) {
		        				descriptionText.setText(trackInfoDescription);
		        				descriptionText.setVisibility(View.VISIBLE);
		        		        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
		        				if (scrollView != null) {
		        					// Posted, because the scroll position can only be applied
		        					// after the new text has been laid out. The offset is restored
		        					// only when a description is shown.
		        					scrollView.post(new Runnable() {
		        				        @Override
		        				        public void run() {
		        				            scrollView.scrollTo(0, trackInfoScrollY);
		        				        }
		        				    });
		        				}
		        			}
		        		} else {
		        			if (descriptionHeading != null) {
		        				descriptionHeading.setVisibility(View.GONE);
		        			}
		        			if (descriptionLine != null) {
		        				descriptionLine.setVisibility(View.GONE);
		        			}
		        			if (descriptionText != null) {
		        				descriptionText.setVisibility(View.GONE);
		        			}
		        		}
		        	}
	        	}
	        	break;
	        case IDD_PROGRESS:
	        	// The fetch is started here, each time the progress dialog is shown. Live streams
	        	// query their status unless the same URI failed last time. Other tracks go through
	        	// an asset or remote fetch whose result is ignored: the callback shows the item's
	        	// own fields.
	        	if (pendingItem != null) {
		        	final AudioItem item = pendingItem;
		        	if (item.type.isLiveStream()) {
		        		if (hasNewTrackInfo(item.uri)) {
			        		pendingItem = item;
			        		ShoutcastStatusTask metadataTask = new ShoutcastStatusTask(new BackgroundTask.Callback() {
			        			@Override
			        			public void onComplete(Object result) {
			        				// A stream that gave no status is not fetched again.
			        				if (result == null || result == ShoutcastMetadata.empty()) {
			        					// Records the failure, so the next request for this stream
			        					// skips the query and shows the details right away.
			        					lastBadHtml = item.uri;
			        				}
			        				showTrackInfo(item, (ShoutcastMetadata) result);
			        			}
			        		});
			        		pendingTask = metadataTask;
		        			metadataTask.execute(new String[] { item.uri });
		        		} else {
		        			showTrackInfo(item, ShoutcastMetadata.empty());
		        		}
		        	} else {
		        		// Fetch the track details from the asset or the URI
		        		pendingItem = item;
		        		BackgroundTask.Callback detailsCallback = new BackgroundTask.Callback() {
		        			@Override
		        			public void onComplete(Object result) {
		        				showTrackInfo(item, ShoutcastMetadata.empty());
		        			}
		        		};
		                if (item.isAsset()) { 
		                	AssetFetchTask assetTask = new AssetFetchTask(detailsCallback);
			        		pendingTask = assetTask;
				        	try {
								String baseUri = item.uri;
								// Before a reloaded playlist arrives (after a rotation), the folder
								// is the one this screen's playlists are built with.
								String folder = playlist != null ? playlist.folder : PLAYLIST_NAME;
								String uri = baseUri;
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + baseUri;
								}
					            AssetFileDescriptor afd = getAssets().openFd(uri);
							    assetTask.execute(new AssetFileDescriptor[] { afd });
				        	} catch (IOException e) {
								e.printStackTrace();
								// If the asset can't be opened, the pending state is cleared and
								// the details are still shown, without a fetch.
								pendingTask = null;
			    	    		pendingItem = null;
			            		if (handler != null) {
			            			handler.post(new Runnable() {
			            				@Override	public void run() {
			            					showTrackInfo(item, ShoutcastMetadata.empty());
			            				}
			            			});
			            		}
							}
		        		}
		        		else {
		        			MetadataFetchTask remoteTask = new MetadataFetchTask(detailsCallback);
		        			pendingTask = remoteTask;
				    		remoteTask.execute(new String[] { item.uri });
		        		}
		        	}
	        	} else {
	        		// With no pending item there is nothing to fetch. The removal is posted so
	        		// that it runs after the dialog system finishes showing the dialog.
	        		if (handler != null) {
	        			handler.post(new Runnable() {
	        				@Override	public void run() {
	        					removeDialog(IDD_PROGRESS);
	        				}
	        			});
	        		}
	        	}
	        	break;
	    }
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Returning from the system write-settings screen: if the permission is now granted, the
	    // saved request continues to the storage-permission step, and otherwise it is dropped.
	    // Super is called for every request code.
	    switch (requestCode) {
	    case REQUEST_WRITE_SETTINGS:
	        if (canWriteSettings()) {
	        	if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
	        		requestStoragePermission(pendingRequestCode, pendingTrackIndex);
	        	}
	        } else {
	    		pendingRequestCode = -1;
	    		pendingTrackIndex = -1;
	        }
	        break;
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean isPhoneCapable() {
		// Only a device that reports PHONE_TYPE_NONE counts as not phone capable. A missing
		// TelephonyManager counts as capable.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}
	
	/** Instruct the {@link SetRingtoneService} to set the sound. */
	private final void setAsSound(int trackIndex, int type) {
		// Checks run in this order: external storage mounted, a playlist present, a valid index,
		// not a live stream, and for ringtones a phone-capable device. Each failure shows a toast.
		// Only when all pass is SetRingtoneService started with the item, the folder and the
		// RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
		    	if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
		            	Intent intent = new Intent(this, SetRingtoneService.class);
		            	intent.putExtra("com.mivorio.dev585695.app703883.SetRingtoneService.AUDIO_ITEM", item);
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
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getSoundTypeName(int type) {
		// Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and throws
		// IllegalArgumentException for anything else. Its callers pass only these three.
		String soundType = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			soundType = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundType = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundType = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundType;
	}
    
    private String getListeningToText(final AudioItem item) {
    	// With a title, artist, album and year that are present are joined in parentheses. For
    	// example, title T with artist A and year Y gives "T (A, Y)", and with only album B it
    	// gives "T (B)". A shareable URI is then appended after a space. Without a title, the URI
    	// alone is used, or nothing at all.
    	String trackTitle = "";
    	if (item != null) {
       		trackTitle = item.title;
       		if (trackTitle != null && trackTitle.length() > 0) {
       			final String artist = item.artist;
       			final String album = item.album;
       			final String year = item.year;
       			boolean hasArtist = artist != null && artist.length() > 0;
       			boolean hasAlbum = album != null && album.length() > 0;
       			boolean hasYear = year != null && year.length() > 0;
       			if (hasArtist || hasAlbum || hasYear) {
       				trackTitle += " (";
       				if (hasArtist) {
       					trackTitle += artist;
       					if (hasAlbum) {
           					trackTitle += ", " + album;
       					}
       					if (hasYear) {
           					trackTitle += ", " + year;
       					}
       				} else if (hasAlbum) {
   						trackTitle += album;
       					if (hasYear) {
           					trackTitle += ", " + year;
       					}
       				} else if (hasYear) {
       					trackTitle += year;
       				}
       				trackTitle += ")";
       			}
       			if (item.hasShareableUri()) {
       				if (trackTitle.length() > 0) {
       					trackTitle += " ";
       				}
       				trackTitle += item.uri;
       			}
       		} else {
        		final String url = item.uri;
        		if (url != null && url.length() > 0) {
           			trackTitle = item.uri;
        		} else {
        			trackTitle = ""; 
        		}
    		}
    	}
    	// Wrapped in listening_to unless trackTitle is empty; then the caller uses the app title.
    	return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar with its icon when enabled, and removed otherwise. The
        // refresh item is kept only when the playlist can be refreshed. Its reference lets
        // startRefreshAnimation and stopRefreshAnimation swap its action view, and a spinner
        // requested before the menu existed starts here.
        MenuInflater inflater = getMenuInflater();
       	inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
        	final MenuItem share = menu.findItem(R.id.share);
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
    	    	startRefreshAnimation();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The checked radio items come from the preferences, not from the playlist. Any repeat
    	// mode beyond the three listed checks "off".
    	final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    	if (shuffle != null) {
    		final SubMenu shuffleMode = shuffle.getSubMenu();
    		if (shuffleMode != null) {
    			final MenuItem item = shuffleMode.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off  : R.id.shuffle_mode_on);
    			if (item != null) {
    				item.setChecked(true);
    			}
    		}
    	}
    	final MenuItem repeat = menu.findItem(R.id.repeat_mode);
    	if (repeat != null) {
       		final SubMenu repeatMode = repeat.getSubMenu();
        	if (repeatMode != null) {
        		final RepeatMode mode = getRepeatMode();
        		int resId;
        		switch (mode) {
	       		case OFF:
	       			resId = R.id.repeat_mode_off;
	       			break;
	       		case ONE_TRACK:
	       			resId = R.id.repeat_mode_single;
	       			break;
	       		case ALL_TRACKS:
	       			resId = R.id.repeat_mode_all;
	       			break;
	       		default:
	       			resId = R.id.repeat_mode_off;
	       			break;
        		}
        		final MenuItem item = repeatMode.findItem(resId);
        		if (item != null) {
        			item.setChecked(true);
        		}
        	}
    	}
	    return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Items this method does not mark handled also go to the superclass.
    	boolean handled = false;
        switch (item.getItemId()) {
	        // Share text prefers the prepared service's now-playing text, unless it is the
	        // no-track string, with the current item's shareable URI appended. Without a prepared
	        // service it uses the local playlist's current item. If all of these are empty it
	        // reads "listening to" plus the app label.
	        case R.id.share:
	       	 	String trackTitle = "";
	       	 	if (audioService != null && audioService.isPrepared()) {
	       	 		String nowPlayingText = audioService.getNowPlayingText();
	       	 		if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
	       	 			trackTitle = getString(R.string.listening_to, nowPlayingText);
	       	 		}
	       			AudioItem trackItem = audioService.getCurrentItem();
	       	     	if (trackItem != null && trackItem.hasShareableUri()) {
	       	     		if (trackTitle.length() > 0) {
	       	     			trackTitle += " ";
	       	     		}
	       	     		trackTitle += trackItem.uri;
	        		}
	       	 	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	       	 		trackTitle = getListeningToText(playlist.getCurrentItem());
	       	 	}
	       	 	if (trackTitle.length() == 0) {
	       	 		trackTitle = getString(R.string.listening_to, AppLabel.getLabel(this, appNameRes));
				}
	       	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	       	    shareIntent.setType("text/plain");
	       	    shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);         
	       	    startActivity(shareIntent);
	       	 	handled = true;
	            break;
	        case R.id.stop:
	        	if (audioService != null) {
					// The service is stopped through an intent carrying its own stop action,
					// addressed to its own class.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        	}
	            handled = true;
	            break;
	        case R.id.refresh:
	        {
	        	// The scroll position is saved first, so the rebuilt list scrolls back to it in
	        	// updatePlaylistView.
	        	savePlaylistPosition();
	        	expandPlaylist();
	    		getEventName();
	    		getActivityTitleForAnalytics();
	            handled = true;
	        	break;
	        }
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(ShuffleMode.SHUFFLE, null);
	        	break;
	        case R.id.shuffle_mode_off:
	        	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
	        	break;
	        case R.id.repeat_mode_off:
	        	// Repeat changes count as handled only when there is a local playlist, although
	        	// setRepeatMode also updates the service and preferences.
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.OFF, null);
	        		handled = true;
	        	}
	        	break;
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ONE_TRACK, null);
	        		handled = true;
	        	}
	        	break;
	        case R.id.repeat_mode_all:
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
	        		handled = true;
	        	}
	        	break;
	        case R.id.goto_current_track:
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	handled = true;
	        	break;
	    }
	    return handled || super.onOptionsItemSelected(item);
    }
    
    /** Whether the service is using this activity's playlist. */
    private boolean isPlaylistPlaying() {
    	// True whenever the service's playlist matches the local one, whether it is playing,
    	// paused or stopped.
    	return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
    	// Each entry's item id is the track position and its group id is the action.
    	// onContextItemSelected reads both back. Details appear only for a non-null track, and the
    	// ringtone entry only on phone-capable devices.
    	if (playlist != null && playlist.isValidIndex(position)) {
	    	final AudioItem track = playlist.getItem(position);
	    	if (track != null) {
	    		menu.setHeaderTitle(track.title);
	    		menu.add(MENU_GROUP_ID_SHOW_DETAILS, position, Menu.NONE, R.string.audio_context_menu_track_info);
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	    	if (ringtoneMenuEnabled && isPhoneCapable()) {
	    		menu.add(MENU_GROUP_ID_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
	    	}
	    	if (notificationMenuEnabled) {
	    		menu.add(MENU_GROUP_ID_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
	    	}
	    	if (alarmMenuEnabled) {
	    		menu.add(MENU_GROUP_ID_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
	    	}
	    	if (shareMenuEnabled) {
	    		menu.add(MENU_GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
	    	}
	    }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The item id carries the track position, and -1 goes to the superclass. Any listed group
    	// returns true even when its guards did nothing, while an unlisted group returns the
    	// superclass result directly.
    	boolean handled = false;
		final int index = item.getItemId();
    	if (index != -1) {
	    	switch (item.getGroupId()) {
		    	case MENU_GROUP_ID_SHARE:
		    		if (shareMenuEnabled) {
			    		Intent shareIntent = null;
			    		if (playlist != null) {
			    			final AudioItem track =  playlist.getItem(index);
			    	    	if (track != null) {
				       	     		String listeningToText = getListeningToText(track);
				       	        	if (listeningToText.length() == 0) {
				       	        		listeningToText = getString(R.string.listening_to, AppLabel.getLabel(this, appNameRes));
				       	        	}
				       	     		shareIntent = new Intent(Intent.ACTION_SEND);
				       	     		shareIntent.setType("text/plain");
				       	     		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);         
			    	     	} else {
			    	    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    	     	}
			    		} else {
			        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    		}
			       	    if (shareIntent != null) {
			       	    	startActivity(shareIntent);
			       	    }
		    		}
		            break;
		    	case MENU_GROUP_ID_SHOW_DETAILS:
		    		// Setting pendingItem and then showing the progress dialog starts the fetch in
		    		// onPrepareDialog.
		    		if (playlist != null) {
		    			final AudioItem trackItem =  playlist.getItem(index);
		    			if (trackItem != null) {
			    			trackItem.type.isLiveStream();
					    	pendingItem = trackItem;
							showDialog(IDD_PROGRESS);
		    			}
		    		}
		            break;
		    	case MENU_GROUP_ID_DOWNLOAD_AUDIO: {
		        	// Downloads go to the bound cache service when there is one, and otherwise to
		        	// an intent for AudioCacheService. Live streams and tracks that can't be
		        	// cached are skipped. This group asks for autoplay, and the queue group below
		        	// does not.
		        	if (playlist != null) {
		    			final AudioItem track =  playlist.getItem(index);
		    			if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
		        			if (cacheService != null) {
				        		cacheService.download(track.uri, false, true);
		        			} else {
				            	Intent intent = new Intent("com.mivorio.dev585695.app703883.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				            	intent.putExtra("com.mivorio.dev585695.app703883.extra.FROM_URI", track.uri);
				            	intent.putExtra("com.mivorio.dev585695.app703883.extra.AUTOPLAY", true);
				            	startService(intent);
		        			}
				    		getEventName();
				    		getActivityTitleForAnalytics();
		    			}
		    		}
		    		break;
		    	}
		    	case MENU_GROUP_ID_QUEUE_DOWNLOAD_AUDIO: {
		        	if (playlist != null) {
		    			final AudioItem track =  playlist.getItem(index);
		    			if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
		        			if (cacheService != null) {
			        			cacheService.download(track.uri, false, false);
		        			} else {
				            	Intent intent = new Intent("com.mivorio.dev585695.app703883.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				            	intent.putExtra("com.mivorio.dev585695.app703883.extra.FROM_URI", track.uri);
				            	intent.putExtra("com.mivorio.dev585695.app703883.extra.AUTOPLAY", false);
				            	startService(intent);
		        			}
		    			}
		    		}
		    		break;
		    	}
		    	case MENU_GROUP_ID_QUEUE_REMOVE_AUDIO: {
		        	if (playlist != null && cacheService != null) {
		    			final AudioItem track =  playlist.getItem(index);
		    			if (track != null) {
		    				cacheService.cancelDownload(track.uri);
		    			}
		    		}
		    		break;
		    	}
		    	case MENU_GROUP_ID_PLAY: {
		        	playTrack(index);
		    		getEventName();
		    		getActivityTitleForAnalytics();
		            break;
		    	}
		    	case MENU_GROUP_ID_QUEUE_TRACK: {
		        	playTrack(index);
		    		getEventName();
		    		getActivityTitleForAnalytics();
		            break;
		    	}
		    	case MENU_GROUP_ID_PAUSE_TRACK: {
		    		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
		    			audioService.startPosition = 0;
		    			audioService.setAutoPlay(false);
				    	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		    		}
		            break;
		    	}
		    	case MENU_GROUP_ID_STOP_TRACK: {
		    		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
		    			audioService.startPosition = 0;
		    			audioService.setAutoPlay(false);
				    	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		    		}
		            break;
		    	}
		    	case MENU_GROUP_ID_RESET_TRACK: {
		    		// For the track the service is on, playback also seeks to 0. For any other
		    		// track only the cached progress is reset, which needs the cache service. The
		    		// list is refreshed only if something was reset.
		    		if (audioService != null && playlist != null) {
		    			boolean updated = false;
			    		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
		    				audioService.startPosition = 0;
			    			audioService.setAutoPlay(false);
		    				audioService.seekTo(0);
		    				if (cacheService != null) {
		    					cacheService.setProgress(playlist.getUri(index), 0);
		    				}
		    				updated = true;
		    			} else if (cacheService != null) {
		    				cacheService.setProgress(playlist.getUri(index), 0);
		    				updated = true;
		    			}
		    			if (updated) {
		    	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	        	if (adapter != null) {
		    	        		adapter.notifyDataSetChanged();
		    	        	}
		    			}
		    		}
		    		break;
		    	}
		    	case MENU_GROUP_ID_DELETE_AUDIO: {
		        	if (playlist != null) {
		    			final AudioItem track =  playlist.getItem(index);
		    			if (track != null) {
		        			if (cacheService != null) {
		        				cacheService.deleteCache(track.uri);
		        			} else {
				            	Intent intent = new Intent("com.mivorio.dev585695.app703883.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				            	intent.putExtra("com.mivorio.dev585695.app703883.extra.FROM_URI", track.uri);
				            	startService(intent);
		        			}
		    			}
		    		}
		    		break;
		    	}
		    	// Setting a sound takes two steps: first the system write-settings permission if
		    	// it is missing, then the storage permission. The request code and track index
		    	// travel between the steps in the pending fields.
		    	case MENU_GROUP_ID_SET_RINGTONE:
		    		if (ringtoneMenuEnabled) {
		    			if (canWriteSettings()) {
		            		requestStoragePermission(REQUEST_CODE_SET_RINGTONE, index);
		    			} else {
		    				requestWriteSettings(REQUEST_CODE_SET_RINGTONE, index);
		    			}
		            }
		    		break;
		    	case MENU_GROUP_ID_SET_NOTIFICATION:
		    		if (notificationMenuEnabled) {
		    			if (canWriteSettings()) {
		            		requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION, index);
		    			} else {
		    				requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION, index);
		    			}
		            }
		    		break;
		    	case MENU_GROUP_ID_SET_ALARM:
		    		if (alarmMenuEnabled) {
		    			if (canWriteSettings()) {
		            		requestStoragePermission(REQUEST_CODE_SET_ALARM, index);
		    			} else {
		    				requestWriteSettings(REQUEST_CODE_SET_ALARM, index);
		    			}
		            }
		    		break;
		    	default:
		    		return super.onContextItemSelected(item);
	    	}
	    	handled = true;
    	} else {
            handled = super.onContextItemSelected(item); 
    	}
    	
    	return handled;
    }
    
    private void requestStoragePermission(int requestCode, int trackIndex) {
		// Stored first, since every later callback reads them. If storage permission is already
		// granted, the sound is set at once and the pending fields are cleared. Otherwise the
		// answer arrives in onRequestPermissionsResult under the same request code.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses pendingRequestCode as it is when the user confirms,
									// which is the code stored above.
									ActivityCompat.requestPermissions(
                                            Audio224376.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
		    switch (requestCode) {
		        case REQUEST_CODE_SET_RINGTONE:
		    		setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
		    		break;
		        case REQUEST_CODE_SET_NOTIFICATION:
		    		setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
		    		break;
		        case REQUEST_CODE_SET_ALARM:
		    		setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
		    		break;
		    }
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
    }
    
    private void showConfirmDialog(String message, 
    		DialogInterface.OnClickListener okListener,
    		DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, and it tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or a touch outside goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }
    	
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		// The track index comes from pendingTrackIndex stored before the request. The pending
		// fields are cleared after any code, including those passed to the superclass, and a
		// denied permission simply drops the request.
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_SET_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

    private void requestWriteSettings(int requestCode, int trackIndex) {
		// Kept so onActivityResult can resume the same request after the settings screen returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the write-settings page for this package, with the result
							// delivered under REQUEST_WRITE_SETTINGS.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev585695.app703883"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, 
                new DialogInterface.OnCancelListener() {
	                @Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
    }
    
    private boolean canWriteSettings() {
    	// Before API 23 (M) this returns true, because the permission is granted at install. From
    	// M on it asks Settings.System.canWrite.
    	boolean canWriteSettings = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		canWriteSettings = Settings.System.canWrite(this);
    	}
    	return canWriteSettings;
    }
    
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// The mode goes to the service, the local playlist, the icon and the REPEAT_MODE
		// preference. commit writes synchronously, so getRepeatMode sees the new value at once. A
		// toast shows only for a non-empty message.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev585695.app703883.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		// Only SHUFFLE reorders anything. Switching to SEQUENTIAL changes only the mode. The
		// service's list is shuffled again only when its order differs from the local one, so a
		// list already in that order is not shuffled a second time.
		if (playlist != null) {
		    playlist.shuffleMode = shuffleMode;
		    if (shuffleMode == ShuffleMode.SHUFFLE) {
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
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev585695.app703883.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
    	// valueOf never returns null and throws for an unknown stored name, so the fallbacks below
    	// run only when getSharedPreferences returns null. The default stored value is OFF.
    	final SharedPreferences settings = getSharedPreferences("com.mivorio.dev585695.app703883.AudioActivity", MODE_PRIVATE);
    	if (settings != null) {
    		repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    	}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
    	// Same rule as getRepeatMode, read from the "PLAYLIST_MODE" key with SEQUENTIAL as the
    	// default.
    	final SharedPreferences settings = getSharedPreferences("com.mivorio.dev585695.app703883.AudioActivity", MODE_PRIVATE);
    	if (settings != null) {
    		shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    	}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/** Saves the list position and the playlist's playback state. */
	private void savePlaylistPosition() {
		// Nothing is saved before the layout manager exists. NO_POSITION, which is -1 when no item
		// is fully visible, is stored as 0. Preferences from getPreferences are private to this
		// activity class.
		if (layoutManager != null) {
	        int firstViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (firstViewIndex == RecyclerView.NO_POSITION) {
	        	firstViewIndex = 0;
	        }
	    	SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    	if (settings != null) {
		        SharedPreferences.Editor editor = settings.edit();
		        if (editor != null) {
			        editor.putInt("listIndex", firstViewIndex);
		            if (playlist != null) {
					    editor.putString("playerState", playlist.playerState.name());
					    editor.putInt("currentTrack", playlist.getCurrentIndex());
				    }
			        editor.commit();
		        }
	        }
        }
    }
    
    /** Starts playing the track at the given index.
     * @param index The item number of the track to play. */
	private void playTrack(int index) {
        // The local cursor moves even if nothing plays. Playing needs a non-null adapter item at
        // that index and a service reference. The service gets the local list, starts at 0 with
        // autoplay off, and receives a PLAY intent with TRACK_INDEX. serviceBound is false after
        // onServiceDisconnected while audioService keeps its reference, so the same intent is then
        // used to bind again.
        if (playlist != null) {
        	playlist.setCurrentIndex(index);
        }
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem track = null;
    	if (adapter != null) {
        	track = adapter.getItem(index);
		}
    	if (track != null && audioService != null) {
       		audioService.setPlaylist(playlist);
        	audioService.startPosition = 0;
            audioService.setAutoPlay(false);
        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	intent.putExtra("com.mivorio.dev585695.app703883.extra.TRACK_INDEX", index);
		    startService(intent);
		    // Cleared so refreshPlaybackUi takes the new title from the service.
		    titleView = null;
    	    if (!serviceBound) {
    	    	bindRequested = true;
    	    	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
            	refreshPlaybackUi();
            }
        }
    }
    
    private class BlinkRunnable implements Runnable {
        /**
         * Each run flips the elapsed-time view between visible and invisible. Because blinkVisible
         * starts false, the first run after the blink starts hides it.
         */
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
    }
    
    /** Brings the cache states of the playlist's items in line with the player. */
    final class CacheRefreshTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
    		boolean changed = false;
        	if (owner.playlist != null && owner.cacheService != null) {
            	boolean cacheEnabled = CachePreferences.isCacheEnabled();
            	boolean startQueued = CachePreferences.isAutoDownloadEnabled();
       			if (owner.audioService != null) {
       				boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
           	   		// playingTrack is read only when the lists match. isCurrentItem is always used
           	   		// together with samePlaylist, so its value doesn't matter for a different
           	   		// playlist.
           	   		AudioItem playingTrack = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
       	    		final int count = owner.playlist.size();
       	    		for (int i = 0; i < count && !isCancelled(); i++) {
       	           		AudioItem item = owner.playlist.getItem(i);
       	           		if (item != null) {
	       	           		String audioUri = item.uri;
	       	           		boolean isCurrentItem = item.isSameTrack(playingTrack);
	    	           		if (owner.cacheService.contains(audioUri)) {
	    			           	CacheItem cacheItem = owner.cacheService.getItem(audioUri);
	    			           	// An entry marked downloaded loses that mark when caching is off
	    			           	// or its file is missing.
	    			           	if (cacheItem.downloaded && !(cacheEnabled && owner.hasCacheFile(audioUri))) {
	    			           		owner.cacheService.setSaved(audioUri, false);
	    		           			changed = true;
	    			           	}
	    			           	CacheState cacheState = cacheItem.state;
	    			           	if (startQueued && cacheState == CacheState.QUEUED) {
	    			           		if (item.isCacheable() && !item.type.isLiveStream()) {
	        			           		owner.cacheService.download(item.uri, false, false);
	    			           		}
	    		           		} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
	    			           		owner.cacheService.setStatus(audioUri, CacheState.STOPPED);
	    		           			changed = true;
	    			           	}
	    	            	}
	    		    		// The current track's mark follows the service: STREAMING or PLAYING
	    		    		// while playing, PAUSED while paused, and unchanged otherwise.
	    		    		if (samePlaylist && isCurrentItem) {
	    			        	if (owner.audioService.isPlaying()) {
	    			        		if (owner.audioService.isStreaming()) {
	    						        owner.cacheService.setStatus(audioUri, CacheState.STREAMING);
	    		           				changed = true;
	    			        		} else {
	    						        owner.cacheService.setStatus(audioUri, CacheState.PLAYING);
	    		           				changed = true;
	    			        		}
	    			        	} else if (owner.audioService.isPaused()) {
	    						    owner.cacheService.setStatus(audioUri, CacheState.PAUSED);
	    		           			changed = true;
	    			        	}
	    		    		}
       	           		}
   			    	}
       			} else {
       	    		// Without a service only the downloaded marks are checked.
       	    		final int count = owner.playlist.size();
       	    		for (int i = 0; i < count && !isCancelled(); i++) {
       	           		AudioItem item = owner.playlist.getItem(i);
       	           		if (item != null) {
	       	           		String audioUri = item.uri;
	    	           		if (owner.cacheService.contains(audioUri)) {
	    			           	CacheItem cacheItem = owner.cacheService.getItem(audioUri);
	    			           	if (cacheItem.downloaded && !(cacheEnabled && owner.hasCacheFile(audioUri))) {
	    			           		owner.cacheService.setSaved(audioUri, false);
	    		           			changed = true;
	    			           	}
	    	            	}
       	           		}
   			    	}
       			}
        	}
        	return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
        	Boolean changedList = (Boolean)result;
            // The list is redrawn only when a mark changed and the task was not cancelled.
            if (!isCancelled() && changedList && owner.recyclerView != null) {
        	    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        	    if (adapter != null) {
        	        adapter.notifyDataSetChanged();
        	    }
            }
        }
        
		@Override
		protected final void onCancelled() {

		}
        
        Audio224376 owner;
    }
    
    private void startRefreshAnimation() {
		// Before the menu exists there is no item to animate, so the flag asks onCreateOptionsMenu
		// to start the spinner later. The flag is also saved across recreation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    		startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
    }
    
    void stopRefreshAnimation() {
    	// Clearing the flag stops a later onCreateOptionsMenu from restarting a spinner that has
    	// already ended.
    	if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    	}
    	startProgressWhenReady = false;
    }
    
    @Override
    public void onClick(View view) {
    	// Play hands the local list to the service and starts at its current index, or 0 without a
    	// list. Prev and next go to the service only when it holds this list, and otherwise they
    	// just move the local cursor and redraw the list. Shuffle toggles, and repeat cycles OFF,
    	// ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
    	if (view != null) {
    		final int id = view.getId();
    		if (id == R.id.play) {
    			if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.startPosition = 0;
    				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				intent.putExtra("com.mivorio.dev585695.app703883.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    				intent.putExtra("com.mivorio.dev585695.app703883.extra.PLAYER_TYPE", 0);
    				startService(intent);
    				getEventName();
    				getActivityTitleForAnalytics();
    			}
    		} else if (id == R.id.pause) {
    			if (audioService != null) {
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
    		} else if (id == R.id.stop) {
    			if (audioService != null) {
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    			}
    		} else if (id == R.id.prev) {
    			if (isPlaylistPlaying()) {
    				startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
    			} else if (playlist != null) {
    				playlist.previous();
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		} else if (id == R.id.next) {
    			if (isPlaylistPlaying()) {
    				startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
    			} else if (playlist != null) {
    				playlist.next(AdvanceReason.MANUAL);
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		} else if (id == R.id.indicator_shuffle) {
    			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
    				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			} else {
    				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
    		} else if (id == R.id.indicator_repeat) {
    			final RepeatMode mode = getRepeatMode();
    			switch (mode) {
    				case OFF:
    					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    					break;
    				case ONE_TRACK:
    					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    					break;
    				case ALL_TRACKS:
    					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
    					break;
    				default:
    					break;
    			}
    		}
    	}
    }
    
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Every broadcast is ignored unless the service's playlist matches this one, so
        	// another screen's playback does not touch these controls.
        	final String action = intent.getAction();
        	if (isPlaylistPlaying()) {
        		if ("com.mivorio.dev585695.app703883.broadcast.STATE_CHANGED".equals(action)) {
            		final String stateName = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.STATE");
    				intent.getIntExtra("com.mivorio.dev585695.app703883.extra.PLAYER_TYPE", 0);
    		        // The state extra must be a PlaybackState constant name, since valueOf throws
    		        // for any other.
    		        switch (PlaybackState.valueOf(stateName)) {
			            case Stopped:
			            	// The seek bar is looked up again because onStop cleared it. The title
			            	// is cleared when stopping unless it already shows the no-track
			            	// string.
			            	if (seekBar == null) {
			            		seekBar = findViewById(R.id.seekbar);
				            }
			            	if (seekBar != null) {
								seekBar.setProgress(0);
			            	}
			            	setCurrentTimeText("0:00");
			            	updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
			            	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			        	    	setTitleText("");
			            	}
			            	break;
			            case Preparing:
	            	        if (audioService != null) {
	            	        	setTitleText(audioService.getNowPlayingText());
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
	        				// refreshPlaybackUi sets the seek range and schedules the one-second
	        				// progress updates.
	        				refreshPlaybackUi();
			            	updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
			            	break;
			            case Paused:
   			    	    	updatePlayPauseButtons(false);
						    if (blinkTimer != null) {
								blinkTimer.start();
						    }
				            break;
				        default:
				        	break;
    		        }
    	        	// The rows show each track's state, so the whole list is redrawn after every
    	        	// state change.
    	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	        	if (adapter != null) {
    	        		adapter.notifyDataSetChanged();
    	        	}
        		} else if ("com.mivorio.dev585695.app703883.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                    	int currentPosition = intent.getIntExtra("com.mivorio.dev585695.app703883.extra.SEEK_POSITION", 0);
                		seekBar.setProgress(currentPosition);
                		setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
        		} else if ("com.mivorio.dev585695.app703883.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            		String text = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.NOW_PLAYING_TEXT");
            		// An empty text becomes the no-track string. While the service is stopped and
            		// the title shows something other than that string, any new text is replaced
            		// by an empty one.
            		if (text == null || text.length() == 0) {
            			text = getString(R.string.no_track);
            		} else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                		text = "";
            		}
            		setTitleText(text);
        		} else if ("com.mivorio.dev585695.app703883.broadcast.TRACK_CHANGED".equals(action)) {
        		} else if ("com.mivorio.dev585695.app703883.broadcast.ERROR".equals(action)) {
        			String errorMessage = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.ERROR_MESSAGE");
        			if (errorMessage != null) {
        				setTitleText(errorMessage);
        			}
        		}
        	}
        }
    }
	
    /** Updates the play and pause buttons.
     * @param playing True if and only if the playlist is currently playing. */
    private void updatePlayPauseButtons(boolean playing) {
    	// paused is true only when playing is true and the service is on this playlist, and it
    	// means the pause button shows. For example, playing=true with the service on another
    	// playlist still shows the play button. Exactly one of the two buttons stays visible.
    	boolean paused = false;
    	if (playing) {
	    	if (isPlaylistPlaying()) {
	    		paused = true;
	    	}
        }
    	if (playButton == null) {
	    	playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
		    if (paused) {
		    	playButton.setVisibility(View.GONE);
		    } else {
		    	playButton.setVisibility(View.VISIBLE);
		    }
		}
	    if (pauseButton == null) {
	    	pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
		    if (paused) {
		    	pauseButton.setVisibility(View.VISIBLE);
		    } else {
		    	pauseButton.setVisibility(View.GONE);
		    }
		}
    }
    
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		// SEQUENTIAL and any other mode reset the icon to the accent color. SHUFFLE keeps the
		// drawable and switches to the highlight color, so the color marks shuffle as on.
		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null) {
	        switch (shuffleMode) {
	        	case SEQUENTIAL:
	        		shuffleButton.setImageDrawable(
	        			    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        		shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	        		break;
	       		case SHUFFLE:
	        		shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
	       			break;
	        	default:
	        		shuffleButton.setImageDrawable(
	        			    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        		shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		    	        	
	        }
	    }
	}
	
	private void updateRepeatIcon(RepeatMode repeatMode) {
	    // OFF uses the plain repeat icon in the accent color, ONE_TRACK uses the repeat-one icon
	    // in the highlight color, and ALL_TRACKS uses the plain icon in the highlight color,
	    // because the last setColorFilter call wins.
	    final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
	    if (repeatIndicator != null) {
	        switch (repeatMode) {
	        	case OFF:
	        		repeatIndicator.setImageDrawable(
	        			    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        		repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	        		break;
	        	case ONE_TRACK:
	        		repeatIndicator.setImageDrawable(
	        			    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	        		repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
	        		break;
	        	case ALL_TRACKS:
	        		repeatIndicator.setImageDrawable(
	        			    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        		repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
	        		repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
	        	    break;
	        	default:
	        		repeatIndicator.setImageDrawable(
	        			    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        		repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		    	        	
	        }
	    }
	}
	
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so quick taps replace its text instead of queueing several
			// toasts.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}
	
	private void setTotalTimeText(String totalTimeText) {
		// The view is looked up lazily and cached, and stays null if the layout has no such id.
		if (totalTimeView == null) {
		    totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}
	
	private void setTitleText(String titleText) {
		// statusText is also saved in the bundle and compared with the no-track string by the
		// service receiver, so every title change goes through here.
		statusText = titleText;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}
	
	private ServiceConnection playerConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
	    	// The binder carries a reference to the service object itself. After the UI refresh
	    	// and a possible blink, the lists are reconciled. An empty service gets the local
	    	// list, and a matching service list replaces the local one and the adapter's, so both
	    	// sides share one object. A different list is left playing. With no local playlist
	    	// yet, the manager's broadcast does this later through syncPlaylist.
	    	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
	        serviceBound = true;
	        refreshPlaybackUi();
	        if (audioService.getState() == PlaybackState.Paused) {
			    if (blinkTimer != null) {
					blinkTimer.start();
			    }
	        }
	        if (playlist != null && audioService != null) {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	if (servicePlaylist == null || servicePlaylist.size() == 0) {
		            audioService.setPlaylist(playlist);
		            audioService.startPosition = 0;
		            audioService.setAutoPlay(false);
		    		
	        	} else if (playlist.matches(servicePlaylist)) {
	        		playlist = servicePlaylist;
		            audioService.startPosition = 0;
		            audioService.setAutoPlay(false);
	        	
		        	final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		        	if (adapter != null) {
		        		adapter.setPlaylist(servicePlaylist);
		        	}
	        	}
	            if (autoPlayPending) {
	            	playTrack(0);
	                autoPlayPending = false;
	            }
	        }
	        updateShuffleIcon(getShuffleMode());
	        updateRepeatIcon(getRepeatMode());
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName className) {
	        // Only the flag is cleared. audioService keeps its reference, so playTrack sees
	        // serviceBound false and binds again.
	        serviceBound = false;
	    }
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
			// Switching the cache file on connect makes every cache call from this screen use
			// "Audio224376_cache.dat".
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.switchCache(FILENAME_PREFIX + "_cache.dat");
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName className) {
	    	// Clearing cacheService sends download and delete requests through intents until the
	    	// next connection.
	    	cacheBound = false;
	    	cacheService = null;
	    }
	};
	
	/**
	 * Started when the service is paused on this list, and stopped on other states and in onStop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new BlinkRunnable());
	
	/** Updates the playback status to be consistent with which track is playing. */
	private void refreshPlaybackUi() {
	    // The seek bar is looked up on every call, since onStop clears the field. It is enabled
	    // only while the service holds this list. Once prepared, the maximum is the duration, a
	    // position or duration of -1 shows "0:00", and while playing the progress updater is
	    // scheduled one second ahead. When the user drags, the service seeks only if this list is
	    // its playlist, but the time text follows the drag anyway.
	    seekBar = findViewById(R.id.seekbar);
	    if (seekBar != null) {
	        if (audioService != null && isPlaylistPlaying()) {
	            seekBar.setEnabled(true);
	            if (audioService.isPrepared()) {
	        		seekBar.setMax(audioService.getDuration());
	        		if (titleView == null) {
	        			setTitleText(audioService.getNowPlayingText());
	        		}
	            	int progress = audioService.getCurrentPosition();
	            	if (progress != -1) {
	            		seekBar.setProgress(progress);
	            		setCurrentTimeText(TimeFormatter.format(progress));
	            	} else {
	            		seekBar.setProgress(0);
	            		setCurrentTimeText("0:00");
	            	}
	            	int duration = audioService.getDuration();
	            	if (duration != -1) {
	            		setTotalTimeText(TimeFormatter.format(duration));
	            	} else {
	            		setTotalTimeText("0:00");
	            	}
	                if (audioService.isPlaying()) {
	                	seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
	                }
	            } else {
	        		seekBar.setProgress(0);
	            }
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	              @Override
				  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
	              }
	              @Override	public final void onStartTrackingTouch(SeekBar seekBar) {	}
	              @Override	public final void onStopTrackingTouch(SeekBar seekBar) { }
	            });
	        	updatePlayPauseButtons(audioService.isPlaying());
	        } else {
	            seekBar.setEnabled(false);
	        }
	    }
	}
	
	/** Loads the playlist. */
	private void loadPlaylist(long maxAgeMilliseconds) {
    	// Asks the manager to load the saved playlist file if it is younger than the given age.
    	// The answer arrives as a broadcast, not a return value.
    	Intent intent = new Intent("com.mivorio.dev585695.app703883.Audio224376.PlaylistManager.action.LOAD", null, this, Audio224376_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", FILENAME_PREFIX + "_playlist.json");
    	intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    	startService(intent);
	}
	
	/** Saves the playlist. */
	private void savePlaylist() {
    	// The playlist goes to the manager through its static current-playlist slot, set before
    	// the service starts. The receiver reads the same slot after LOADED and EXPANDED.
    	Intent intent = new Intent("com.mivorio.dev585695.app703883.Audio224376.PlaylistManager.action.SAVE", null, this, Audio224376_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", FILENAME_PREFIX + "_playlist.json");
	    Audio224376_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
	}

	private PlaylistManagerReceiver playlistReceiver;
    private CacheRefreshTask cacheTask;
    private CacheManager cacheManager;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested is true from bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The starting colors are replaced by applyToolbarColors when the theme resolves.
     */
    private int highlightColor = -536870913;
    private int accentColor = -536870913;
    private AudioCacheService cacheService;
    /**
     * Gate the context-menu entries and the share action. Each is true here, but the phone check
     * still applies to ringtones.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Context-menu group ids. The item id in each group carries the track position.
     */
    private static final int MENU_GROUP_ID_SHOW_DETAILS = 6;
    private static final int MENU_GROUP_ID_SET_RINGTONE = 1;
    private static final int MENU_GROUP_ID_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_ID_SET_ALARM = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_ID_DOWNLOAD_AUDIO = 11;
    private static final int MENU_GROUP_ID_QUEUE_DOWNLOAD_AUDIO = 12;
    private static final int MENU_GROUP_ID_QUEUE_REMOVE_AUDIO = 13;
    private static final int MENU_GROUP_ID_PLAY = 14;
    private static final int MENU_GROUP_ID_QUEUE_TRACK = 15;
    private static final int MENU_GROUP_ID_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_ID_STOP_TRACK = 17;
    private static final int MENU_GROUP_ID_RESET_TRACK = 18;
    private static final int MENU_GROUP_ID_DELETE_AUDIO = 19;
    /**
     * The three request codes reuse the sound group ids, so values 1 to 3 arrive in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = MENU_GROUP_ID_SET_RINGTONE;
    private static final int REQUEST_CODE_SET_NOTIFICATION = MENU_GROUP_ID_SET_NOTIFICATION;
    private static final int REQUEST_CODE_SET_ALARM = MENU_GROUP_ID_SET_ALARM;
    /**
     * -1 means no sound request is pending. Every path that ends a request resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    
    int appNameRes = -1;

    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * The local playlist. After onServiceConnected it can be the very object the service plays, so
     * shuffling or moving it also affects the service.
     */
    private Playlist playlist;
    /**
     * Cached views. seekBar and titleView are cleared in onStop and looked up again when needed.
     */
    private SeekBar seekBar;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private Toast statusToast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    
    /**
     * Read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	// Updates the seek bar and elapsed time every second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
    		if (audioService != null) {
    			if (seekBar != null) {
		            int currentPosition = audioService.getCurrentPosition();
		            if (currentPosition != -1) {
		            	seekBar.setProgress(currentPosition);
		            	setCurrentTimeText(TimeFormatter.format(currentPosition));
		            } else {
		            	seekBar.setProgress(currentPosition);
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
	 * Which visibility the next blink applies. It starts false, so the first blink hides the time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from fetch
	 * callbacks run on the main thread.
	 */
	final private Handler handler = new Handler();
}
