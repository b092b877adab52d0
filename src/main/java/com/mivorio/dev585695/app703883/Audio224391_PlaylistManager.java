package com.mivorio.dev585695.app703883;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handle playlist loading, expanding and saving in an IntentService.
 */
public class Audio224391_PlaylistManager extends IntentService {
	
	/** Action to load a saved playlist (com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.action.LOAD). */
	public static final String				ACTION_LOAD								= "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.action.LOAD";
	
	/** Action to expand a list.xml playlist (com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.action.EXPAND). */
	public static final String				ACTION_EXPAND							= "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.action.EXPAND";
	
	/** Action to save a playlist (com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.action.SAVE). */
	public static final String				ACTION_SAVE								= "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.action.SAVE";
	
	/** Action to cancel load/expand/save (com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.action.CANCEL). */
	public static final String				ACTION_CANCEL							= "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.action.CANCEL";
	
	/** Extra name for filename of saved playlist (com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME). */
	public static final String				EXTRA_FILENAME							= "com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra name for how old a saved playlist has to be to get rebuilt (com.mivorio.dev585695.app703883.PlaylistManager.extra.MAX_AGE_MILLISECS).
	 * If not specified, the default is 24 hours (86400000L).
	 */
	public static final String				EXTRA_MAX_AGE_MILLISECS					= "com.mivorio.dev585695.app703883.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Extra name for a resource identifier for a *_files.xml string array (com.mivorio.dev585695.app703883.PlaylistManager.extra.FILES_RES_ID). */
	public static final String				EXTRA_FILES_RES_ID						= "com.mivorio.dev585695.app703883.PlaylistManager.extra.FILES_RES_ID";
	
	/** Extra name for a resource identifier for a *_titles.xml string array (com.mivorio.dev585695.app703883.PlaylistManager.extra.TITLES_RES_ID). */
	public static final String				EXTRA_TITLES_RES_ID						= "com.mivorio.dev585695.app703883.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Extra name for a resource identifier for a *_descriptions.xml string array
	 * (com.mivorio.dev585695.app703883.PlaylistManager.extra.DESCRIPTIONS_RES_ID).
	 */
	public static final String				EXTRA_DESCRIPTIONS_RES_ID				= "com.mivorio.dev585695.app703883.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Extra name for a resource identifier for a *_types.xml string array (com.mivorio.dev585695.app703883.PlaylistManager.extra.TRACK_TYPES_RES_ID). */
	public static final String				EXTRA_TRACK_TYPES_RES_ID				= "com.mivorio.dev585695.app703883.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra name for indicating whether to save a playlist after expanding (com.mivorio.dev585695.app703883.
	 * PlaylistManager.extra.SAVE_AFTER_EXPANDING). Save will be to EXTRA_FILENAME if that has a value.
	 */
	public static final String				EXTRA_SAVE_AFTER_EXPANDING				= "com.mivorio.dev585695.app703883.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Extra name for status on broadcast intents (com.mivorio.dev585695.app703883.PlaylistManager.extra.STATUS). */
	public static final String				EXTRA_STATUS							= "com.mivorio.dev585695.app703883.PlaylistManager.extra.STATUS";
	
	/** Extra name for an expanded playlist ID (com.mivorio.dev585695.app703883.PlaylistManager.extra.PLAYLIST_ID). */
	public static final String				EXTRA_PLAYLIST_ID						= "com.mivorio.dev585695.app703883.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Broadcast intent action for successfully loaded playlist (com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_LOADED). */
	public static final String				ACTION_BROADCAST_PLAYLIST_LOADED		= "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast intent action for unsuccessfully loaded playlist (com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED).
	 * This doesn't cover the case of an expanding playlist.
	 */
	public static final String				ACTION_BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** Broadcast intent action for a successfully expanded playlist (com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_EXPANDED). */
	public static final String				ACTION_BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** Broadcast intent action for a successfully saved playlist (com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_SAVED). */
	public static final String				ACTION_BROADCAST_PLAYLIST_SAVED			= "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Broadcast intent action for an error loading, expanding, or saving (com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.ERROR). */
	public static final String				ACTION_BROADCAST_ERROR					= "com.mivorio.dev585695.app703883.Audio224391.PlaylistManager.broadcast.ERROR";
	
	/** Current playlist to return when save or expand is received. */
	private static Playlist					playlist								= null;
	
	/** Current status of playlist load/expand/save. */
	private volatile PlaylistStatus			status									= PlaylistStatus.UNKNOWN;
	
	/** Current loader I/O process to allow cancelling mid-load. */
	private volatile Playlist.PlaylistFile	playlistIo								= null;
	
	/** Current expander process to allow cancelling mid-expand. */
	private volatile Playlist.PlaylistBuilder	expander								= null;
	
	/** Track whether a cancel has been received to allow cancelling pre-load. */
	private volatile boolean				cancelled								= false;
	
	/**
	 * Constructor.
	 */
	public Audio224391_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent, one intent at a time.
		super("Audio224391_PlaylistManager");
	}
	
	/**
	 * Set the current playlist.
	 * 
	 * @param newPlaylist New current playlist.
	 */
	static void setPlaylist(final Playlist newPlaylist) {
		playlist = newPlaylist;
	}
	
	/**
	 * Get the current playlist.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is writing a save is left to finish. Only header or playlist reads are
		// marked cancelled, and the expander only while it is adding or building.
		if((status != PlaylistStatus.SAVING) && (playlistIo != null) && (playlistIo.isPending() || playlistIo.isRunning())) {
			playlistIo.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// or expander while onHandleIntent is still busy on the worker thread. This is why those
		// fields are volatile.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// The flag is never cleared, so every later intent handled by this instance also
				// sees it set.
				cancelled = true;
				if(playlistIo != null) {
					playlistIo.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which cancels any read or build still in
				// progress.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist newPlaylist = null;
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename reports ERROR_LOADING without touching the loader.
				if((filename != null) && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// This check comes after the load, so a cancel during a read is reported as
				// CANCELLED_LOADING rather than as a loaded or not-loaded result.
				if(cancelled || ((playlistIo != null) && playlistIo.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(newPlaylist != null) {
					if(newPlaylist != null) {
						final Intent reply = new Intent();
						reply.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before sendBroadcast, so a receiver calling
						// getPlaylist gets this playlist.
						Audio224391_PlaylistManager.setPlaylist(newPlaylist);
						reply.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(reply);
					}
				} else {
					final Intent reply = new Intent();
					reply.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING when the header read failed.
					reply.putExtra(EXTRA_STATUS, status.name());
					reply.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(reply);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist from an earlier load or setPlaylist. If
				// there is none, ERROR_EXPANDING is reported with no ID.
				final Playlist sourcePlaylist = playlist;
				String playlistId = null;
				if(sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// Every resource ID extra must be present. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean shouldSave = false;
					// A null filename still reads the flag. savePlaylist then rejects the null and
					// reports ERROR_SAVING.
					if(!"".equals(filename)) {
						shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel received earlier is reported once, as CANCELLED_EXPANDING.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if(sourcePlaylist != null) {
						newPlaylist = expandPlaylist(sourcePlaylist, fileResId, titleResId, descResId, trackTypeResId);
					}
					// The expander's own flag is set by onStartCommand or onDestroy while it is
					// running.
					if((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(newPlaylist != null) {
							final Intent reply = new Intent();
							reply.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							Audio224391_PlaylistManager.setPlaylist(newPlaylist);
							reply.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(reply);
						}
						// Saving happens after the EXPANDED broadcast, so receivers hear EXPANDED
						// before SAVED or the save error.
						if(shouldSave) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves the static playlist. If it or the filename is null, ERROR_SAVING is
				// broadcast.
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Load a saved playlist if it is not older than the given age.
	 * 
	 * @param filename Name of the saved playlist file.
	 * @param maxAgeMilliseconds Maximum age of the saved playlist; zero or less accepts any age.
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist newPlaylist = null;
		// try to load the saved playlist.
		playlistIo = new Playlist.PlaylistFile();
		if(playlistIo != null) {
			try {
				// The time is taken before the header read, so time spent reading does not count
				// toward the age.
				final long currentMilliseconds = System.currentTimeMillis();
				playlistIo.read(this, filename);
				// On a cancelled header, this returns null without changing the status; on a failed
				// one, with ERROR_LOADING.
				if(playlistIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(playlistIo.isCancelled() || playlistIo.hasFailed()) {
					return null;
				}
				final long ageMilliseconds = currentMilliseconds - playlistIo.timestamp;
				// A zero or negative max age accepts any age. A timestamp in the future gives a
				// negative age and counts as stale. With the 24 h default, a file saved 25 h ago
				// has age 90000000 > 86400000, so it is STALE and the playlist itself is not read.
				if((maxAgeMilliseconds <= 0) || ((ageMilliseconds >= 0) && (ageMilliseconds <= maxAgeMilliseconds))) {
					newPlaylist = playlistIo.parse(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch(FileNotFoundException fex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Expand a playlist from string array resources.
	 * 
	 * @param sourcePlaylist Playlist whose details are transferred to the expander.
	 * @param fileResId Resource identifier of the files string array.
	 * @param titleResId Resource identifier of the titles string array.
	 * @param descResId Resource identifier of the descriptions string array.
	 * @param trackTypeResId Resource identifier of the track types string array.
	 * @return The expanded playlist, or null if it could not be built.
	 */
	private Playlist expandPlaylist(final Playlist sourcePlaylist, final int fileResId, final int titleResId, final int descResId,
			final int trackTypeResId) {
		Playlist newPlaylist = null;
		final Resources res = getResources();
		if(res != null) {
			// Create an expander and fill in its properties.
			expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
			if(expander != null) {
				// The four arrays are handed to addTracks together as one set of tracks.
				final String[] allFiles = res.getStringArray(fileResId);
				final String[] allTitles = res.getStringArray(titleResId);
				final String[] allDescriptions = res.getStringArray(descResId);
				final String[] allTrackTypes = res.getStringArray(trackTypeResId);
				// Transfer information from the static playlist to the expander.
				expander.initialPlaylist = sourcePlaylist.initialPlaylist;
				expander.stripTitlePrefix = sourcePlaylist.stripTitlePrefix;
				expander.displayOptions = sourcePlaylist.displayOptions;
				expander.playOptions = sourcePlaylist.playOptions;
				expander.folder = sourcePlaylist.folder;
				newPlaylist = expander.addTracks(allFiles, allTitles, allDescriptions, allTrackTypes)
						.build();
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Save a playlist to a file.
	 * 
	 * @param newPlaylist Playlist to save.
	 * @param filename Name of the file to save to.
	 */
	private void savePlaylist(final Playlist newPlaylist, final String filename) {
		if((newPlaylist != null) && (filename != null) && !"".equals(filename)) {
			// The SAVING status makes onDestroy leave the write running.
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader from any earlier load, so a later cancel targets this
			// writer.
			playlistIo = new Playlist.PlaylistFile(newPlaylist);
			if(playlistIo == null) {
				return;
			}
			try {
				playlistIo.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent reply = new Intent();
				reply.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				reply.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(reply);
				// Returning here skips the error report. Every other path, including a rejected
				// argument or IOException, falls through to ERROR_SAVING.
				return;
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Update the status of the playlist handler and store it in shared preferences.
	 * 
	 * @param newStatus The new status of the playlist handler.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// The status is persisted so activities can query it through getStatus, even after the
		// service has stopped.
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev585695.app703883.Audio224391.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Get the playlist status from an activity.
	 * 
	 * @return The playlist status from the most recent load/expand/save.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev585695.app703883.Audio224391.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * These helpers read the last persisted status, so a run that ended in LOADING or EXPANDING
	 * keeps them true.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Broadcast an error condition so that the main activity can set its state accordingly.
	 * 
	 * @param filename Name of the playlist file involved.
	 * @param playlistId Playlist ID involved.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Callers must call setStatus first, because the current status field is what gets sent.
		// The filename and ID extras are omitted when null, so receivers must allow for their
		// absence.
		final Intent reply = new Intent();
		reply.setAction(ACTION_BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(reply);
	}
}
