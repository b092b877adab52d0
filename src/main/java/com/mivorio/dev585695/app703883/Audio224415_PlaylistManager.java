/*
 * An IntentService that loads, expands and saves playlists on its worker thread, and reports each
 * outcome as a broadcast in the DEFAULT category. A loaded or expanded playlist is kept in a
 * static field read through getCurrentPlaylist, so EXPAND and SAVE work on whatever an earlier
 * LOAD or EXPAND left there. setStatus writes each step both to a field and to private
 * SharedPreferences, which the static getStatus helpers read from any context. A CANCEL intent is
 * acted on in onStartCommand, on the main thread, so it can flag the running store or builder
 * while onHandleIntent is still busy.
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

public class Audio224415_PlaylistManager extends IntentService
{
  /**
   * Static, so the playlist outlives this service instance and is shared with other code in the
   * process until replaced.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read it on
   * the main thread to flag cancellation.
   */
  private volatile Playlist.PlaylistFile store;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by CANCEL and never cleared in this class, so a later LOAD or EXPAND handled by the
   * same instance also ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the value last written to SharedPreferences; it stays UNKNOWN until the first
   * setStatus call.
   */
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
    // A store is flagged only when the status is not SAVING, so a save underway is left alone,
    // while a load in progress is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isPending()) || (this.store.isRunning())))
      this.store.state = Playlist.PlaylistFile.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here because onHandleIntent processes intents one at a time, so a queued CANCEL
    // would only be seen after the running job ended.
    if ((intent != null) && ("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.store != null)
        this.store.state = Playlist.PlaylistFile.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued by super, and onHandleIntent then treats it as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding = false;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME");
        // When the extra is missing, a file older than one day counts as stale.
        long maxAge = intent.getLongExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // The result is used only if no cancellation flag is set on the service, the store or
          // the builder, and a builder left cancelled by an earlier EXPAND also counts.
          if ((!this.cancelled) && ((this.store == null) || (!this.store.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // Set before sending, so receivers that call getCurrentPlaylist get the new
                // playlist; the status stays FRESH from loadPlaylist.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcastIntent);
              }
            }
            else
            {
              // The status carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING. If the
              // store was cancelled, the status stays LOADING.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.STATUS", this.status.name());
              broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(broadcastIntent);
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
          // Reached when the filename extra is missing or empty, before any file access.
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
          // Missing extras default to 0, which is not a valid resource ID, so getStringArray below
          // would throw Resources.NotFoundException.
          int resIdFiles = intent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILES_RES_ID", 0);
          int resIdTitles = intent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TITLES_RES_ID", 0);
          int resIdDescriptions = intent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int resIdTrackTypes = intent.getIntExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME");
          // A null filename passes this check, so saveAfterExpanding can be true; savePlaylist
          // then rejects it and ends with ERROR_SAVING and an error broadcast.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist playlist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            playlist = null;
            return;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Kept in the field so CANCEL or onDestroy can cancel it while addTracks runs on
              // this thread.
              this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(resIdFiles);
                String[] titles = resources.getStringArray(resIdTitles);
                String[] descriptions = resources.getStringArray(resIdDescriptions);
                String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                Playlist.PlaylistBuilder builder = this.expander;
                // Copies the current playlist's settings, so the expanded playlist differs from it
                // only in its tracks.
                builder.initialPlaylist = current.initialPlaylist;
                builder.stripTitlePrefix = current.stripTitlePrefix;
                builder.displayOptions = current.displayOptions;
                builder.playOptions = current.playOptions;
                builder.folder = current.folder;
                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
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
          // Checked before the result, so a cancelled build reports CANCELLED_EXPANDING even if
          // build returned a playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(broadcastIntent);
            }
            // Saving follows the broadcast, so the status moves from EXPANDED to SAVING and then
            // to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(playlist, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; a null playlist or filename ends in ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // cancellation is handled in onStartCommand
        "com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    // A new store for each load, kept in the field so cancellation from the main thread can reach
    // it during read.
    this.store = new Playlist.PlaylistFile();
    if (this.store != null)
    {
      try
      {
        // Taken before read, so the time spent reading does not add to the file's age.
        long now = System.currentTimeMillis();
        this.store.read(this, fileName);
        if ((!this.store.isCancelled()) && (!this.store.hasFailed()))
        {
          long age = now - this.store.timestamp;
          // A maxAge of 0 or less turns the age check off. A future timestamp counts as stale.
          // Example: with maxAge 86400000, a file 25 h old gives 90000000, so it is STALE.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.store.parse(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.store.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // Must come before the IOException handler because FileNotFoundException is a subclass of
        // it, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // Any rejected input or write failure falls through to the ERROR_SAVING path at the end.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any store left by a load; because the status is SAVING, onDestroy does not flag
      // it.
      this.store = new Playlist.PlaylistFile(playlist);
      if (this.store == null)
        return;
      try
      {
        this.store.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
        // Returns so the success path skips the error status and error broadcast below.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached on a null playlist, a null or empty filename, or an IOException from write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    // commit writes synchronously, so the new status is stored before the caller sends its
    // broadcast, and receivers calling getStatus see it.
    SharedPreferences sp = getSharedPreferences("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager", MODE_PRIVATE);
    if (sp != null)
    {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager", MODE_PRIVATE);
    // Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
    // the stored string is not a constant name.
    return (sp != null) && (sp.contains("STATUS"))
        ? PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the stored status, so the answer holds even when no service instance exists; a process
   * stopped mid-load leaves LOADING stored.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Callers set the status first, because its name goes into the broadcast and is how receivers
   * tell the kinds of error apart.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev585695.app703883.Audio224415.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      broadcastIntent.putExtra("com.mivorio.dev585695.app703883.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(broadcastIntent);
  }
}
