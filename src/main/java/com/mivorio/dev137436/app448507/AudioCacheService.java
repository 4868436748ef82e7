/*
 * Runs as an Android service that keeps a map of audio cache entries keyed by source URI and
 * answers CacheStore calls by forwarding them to that map. Downloads, cache saves and cache loads
 * are handed to separate services started with intents, and their result broadcasts come back
 * through three inner receivers registered in onCreate. Each receiver updates the map or the
 * service's load and save state, then sends the service's own broadcast. A load asked for while
 * the same file is still being saved is parked in pendingLoadFileName, and the saver receiver
 * starts it once that save ends. onDestroy unregisters the receivers, saves the map to the last
 * loaded file and drops it.
 */
package com.mivorio.dev137436.app448507;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app448507.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheStore method here forwards to the cache field and returns an empty or false value
 * when that field is null, which it is after onDestroy.
 */
public class AudioCacheService
	extends Service
	implements CacheStore
{
	/**
	 * Each receiver is created and registered at most once in onCreate; a null value means it is
	 * not registered, so onDestroy unregisters it only once.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the last cache file whose load completed; onDestroy saves the map back under this
	 * name, and the empty starting value makes that save do nothing.
	 */
	String loadedFileName;
	/**
	 * Set when loadCache starts the loader and cleared by any loader broadcast for the same file.
	 */
	private boolean loading;
	/**
	 * Loader broadcasts are accepted only when their file name equals this value, and loadCache
	 * will not start a second load of the file named here.
	 */
	private String loadingFileName;
	private boolean saving;
	/**
	 * Saver broadcasts are accepted only when their file name equals this value; starting a save
	 * for another file replaces it, so broadcasts for the earlier file are then ignored.
	 */
	private String savingFileName;
	// Cache file to load once the running save has finished
	String pendingLoadFileName;
	/**
	 * Replaced by the map from a completed load and set to null in onDestroy.
	 */
	CacheStore cache;
	private final Handler handler;
	/**
	 * May be null; when set, it is told of each status change after the STATUS_CHANGE broadcast
	 * has gone out.
	 */
	private CacheStatusListener statusListener;
	
	/**
	 * loadedFileName and pendingLoadFileName start empty rather than null, because saveCache and
	 * the saver receiver check their length and compare them.
	 */
	public AudioCacheService() {
		super();
		loadedFileName = "";
		pendingLoadFileName = "";
		cache = new AudioCacheMap();
		handler = new Handler();
	}
	
	@Override
	public final CacheItem getItem(final String fileName) {
		if (cache != null) {
			return cache.getItem(fileName);
		}
		return CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}
	
	@Override
	public final void setStatusListener(final CacheStatusListener listener) {
		statusListener = listener;
	}
	
	@Override
	public final void setProgress(final String fileName, final int progress) {
		if (cache != null) {
			cache.setProgress(fileName, progress);
		}
	}
	
	@Override
	public final void setProgressAndStatus(final String fileName, final int progress, final CacheStatus status) {
		if (cache != null) {
			cache.setProgressAndStatus(fileName, progress, status);
		}
	}
	
	@Override
	public final void setStatus(final String fileName, final CacheStatus status) {
		if (cache != null) {
			cache.setStatus(fileName, status);
		}
	}
	
	@Override
	public final void setFileName(final String fileName, final String path) {
		if (cache != null) {
			cache.setFileName(fileName, path);
		}
	}
	
	@Override
	public final void setDownloaded(final String fileName, final boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(fileName, downloaded);
		}
	}
	
	/**
	 * Returns true if the file is already on disk or a download was started, and false for a null
	 * or empty URI, a dropped map, or no connectivity. For example, with overwrite false, an entry
	 * marked downloaded whose file still exists only gets READY and an ALREADY_IN_CACHE broadcast.
	 * If its file has vanished, the code falls through and downloads it again.
	 */
	public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoplay) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cache.isDownloaded(fromUri)) {
				final String path = cache.getFilePath(fromUri);
				// The downloaded flag alone is not enough; the file must also still exist at its
				// stored path.
				if (new File(path).exists()) {
					cache.setStatus(fromUri, CacheStatus.READY);
					final Intent sendIntent = new Intent();
					sendIntent.setAction("com.mivorio.dev137436.app448507.AudioCache.broadcast.ALREADY_IN_CACHE");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.FROM_URI", fromUri);
					sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.TO_PATH", path);
					sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.AUTOPLAY", autoplay);
					sendBroadcast(sendIntent);
					return true;
				}
			}
			if (ConnectivityChecker.isConnected()) {
				cache.setStatus(fromUri, CacheStatus.QUEUED);
				// Makes sure the cache directory exists before the downloader writes into it;
				// mkdirs also returns without error when it is already there.
				new File(cache.getCacheDirectory()).mkdirs();
				// A new file name is generated and recorded for the entry on every download,
				// replacing any name from an earlier one.
				final String fileName = cache.generateFileName(fromUri);
				cache.setFileName(fromUri, fileName);
				final Intent i = new Intent(this, FileDownloader.class);
				i.putExtra("com.mivorio.dev137436.app448507.extra.FROM_URI", fromUri);
				i.putExtra("com.mivorio.dev137436.app448507.extra.TO_PATH", cache.getFilePath(fromUri));
				i.putExtra("com.mivorio.dev137436.app448507.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.mivorio.dev137436.app448507.extra.AUTOPLAY", autoplay);
				// The downloader always gets OVERWRITE false; the caller's overwrite flag only
				// decides whether the already-cached shortcut above is taken.
				i.putExtra("com.mivorio.dev137436.app448507.extra.OVERWRITE", false);
				final ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				i.putStringArrayListExtra("com.mivorio.dev137436.app448507.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(i);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Used when no message is available; the FILE extra is empty, so receivers cannot tell which
	 * entry failed.
	 */
	final void sendErrorBroadcast() {
		final Intent sendIntent = new Intent();
		sendIntent.setAction("com.mivorio.dev137436.app448507.AudioCache.broadcast.ERROR");
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.FILE", "");
		sendBroadcast(sendIntent);
	}
	
	final void sendOnStatusChangedBroadcast(final String fromUri, final CacheStatus status) {
		final Intent sendIntent = new Intent();
		sendIntent.setAction("com.mivorio.dev137436.app448507.AudioCache.broadcast.STATUS_CHANGE");
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum constant name.
		sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.STATUS", status.name());
		sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.FILE", fromUri);
		sendBroadcast(sendIntent);
	}
	
	final void sendCancelledBroadcast(final String fileName) {
		final Intent sendIntent = new Intent();
		sendIntent.setAction("com.mivorio.dev137436.app448507.AudioCache.broadcast.CANCELLED");
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.FILENAME", fileName);
		sendBroadcast(sendIntent);
	}
	
	@Override
	public final void setPlaybackPosition(final String fileName, final int position) {
		if (cache != null) {
			cache.setPlaybackPosition(fileName, position);
		}
	}
	
	@Override
	public final boolean contains(final String fileName) {
		if (cache != null) {
			return cache.contains(fileName);
		}
		return false;
	}
	
	@Override
	public final boolean isDownloaded(final String fileName) {
		if (cache != null) {
			return cache.isDownloaded(fileName);
		}
		return false;
	}
	
	@Override
	public final CacheStatus getStatus(final String fileName) {
		if (cache != null) {
			return cache.getStatus(fileName);
		}
		return CacheStatus.NONE;
	}
	
	@Override
	public final String getFilePath(final String fileName) {
		if (cache != null) {
			return cache.getFilePath(fileName);
		}
		return "";
	}
	
	@Override
	public final String getFileName(final String fileName) {
		if (cache != null) {
			return cache.getFileName(fileName);
		}
		return "";
	}
	
	@Override
	public final String generateFileName(final String fileName) {
		if (cache != null) {
			return cache.generateFileName(fileName);
		}
		return "";
	}
	
	/**
	 * Sends the whole map, as a parcel, to the saver service. Nothing happens for a null or empty
	 * name, a dropped map, or a file already being saved. The cast requires the map to be an
	 * AudioCacheMap.
	 */
	final void saveCache(final String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
			final Intent i = new Intent(this, AudioCacheSaver.class);
			i.putExtra("com.mivorio.dev137436.app448507.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			i.putExtra("com.mivorio.dev137436.app448507.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(i);
		}
	}
	
	/**
	 * Does nothing if this file is already loading. If it is being saved, the load is deferred;
	 * otherwise the loader is started and this file becomes the one whose broadcasts are accepted.
	 */
	final void loadCache(final String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
			// A file still being saved is loaded once its save has finished
			if (fileName.equals(savingFileName)) {
				pendingLoadFileName = fileName;
				return;
			}
			final Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.mivorio.dev137436.app448507.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(i);
			// Clears the deferral when this call is the parked load being resumed after its save.
			if (fileName.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
		}
	}
	
	/**
	 * Returns true whenever the entry is marked downloaded, even if its path is empty. It returns
	 * before deletion finishes, so the outcome arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0 && cache.isDownloaded(fromUri)) {
			final String path = cache.getFilePath(fromUri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					// The entry is updated only in the callback, so it stays marked downloaded
					// until the task reports success.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleteFinished(final boolean success) {
							if (success) {
								cache.setDownloaded(fromUri, false);
								// The status goes to READY, not NONE, so the entry itself is kept.
								cache.setStatus(fromUri, CacheStatus.READY);
								final Intent sendIntent = new Intent();
								sendIntent.setAction("com.mivorio.dev137436.app448507.AudioCache.broadcast.DELETED");
								sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
								sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.FROM_URI", fromUri);
								sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.TO_PATH", path);
								sendBroadcast(sendIntent);
							}
							else {
								// The error message is built from a string resource, with the file
								// path inserted.
								final String msg = getString(R.string.unable_to_delete_file, path);
								final Intent sendIntent = new Intent();
								sendIntent.setAction("com.mivorio.dev137436.app448507.AudioCache.broadcast.ERROR");
								sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
								sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.ERROR_MESSAGE", msg);
								sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.FILE", fromUri);
								sendBroadcast(sendIntent);
							}
						}
					}).execute(path);
				}
				else {
					// If the file is already gone, the entry is reset at once and no broadcast is
					// sent.
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onCreate() {
		ConnectivityChecker.init(this);
		// Replaces the map if it is null or is the static AudioCacheMap.EMPTY instance, so the
		// service never writes into that static shared object.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Every status change in the map becomes a STATUS_CHANGE broadcast, then a call to
		// statusListener. The loader receiver attaches the same kind of listener to each newly
		// loaded map.
		cache.setStatusListener(new CacheStatusListener() {
			@Override
			public void onStatusChanged(final String fileName, final CacheStatus status) {
				sendOnStatusChangedBroadcast(fileName, status);
				if (statusListener != null) {
					statusListener.onStatusChanged(fileName, status);
				}
			}
		});
		if (downloaderReceiver == null) {
			final IntentFilter br = new IntentFilter("com.mivorio.dev137436.app448507.FileDownloader.broadcast.DOWNLOADED");
			br.addAction("com.mivorio.dev137436.app448507.FileDownloader.broadcast.DOWNLOADING");
			br.addAction("com.mivorio.dev137436.app448507.FileDownloader.broadcast.CANCELLED");
			br.addAction("com.mivorio.dev137436.app448507.FileDownloader.broadcast.ERROR");
			br.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, br);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter br = new IntentFilter("com.mivorio.dev137436.app448507.AudioCacheSaver.broadcast.SAVED");
			br.addAction("com.mivorio.dev137436.app448507.AudioCacheSaver.broadcast.CANCELLED");
			br.addAction("com.mivorio.dev137436.app448507.AudioCacheSaver.broadcast.ERROR");
			br.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, br);
				// Registering the saver receiver resets save tracking, so no earlier save name can
				// block or match new broadcasts.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter br = new IntentFilter("com.mivorio.dev137436.app448507.AudioCacheLoader.broadcast.LOADED");
			br.addAction("com.mivorio.dev137436.app448507.AudioCacheLoader.broadcast.CANCELLED");
			br.addAction("com.mivorio.dev137436.app448507.AudioCacheLoader.broadcast.ERROR");
			br.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, br);
				// Loader tracking is reset the same way.
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so result broadcasts from helper services started
		// earlier are no longer handled.
		if (downloaderReceiver != null) {
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFileName here lets saveCache below run even if a save of the same
			// file was in progress, since saveCache skips a name equal to savingFileName.
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Must run before cache is nulled, because saveCache does nothing when the map is null.
		saveCache(loadedFileName);
		if (cache != null) {
			cache.setStatusListener(null);
		}
		cache = null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev137436.app448507.AudioCache.action.START")) {
			return Service.START_NOT_STICKY;
		}
		if (action.equals("com.mivorio.dev137436.app448507.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// A missing or empty file name falls back to this fixed default; the load branch
				// uses the same one.
				filename = "com.mivorio.dev137436.app448507_cache.dat";
			}
			saveCache(filename);
			return Service.START_NOT_STICKY;
		}
		if (action.equals("com.mivorio.dev137436.app448507.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev137436.app448507_cache.dat";
			}
			loadCache(filename);
			return Service.START_NOT_STICKY;
		}
		if (action.equals("com.mivorio.dev137436.app448507.AudioCache.action.SET_ITEM")) {
			return Service.START_NOT_STICKY;
		}
		if (action.equals("com.mivorio.dev137436.app448507.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app448507.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app448507.extra.AUTOPLAY", false);
			this.downloadFile(fromUri, overwrite, autoplay);
			return Service.START_NOT_STICKY;
		}
		if (action.equals("com.mivorio.dev137436.app448507.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FROM_URI");
			this.deleteCachedFile(fromUri);
			return Service.START_NOT_STICKY;
		}
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(final Intent intent) {
		// Hands clients this service instance through a ServiceBinder.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true asks Android to call onRebind when clients bind again later.
		return true;
	}
	
	/**
	 * Turns downloader broadcasts into entry status changes and the service's own broadcasts,
	 * ignoring URIs that are not in the map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// This check is separate from the chain below, but an intent carries only one action,
			// so at most one branch runs.
			if ("com.mivorio.dev137436.app448507.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
					final String path = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.TO_PATH");
					AudioCacheService.this.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					final Intent sendIntent = new Intent();
					sendIntent.setAction("com.mivorio.dev137436.app448507.AudioCache.broadcast.DOWNLOADING");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.FROM_URI", fromUri);
					sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.TO_PATH", path);
					AudioCacheService.this.sendBroadcast(sendIntent);
				}
			}
			if ("com.mivorio.dev137436.app448507.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
					final String path = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.TO_PATH");
					// The entry is marked downloaded before its status becomes DOWNLOADED.
					AudioCacheService.this.cache.setDownloaded(fromUri, true);
					AudioCacheService.this.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app448507.extra.AUTOPLAY", false);
					final Intent sendIntent = new Intent();
					sendIntent.setAction("com.mivorio.dev137436.app448507.AudioCache.broadcast.DOWNLOADED");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.FROM_URI", fromUri);
					sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.TO_PATH", path);
					sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.AUTOPLAY", autoplay);
					AudioCacheService.this.sendBroadcast(sendIntent);
				}
			}
			else if ("com.mivorio.dev137436.app448507.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
					AudioCacheService.this.cache.setStatus(fromUri, CacheStatus.CANCELLED);
				}
			}
			else if ("com.mivorio.dev137436.app448507.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
					AudioCacheService.this.cache.setStatus(fromUri, CacheStatus.ERROR);
					final String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.ERROR_MESSAGE");
					// The downloader's message is forwarded with the URI when present; otherwise
					// the generic error broadcast, without a file, is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						final Intent sendIntent = new Intent();
						sendIntent.setAction("com.mivorio.dev137436.app448507.AudioCache.broadcast.ERROR");
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.ERROR_MESSAGE", errorMessage);
						sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.FILE", fromUri);
						AudioCacheService.this.sendBroadcast(sendIntent);
					}
					else {
						AudioCacheService.this.sendErrorBroadcast();
					}
				}
			}
		}
	}
	
	/**
	 * Only broadcasts for the file in loadingFileName are handled, so results of superseded loads
	 * are ignored. Each accepted outcome clears the loading state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app448507.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					loadedFileName = filename;
					// The loaded map replaces the current one wholesale, and later saves in
					// onDestroy go to this file name.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev137436.app448507.extra.AUDIO_CACHE");
					if (filename.equals(pendingLoadFileName)) {
						pendingLoadFileName = "";
					}
					// The new map needs the same forwarding listener as the old one, or status
					// changes would stop reaching broadcasts and statusListener.
					cache.setStatusListener(new CacheStatusListener() {
						@Override
						public void onStatusChanged(final String s, final CacheStatus cacheStatus) {
							AudioCacheService.this.sendOnStatusChangedBroadcast(s, cacheStatus);
							if (AudioCacheService.this.statusListener != null) {
								AudioCacheService.this.statusListener.onStatusChanged(s, cacheStatus);
							}
						}
					});
					final Intent sendIntent = new Intent();
					sendIntent.setAction("com.mivorio.dev137436.app448507.AudioCache.broadcast.LOADED");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(sendIntent);
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev137436.app448507.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					AudioCacheService.this.sendCancelledBroadcast(filename);
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev137436.app448507.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					AudioCacheService.this.sendErrorBroadcast();
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Each accepted outcome clears the save state and then starts any parked load. For example,
	 * with both savingFileName and pendingLoadFileName set to a.dat, a SAVED broadcast first
	 * clears savingFileName. That lets loadCache(a.dat) start the loader instead of deferring the
	 * load again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app448507.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					final Intent sendIntent = new Intent();
					sendIntent.setAction("com.mivorio.dev137436.app448507.AudioCache.broadcast.SAVED");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra("com.mivorio.dev137436.app448507.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(sendIntent);
					AudioCacheService.this.saving = false;
					savingFileName = "";
					// The parked load is resumed even if it names a different file from the save
					// that just ended.
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						AudioCacheService.this.loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app448507.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// A cancelled save still releases a parked load, the same as a finished one.
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					AudioCacheService.this.sendCancelledBroadcast(filename);
					AudioCacheService.this.saving = false;
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						AudioCacheService.this.loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app448507.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// A failed save also releases the parked load, after the generic error broadcast.
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					AudioCacheService.this.sendErrorBroadcast();
					AudioCacheService.this.saving = false;
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						AudioCacheService.this.loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}
}
