/*
 * Keeps the app's audio download cache in an Android service that can be both started and bound.
 * Callers ask it to download, delete, save or load, and it hands that work to FileDownloader,
 * FileDeleteTask, AudioCacheSaver and AudioCacheLoader. Requests arrive as onStartCommand actions
 * or as direct calls on the bound store, and results come back as broadcasts caught by three inner
 * receivers registered in onCreate. Those receivers update the shared cache and announce each
 * event again under AudioCache broadcast actions; every status change the cache reports is also
 * broadcast and passed to one optional listener. Saves and loads are tracked by file name, so a
 * load of a file that is still being saved waits until the save ends.
 */
package com.pritarex.annoyingsounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.pritarex.annoyingsounds.CacheItem.CacheState;
import com.pritarex.annoyingsounds.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * Copies downloader progress into the cache and broadcasts it again. An event with no URI, or
	 * with a URI the cache does not hold, is ignored, so those downloads leave the cache
	 * untouched.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.pritarex.annoyingsounds.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
				{
					String toPath = intent.getStringExtra("com.pritarex.annoyingsounds.extra.TO_PATH");
					cache.setItemStatus(uri, CacheState.DOWNLOADING);
					broadcastDownloading(uri, toPath);
				}
			}
			
			if ("com.pritarex.annoyingsounds.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
				{
					String toPath = intent.getStringExtra("com.pritarex.annoyingsounds.extra.TO_PATH");
					cache.setItemDownloaded(uri, true);
					cache.setItemStatus(uri, CacheState.DOWNLOADED);
					// The autoplay flag set in downloadFile goes through the downloader and comes
					// back here, and it is passed on unchanged in the DOWNLOADED broadcast.
					boolean autoplay = intent.getBooleanExtra("com.pritarex.annoyingsounds.extra.AUTOPLAY", false);
					broadcastDownloaded(uri, toPath, autoplay);
				}
				
			} else if ("com.pritarex.annoyingsounds.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
				{
					// A cancelled download only changes the status; nothing is broadcast here
					// beyond what the cache's own listener reports.
					cache.setItemStatus(uri, CacheState.CANCELLED);
				}
				
			} else if ("com.pritarex.annoyingsounds.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
				{
					// With no message text, the no-argument error broadcast is sent, and its empty
					// FILE extra does not name the URI.
					cache.setItemStatus(uri, CacheState.ERROR);
					String errMsg = intent.getStringExtra("com.pritarex.annoyingsounds.extra.ERROR_MESSAGE");
					// The two-argument overload sends the text in ERROR_MESSAGE and the URI in FILE.
					if (errMsg != null && errMsg.length() > 0) broadcastError(uri, errMsg);
					else broadcastError();
				}
			}
		}
	}
				
	/**
	 * Ends the save recorded in savingFile, whether it was saved, cancelled or failed. Replies
	 * that name another file are ignored, because only one save is tracked at a time.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pritarex.annoyingsounds.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile))
				{
					broadcastSaved(fileName);
					// savingFile must be cleared before the deferred load runs, because loadCache
					// defers again while its file name equals savingFile.
					saving = false;
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0)
					{
						// For example, calling loadCache("a.dat") during a save of a.dat stores
						// a.dat in pendingFile. When SAVED for a.dat arrives, savingFile becomes
						// empty and this call starts the loader for a.dat.
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
				
			} else if ("com.pritarex.annoyingsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile))
				{
					broadcastCancelled(fileName);
					saving = false;
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
				
			} else if ("com.pritarex.annoyingsounds.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile))
				{
					// Unlike the saved and cancelled broadcasts, this error broadcast carries no
					// file name.
					broadcastError();
					saving = false;
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Ends the load recorded in loadingFile. On success, the map parcelled by the loader replaces
	 * the whole cache, and the file becomes currentFile, which onDestroy saves back to.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pritarex.annoyingsounds.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile))
				{
					currentFile = fileName;
					// The new map is a different object with no listener, so the listener is
					// attached again below. Without that, status changes would no longer be
					// broadcast or forwarded.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.pritarex.annoyingsounds.extra.AUDIO_CACHE");
					// A finished load clears any deferred request for the same file, so that file
					// is not loaded twice.
					if (fileName.equals(pendingFile)) pendingFile = "";
					
					cache.setListener(new CacheStoreListener()
					{
						@Override
						public final void onStatusChanged(String fromUri, CacheState status)
						{
							broadcastStatusChange(fromUri, status);
							if (listener != null) listener.onStatusChanged(fromUri, status);
						}
					});
					
					broadcastLoaded(fileName);
										
					loading = false;
					loadingFile = "";
				}
				
			} else if ("com.pritarex.annoyingsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile))
				{
					broadcastCancelled(fileName);					
					loading = false;
					loadingFile = "";
				}
				
			} else if ("com.pritarex.annoyingsounds.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile))
				{
					// A cancelled or failed load leaves the earlier cache and currentFile in
					// place.
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	private final Handler handler = new Handler();
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Holds the name of the last file that loaded successfully and stays empty until then.
	 * onDestroy saves to this name, so a service that never loaded a file saves nothing.
	 */
	String currentFile = "";
	/**
	 * Holds a file whose load is waiting for a running save of the same name; it is empty when
	 * nothing is waiting.
	 */
	String pendingFile = "";
	
	/**
	 * savingFile and loadingFile hold the file name of the one save or load in progress, or are
	 * empty; incoming replies are matched against them.
	 */
	private boolean saving;
	private String savingFile;
	private boolean loading;
	private String loadingFile;
	
	/**
	 * Starts as an empty map, is replaced in full by each successful load, and is null from
	 * onDestroy onwards.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	/**
	 * A single external listener: setListener replaces any earlier one, and passing null turns
	 * forwarding off.
	 */
	private CacheStoreListener listener;

	public AudioCacheService()
	{
		super();
	}

	@Override
	public final CacheItem getItem(String fromUri)
	{
		// All store methods fall back to neutral values while cache is null, which is the case
		// after onDestroy.
		return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getCachePath()
	{
		return (cache != null) ? cache.getCachePath() : "";
	}

	@Override
	public final void setListener(CacheStoreListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setItemPosition(String fromUri, int position)
	{
		if (cache != null) cache.setItemPosition(fromUri, position);
	}

	@Override
	public final void setItemPositionStatus(String fromUri, int position,
			CacheState status)
	{
		if (cache != null) cache.setItemPositionStatus(fromUri, position, status);		
	}

	@Override
	public final void setItemStatus(String fromUri, CacheState status)
	{
		if (cache != null) cache.setItemStatus(fromUri, status);		
	}

	@Override
	public final void setItemPath(String fromUri, String path)
	{
		if (cache != null) cache.setItemPath(fromUri, path);		
	}

	@Override
	public final void setItemDownloaded(String fromUri, boolean downloaded)
	{
		if (cache != null) cache.setItemDownloaded(fromUri, downloaded);		
	}

	/**
	 * download a file
	 * 
	 * @param fromUri - the uri of the file to download
	 * @return boolean - true if the download was sent, false on error
	 */
	public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay)
	{
		// Returns false without queuing anything when the cache is gone, the URI is empty, or the
		// device is offline. The offline check comes after the cached-file shortcut, so a file
		// already in the cache is still reported while offline.
		if (cache == null) return false;
		if (fromUri == null || fromUri.length() == 0) return false;
		
		// already cached and not overwriting: just report it
		if (!overwrite && cache.isCached(fromUri))
		{
			String cachePath = cache.getItemPath(fromUri);
			// A cached entry whose file is no longer on disk falls through to a new download
			// instead of being reported.
			if (new File(cachePath).exists())
			{
				cache.setItemStatus(fromUri, CacheState.READY);
				broadcastAlreadyInCache(fromUri, cachePath, autoplay);
				return true;
			}
		}
		
		// only download when online
		if (!NetworkChecker.isOnline()) return false;
		
		// QUEUED is set before the downloader starts. The downloader's DOWNLOADING, DOWNLOADED,
		// CANCELLED and ERROR broadcasts then move the status on through FileDownloaderReceiver.
		cache.setItemStatus(fromUri, CacheState.QUEUED);
	
		// The cache directory is created first so the downloader can write to the new path.
		new File(cache.getCachePath()).mkdirs();
		
		// The temp path is stored as the item's path before the request goes out, and the intent
		// below reads it back from the cache.
		String cachePath = cache.createTempPath(fromUri);  
		cache.setItemPath(fromUri, cachePath);
		
		// start the downloader service
		Intent downloadService = new Intent(this, FileDownloader.class);
		downloadService.putExtra("com.pritarex.annoyingsounds.extra.FROM_URI", fromUri);
		downloadService.putExtra("com.pritarex.annoyingsounds.extra.TO_PATH", cache.getItemPath(fromUri));
		// The request asks for audio and lists an HTML reply as unacceptable.
		downloadService.putExtra("com.pritarex.annoyingsounds.extra.ACCEPT_HEADER", "audio/*");
		downloadService.putExtra("com.pritarex.annoyingsounds.extra.AUTOPLAY", autoplay);
		// The downloader always receives OVERWRITE false; the overwrite argument only decides
		// whether the cached-file shortcut above is skipped.
		downloadService.putExtra("com.pritarex.annoyingsounds.extra.OVERWRITE", false);
		ArrayList<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add("text/html");
		downloadService.putStringArrayListExtra("com.pritarex.annoyingsounds.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
		startService(downloadService);
				
		// True only means the request was sent; the outcome arrives later as a broadcast.
		return true;
	}
	
	/**
	 * Sends an error broadcast with no details: FILE is empty and ERROR_MESSAGE is not set.
	 */
	final void broadcastError()
	{
		Intent message = new Intent();
		message.setAction("com.pritarex.annoyingsounds.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.pritarex.annoyingsounds.extra.FILE", "");
        sendBroadcast(message);
	}
	
	/**
	 * Puts its single argument into the FILE extra and sets no ERROR_MESSAGE.
	 */
	final void broadcastError(String errMsg)
	{
		Intent message = new Intent();
        message.setAction("com.pritarex.annoyingsounds.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.pritarex.annoyingsounds.extra.FILE", errMsg);
        sendBroadcast(message);
	}
	
	/**
	 * The saver and loader receivers call this with the cache file name, which is sent in
	 * FILENAME.
	 */
	final void broadcastCancelled(String fromUri)
	{
		Intent message = new Intent();
        message.setAction("com.pritarex.annoyingsounds.AudioCache.broadcast.CANCELLED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.pritarex.annoyingsounds.extra.FILENAME", fromUri);
        sendBroadcast(message);
	}
	
	/**
	 * The status is sent as its enum name, so receivers can rebuild it with CacheState.valueOf.
	 */
	final void broadcastStatusChange(String fromUri, CacheState status)
	{
		Intent message = new Intent();
		message.setAction("com.pritarex.annoyingsounds.AudioCache.broadcast.STATUS_CHANGE");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.pritarex.annoyingsounds.extra.STATUS", status.name());
        message.putExtra("com.pritarex.annoyingsounds.extra.FILE", fromUri);
        sendBroadcast(message);
	}
	
	/**
	 * Sent instead of DOWNLOADED when downloadFile finds the file already present. It carries the
	 * same three extras, so one handler can serve both.
	 */
	final void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay)
	{
		Intent message = new Intent();
		message.setAction("com.pritarex.annoyingsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.pritarex.annoyingsounds.extra.FROM_URI", fromUri);
        message.putExtra("com.pritarex.annoyingsounds.extra.TO_PATH", toPath);
        message.putExtra("com.pritarex.annoyingsounds.extra.AUTOPLAY", autoplay);
        sendBroadcast(message);
	}
	
	final void broadcastDownloading(String fromUri, String toPath)
	{
		Intent message = new Intent();
		message.setAction("com.pritarex.annoyingsounds.AudioCache.broadcast.DOWNLOADING");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.pritarex.annoyingsounds.extra.FROM_URI", fromUri);
        message.putExtra("com.pritarex.annoyingsounds.extra.TO_PATH", toPath);
        sendBroadcast(message);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
	{
		Intent message = new Intent();
		message.setAction("com.pritarex.annoyingsounds.AudioCache.broadcast.DOWNLOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.pritarex.annoyingsounds.extra.FROM_URI", fromUri);
        message.putExtra("com.pritarex.annoyingsounds.extra.TO_PATH", toPath);
        message.putExtra("com.pritarex.annoyingsounds.extra.AUTOPLAY", autoplay);
        sendBroadcast(message);
	}

	@Override
	public final boolean hasItem(String fromUri)
	{
		return (cache != null) ? cache.hasItem(fromUri) : false;
	}

	@Override
	public final boolean isCached(String fromUri)
	{
		return (cache != null) ? cache.isCached(fromUri) : false;
	}

	@Override
	public final CacheState getItemStatus(String fromUri)
	{
		return (cache != null) ? cache.getItemStatus(fromUri) : CacheState.NONE;
	}

	@Override
	public final String getItemPath(String fromUri)
	{
		return (cache != null) ? cache.getItemPath(fromUri) : "";
	}

	@Override
	public final String getTempPath(String fromUri)
	{
		return (cache != null) ? cache.getTempPath(fromUri) : "";
	}

	@Override
	public final String createTempPath(String fromUri)
	{
		return (cache != null) ? cache.createTempPath(fromUri) : "";
	}

	final void saveCache(String filename)
	{		
		// Nothing is saved without a file name or a cache, and a request for the file already
		// being saved is dropped, not queued.
		if (filename == null || filename.length() == 0 || cache == null) return;
		if (filename.equals(savingFile)) return;
		
		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		// The cast needs cache to be an AudioCacheMap, which is what onCreate and the loader
		// receiver set it to. The whole map is parcelled into the intent for the saver service.
		saverIntent.putExtra("com.pritarex.annoyingsounds.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		saverIntent.putExtra("com.pritarex.annoyingsounds.extra.FILENAME", filename);
		// The name is recorded before the saver starts, so its reply can be matched in
		// AudioCacheSaverReceiver.
		saving = true;
		savingFile = filename;
		startService(saverIntent);
	}
	
	final void loadCache(String filename)
	{
		if (filename == null || filename.length() == 0 || cache == null) return;
		// A second load of a file that is already loading is dropped.
		if (filename.equals(loadingFile)) return;
		// A load of the file being saved waits for the save to end; the saver receiver then starts it.
		if (filename.equals(savingFile))
		{
			pendingFile = filename;
			return;
		}
		
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.pritarex.annoyingsounds.extra.FILENAME", filename);
		loading = true;
		loadingFile = filename;
		startService(loaderIntent);
		
		// Clears a deferred request once it has started, whether it came from the saver receiver
		// or from a direct call.
		if (filename.equals(pendingFile)) pendingFile = "";
	}

	/**
	 * delete a file
	 * 
	 * @param fromUri - the uri of the file to delete
	 * @return boolean - true if the delete request was sent, false on error
	 */
	public final boolean deleteFile(final String fromUri)
	{
		// Returns false when there is no cache, the URI is empty, the device is offline, or the
		// item is not cached.
		if (cache == null) return false;
		if (fromUri == null || fromUri.length() == 0) return false;
		
		// check for online otherwise don't bother
		if (!NetworkChecker.isOnline()) return false;
		if (!cache.isCached(fromUri)) return false;
		
		final String cachePath = cache.getItemPath(fromUri);
		// An item with no stored path counts as done and is left unchanged.
		if (cachePath == null || cachePath.length() == 0) return true;				
		// If the file is already gone, the item is reset to not downloaded and READY at once, and
		// no DELETED broadcast is sent.
		if (!new File(cachePath).exists())
		{
			cache.setItemDownloaded(fromUri, false);
			cache.setItemStatus(fromUri, CacheState.READY);
			return true;
		}
		
		FileDeleteCallback callback = new FileDeleteCallback() 
		{
			@Override
			public final void onResult(boolean result)
			{
				// Runs when the delete task finishes, through the service's own setters, which skip
				// the cache once onDestroy has dropped it. On failure the item state is left as it
				// was and only an error is broadcast.
				if (result)
				{
					setItemDownloaded(fromUri, false);
					setItemStatus(fromUri, CacheState.READY);
					broadcastDeleted(fromUri, cachePath);
				} else
				{
					// The error text comes from a string resource formatted with the path as its
					// argument.
					String errMsg = AudioCacheService.this.getString(R.string.unable_to_delete_file, cachePath);
					broadcastError(fromUri, errMsg);
				}
			}
		};
		
		// The delete runs in FileDeleteTask and reports through the callback; true here only means
		// the delete was started.
		new FileDeleteTask(callback).execute(cachePath);
		
		return true;
	}
	
	final void broadcastError(String fromUri, String errMsg)
	{
		Intent message = new Intent();
		message.setAction("com.pritarex.annoyingsounds.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.pritarex.annoyingsounds.extra.ERROR_MESSAGE", errMsg);
        message.putExtra("com.pritarex.annoyingsounds.extra.FILE", fromUri);
        sendBroadcast(message);		
	}
	
	/**
	 * Uses the same FROM_URI and TO_PATH extras as the download broadcasts, so one handler can
	 * read both.
	 */
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent message = new Intent();
		message.setAction("com.pritarex.annoyingsounds.AudioCache.broadcast.DELETED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.pritarex.annoyingsounds.extra.FROM_URI", fromUri);
        message.putExtra("com.pritarex.annoyingsounds.extra.TO_PATH", toPath);
        sendBroadcast(message);		
	}

	final void broadcastSaved(String filename)
	{
		Intent message = new Intent();
		message.setAction("com.pritarex.annoyingsounds.AudioCache.broadcast.SAVED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.pritarex.annoyingsounds.extra.FILENAME", filename);
        sendBroadcast(message);		
	}
	
	final void broadcastLoaded(String filename)
	{
		Intent message = new Intent();
		message.setAction("com.pritarex.annoyingsounds.AudioCache.broadcast.LOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.pritarex.annoyingsounds.extra.FILENAME", filename);
        sendBroadcast(message);		
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Hands the service itself to in-process clients, which then call the store methods
		// directly.
		return new ServiceBinder<AudioCacheStore>(this);
	}
	
	/**
	 * Replaces a missing or EMPTY cache with a new map and attaches the forwarding listener. It
	 * registers each receiver only once and resets its save or load tracking at the same time.
	 */
	@Override
    public void onCreate()
    {
		if (cache == null || cache == AudioCacheMap.EMPTY) 
		{
			cache = new AudioCacheMap();
		}
		
		// Each status change the cache reports is broadcast and then passed to the external
		// listener set through setListener.
		cache.setListener(new CacheStoreListener()
		{
			@Override
			public final void onStatusChanged(String fromUri, CacheState status)
			{
				broadcastStatusChange(fromUri, status);
				if (listener != null) listener.onStatusChanged(fromUri, status);
			}			
		});
		
		if (downloaderReceiver == null)
		{
    		IntentFilter downloaderFilter = new IntentFilter("com.pritarex.annoyingsounds.FileDownloader.broadcast.DOWNLOADED");
    		downloaderFilter.addAction("com.pritarex.annoyingsounds.FileDownloader.broadcast.DOWNLOADING");
    		downloaderFilter.addAction("com.pritarex.annoyingsounds.FileDownloader.broadcast.CANCELLED");
    		downloaderFilter.addAction("com.pritarex.annoyingsounds.FileDownloader.broadcast.ERROR");
    		// An intent matches a filter only when every category it carries is in the filter, so
    		// this filter accepts broadcasts that carry DEFAULT.
    		downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		downloaderReceiver = new FileDownloaderReceiver();
        	if (downloaderReceiver != null)
        	{
        		registerAppReceiver(downloaderReceiver, downloaderFilter);
        	}
        }

		if (saverReceiver == null)
		{
    		IntentFilter saverFilter = new IntentFilter("com.pritarex.annoyingsounds.AudioCacheSaver.broadcast.SAVED");
    		saverFilter.addAction("com.pritarex.annoyingsounds.AudioCacheSaver.broadcast.CANCELLED");
    		saverFilter.addAction("com.pritarex.annoyingsounds.AudioCacheSaver.broadcast.ERROR");
    		saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		saverReceiver = new AudioCacheSaverReceiver();
        	if (saverReceiver != null)
        	{
        		registerAppReceiver(saverReceiver, saverFilter);
        		// Save tracking starts empty, so no earlier name can match an incoming reply.
        		saving = false;
        		savingFile = "";
        	}			
		}
		
		if (loaderReceiver == null)
		{
    		IntentFilter loaderFilter = new IntentFilter("com.pritarex.annoyingsounds.AudioCacheLoader.broadcast.LOADED");
    		loaderFilter.addAction("com.pritarex.annoyingsounds.AudioCacheLoader.broadcast.CANCELLED");
    		loaderFilter.addAction("com.pritarex.annoyingsounds.AudioCacheLoader.broadcast.ERROR");
    		loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		loaderReceiver = new AudioCacheLoaderReceiver();
        	if (loaderReceiver != null)
        	{
        		registerAppReceiver(loaderReceiver, loaderFilter);
        		loading = false;
        		loadingFile = "";
        	}
		}
    }
    
    /**
     * The export flag exists from API level TIRAMISU on; RECEIVER_NOT_EXPORTED keeps other apps'
     * broadcasts from reaching these receivers. Older levels use plain registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    	{
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	} else
    	{
    		registerReceiver(receiver, filter);
    	}
    }
    
    /**
     * Returning true makes the system call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
    	return true;
    }

	@Override
	public void onDestroy()
	{		
		// Receivers are unregistered first, so the saver's reply to the final save below never
		// reaches this instance.
		if (downloaderReceiver != null) 
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) 
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFile before the final save stops saveCache from skipping it while a
			// save of the same file is still running.
			saving = false;
			savingFile = "";
		}
		
		if (loaderReceiver != null) 
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// Does nothing if no load ever succeeded, because currentFile is then empty.
		saveCache(currentFile);
		if (cache != null) cache.setListener(null);
		// After this, the store methods and the delete callback see only a null cache.
		cache = null;
	}
	
	@Override
    public int onStartCommand (final Intent intent, int flags, int startId)
    {
		// Sends each start request to its handler by action; START and SET_ITEM do nothing beyond
		// starting the service.
		String action = intent.getAction();
		if (action.equals("com.pritarex.annoyingsounds.AudioCache.action.START"))
		{
			// nothing to do
		} else if (action.equals("com.pritarex.annoyingsounds.AudioCache.action.SAVE_CACHE"))
		{
			String path = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FILENAME");
			// Without a FILENAME extra, save and load use the default cache file name.
			if (path == null || path.length() == 0) path = "com.pritarex.annoyingsounds_cache.dat";
			saveCache(path);
		} else if (action.equals("com.pritarex.annoyingsounds.AudioCache.action.LOAD_CACHE"))
		{
			String path = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FILENAME");
			if (path == null || path.length() == 0) path = "com.pritarex.annoyingsounds_cache.dat";
			loadCache(path);
		} else if (action.equals("com.pritarex.annoyingsounds.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		} else if (action.equals("com.pritarex.annoyingsounds.AudioCache.action.DOWNLOAD"))
		{			
			String fromUri = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.pritarex.annoyingsounds.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.pritarex.annoyingsounds.extra.AUTOPLAY", false);
			// The result of downloadFile is not returned to the sender; only the later broadcasts
			// tell it what happened.
			downloadFile(fromUri, overwrite, autoplay);
		} else if (action.equals("com.pritarex.annoyingsounds.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FROM_URI");
			deleteFile(fromUri);
		}
    	
        // START_NOT_STICKY means that if the process is killed, the service is not recreated
        // unless new start requests are pending.
        return START_NOT_STICKY;
    }
}
