/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action and reporting each outcome as a broadcast in the DEFAULT
 * category. A load reads a saved playlist file and keeps it only if it is younger than a maximum
 * age. An expand builds a new playlist from the current one plus four string-array resources, and
 * a save writes the current playlist to a file. A successful load or expand replaces the static
 * current playlist, which expand and save then use as input, so one of them must come first. Every
 * step stores its PlaylistStatus in a volatile field and in private preferences, where static
 * helpers let other components poll it, while CANCEL intents are handled at once on the main
 * thread.
 */
package com.mivorio.dev585695.app703883;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading, expanding and saving {@link Playlist}s
 * on a background thread.
 */
public class Audio224399_PlaylistManager extends IntentService {
    /** The most recently loaded or expanded playlist */
    private static Playlist currentPlaylist;
    
    
    /**
     * Last status passed to setStatus, kept in memory so broadcasts can add it as the STATUS
     * extra; volatile because onDestroy reads it on the main thread while the worker thread writes
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * @param currentPlaylist new value for the current playlist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio224399_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    

    /**
     * Source for the expand and save actions; it stays null until a load or expand succeeds or a
     * caller sets it.
     */
    static Playlist getCurrentPlaylist() {
        return Audio224399_PlaylistManager.currentPlaylist;
    }

    
    /**
     * File object of the latest load or save, kept in a field so onStartCommand and onDestroy on
     * the main thread can mark it CANCELLED while read or write runs on the worker thread; each
     * load and save replaces it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder of the latest expansion, held for the same cross-thread cancellation; it keeps its
     * value after the expansion ends, and later loads also check whether it is cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent; the load action checks it after reading and the expand action checks
     * it before building.
     */
    private volatile boolean cancelled;
    
    /**
     * IntentService needs a no-argument constructor here, and the name passed on names its worker
     * thread.
     */
    public Audio224399_PlaylistManager() {
        super("Audio224399_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // cancel any load or expansion that is still running; a running save is left alone
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
      }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancellations are handled here instead of waiting in the worker queue
        if (intent != null && "com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Volatile write, so the worker thread sees it when it checks the flag after
            // loadPlaylist returns or before an expansion starts.
            cancelled = true;
            // cancel any existing task
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent still goes to the base class, which queues it like any other; the
        // CANCEL branch of onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Handles the load, expand and save actions and reports the outcome by broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file is touched, so callers polling
                // isLoadingOrExpanding see the load in progress.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86,400,000 ms) when the extra is absent; loadPlaylist
                // decides how the limit applies.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist result = null;
                // A null or empty filename skips loading and ends in ERROR_LOADING; with a null
                // name the ERROR broadcast has no FILENAME extra.
                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAgeMillis);
                    // The result is dropped if a CANCEL arrived, the loader was marked cancelled,
                    // or a builder left from an earlier expansion is in the cancelled state.
                    if (!cancelled && (loader == null || (!loader.isCancelled())) && (expander == null || !expander.isCancelled())) {
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            Audio224399_PlaylistManager.setCurrentPlaylist(result);
                            broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            // A null result with no cancel means loadPlaylist set STALE, NOT_FOUND
                            // or ERROR_LOADING, and the STATUS extra says which; for example, a
                            // file saved 25 hours ago under the default one-day limit arrives here
                            // as STALE.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Overwrites whatever loadPlaylist stored, including FRESH when the cancel
                        // came after parsing.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                final Playlist playlist = Audio224399_PlaylistManager.getCurrentPlaylist();
                // The id is taken up front so error broadcasts can name the playlist even when
                // nothing gets built.
                final String playlistId = playlist == null ? null : playlist.id;
                if (playlist != null) {
                    // Each of the four ids must name a string-array resource; a missing extra
                    // gives 0, which is not a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    final int resIdFiles = intent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int resIdTitles = intent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int resIdDescriptions = intent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int resIdTrackTypes = intent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME");
                    // Only the empty string is excluded, so a null filename with the save flag set
                    // still gives doSave true; savePlaylist then ends in ERROR_SAVING with no
                    // FILENAME extra.
                    final boolean doSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before this point ends the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources appResources = this.getResources();
                            if (appResources != null) {
                                // expand playlist
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (expander != null) {
                                    final String[] files = appResources.getStringArray(resIdFiles);
                                    final String[] titles = appResources.getStringArray(resIdTitles);
                                    final String[] descriptions = appResources.getStringArray(resIdDescriptions);
                                    final String[] trackTypes = appResources.getStringArray(resIdTrackTypes);
                                    // The initial-playlist flag, prefix stripping, display and
                                    // play options and folder are copied from the current
                                    // playlist; the builder got its id and name from it too, and
                                    // tracks come from the resource arrays.
                                    expander.initialPlaylist = playlist.initialPlaylist;
                                    expander.stripTitlePrefix = playlist.stripTitlePrefix;
                                    expander.displayOptions = playlist.displayOptions;
                                    expander.playOptions = playlist.playOptions;
                                    expander.folder = playlist.folder;
                                    // build runs on this worker thread; a CANCEL handled meanwhile
                                    // on the main thread calls expander.cancel, which is checked
                                    // next.
                                    result = expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a playlist built while a cancel
                    // came in is dropped and the current playlist stays as it was.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio224399_PlaylistManager.setCurrentPlaylist(result);
                            broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving starts only after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED and then either PLAYLIST_SAVED or ERROR for the same
                        // playlist.
                        if (doSave) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist; a null playlist or a null or empty filename
                // ends in ERROR_SAVING.
                savePlaylist(Audio224399_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.action.CANCEL".equals(action)) {
               // already handled in onStartCommand
            }
        }
    }
    
    /**
     * Reads the named file and parses it only when its saved timestamp is within maxAgeMillis,
     * setting FRESH, STALE, NOT_FOUND or ERROR_LOADING; it returns a playlist only in the FRESH
     * case.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // a non-positive maximum age accepts a saved playlist of any age
        Playlist result = null;
        
        // Stored in the field before reading, so a cancel from the main thread can mark this
        // loader while read runs.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before reading the file, so age is measured from the start of
                // the load.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                // After a cancel the status stays LOADING and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // With the default limit, a file saved 2 hours ago has an age of 7,200,000 ms,
                    // within 86,400,000, so it is parsed; a timestamp in the future gives a
                    // negative age and counts as STALE unless the limit is non-positive.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loader.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file is reported apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        
        return result;
    }
    
    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the filename; a
     * null playlist, a null or empty filename, or an IOException from write falls through to
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in loader so a CANCEL can mark this file object; onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Returns early so the shared error path below runs only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Keeps the status in memory for broadcasts and in private preferences for the static getters;
     * commit writes synchronously on the worker thread before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }


    /**
     * Reads the last stored status, which outlives the service instance, or UNKNOWN if none was
     * ever stored; the preferences name must match setStatus, and the stored string must be a
     * PlaylistStatus constant name or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            final String resultStatus = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(resultStatus);
        }
        return result;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return Audio224399_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The status is read once and compared twice, so both tests see the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = Audio224399_PlaylistManager.getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = Audio224399_PlaylistManager.getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Every ERROR broadcast carries the current status as STATUS, so callers set the status first;
     * FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev585695.app703883.Audio224399.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    

}
