/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. LOAD reads a file through loadPlaylist and, if it is
 * fresh, publishes the parsed playlist as the shared static current playlist. EXPAND builds a new
 * playlist from the current one plus tracks from string-array resources, and may then save it.
 * SAVE writes the current playlist through savePlaylist. Every step records a PlaylistStatus
 * through setStatus, which also commits it to private preferences so other components can poll it
 * with the static getStatus helpers. CANCEL is handled in onStartCommand on the main thread by
 * flagging the volatile fields that the worker thread checks.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio224373_PlaylistManager extends IntentService {
  /**
   * Builder for the expansion in progress. It is volatile because onStartCommand and onDestroy
   * cancel it from the main thread while onHandleIntent uses it on the worker thread.
   */
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  /**
   * File being read or written. Each loadPlaylist and savePlaylist call replaces it, and the main
   * thread may mark it CANCELLED.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * Last status given to setStatus. broadcastError and the NOT_LOADED broadcast send its name, so
   * it must be set before they run.
   */
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL request and never cleared in this instance, so any later LOAD or EXPAND
   * handled by the same instance also ends as cancelled.
   */
  private volatile boolean cancelled;
  
	/**
	 * Shared across instances and package callers. Within this class it is replaced only after a
	 * successful load or expand, just before the broadcast, so receivers can fetch it with
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist=null;
	
	static void setCurrentPlaylist (Playlist p) {
		currentPlaylist=p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio224373_PlaylistManager() {
		super("Audio224373_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
	  // A read that is still pending or running is marked CANCELLED. While status is SAVING the
	  // file is left alone, so a write under way is not cancelled.
	  if (status!=PlaylistStatus.SAVING && playlistFile!=null
	        && (playlistFile.isPending() || playlistFile.isRunning())) {
	    playlistFile.state=Playlist.PlaylistFile.State.CANCELLED;
	  }
	  // Only a builder that is still pending or running is cancelled; a finished one is left as it
	  // is.
	  if (playlistBuilder!=null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
	    playlistBuilder.cancel();
	  }
	  super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	  // This runs on the main thread before the intent is queued, so CANCEL reaches the worker's
	  // fields at once instead of waiting behind the current job.
	  if (intent!=null) {
	    String action=intent.getAction();
	    if ("com.mivorio.dev585695.app703883.Audio224373.PlaylistManager.action.CANCEL".equals(action)) {
	      cancelled=true;
	      if (playlistFile!=null) {
	        playlistFile.state=Playlist.PlaylistFile.State.CANCELLED;
	      }
	      if (playlistBuilder!=null) {
	        playlistBuilder.cancel();
	      }
	      stopSelf();
	    }
	  }
		// The CANCEL intent is still passed on and queued; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev585695.app703883.Audio224373.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is committed first so pollers see it during the read; loadPlaylist then
				// replaces it with the outcome.
				setStatus(PlaylistStatus.LOADING);
				final String filename=intent.getStringExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME");
				// The default limit is one day (86,400,000 ms). A value of 0 or less turns off the
				// staleness check in loadPlaylist.
				final long maxAge=intent.getLongExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
				if (filename!=null && !"".equals(filename)) {
				  Playlist p=loadPlaylist(filename, maxAge);
				  // Cancellation is checked after the read, because the flag or the file state may
				  // be set from the main thread while loadPlaylist runs. A cancelled load sends an
				  // ERROR broadcast with CANCELLED_LOADING even if a playlist was parsed.
				  if (cancelled || (playlistFile!=null && playlistFile.isCancelled())
				        || (playlistBuilder!=null && playlistBuilder.isCancelled())) {
	          setStatus(PlaylistStatus.CANCELLED_LOADING);
	          broadcastError(filename, null);
				  } else if (p!=null) {
				    // The current playlist is set before the broadcast is sent.
	          if (p!=null) {
	            // Playlist loaded
	            Intent i=new Intent();
	            i.setAction("com.mivorio.dev585695.app703883.Audio224373.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            i.addCategory("android.intent.category.DEFAULT");
	            setCurrentPlaylist(p);
	            i.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", filename);
	            sendBroadcast(i);
	          }
				  } else {
				    // No playlist came back, so the broadcast carries whatever status loadPlaylist
				    // left, along with the requested filename.
				    Intent i=new Intent();
				    i.setAction("com.mivorio.dev585695.app703883.Audio224373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    i.addCategory("android.intent.category.DEFAULT");
				    i.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.STATUS", status.name());
				    i.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", filename);
				    sendBroadcast(i);
				  }
				} else {
				  // A null or empty filename skips the read. The error broadcast omits the
				  // filename extra when it is null.
				  setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
				}
	    } else if ("com.mivorio.dev585695.app703883.Audio224373.PlaylistManager.action.EXPAND".equals(action)) {
	      setStatus(PlaylistStatus.EXPANDING);
	      // The static field is read once, so the whole expansion works on one instance even if
	      // the field is replaced meanwhile.
	      final Playlist currPlaylist=currentPlaylist;
	      String expandedPlaylistId=null;
	      Playlist p=null;
	      final int filesResId,titlesResId,descrsResId,typesResId;
	      String filename=null;
	      boolean saveAfterExpanding;
	      // With no current playlist there is nothing to expand. Both filename and id are still
	      // null here, so the error broadcast carries only the status.
	      if (currPlaylist==null) {
	        p=null;
	        setStatus(PlaylistStatus.ERROR_EXPANDING);
	        broadcastError(filename, expandedPlaylistId);
	      } else {
	        expandedPlaylistId=currPlaylist.id;
	        // Each extra names a string-array resource and defaults to 0 when it is missing; the
	        // four arrays are passed to addTracks in this order.
	        filesResId=intent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILES_RES_ID", 0);
	        titlesResId=intent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TITLES_RES_ID", 0);
	        descrsResId=intent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        typesResId=intent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        filename=intent.getStringExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME");
	        // With a null filename the flag depends on the extra alone, and savePlaylist then
	        // rejects the save with ERROR_SAVING.
	        saveAfterExpanding=!"".equals(filename)
	              && intent.getBooleanExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        // An earlier CANCEL stops the expansion before any builder is made, and the return
	        // skips the outcome checks below.
	        if (cancelled) {
	          p=null;
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, currPlaylist.id);
	          return;
	        } else if (currPlaylist!=null) {
  	        Resources resources=getResources();
  	        if (resources!=null) {
  	          // The builder is stored in the field so that CANCEL or onDestroy can cancel it while
  	          // addTracks and build run.
  	          playlistBuilder=new Playlist.PlaylistBuilder(currPlaylist.id,currPlaylist.name);
  	          if (playlistBuilder!=null) {
  	            String[] files=resources.getStringArray(filesResId);
  	            String[] titles=resources.getStringArray(titlesResId);
  	            String[] descrs=resources.getStringArray(descrsResId);
  	            String[] types=resources.getStringArray(typesResId);
  	            // The expanded playlist keeps the current playlist's id, name, folder and options; only
  	            // tracks are added.
  	            playlistBuilder.initialPlaylist=currPlaylist.initialPlaylist;
  	            playlistBuilder.stripTitlePrefix=currPlaylist.stripTitlePrefix;
  	            playlistBuilder.displayOptions=currPlaylist.displayOptions;
  	            playlistBuilder.playOptions=currPlaylist.playOptions;
  	            playlistBuilder.folder=currPlaylist.folder;
  	            p=playlistBuilder.addTracks(files, titles, descrs, types).build();
  	          }
  	        }
	        }
	        // Cancellation is checked before the result, so a playlist built while a cancel
	        // arrived is dropped and currentPlaylist keeps its old value.
	        if (playlistBuilder!=null && playlistBuilder.isCancelled()) {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, expandedPlaylistId);
	        } else if (p!=null) {
	          // Status becomes EXPANDED before the broadcast. If saving was requested, it then
	          // moves to SAVING and on to SAVED or ERROR_SAVING.
	          setStatus(PlaylistStatus.EXPANDED);
	          if (p!=null) {
	            // Playlist expanded
	            Intent i=new Intent();
	            i.setAction("com.mivorio.dev585695.app703883.Audio224373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            i.addCategory("android.intent.category.DEFAULT");
	            // Set currentPlaylist before broadcasting it
	            setCurrentPlaylist(p);
	            i.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.PLAYLIST_ID", p.id);
	            sendBroadcast(i);
	          }
	          // The save runs after the broadcast, so receivers may use the expanded playlist
	          // before it is written.
	          if (saveAfterExpanding) {
	            savePlaylist(p, filename);
	          }
	        } else {
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, expandedPlaylistId);
	        }
	      }
			} else if ("com.mivorio.dev585695.app703883.Audio224373.PlaylistManager.action.SAVE".equals(action)) {
			  setStatus(PlaylistStatus.SAVING);
        final String filename=intent.getStringExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME");
        // Saves whatever playlist is current at this moment. With none, or with no filename,
        // savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev585695.app703883.Audio224373.PlaylistManager.action.CANCEL".equals(action)) {
			  // Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a parsed playlist only when the file was read and is fresh; otherwise null, with
	 * status NOT_FOUND, STALE or ERROR_LOADING. A cancelled read leaves the status as it was; a
	 * failed one is ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
    Playlist p=null;
    // A new PlaylistFile for each call lets CANCEL and onDestroy reach the read in progress
    // through the field.
    playlistFile=new Playlist.PlaylistFile();
    if (playlistFile!=null) {
      try {
        long startTime=System.currentTimeMillis();
        playlistFile.read(this, filename);
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          long modTime = playlistFile.timestamp;
          // Age is measured from before the read. Example: with the one-day default, a timestamp
          // 90,000,000 ms before start is stale. A timestamp later than start gives a negative
          // age, which also counts as stale.
          long age = startTime-modTime;
          if (maxAgeMillis>0 && (age<0 || age>maxAgeMillis)) {
            // Playlist is stale; don't parse it.
            setStatus(PlaylistStatus.STALE);
          } else {
            // Playlist is NOT stale; parse it.
            p=playlistFile.parse(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (playlistFile.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
	}
	
	private void savePlaylist (Playlist p, String filename) {
	  if (p!=null && filename!=null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Storing the file with status SAVING is what makes onDestroy leave this write alone.
      playlistFile=new Playlist.PlaylistFile(p);
      if (playlistFile==null) {
        return;
      }
      try {
        playlistFile.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Playlist saved
        Intent i=new Intent();
        i.setAction("com.mivorio.dev585695.app703883.Audio224373.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(i);
        // Returning here skips the error report. Only a failed guard or an IOException reaches
        // ERROR_SAVING.
        return;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
	  setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
	}
	
	private void setStatus (PlaylistStatus s) {
	  status=s;
	  // status is kept in memory for broadcasts and also committed under STATUS. commit writes
	  // synchronously, so a getStatus call right after sees the new value.
	  SharedPreferences sp=getSharedPreferences("com.mivorio.dev585695.app703883.Audio224373.PlaylistManager",MODE_PRIVATE);
	  if (sp!=null) {
  	  SharedPreferences.Editor e=sp.edit();
  	  if (e!=null) {
    	  e.putString("STATUS", s.name());
    	  e.commit();
  	  }
	  }
	}
	
	/**
	 * Any component holding a ContextWrapper can call this; it returns UNKNOWN if nothing has been
	 * stored yet. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
    final PlaylistStatus DEFAULT=PlaylistStatus.UNKNOWN;
	  PlaylistStatus status=DEFAULT;
	  SharedPreferences sp=ctx.getSharedPreferences("com.mivorio.dev585695.app703883.Audio224373.PlaylistManager", MODE_PRIVATE);
	  if (sp!=null && sp.contains("STATUS")) {
	    status=PlaylistStatus.valueOf(sp.getString("STATUS", DEFAULT.name()));
	  }
	  return status;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
	  return getStatus(ctx)==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted value, so the answer reflects the last setStatus of any instance, even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
	  PlaylistStatus status=getStatus(ctx);
	  return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status=getStatus(ctx);
    return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
  }
	
	/**
	 * Sends the current status name plus whichever of the filename and playlist id is non-null, so
	 * callers set the status first.
	 */
	private void broadcastError(String fileName, String expandedPlaylistId) {
	  Intent i=new Intent();
	  i.setAction("com.mivorio.dev585695.app703883.Audio224373.PlaylistManager.broadcast.ERROR");
	  i.addCategory("android.intent.category.DEFAULT");
	  i.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.STATUS",status.name());
	  if (fileName!=null) {
	    i.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", fileName);
	  }
	  if (expandedPlaylistId!=null) {
	    i.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
	  }
	  sendBroadcast(i);
	}
	
}
