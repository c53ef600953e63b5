/*
 * Runs an Android service that keeps a map of remote audio URIs to local files and their cache
 * state, and hands the slow work to other services. Download, save and load requests go out as
 * intents to FileDownloader, AudioCacheSaver and AudioCacheLoader. The three nested receivers,
 * registered in onCreate, take the result broadcasts, update the shared cache fields and
 * re-broadcast the results under this service's own actions. The saving/savingFilename and
 * loading/loadingFilename pairs mark the job in flight, and pendingSave and pendingLoad let play
 * save the current cache before loading another. Each CacheStore method delegates to the current
 * cache and returns a fixed fallback once onDestroy has set it to null.
 */
package com.jalrafen.megamix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Works both as a started service driven by the actions in onStartCommand and as a bound service
 * whose binder is built on this instance; it implements CacheStore itself, so callers never hold
 * the underlying map, which a cache load can replace.
 */
public class AudioCacheService extends Service implements CacheStore {

	/**
	 * Actions this service broadcasts to its clients; each broadcast adds CATEGORY_DEFAULT, so a
	 * receiving filter must list that category to match.
	 */
	public final static String STATUS_CHANGE_ACTION = "com.jalrafen.megamix.AudioCache.broadcast.STATUS_CHANGE";
	public final static String DOWNLOADING_ACTION = "com.jalrafen.megamix.AudioCache.broadcast.DOWNLOADING";
	public final static String DOWNLOADED_ACTION = "com.jalrafen.megamix.AudioCache.broadcast.DOWNLOADED";
	public final static String ERROR_ACTION = "com.jalrafen.megamix.AudioCache.broadcast.ERROR";
	public final static String ALREADY_IN_CACHE_ACTION = "com.jalrafen.megamix.AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String LOADED_ACTION = "com.jalrafen.megamix.AudioCache.broadcast.LOADED";
	public final static String SAVED_ACTION = "com.jalrafen.megamix.AudioCache.broadcast.SAVED";
	public final static String CANCELLED_ACTION = "com.jalrafen.megamix.AudioCache.broadcast.CANCELLED";
	public final static String DELETED_ACTION = "com.jalrafen.megamix.AudioCache.broadcast.DELETED";
	/**
	 * Actions accepted by onStartCommand; an unlisted action does nothing and the service still
	 * returns START_NOT_STICKY.
	 */
	public final static String START_ACTION = "com.jalrafen.megamix.AudioCache.action.START";
	public final static String DOWNLOAD_ACTION = "com.jalrafen.megamix.AudioCache.action.DOWNLOAD";
	public final static String DELETE_ACTION = "com.jalrafen.megamix.AudioCache.action.DELETE";
	public final static String SAVE_CACHE_ACTION = "com.jalrafen.megamix.AudioCache.action.SAVE_CACHE";
	public final static String LOAD_CACHE_ACTION = "com.jalrafen.megamix.AudioCache.action.LOAD_CACHE";
	public final static String SET_ITEM_ACTION = "com.jalrafen.megamix.AudioCache.action.SET_ITEM";

	/**
	 * Extra keys shared by the outgoing broadcasts, the intents sent to the worker services and
	 * the results read back from them.
	 */
	public final static String STATUS_EXTRA = "com.jalrafen.megamix.extra.STATUS";
	public final static String FILE_EXTRA = "com.jalrafen.megamix.extra.FILE";
	public final static String ERROR_MESSAGE_EXTRA = "com.jalrafen.megamix.extra.ERROR_MESSAGE";
	public final static String FROM_URI_EXTRA = "com.jalrafen.megamix.extra.FROM_URI";
	public final static String TO_PATH_EXTRA = "com.jalrafen.megamix.extra.TO_PATH";
	public final static String AUDIO_CACHE_EXTRA = "com.jalrafen.megamix.extra.AUDIO_CACHE";
	public final static String FILENAME_EXTRA = "com.jalrafen.megamix.extra.FILENAME";
	public final static String OVERWRITE_EXTRA = "com.jalrafen.megamix.extra.OVERWRITE";
	public final static String ACCEPT_HEADER_EXTRA = "com.jalrafen.megamix.extra.ACCEPT_HEADER";
	public final static String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.jalrafen.megamix.extra.UNACCEPTABLE_MIME_TYPES";
	public final static String AUTOPLAY_EXTRA = "com.jalrafen.megamix.extra.AUTOPLAY";

	private final Handler handler = new Handler();

	/**
	 * Store that all requests go to. onCreate swaps a null or EMPTY map for a new one, a
	 * successful load replaces it with the map from the loader's broadcast, and onDestroy sets it
	 * to null, after which the delegating methods return their fallbacks.
	 */
	CacheStore cache = new AudioCacheMap();
	/**
	 * Kept for setListener callers; the cache itself is given a ServiceCacheListener in onCreate.
	 */
	CacheListener listener;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * True while a save started by saveCache awaits its result; savingFilename names that file and
	 * is reset to empty when the saver receiver hears SAVED, CANCELLED or ERROR for it.
	 */
	boolean saving;
	String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Same pair for loads, reset by the loader receiver on any outcome for the matching file.
	 */
	boolean loading;
	String loadingFilename;

	// Filename of the loaded cache and of the cache waiting to be loaded
	String pendingSave = "";
	/**
	 * pendingSave is set when a load succeeds, so play treats that name as the cache now in
	 * memory; pendingLoad holds the name play wants next while the current cache is being saved.
	 */
	String pendingLoad = "";

	/**
	 * Returns CacheItem.empty() once cache is null, so callers get an item rather than null after
	 * onDestroy.
	 */
	@Override
	public CacheItem getItem(final String fromUri) {
		// Get the item
		return (cache != null ? cache.getItem(fromUri) : CacheItem.empty());
	}

	@Override
	public String getCacheDirectory() {
		return (cache != null ? cache.getCacheDirectory() : "");
	}

	@Override
	public void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * The setters below write to the current cache and do nothing once it is null.
	 */
	@Override
	public void setSize(final String fromUri, final int size) {
		if (cache != null) {
			cache.setSize (fromUri, size);
		}
	}

	@Override
	public void setItemState(final String fromUri, final int size, final CacheStatus status) {
		if (cache != null) {
			cache.setItemState (fromUri, size, status);
		}
	}

	@Override
	public void setStatus(final String fromUri, final CacheStatus status) {
		if (cache != null) {
			cache.setStatus (fromUri, status);
		}
	}

	@Override
	public void setPath(final String fromUri, final String toPath) {
		if (cache != null) {
			cache.setPath (fromUri, toPath);
		}
	}

	/**
	 * Called from FileDownloaderReceiver after the item is pinned and marked DOWNLOADED;
	 * AUTOPLAY_EXTRA passes on the flag that downloadAudio put on the downloader intent.
	 */
	void broadcastDownloaded(final String fromUri, final String toPath, final boolean doPlay) {
		// Broadcast that we have just downloaded some file
		Intent intent = new Intent ();
		intent.setAction(DOWNLOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_EXTRA, fromUri);
		intent.putExtra(TO_PATH_EXTRA, toPath);
		intent.putExtra(AUTOPLAY_EXTRA, doPlay);
		sendBroadcast(intent);
	}

	@Override
	public void setPinned(final String fromUri, final boolean pinned) {
		if (cache != null) {
			cache.setPinned(fromUri, pinned);
		}
	}

	/**
	 * Returns true when a download was queued or the file is already present, and false for a null
	 * or empty URI, a null cache or no network. A cached entry whose file has vanished is fetched
	 * again: with overwrite false, isCached true and the file missing, the method calls itself
	 * with overwrite true, which takes the download branch, so the recursion is one level deep.
	 */
	public boolean downloadAudio(final String fromUri, final boolean overwrite, final boolean doPlay) {
		boolean result = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			result = true;
			if (overwrite || !cache.isCached(fromUri)) {
				// Download it
				if (NetworkChecker.isAvailable()) {
					// Marked QUEUED before the downloader starts; FileDownloaderReceiver moves it
					// to DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
					cache.setStatus(fromUri, CacheStatus.QUEUED);
					File cacheDir = new File(cache.getCacheDirectory());
					// The directory must exist before the download target inside it is used;
					// mkdirs simply returns false if it already exists.
					cacheDir.mkdirs ();
					// The path is recorded in the cache before the downloader starts and read back
					// for TO_PATH_EXTRA, so the downloader and later getPath calls name the same
					// file.
					String filename = cache.createPath(fromUri);
					cache.setPath (fromUri, filename);
					Intent downloader = new Intent (this, FileDownloader.class);
					downloader.putExtra(FROM_URI_EXTRA, fromUri);
					downloader.putExtra(TO_PATH_EXTRA, cache.getPath(fromUri));
					downloader.putExtra(ACCEPT_HEADER_EXTRA, "audio/*");
					downloader.putExtra(AUTOPLAY_EXTRA, doPlay);
					downloader.putExtra(OVERWRITE_EXTRA, overwrite);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					downloader.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA, unacceptableMimeTypes);
					startService(downloader);
				}
				else {
					// No network: nothing is queued and the item's status is left as it was.
					result = false;
				}
			}
			else {
				String filename = cache.getPath(fromUri);
				File checkFile = new File (filename);
				// The file is present: the item is marked READY and ALREADY_IN_CACHE is broadcast
				// instead of DOWNLOADED, carrying the same autoplay flag.
				if (checkFile.exists()) {
					cache.setStatus(fromUri, CacheStatus.READY);
					Intent messageIntent = new Intent();
					messageIntent.setAction(ALREADY_IN_CACHE_ACTION);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra(FROM_URI_EXTRA, fromUri);
					messageIntent.putExtra(TO_PATH_EXTRA, filename);
					messageIntent.putExtra(AUTOPLAY_EXTRA, doPlay);
					sendBroadcast(messageIntent);
				}
				else {
					result = downloadAudio (fromUri, true, doPlay);
				}
			}
		}
		return result;
	}

	/**
	 * Generic error with an empty FILE_EXTRA and no message; the receivers send it when a save or
	 * load fails or a download error has no message.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILE_EXTRA, "");
		sendBroadcast(intent);
	}

	/**
	 * Sends the status as its enum name, so receivers get a string rather than the enum value.
	 */
	void broadcastStatusChange(final String fromUri, final CacheStatus status) {
		// Broadcast that there has been a change in the cache status
		Intent intent = new Intent ();
		intent.setAction(STATUS_CHANGE_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		intent.putExtra(FILE_EXTRA, fromUri);
		sendBroadcast(intent);
	}

	void broadcastDownloading(final String fromUri, final String toPath) {
		// Broadcast that we are beginning download
		Intent intent = new Intent ();
		intent.setAction(DOWNLOADING_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_EXTRA, fromUri);
		intent.putExtra(TO_PATH_EXTRA, toPath);
		sendBroadcast(intent);
	}

	@Override
	public boolean isKnown(final String fromUri) {
		return (cache != null ? cache.isKnown(fromUri) : false);
	}

	void broadcastDeleted(final String fromUri, final String toPath) {
		// Broadcast that we have just deleted some file
		Intent intent = new Intent ();
		intent.setAction(DELETED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_EXTRA, fromUri);
		intent.putExtra(TO_PATH_EXTRA, toPath);
		sendBroadcast(intent);
	}

	/**
	 * Returns true whenever the URI is cached, even if its path is empty or the file is already
	 * gone; it does not report whether the deletion succeeds, since that runs in DeleteAudioTask
	 * and its outcome goes to DeleteAudioCallback.
	 */
	public boolean deleteAudio(final String fromUri) {
		boolean result = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (cache.isCached (fromUri)) {
				String filename = cache.getPath (fromUri);
				if (filename != null && filename.length() > 0) {
					File file = new File (filename);
					if (file.exists ()) {
						DeleteAudioTask deleter = new DeleteAudioTask(new DeleteAudioCallback(this, fromUri, filename));
						deleter.execute(filename);
					}
					else {
						// No file to delete, so the entry is unpinned and set to READY directly,
						// without a DELETED broadcast.
						cache.setPinned(fromUri, false);
						cache.setStatus(fromUri, CacheStatus.READY);
					}
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Sends a cancel request to FileDownloader only when the item is DOWNLOADING; a QUEUED item,
	 * or one in any other state, is left alone. The CANCELLED status is set later by
	 * FileDownloaderReceiver when the downloader reports it.
	 */
	public void cancelDownload(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheStatus status = cache.getStatus(fromUri);
			if (status != CacheStatus.QUEUED && status == CacheStatus.DOWNLOADING) {
				Intent intent = new Intent(this, FileDownloader.class);
				intent.setAction("com.jalrafen.megamix.FileDownloader.action.CANCEL");
				intent.putExtra(FROM_URI_EXTRA, fromUri);
				startService(intent);
			}
		}
	}

	@Override
	public boolean isCached(final String fromUri) {
		// Is the file in the cache?
		return (cache != null ? cache.isCached(fromUri) : false);
	}

	@Override
	public CacheStatus getStatus(final String fromUri) {
		// Get cache status for the file
		return (cache != null ? cache.getStatus(fromUri) : CacheStatus.NONE);
	}

	/**
	 * Error for one URI with the downloader's message; broadcastErrorFile below carries a name
	 * with no message.
	 */
	void broadcastErrorMessage(final String fromUri, final String errorMessage) {
		// Broadcast that there has been an error with the file
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
		intent.putExtra(FILE_EXTRA, fromUri);
		sendBroadcast(intent);
	}

	@Override
	public String getPath(final String fromUri) {
		return (cache != null ? cache.getPath(fromUri) : "");
	}

	@Override
	public String getDisplayName(final String fromUri) {
		return (cache != null ? cache.getDisplayName(fromUri) : "");
	}

	@Override
	public String createPath(final String fromUri) {
		return (cache != null ? cache.createPath(fromUri) : "");
	}

	/**
	 * Starts AudioCacheSaver with the whole cache as an extra, skipping a null or empty name and a
	 * name already being saved, so a repeated request does not start a second save of the same
	 * file. The cast means cache must be an AudioCacheMap here.
	 */
	private void saveCache(final String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null && !filename.equals(savingFilename)) {
				Intent saver = new Intent(this, AudioCacheSaver.class);
				saver.putExtra(AUDIO_CACHE_EXTRA, (AudioCacheMap) cache);
				saver.putExtra(FILENAME_EXTRA, filename);
				saving = true;
				savingFilename = filename;
				startService(saver);
			}
		}
	}

	void broadcastSaved(final String filename) {
		// Broadcast that the audio cache has been saved
		Intent intent = new Intent();
		intent.setAction(SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		sendBroadcast(intent);
	}

	void broadcastLoaded(final String filename) {
		// Broadcast that the audio cache has been loaded
		Intent intent = new Intent();
		intent.setAction(LOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		sendBroadcast(intent);
	}

	void broadcastCancelled(final String filename) {
		// Broadcast that saving or loading the cache has been cancelled
		Intent intent = new Intent();
		intent.setAction(CANCELLED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		sendBroadcast(intent);
	}

	void broadcastErrorFile(final String file) {
		// Broadcast that there has been an error with the file
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILE_EXTRA, file);
		sendBroadcast(intent);
	}

	/**
	 * Starts AudioCacheLoader unless that same file is already loading; the loaded map arrives
	 * later through AudioCacheLoaderReceiver, which replaces cache. Clearing a matching
	 * pendingLoad here stops a later save result from starting the same load again.
	 */
	void loadCache(final String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null && !filename.equals(loadingFilename)) {
				Intent loader = new Intent(this, AudioCacheLoader.class);
				loader.putExtra(FILENAME_EXTRA, filename);
				loading = true;
				loadingFilename = filename;
				startService(loader);
				if (filename.equals(pendingLoad)) {
					pendingLoad = "";
				}
			}
		}
	}

	/**
	 * Makes the named cache file the one in memory. Example: with pendingSave empty, play("a")
	 * loads a, and on success pendingSave becomes "a". A later play("b") stores b in pendingLoad
	 * and saves a; the saver receiver then loads b on SAVED, CANCELLED or ERROR alike. play("a")
	 * while a is loaded only clears pendingLoad.
	 */
	public void play(final String filename) {
		if (filename != null && filename.length() > 0) {
			if (pendingSave == null || pendingSave.length() == 0) {
				// Load the cache
				loadCache(filename);
			} else {
				if (!filename.equals(pendingSave)) {
					// Save the current cache first, then load the new one
					pendingLoad = filename;
					saveCache(pendingSave);
				// Already loaded
				} else {
					pendingLoad = "";
				}
			}
		}
	}

	/**
	 * Each bind gets a new CacheBinder built on this service.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return new CacheBinder(this);
	}

	/**
	 * From API 33 the receivers are registered as not exported, so only broadcasts from this app
	 * reach them; older releases use the call without the flag.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		return true;
	}

	/**
	 * Sets up NetworkChecker before any download can check it, gives the cache the service's
	 * listener, and registers the three result receivers. The null checks keep a receiver from
	 * being registered twice, and the in-flight flags are reset only when a receiver is newly
	 * created.
	 */
	@Override
	public void onCreate() {
		NetworkChecker.setContext(getApplicationContext());
		// EMPTY is treated like null and replaced, so the service starts with a new map rather
		// than EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap ();
		}
		cache.setListener(new ServiceCacheListener(this));
		if (downloaderReceiver == null) {
			// Downloader results, handled by FileDownloaderReceiver.
			IntentFilter filter = new IntentFilter("com.jalrafen.megamix.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.jalrafen.megamix.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.jalrafen.megamix.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.jalrafen.megamix.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrafen.megamix.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.jalrafen.megamix.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.jalrafen.megamix.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrafen.megamix.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.jalrafen.megamix.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.jalrafen.megamix.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFilename = "";
			}
		}
	}

	/**
	 * Unregisters the receivers first and clears the in-flight markers, then starts a save to the
	 * file named by pendingSave, which is skipped when nothing was loaded. With the saver receiver
	 * already gone, that save's result reaches no receiver in this service. The cache is detached
	 * and dropped last because saveCache needs it.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		saveCache(pendingSave);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * Dispatches on the intent's action; START and SET_ITEM do nothing beyond the start itself.
	 * Missing save and load filenames fall back to the same default file, so a bare SAVE_CACHE and
	 * a bare LOAD_CACHE use one file. START_NOT_STICKY means the system does not recreate the
	 * service after killing it unless start intents are pending.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if (action.equals(START_ACTION)) {
			// Start the cache service
		}
		else if (action.equals(SAVE_CACHE_ACTION)) {
			// Save the cache to the specified file
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			if (filename == null || filename.length() == 0) {
				filename = "com.jalrafen.megamix_cache.dat";
			}
			saveCache(filename);
		}
		else if (action.equals(LOAD_CACHE_ACTION)) {
			// Load the cache from the specified file
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			if (filename == null || filename.length() == 0) {
				filename = "com.jalrafen.megamix_cache.dat";
			}
			loadCache(filename);
		}
		else if (action.equals(SET_ITEM_ACTION)) {
			// Nothing to do
		}
		else if (action.equals(DOWNLOAD_ACTION)) {
			// Download the given file
			// Get the name of the file
			String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
			// Overwrite the file in the cache?
			boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, false);
			// Play the file after it has been downloaded
			boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
			// The result is ignored here; a started request gets no reply apart from the
			// broadcasts.
			downloadAudio(fromUri, overwrite, autoplay);
		}
		else if (action.equals(DELETE_ACTION)) {
			deleteAudio(intent.getStringExtra(FROM_URI_EXTRA));
		}

		return START_NOT_STICKY;
	}

	/**
	 * Audio cache loader results
	 * 
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		/**
		 * Service whose loading fields this receiver checks and whose cache it replaces.
		 */
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		/**
		 * Acts only on results whose filename matches loadingFilename, so a result for a load that
		 * was superseded by another loadCache call is ignored; each handled outcome clears the
		 * loading pair so the same file can be loaded again.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.jalrafen.megamix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
				if (filename != null && filename.equals(service.loadingFilename)) {
					// Recording the name in pendingSave marks it as the loaded cache; play and
					// onDestroy later save to this name.
					service.pendingSave = filename;
					// The whole map is replaced by the one the loader sent, so entries set before
					// this point are gone, and FileDownloaderReceiver then drops results for URIs
					// the new map does not know.
					service.cache = intent.getParcelableExtra(AudioCacheService.AUDIO_CACHE_EXTRA);
					if (filename.equals(service.pendingLoad)) {
						service.pendingLoad = "";
					}
					// The loaded map gets a LoadedCacheListener tied to this receiver, not the
					// ServiceCacheListener set in onCreate.
					service.cache.setListener(new LoadedCacheListener(this));
					service.broadcastLoaded (filename);
					service.loading = false;
					service.loadingFilename = "";
				}
			}
			else if ("com.jalrafen.megamix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
				if (filename != null && filename.equals(service.loadingFilename)) {
					service.broadcastCancelled (filename);
					service.loading = false;
					service.loadingFilename = "";
				}
			}
			else if ("com.jalrafen.megamix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
				if (filename != null && filename.equals(service.loadingFilename)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Audio cache saver results
	 * 
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {

		/**
		 * Service whose saving fields this receiver checks and whose pending load it starts.
		 */
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		/**
		 * Matches results against savingFilename as the loader receiver does, and after any
		 * outcome, success or not, starts the load that play left in pendingLoad.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.jalrafen.megamix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
				if (filename != null && filename.equals(service.savingFilename)) {
					service.broadcastSaved (filename);
					service.saving = false;
					service.savingFilename = "";
					if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
						service.loadCache(service.pendingLoad);
						// Cleared so a later save result cannot start the same load a second time.
						service.pendingLoad = "";
					}
				}
			}
			else if ("com.jalrafen.megamix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
				if (filename != null && filename.equals(service.savingFilename)) {
					service.broadcastCancelled (filename);
					service.saving = false;
					service.savingFilename = "";
					if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
						service.loadCache(service.pendingLoad);
						service.pendingLoad = "";
					}
				}
			}
			else if ("com.jalrafen.megamix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
				if (filename != null && filename.equals(service.savingFilename)) {
					// After a failed save the pending load still runs and replaces the in-memory
					// cache.
					service.broadcastError();
					service.saving = false;
					service.savingFilename = "";
					if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
						service.loadCache(service.pendingLoad);
						service.pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Turns FileDownloader results into status changes on the current cache and into this
	 * service's own broadcasts. Results with a null, empty or unknown URI are dropped, which
	 * includes URIs from a cache that a load has since replaced.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.jalrafen.megamix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// When the file is downloading
				final String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cache.isKnown(fromUri)) {
						final String toPath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
						service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
						service.broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if ("com.jalrafen.megamix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// When a file is downloaded
				final String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cache.isKnown(fromUri)) {
						final String toPath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
						// A finished download is pinned and marked DOWNLOADED rather than READY;
						// READY is set when downloadAudio later finds the file present.
						service.cache.setPinned(fromUri, true);
						service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
						boolean doPlay = intent.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false);
						service.broadcastDownloaded (fromUri, toPath, doPlay);
					}
				}
			}
			else if ("com.jalrafen.megamix.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// When the download is cancelled
				final String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cache.isKnown(fromUri)) {
						// Cancellation only updates the status; unlike the other outcomes, no
						// broadcast goes out from here.
						service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
					}
				}
			}
			else if ("com.jalrafen.megamix.FileDownloader.broadcast.ERROR".equals(action)) {
				// When a download fails
				final String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cache.isKnown(fromUri)) {
						service.cache.setStatus(fromUri, CacheStatus.ERROR);
						final String errorMessage = intent.getStringExtra(AudioCacheService.ERROR_MESSAGE_EXTRA);
						// A non-empty message selects broadcastErrorMessage with the URI;
						// otherwise the generic broadcastError is sent without it.
						if (errorMessage != null && errorMessage.length() > 0) {
							service.broadcastErrorMessage(fromUri, errorMessage);
						}
						else {
							service.broadcastError();
						}
					}
				}
			}
		}
	}

}
