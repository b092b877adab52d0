/*
 * Keeps one audio cache map and drives its slow work through other app services, turning their
 * result broadcasts into this service's own AudioCache broadcasts. Requests arrive either as
 * start-command actions or through the bound CacheManager interface. Downloads, saves and loads go
 * to the FileDownloader, AudioCacheSaver and AudioCacheLoader services, and deletes go to a
 * DeleteFileTask. Three inner receivers update item status on the map and re-broadcast. Saves and
 * loads are tracked by filename, so only results for the request in flight count, and switchCache
 * uses pendingFilename to save the current file before loading another.
 */
package com.mivorio.dev585695.app703883;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev585695.app703883.CacheItem.CacheState;
import com.mivorio.dev585695.app703883.DeleteFileTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that holds the audio cache map, downloads and deletes cached files,
 * and loads or saves the cache map on request.
 */
public class AudioCacheService extends Service implements CacheManager {

	/**
	 * The map that every CacheManager call delegates to. It is replaced outright when a load
	 * completes and set to null in onDestroy, which is why each delegating method checks it for
	 * null.
	 */
	private CacheManager cache = new AudioCacheMap();
	/**
	 * Client listener set through setListener. The map's own listener forwards to this field, so
	 * it keeps working after the map is replaced.
	 */
	private StatusListener listener;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * True only between saveCache and a matching saver result. savingFilename holds the file in
	 * flight and is empty when idle, so saver broadcasts naming any other file are ignored.
	 */
	private boolean saving;
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Same scheme as saving, but for AudioCacheLoader results, matched against loadingFilename.
	 */
	private boolean loading;
	private String loadingFilename;
	/**
	 * File the current map was loaded from. It stays empty until the first LOADED result, and
	 * switchCache uses it to decide whether to save before loading.
	 */
	private String cacheFilename = "";
	private FileDownloaderReceiver downloaderReceiver;
	private final Handler handler = new Handler();

	// cache file to load once the current cache has been saved
	private String pendingFilename = "";

// ---------------------------
// Lifecycle
// ---------------------------    
    @Override
    public void onCreate() {
        // The field initializer already creates a map; this covers the field having been cleared
        // or set to the shared empty map.
        if(cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
    	// Each status change on the map goes out first as a STATUS_CHANGE broadcast and then to
    	// the bound client's listener, if one is set.
    	cache.setListener(new StatusListener() {
        						  @Override
								  public final void onStatusChanged(String uri, CacheState state) {
        							broadcastStatus(uri, state);
        	            	        if(listener != null) {
        	            	        	listener.onStatusChanged(uri, state);
        	            	        }
        						  }        		  
        					  });

    	IntentFilter filter;
    	// Each receiver is created and registered once per service instance, guarded by its null
    	// field. onDestroy unregisters it and nulls the field again.
    	if(downloaderReceiver == null) {
    		// The four FileDownloader result actions that this receiver handles.
    		filter = new IntentFilter("com.mivorio.dev585695.app703883.FileDownloader.broadcast.DOWNLOADED");
    		filter.addAction("com.mivorio.dev585695.app703883.FileDownloader.broadcast.DOWNLOADING");
    		filter.addAction("com.mivorio.dev585695.app703883.FileDownloader.broadcast.CANCELLED");
    		filter.addAction("com.mivorio.dev585695.app703883.FileDownloader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		downloaderReceiver = new FileDownloaderReceiver();
    		if(downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
    	}

    	if(saverReceiver == null) {
    		filter = new IntentFilter("com.mivorio.dev585695.app703883.AudioCacheSaver.broadcast.SAVED");
    		filter.addAction("com.mivorio.dev585695.app703883.AudioCacheSaver.broadcast.CANCELLED");
    		filter.addAction("com.mivorio.dev585695.app703883.AudioCacheSaver.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		saverReceiver = new AudioCacheSaverReceiver();
    		if(saverReceiver != null) {
    			registerAppReceiver(saverReceiver, filter);
    			// Saving state starts idle, so the first saveCache call for any non-empty filename
    			// passes the savingFilename check.
    			saving = false;
    			savingFilename = "";
    		}
    	}

    	if(loaderReceiver == null) {
    		filter = new IntentFilter("com.mivorio.dev585695.app703883.AudioCacheLoader.broadcast.LOADED");
    		filter.addAction("com.mivorio.dev585695.app703883.AudioCacheLoader.broadcast.CANCELLED");
    		filter.addAction("com.mivorio.dev585695.app703883.AudioCacheLoader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		loaderReceiver = new AudioCacheLoaderReceiver();
    		if(loaderReceiver != null) {
    			registerAppReceiver(loaderReceiver, filter);
    			loading = false;
    			loadingFilename = "";
    		}
    	}
    }

    /**
     * From API 33 a receiver must declare whether other apps may send to it. RECEIVER_NOT_EXPORTED
     * limits delivery to this app, and older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    	if(Build.VERSION.SDK_INT >= 33) {
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	}
    	else {
    		registerReceiver(receiver, filter);
    	}
    }

// ---------------------------
// Inner Classes
// ---------------------------    
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Maps FileDownloader progress and results onto the matching map item. Broadcasts whose
         * URI is null, empty or not in the map are dropped, so only items already in the map get
         * updates.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String from_uri;
            String to_path;

            // DOWNLOADING marks the item and re-broadcasts under the AudioCache action, copying
            // the source URI and target path through unchanged.
            if("com.mivorio.dev585695.app703883.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                from_uri = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.FROM_URI");
                if(from_uri != null && from_uri.length() > 0 && cache.contains(from_uri)) {
                    to_path = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.TO_PATH");
                	cache.setStatus(from_uri, CacheState.DOWNLOADING);
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction("com.mivorio.dev585695.app703883.AudioCache.broadcast.DOWNLOADING");
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra("com.mivorio.dev585695.app703883.extra.FROM_URI", from_uri);
                	broadcastIntent.putExtra("com.mivorio.dev585695.app703883.extra.TO_PATH", to_path);
                	sendBroadcast(broadcastIntent);
                }
            }

            // The saved flag is set before the status, so by the time the item reads DOWNLOADED it
            // is already marked saved. AUTOPLAY defaults to false when absent and is passed on to
            // listeners.
            if("com.mivorio.dev585695.app703883.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                from_uri = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.FROM_URI");
                if(from_uri != null && from_uri.length() > 0 && cache.contains(from_uri)) {
                    to_path = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.TO_PATH");
                	cache.setSaved(from_uri, true);
                	cache.setStatus(from_uri, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev585695.app703883.extra.AUTOPLAY", false);
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction("com.mivorio.dev585695.app703883.AudioCache.broadcast.DOWNLOADED");
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra("com.mivorio.dev585695.app703883.extra.FROM_URI", from_uri);
                	broadcastIntent.putExtra("com.mivorio.dev585695.app703883.extra.TO_PATH", to_path);
                	broadcastIntent.putExtra("com.mivorio.dev585695.app703883.extra.AUTOPLAY", autoplay);
                	sendBroadcast(broadcastIntent);
                }
            }
            else if("com.mivorio.dev585695.app703883.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancel only changes the item's status; the map's listener produces the
                // STATUS_CHANGE broadcast, and no other broadcast is sent.
                from_uri = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.FROM_URI");
                if(from_uri != null && from_uri.length() > 0 && cache.contains(from_uri)) {
                	cache.setStatus(from_uri, CacheState.CANCELLED);
                }
            }
            else if("com.mivorio.dev585695.app703883.FileDownloader.broadcast.ERROR".equals(action)) {
            	from_uri = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.FROM_URI");
            	if(from_uri != null && from_uri.length() > 0 && cache.contains(from_uri)) {
                	cache.setStatus(from_uri, CacheState.ERROR);
                    // A message from the downloader goes out in the FILE extra. Without one,
                    // broadcastError sends an ERROR whose FILE is empty.
                    String message = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0) {
                    	Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction("com.mivorio.dev585695.app703883.AudioCache.broadcast.ERROR");
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	broadcastIntent.putExtra("com.mivorio.dev585695.app703883.extra.FILE", message);
                    	sendBroadcast(broadcastIntent);
                    }
                    else {
            			broadcastError();
                    }
            	}
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {	
        /**
         * Handles only results whose FILENAME equals savingFilename. Any of SAVED, CANCELLED or
         * ERROR clears the saving state and then starts a load queued by switchCache. Example:
         * switching from a.dat to b.dat stores b.dat as pending, and SAVED for a.dat then calls
         * loadCache("b.dat").
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            
            if("com.mivorio.dev585695.app703883.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction("com.mivorio.dev585695.app703883.AudioCache.broadcast.SAVED");
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra("com.mivorio.dev585695.app703883.extra.FILENAME", filename);
                	sendBroadcast(broadcastIntent);
            		saving = false;
            		savingFilename = "";
            		
            		// Saving state is cleared before the pending load starts. loadCache clears
            		// pendingFilename itself when it starts; resetting it here also drops it when
            		// loadCache declines because that file is already loading.
            		if(pendingFilename != null && pendingFilename.length() > 0) {
            			loadCache(pendingFilename);
            			pendingFilename = "";
            		}
            	}
            }
            else if("com.mivorio.dev585695.app703883.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                	broadcastCancelled(filename);
            		saving = false;
            		savingFilename = "";
            		
            		// A cancelled save still lets the queued switch go ahead, so the new file is
            		// loaded even though the old one was not written.
            		if(pendingFilename != null && pendingFilename.length() > 0) {
            			loadCache(pendingFilename);
            			pendingFilename = "";
            		}
            	}
            }
            else if("com.mivorio.dev585695.app703883.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                	broadcastError();
            		saving = false;
            		savingFilename = "";
            		
            		// A failed save also proceeds to the pending load, so the switch is not left
            		// stuck.
            		if(pendingFilename != null && pendingFilename.length() > 0) {
            			loadCache(pendingFilename);
            			pendingFilename = "";
            		}
            	}
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {	
        /**
         * Handles only results whose FILENAME equals loadingFilename. On LOADED the map carried in
         * the broadcast becomes the current cache; on CANCELLED or ERROR the previous map and
         * cacheFilename stay as they were.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if("com.mivorio.dev585695.app703883.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.FILENAME");
            	if(filename != null && filename.equals(loadingFilename)) {
            		// cacheFilename changes only here, on a successful load, so later switches and
            		// the final save in onDestroy target this file.
            		cacheFilename = filename;
            		// The new map needs the same forwarding listener that onCreate gave the old
            		// one, or its status changes would stop reaching broadcasts and the client.
            		cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev585695.app703883.extra.AUDIO_CACHE");
            		// Clears a pending switch target that this load has just satisfied.
            		if(filename.equals(pendingFilename)) {
            			pendingFilename = "";
            		}
                	cache.setListener(new StatusListener() {
    						  @Override
				  public final void onStatusChanged(String uri, CacheState state) {
    							broadcastStatus(uri, state);
    	            	        if(AudioCacheService.this.listener != null) {
    	            	        	AudioCacheService.this.listener.onStatusChanged(uri, state);
    	            	        }
    						  }        		  
    					  });
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction("com.mivorio.dev585695.app703883.AudioCache.broadcast.LOADED");
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra("com.mivorio.dev585695.app703883.extra.FILENAME", filename);
                	sendBroadcast(broadcastIntent);
            		loading = false;
            		loadingFilename = "";
            	}
            }
            else if("com.mivorio.dev585695.app703883.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.FILENAME");
            	if(filename != null && filename.equals(loadingFilename)) {
                	broadcastCancelled(filename);
            		loading = false;
            		loadingFilename = "";
            	}
            }
            else if("com.mivorio.dev585695.app703883.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.FILENAME");
            	if(filename != null && filename.equals(loadingFilename)) {
                	broadcastError();
            		loading = false;
            		loadingFilename = "";
            	}
            }
        }
    }

// ---------------------------
// Overrides
// ---------------------------    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action maps to one method. START and SET_ITEM do nothing beyond starting the
        // service, and actions that match none of these branches fall through to the same return.
        String action = intent.getAction();

        if(action.equals("com.mivorio.dev585695.app703883.AudioCache.action.START")) {

        }
        else if(action.equals("com.mivorio.dev585695.app703883.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.FILENAME");
            // An absent or empty FILENAME falls back to a fixed default cache file name;
            // LOAD_CACHE uses the same default.
            if(filename == null || filename.length() == 0) filename = "com.mivorio.dev585695.app703883_cache.dat";
            saveCache(filename);
        }
        else if(action.equals("com.mivorio.dev585695.app703883.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.FILENAME");
            if(filename == null || filename.length() == 0) filename = "com.mivorio.dev585695.app703883_cache.dat";
            loadCache(filename);
        }
        else if(action.equals("com.mivorio.dev585695.app703883.AudioCache.action.SET_ITEM")) {
        	
        }
        else if(action.equals("com.mivorio.dev585695.app703883.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev585695.app703883.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev585695.app703883.extra.AUTOPLAY", false);
            download(from_uri, overwrite, autoplay);
        }
        else if(action.equals("com.mivorio.dev585695.app703883.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.mivorio.dev585695.app703883.extra.FROM_URI");
            deleteCache(from_uri);
        }
        
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents arrive.
        return Service.START_NOT_STICKY;
    }

	/**
	 * Sends the whole map to AudioCacheSaver as a parcelable extra. A repeat request for the file
	 * already being saved is ignored. A different filename replaces savingFilename, so results for
	 * the earlier save then fail the match. Example: while a.dat is saving, saveCache("b.dat")
	 * makes a later SAVED for a.dat have no effect.
	 */
	private void saveCache(String filename) {
		if(filename != null && filename.length() > 0 && cache != null && 
		   !filename.equals(savingFilename)) {
	    	Intent intent = new Intent(this, AudioCacheSaver.class);
	        // The cast requires the current map to be an AudioCacheMap, since that is the type the
	        // parcel extra carries.
	        intent.putExtra("com.mivorio.dev585695.app703883.extra.AUDIO_CACHE", (AudioCacheMap) cache);
	        intent.putExtra("com.mivorio.dev585695.app703883.extra.FILENAME", filename);
    
	        saving = true;
	        savingFilename = filename;
	        
	        startService(intent);
		}
	}
	
	/**
	 * Asks AudioCacheLoader to read the file; the map itself comes back later in the LOADED
	 * broadcast. A repeat request for the file already loading is ignored.
	 */
	final void loadCache(final String filename) {
		if(filename != null && filename.length() > 0 && cache != null &&
		   !filename.equals(loadingFilename)) {
    		Intent intent = new Intent(this, AudioCacheLoader.class);
    		intent.putExtra("com.mivorio.dev585695.app703883.extra.FILENAME", filename);
    		loading = true;
    		loadingFilename = filename;
    		startService(intent);

    		// Starting the pending file's load consumes the pending switch.
    		if(filename.equals(pendingFilename)) {
    			pendingFilename = "";
    		}
    	}
    }
    
	/**
	 * With no file loaded yet, the new file is loaded at once. With a different current file, that
	 * file is saved first and the target is kept in pendingFilename for the saver receiver to load
	 * once the save ends in any way. Asking for the current file clears any pending switch. An
	 * empty name does nothing.
	 */
	public final void switchCache(final String filename) {

		if(filename.length() > 0) {

			if(cacheFilename == null || cacheFilename.length() == 0) {
				loadCache(filename);
			}
			else {
				if(!filename.equals(cacheFilename)) {
					pendingFilename = filename;
					saveCache(cacheFilename);
				}
				else {
					pendingFilename = "";
				}
			}
		}
    }
    
    /**
     * Returns true when the file is already present (after broadcasting ALREADY_IN_CACHE) or a
     * download was started. Returns false for a missing map, an empty URI or a cache disabled in
     * preferences. An item the map calls cached whose file is gone falls through and is downloaded
     * again.
     */
    public final boolean download(String from_uri, boolean overwrite, boolean autoplay) {
    	if(cache == null || from_uri == null || from_uri.length() == 0) return false;
    	
    	// if the file is cached, then there is no need to go any farther
    	if(!overwrite && cache.isCached(from_uri)) {
        	String path = cache.getPath(from_uri);
    		File file = new File(path);
    		// The map's cached flag alone is not trusted; the file must also exist on disk before
    		// the download is skipped.
    		if(file.exists()) {
            	// mark the item ready and tell listeners it is already in the cache
            	cache.setStatus(from_uri, CacheState.READY);
            	
        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction("com.mivorio.dev585695.app703883.AudioCache.broadcast.ALREADY_IN_CACHE");
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		broadcastIntent.putExtra("com.mivorio.dev585695.app703883.extra.FROM_URI", from_uri);
        		broadcastIntent.putExtra("com.mivorio.dev585695.app703883.extra.TO_PATH", path);
        		broadcastIntent.putExtra("com.mivorio.dev585695.app703883.extra.AUTOPLAY", autoplay);
        		sendBroadcast(broadcastIntent);
        		
    			return true;
    		}
    	}

    	// Reached on overwrite, when the item is not cached, or when its file is missing.
    	if(CachePreferences.isCacheEnabled()) {
	    	// there is no file in the cache for this uri, or overwrite is true, so download the file
    		cache.setStatus(from_uri, CacheState.QUEUED);
    		
        	// make sure the cache directory exists
        	File directory = new File(cache.getDirectory());
        	// The directory is created before a path inside it is handed to the downloader.
        	directory.mkdirs();
        	
        	// The path is generated and stored on the item before the downloader starts, so the
        	// TO_PATH sent below and the map's path agree.
        	String toPath = cache.generatePath(from_uri);
        	cache.setPath(from_uri, toPath);

        	// now we have a path, so we can do it
        	Intent intent = new Intent(this, FileDownloader.class);
    	               
    		intent.putExtra("com.mivorio.dev585695.app703883.extra.FROM_URI", from_uri);          
    		intent.putExtra("com.mivorio.dev585695.app703883.extra.TO_PATH", cache.getPath(from_uri));
    		// The downloader asks for audio types and is told to reject text/html responses.
    		// OVERWRITE sent to the downloader is always false; the overwrite argument only
    		// bypasses the cached-file check above.
    		intent.putExtra("com.mivorio.dev585695.app703883.extra.ACCEPT_HEADER", "audio/*");
    		intent.putExtra("com.mivorio.dev585695.app703883.extra.AUTOPLAY", autoplay);
    		intent.putExtra("com.mivorio.dev585695.app703883.extra.OVERWRITE", false);
    		ArrayList<String> unacceptable_types = new ArrayList<String>();
    		unacceptable_types.add("text/html");
    		intent.putStringArrayListExtra("com.mivorio.dev585695.app703883.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_types);
    		
    		startService(intent);
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * A cancel is sent only when the item is DOWNLOADING, so a QUEUED item is not cancelled here.
     * The downloader's CANCELLED broadcast then updates the status through the receiver.
     */
    public final void cancelDownload(String from_uri) {
    	if(cache != null && from_uri != null && from_uri.length() > 0) {
    		CacheState state = cache.getStatus(from_uri);
    		if(state == CacheState.DOWNLOADING) {
    			Context context = getApplicationContext();
    			Intent intent = new Intent("com.mivorio.dev585695.app703883.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
    			intent.putExtra("com.mivorio.dev585695.app703883.extra.FROM_URI", from_uri);
    			startService(intent);
    		}
    	}
    }

    /**
     * Returns true once the item is cached and the cache is enabled, even when the path is empty
     * and nothing is deleted. Because deletion runs in DeleteFileTask, the true return comes
     * before it finishes, and the outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCache(String from_uri) {
		if(cache != null && from_uri != null && from_uri.length() > 0 &&
		   CachePreferences.isCacheEnabled() && cache.isCached(from_uri)) {
        	final String uri = from_uri;
        	final String path = cache.getPath(uri);
        	if(path != null && path.length() > 0) {
                File file = new File(path);
                if(file.exists()) {
            		DeleteFileTask task = new DeleteFileTask(new DeleteCallback() {
            			@Override
            			public final void onComplete(boolean result) {
            				// On success the item stays in the map but becomes unsaved and READY,
            				// so a later download fetches it again.
            				if(result) {
            	                cache.setSaved(uri, false);
            	            	cache.setStatus(uri, CacheState.READY);
            	            	Intent broadcastIntent = new Intent();
            	            	broadcastIntent.setAction("com.mivorio.dev585695.app703883.AudioCache.broadcast.DELETED");
            	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	            	broadcastIntent.putExtra("com.mivorio.dev585695.app703883.extra.FROM_URI", uri);
            	            	broadcastIntent.putExtra("com.mivorio.dev585695.app703883.extra.TO_PATH", path);
            	            	sendBroadcast(broadcastIntent);
            				}
            				else {
            					// The error broadcast carries both a readable message naming the
            					// path and the item's URI in FILE.
            					String message = getString(R.string.unable_to_delete_file, path);
            					Intent broadcastIntent = new Intent();
            					broadcastIntent.setAction("com.mivorio.dev585695.app703883.AudioCache.broadcast.ERROR");
            					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            					broadcastIntent.putExtra("com.mivorio.dev585695.app703883.extra.ERROR_MESSAGE", message);
            					broadcastIntent.putExtra("com.mivorio.dev585695.app703883.extra.FILE", uri);
            					sendBroadcast(broadcastIntent);
            				}
            			}
            		});
         		   
            		task.execute(new String[]{path});
                }
                else {
                    // A file that is already gone needs no task: the item is reset straight away,
                    // and only the status-change broadcast goes out.
                    cache.setSaved(uri, false);
                	cache.setStatus(uri, CacheState.READY);
                }
        	}
        	return true;
		}
    	return false;
    }
    
//  ---------------------------
// "Borrowed" AudioCacheMap methods
// ---------------------------    
    @Override
    public final String getDirectory() {
    	// Each delegating method returns a neutral value (empty string, false, NONE or an empty
    	// item) or does nothing while the map is null, as it is after onDestroy.
    	return (cache != null ? cache.getDirectory() : "");
    }
    
    @Override
    public final CacheItem getItem(String from_uri) {
    	return (cache != null ? cache.getItem(from_uri) : CacheItem.empty());
    }
    
    @Override
    public final boolean contains(String from_uri) {
    	return (cache != null ? cache.contains(from_uri) : false);
    }

    @Override
    public final boolean isCached(String from_uri) {
    	return (cache != null ? cache.isCached(from_uri) : false);
    }
    
    @Override
    public final void setSaved(String from_uri, boolean saved) {
    	if(cache != null) cache.setSaved(from_uri, saved); 
    }

    @Override
    public final void setProgress(String from_uri, int progress) {
    	if(cache != null) cache.setProgress(from_uri, progress); 
    }
    
    @Override
    public final CacheState getStatus(String from_uri) {
    	return (cache != null ? cache.getStatus(from_uri) : CacheState.NONE);
    }
    
    @Override
    public final void setStatus(String from_uri, CacheState state) {
    	if(cache != null) cache.setStatus(from_uri, state); 
    }

    @Override
    public final void setProgressStatus(String from_uri, int progress, CacheState state) {
    	if(cache != null) cache.setProgressStatus(from_uri, progress, state); 
    }

    @Override
    public final void setPath(String from_uri, String path) {
    	if(cache != null) cache.setPath(from_uri, path);
    }
    
    @Override
    public final String getPath(String from_uri) {
        return (cache != null ? cache.getPath(from_uri) : "");
    }
   
    @Override
    public final String getFileName(String from_uri) {
    	return (cache != null ? cache.getFileName(from_uri) : "");
    }
    
    @Override
    public final String generatePath(String from_uri) {
    	return (cache != null ? cache.generatePath(from_uri) : "");
    }

    @Override
    public final void setListener(StatusListener listener) {
    	// The listener is stored on the service, not on the map; the map keeps its forwarding
    	// listener, which calls this one.
    	this.listener = listener;
    }
    
//  ---------------------------
// Additional overrides
// ---------------------------    
    // Service lifecycle overrides
    @Override
    public void onDestroy() {
    	// Receivers are unregistered before the final save, so that save's result broadcast is no
    	// longer handled here.
    	if(downloaderReceiver != null) {
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}

    	if(saverReceiver != null) {
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		saving = false;
    		savingFilename = "";
    	}

    	if(loaderReceiver != null) {
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loading = false;
    		loadingFilename = "";
    	}

    	// Writes the current map back to the file it was loaded from. If no file was ever loaded,
    	// cacheFilename is empty and saveCache does nothing.
    	saveCache(cacheFilename);
    	// Detaches the forwarding listener so the map holds no reference back to this service.
    	if(cache != null) cache.setListener(null);
    	cache = null;
    }
    
    // Service binding overrides
    @Override
    public IBinder onBind(Intent intent) {
    	// Bound clients reach this service as a CacheManager through ServiceBinder.
    	return new ServiceBinder<CacheManager>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	// Returning true makes the system call onRebind for clients that bind again after all
    	// clients have unbound.
    	return true;
    }

// ---------------------------
// Broadcasters
// ---------------------------
    final void broadcastStatus(String filename, CacheState state) {
		// The state travels as its enum name string, and FILE carries the URI handed to the status
		// listener.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev585695.app703883.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev585695.app703883.extra.STATUS", state.name());
		intent.putExtra("com.mivorio.dev585695.app703883.extra.FILE", filename);
		sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations; the listener tells them apart only by the
     * filename.
     */
    final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev585695.app703883.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev585695.app703883.extra.FILENAME", filename);
		sendBroadcast(intent);
    }
    
    /**
     * FILE is empty, so receivers of this ERROR cannot tell which item or file failed.
     */
    final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev585695.app703883.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev585695.app703883.extra.FILE", "");
		sendBroadcast(intent);
    }
}
