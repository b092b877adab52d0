package com.mivorio.dev585695.app703883;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * LOAD, EXPAND and SAVE run one at a time on the worker thread. CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach a job that is already running.
 */
public class Audio224415_PlaylistManager extends IntentService
{
  /**
   * Static, so the playlist outlives this service instance and callers can read it once a
   * broadcast arrives.
   */
  private static Playlist currentPlaylist;
  /**
   * These are volatile because the main thread writes them in onStartCommand and onDestroy while
   * the worker thread reads them.
   */
  private volatile Playlist.PlaylistFile store;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio224415_PlaylistManager()
  {
    super("Audio224415_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish on destroy; loads and expansions are cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isPending()) || (this.store.isRunning())))
      this.store.state = Playlist.PlaylistFile.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // Nothing resets this flag, so every later job on this instance is treated as cancelled.
      this.cancelled = true;
      if (this.store != null)
        this.store.state = Playlist.PlaylistFile.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    boolean saveAfterExpanding = false;
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if ("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = paramIntent.getStringExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME");
        // Default maximum age is 86400000 ms, which is 24 hours.
        long maxAge = paramIntent.getLongExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist localPlaylist = loadPlaylist(fileName, maxAge);
          // Cancellation is checked after the load, because CANCEL can arrive while it runs.
          if ((!this.cancelled) && ((this.store == null) || (!this.store.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent localIntent2 = new Intent();
                localIntent2.setAction("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent2.addCategory("android.intent.category.DEFAULT");
                // The playlist is set before the broadcast, so receivers see the new one through
                // getCurrentPlaylist.
                setCurrentPlaylist(localPlaylist);
                localIntent2.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(localIntent2);
              }
            }
            else
            {
              // The status carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING. If the
              // store was cancelled, the status stays LOADING.
              Intent localIntent1 = new Intent();
              localIntent1.setAction("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              localIntent1.addCategory("android.intent.category.DEFAULT");
              localIntent1.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.STATUS", this.status.name());
              localIntent1.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(localIntent1);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist current = getCurrentPlaylist();
        if (current != null)
        {
          String playlistId = current.id;
          // Missing resource ids default to 0.
          int i = paramIntent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = paramIntent.getStringExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME");
          // A null file name passes this check, but savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist playlist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, current.id);
            playlist = null;
            return;
          }
          else if (current != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistBuilder localPlaylistBuilder = this.expander;
                localPlaylistBuilder.initialPlaylist = current.initialPlaylist;
                localPlaylistBuilder.stripTitlePrefix = current.stripTitlePrefix;
                localPlaylistBuilder.displayOptions = current.displayOptions;
                localPlaylistBuilder.playOptions = current.playOptions;
                localPlaylistBuilder.folder = current.folder;
                playlist = localPlaylistBuilder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                playlist = null;
              }
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
          // The expander's cancel flag is checked first, so a cancelled build reports
          // CANCELLED_EXPANDING even if it returned a playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null)
            {
              Intent localIntent3 = new Intent();
              localIntent3.setAction("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent3.addCategory("android.intent.category.DEFAULT");
              setCurrentPlaylist(playlist);
              localIntent3.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(localIntent3);
            }
            // The save runs after the EXPANDED broadcast; a failed save sends its own ERROR
            // broadcast.
            if (saveAfterExpanding)
              savePlaylist(playlist, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, (String)null);
        }
      }
      else if ("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or an empty file name ends in ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), paramIntent.getStringExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // cancellation is handled in onStartCommand
        "com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  /**
   * Returns a playlist only when the file loads and is fresh; each outcome sets the status.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.store = new Playlist.PlaylistFile();
    if (this.store != null)
    {
      try
      {
        // The clock is read before loading, so the load's own duration does not count toward the
        // file's age.
        long l = System.currentTimeMillis();
        this.store.read(this, paramString);
        if ((!this.store.isCancelled()) && (!this.store.hasFailed()))
        {
          long l2 = l - this.store.timestamp;
          // A maxAge of 0 or less turns the age check off. A future lastModified counts as stale.
          // Example: with maxAge 86400000, a file 25 h old gives 90000000, so it is STALE.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = this.store.parse(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.store.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // Control reaches the error status below when the arguments are invalid or the save throws.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.store = new Playlist.PlaylistFile(paramPlaylist);
      if (this.store == null)
        return;
      try
      {
        this.store.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", paramString);
        sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    // Status is kept in shared preferences so other components can read it through getStatus.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        // commit writes synchronously, so the stored status is in place before any broadcast that
        // follows.
        localEditor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager", 0);
    // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
    return (localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : localPlaylistStatus1;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the stored status, which can be left over from an earlier run of the service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.STATUS", this.status.name());
    // The file name and playlist id are added only when non-null; the status is always sent.
    if (paramString1 != null)
      localIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    sendBroadcast(localIntent);
  }
}
