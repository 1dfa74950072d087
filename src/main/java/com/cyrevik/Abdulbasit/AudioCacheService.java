/*
 * Keeps the current map of downloaded audio items, the AudioCacheMap, and runs downloads, loads,
 * saves and per-item updates as separate services started by intent. Their results come back as
 * local broadcasts to four inner receivers, which are registered in onCreate and removed in
 * onDestroy. Each result updates the map and is re-broadcast under this service's own actions. The
 * fields loadingFileName and savingFileName stop a second load or save of the same file while one
 * is still running. downloadingUris and activeDownloads decide when the download notification
 * leaves the foreground and the map is saved. The static cachesByName lets other components find a
 * map by its file name.
 */
package com.cyrevik.Abdulbasit;

import static com.cyrevik.Abdulbasit.CacheItem.Status.CANCELLED;
import static com.cyrevik.Abdulbasit.CacheItem.Status.DOWNLOADED;
import static com.cyrevik.Abdulbasit.CacheItem.Status.DOWNLOADING;
import static com.cyrevik.Abdulbasit.CacheItem.Status.ERROR;
import static com.cyrevik.Abdulbasit.CacheItem.Status.QUEUED;
import static com.cyrevik.Abdulbasit.CacheItem.Status.READY;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrevik.Abdulbasit.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
    /**
     * Set in onCreate. Every broadcast helper sends through it, so those helpers throw a
     * NullPointerException if they run before onCreate.
     */
    LocalBroadcastManager broadcaster;
	/**
	 * Name of the file the current map belongs to, with "" meaning none. SAVE_CACHE and LOAD_CACHE
	 * fall back to it, and each download carries it so results can be matched to the current map.
	 */
	String currentFileName = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs with a download started here or reported as DOWNLOADING. It is created lazily and set
	 * back to null once it empties, so a null set means nothing is downloading.
	 */
	private Set<String> downloadingUris;
	/**
	 * Goes up for each download that startDownload starts. It goes down
	 * once per matching DOWNLOADED, CANCELLED or ERROR result. It is clamped at 0, so extra
	 * results cannot push it negative. Example: two URIs started gives 2; the first result gives 1
	 * and the notification stays; the second gives 0, which saves and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Set when the saver reports SAVED for savingFileName. CANCELLED and ERROR leave it unchanged,
	 * so the map still counts as changed and the next saveIfChanged tries again.
	 */
	private long lastSaveTime;
	/**
	 * Stamped on every status change and after each load, so it is what marks the map as needing a
	 * save.
	 */
	private long lastChangeTime;
	/**
	 * Name of the file a load is running for, or "". loadCache drops a second request for the same
	 * name, and each loader result for that name clears it.
	 */
	private String loadingFileName;
	/**
	 * Name of the file a save is running for, or "". startSaver drops a new save of the same name
	 * until the saver reports back.
	 */
	private String savingFileName;
	private String pendingFileName = "";
	/**
	 * Static, so every instance of the service shares it. It is a ConcurrentHashMap created by the
	 * first registerCache call, and it stays null until then.
	 */
	private static Map<String,AudioCacheMap> cachesByName;
	/**
	 * Set in onCreate, for AudioCacheMap.getDirectory and NetworkState, which have no context.
	 */
	static Context appContext;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private StatusListener statusListener;
	/**
	 * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast with a
	 * message that names the path.
	 */
	private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String fromUri, String toPath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			}
			else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	/**
	 * Created when the instance is built. onCreate attaches cacheStatusListener to it, and
	 * onDestroy detaches both listeners and sets it to null.
	 */
	AudioCacheMap cache = new AudioCacheMap(cacheDeleteListener);
	/**
	 * Each status change stamps lastChangeTime, so the next saveIfChanged writes the map. It then
	 * broadcasts the change and passes it on to statusListener when one is set.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String fromUri, Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(fromUri, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(fromUri, status);
			}
		}
	};

	/**
	 * A null or empty name is ignored. A null map removes the entry for that name, and any other
	 * map replaces the one stored under it.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if (fileName == null || fileName.length() == 0) {
			return; // invalid
		}
		if (cachesByName == null) {
			cachesByName = new ConcurrentHashMap<>();
		}
		if (cache != null) {
			cachesByName.put(fileName, cache);
		}
		else {
			cachesByName.remove(fileName);
		}
	}

	/**
	 * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences under
	 * "notfound_" plus the name. An empty name, or a name that was never marked, gives false.
	 */
	static boolean isMarkedNotFound(Context context, String fileName) {
		if (fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return false;
	}

	/**
	 * Saves only under currentFileName. When currentFileName is "", startSaver rejects it and
	 * nothing happens.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFileName, cache);
		}
	}

	private void startSaver(String fileName, AudioCacheMap cache) {
		if (fileName == null) {
			return; // invalid
		}
		if (fileName.length() == 0) {
			return; // invalid
		}
		if (cache == null) {
			return; // cannot save
		}
		if (fileName.equals(savingFileName)) {
			return; // already saving the latest items
		}
		// The map is registered under its name before the saver starts, so the saver can find it
		// through getCache.
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(fileName, cache);
		intent.putExtra("com.cyrevik.Abdulbasit.extra.FILENAME", fileName);
		savingFileName = fileName;
		// ContextCompat starts it as a foreground service on API 26 and up, and as a plain service
		// below that.
		ContextCompat.startForegroundService(this, intent);
	}

	public static AudioCacheMap getCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cachesByName != null) {
			return cachesByName.get(fileName);
		}
		return null;
	}

	/**
	 * apply writes the flag asynchronously. A null or empty name is skipped.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Both times start at 0, so a map that has never changed does not count as changed. Example: a
	 * change at 5000 and a save at 6000 give false; a further change at 7000 gives true.
	 */
	private boolean hasChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once and reused, so progress updates change the same notification that startForeground
	 * showed. setOnlyAlertOnce keeps those updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * A set, so a URI reported twice by startDownload and by the DOWNLOADING broadcast is held
	 * only once.
	 */
	private void addDownloading(String fromUri) {
		if (downloadingUris == null) {
			downloadingUris = new android.support.v4.util.ArraySet<String>();
		}
		downloadingUris.add(fromUri);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder around this same service instance.
		return new LocalBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from API 26. This one is low importance, stays off the lock
		// screen and shows no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (cache == null || cache == AudioCacheMap.DEFAULT) {
			cache = new AudioCacheMap(cacheDeleteListener);
		}
		cache.statusListener = cacheStatusListener;
		IntentFilter filter;

		// Each receiver is registered only while its field is null, so a second onCreate on the
		// same instance does not register it twice.
		if (downloaderReceiver == null) {
			filter = new IntentFilter("com.cyrevik.Abdulbasit.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.cyrevik.Abdulbasit.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.cyrevik.Abdulbasit.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.cyrevik.Abdulbasit.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.Abdulbasit.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			filter = new IntentFilter("com.cyrevik.Abdulbasit.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.cyrevik.Abdulbasit.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.Abdulbasit.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcaster.registerReceiver(saverReceiver, filter);
			// Reset here because no saver result can be matched to an earlier save once the
			// receiver is new.
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			filter = new IntentFilter("com.cyrevik.Abdulbasit.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.cyrevik.Abdulbasit.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.cyrevik.Abdulbasit.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.Abdulbasit.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcaster.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}
		if (updaterReceiver == null) {
			filter = new IntentFilter("com.cyrevik.Abdulbasit.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.cyrevik.Abdulbasit.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.Abdulbasit.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no result that arrives during shutdown reaches a
		// map that is about to be detached.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run while cache is still set, because saveIfChanged passes it to startSaver. Once
		// the map is detached, the service's setters do nothing.
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when a client binds again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// intent.getAction is used directly. With START_NOT_STICKY, Android does not restart the
		// service with a null intent after it is killed.
		String action = intent.getAction();

		if (action.equals("com.cyrevik.Abdulbasit.AudioCache.action.START")) {
			// nothing to do
		}
		else if (action.equals("com.cyrevik.Abdulbasit.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FILENAME");

			// A missing or empty FILENAME falls back to currentFileName. When both are empty,
			// saveCache rejects the empty name.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set and no change since the last save, the request is dropped.
			if (intent.getBooleanExtra("com.cyrevik.Abdulbasit.extra.ONLY_IF_CHANGED", false) && !hasChangedSinceSave()) {
				// nothing changed
			}
			else {
				saveCache(fileName);
			}
		}
		else if (action.equals("com.cyrevik.Abdulbasit.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FILENAME");

			// Same fallback as for saving. An empty result is rejected by loadCache.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadCache(fileName);
		}
		else if (action.equals("com.cyrevik.Abdulbasit.AudioCache.action.SET_ITEM")) {
			// nothing to do
		}
		else if (action.equals("com.cyrevik.Abdulbasit.AudioCache.action.DOWNLOAD")) {
			startDownload(intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FROM_URI"),
					intent.getBooleanExtra("com.cyrevik.Abdulbasit.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.cyrevik.Abdulbasit.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.cyrevik.Abdulbasit.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.cyrevik.Abdulbasit.AudioCache.action.DELETE")) {
			deleteCached(intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}

	/**
	 * The status is sent as its enum name, so receivers turn it back with Status.valueOf.
	 */
	final void broadcastStatusChange(String fromUri, Status status) {
		Intent intent = new Intent();
		intent.setAction("com.cyrevik.Abdulbasit.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.Abdulbasit.extra.STATUS", status.name());
		intent.putExtra("com.cyrevik.Abdulbasit.extra.FILE", fromUri);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sent with FILE set to "" and no message. It is used for load, save and download failures
	 * that come without a message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.cyrevik.Abdulbasit.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.Abdulbasit.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Uses the same action as broadcastError but adds ERROR_MESSAGE, so listeners tell the two
	 * apart by that extra.
	 */
	final void broadcastErrorMessage(String fromUri, String errMsg) {
		Intent intent = new Intent();
		intent.setAction("com.cyrevik.Abdulbasit.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.Abdulbasit.extra.ERROR_MESSAGE", errMsg);
		intent.putExtra("com.cyrevik.Abdulbasit.extra.FILE", fromUri);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.cyrevik.Abdulbasit.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.Abdulbasit.extra.FROM_URI", fromUri);
		intent.putExtra("com.cyrevik.Abdulbasit.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.cyrevik.Abdulbasit.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.Abdulbasit.extra.FROM_URI", fromUri);
		intent.putExtra("com.cyrevik.Abdulbasit.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.cyrevik.Abdulbasit.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.Abdulbasit.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.cyrevik.Abdulbasit.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.Abdulbasit.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}

	final void saveCache(String fileName) {
		startSaver(fileName, cache);
	}

	/**
	 * The map registered under fileName no longer tells this service of its changes, and is
	 * dropped from cachesByName unless a save of it is still to run (the saver looks it up there).
	 */
	final void closeCache(String fileName) {
		AudioCacheMap closed = getCache(fileName);
		if (closed != null) {
			closed.statusListener = null;
			closed.deleteListener = null;
			if (!fileName.equals(savingFileName)) {
				registerCache(fileName, null);
			}
		}
	}

	/**
	 * Static, so callers holding a possibly null service reference can ask without checking it
	 * first.
	 */
	static boolean isLoading(AudioCacheService service, String fileName) {
		return service != null && fileName != null && fileName.equals(service.loadingFileName);
	}

	/**
	 * Where the track at fromUri starts next time. AudioService stores it when the track pauses or
	 * stops.
	 */
	public final void setResumePosition(String fromUri, int millis) {
		if (cache != null) {
			cache.setResumePosition(fromUri, millis);
		}
	}

	/**
	 * The full path of a cache item's file: a bare file name is one in the cache directory.
	 */
	public final String getCacheFilePath(String fileName) {
		return AudioCacheMap.DEFAULT.toFullPath(fileName);
	}

	final void loadCache(String fileName) {
		// Unlike a save, a load is started with plain startService. Its result arrives at
		// AudioCacheLoaderReceiver.
		if (fileName == null || fileName.length() == 0) {
			return; // invalid filename
		}
		if (fileName.equals(loadingFileName)) {
			return; // already loading this file
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.cyrevik.Abdulbasit.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(intent);
		if (fileName.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}

	/**
	 * When no map is registered for the name, a fresh empty map becomes current, is registered,
	 * and a load is started. The loader's LOADED result then calls this again with rebuild true.
	 * When a map is found, it gets this service's listeners and becomes current. With rebuild set
	 * and a different object from the current map, the current map's entries are merged into it
	 * first.
	 */
	final void setCurrentFile(String fileName, boolean rebuild) {
		AudioCacheMap updatedCache = getCache(fileName);

		if (updatedCache == null) {
			cache = new AudioCacheMap(cacheDeleteListener);
			cache.statusListener = cacheStatusListener;
			registerCache(fileName, cache);
			loadCache(fileName);
		}
		else {
			updatedCache.deleteListener = cacheDeleteListener;
			updatedCache.statusListener = cacheStatusListener;
			if (rebuild) {
				if (cache != null && updatedCache != cache) {
					updatedCache.mergeFrom(cache);
				}
			}
			cache = updatedCache;
		}
		currentFileName = fileName;
	}

	public final boolean isSaved(String fromUri) {
		// After onDestroy cache is null, so these lookups fall back to false, "" or
		// CacheItem.empty().
		if (cache != null) {
			return cache.isSaved(fromUri);
		}
		return false;
	}

	public final String getPath(String fromUri) {
		if (cache != null) {
			return cache.getPath(fromUri);
		}
		return "";
	}

	public final boolean hasItem(String fromUri) {
		if (cache != null) {
			return cache.contains(fromUri);
		}
		return false;
	}

	public final CacheItem getItem(String fromUri) {
		if (cache != null) {
			return cache.lookup(fromUri);
		}
		return CacheItem.empty();
	}

	final boolean isDownloading(String fromUri) {
		// Returns false for a null URI and when the set is null, meaning nothing is downloading.
		return (downloadingUris != null && fromUri != null && downloadingUris.contains(fromUri)); 
	}

	public final boolean requestDownload(String fromUri) {
		// Never overwrites, never autoplays, and has no autoplay intent.
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already downloading, already cached with its file present, or a
	 * download has started. Returns false for a null or empty URI, a null cache, or no network.
	 * Only a started download counts in activeDownloads and shows the foreground notification, as
	 * only it gets a result that counts it down again.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoStartPlaying, PendingIntent autoPlayIntent) {
		if (isDownloading(fromUri)) { // already downloading
			return true;
		}

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cache.isSaved(fromUri)) {
				String toPath = cache.getPath(fromUri);

				// A saved entry whose file is gone falls through and is downloaded again.
				if (new File(toPath).exists()) {
					cache.setStatus(fromUri, READY);
					Intent intent = new Intent();
					intent.setAction("com.cyrevik.Abdulbasit.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.cyrevik.Abdulbasit.extra.FROM_URI", fromUri);
					intent.putExtra("com.cyrevik.Abdulbasit.extra.TO_PATH", toPath);
					broadcaster.sendBroadcast(intent);
					return true;
				}
			}
			// With no network, no count or notification changes, and the method returns false.
			if (NetworkState.isAvailable()) {
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();

				// Counted before startForeground, so the first matching result brings the count
				// back to where it was before.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				cache.setStatus(fromUri, QUEUED);
				// The mkdirs result is not checked: it is false both on failure and when the
				// directory already exists.
				new File(cache.getDirectory()).mkdirs();
				String toPath = cache.createPath(fromUri);
				// The new path is stored in the map before the downloader starts, so getPath
				// returns it while the download runs.
				cache.setPath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.cyrevik.Abdulbasit.extra.FROM_URI", fromUri);
				intent.putExtra("com.cyrevik.Abdulbasit.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("com.cyrevik.Abdulbasit.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.cyrevik.Abdulbasit.extra.AUTOPLAY", autoStartPlaying);
				// Tags the download with the current file name. If the current file changes before
				// the result arrives, the receiver forwards that result to AudioCacheUpdater.
				intent.putExtra("com.cyrevik.Abdulbasit.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.cyrevik.Abdulbasit.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoPlayIntent != null) {
					intent.putExtra("com.cyrevik.Abdulbasit.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				// The downloader always gets OVERWRITE false. The overwrite argument only decides
				// above whether an existing cached file is reused.
				intent.putExtra("com.cyrevik.Abdulbasit.extra.OVERWRITE", false);
				ArrayList<String> unacceptableContentTypes = new ArrayList<>();
				// A response of type text/html is passed to the downloader as unacceptable.
				unacceptableContentTypes.add("text/html");
				intent.putStringArrayListExtra("com.cyrevik.Abdulbasit.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContentTypes);
				startService(intent);
				// Added after startService. Its DOWNLOADING broadcast also adds the URI, and the
				// set keeps a single entry.
				addDownloading(fromUri);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true for any saved entry, even when no file existed or the path was empty. A file
	 * that exists is deleted asynchronously, and the result arrives through the callback.
	 */
	public final boolean deleteCached(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
		   if (cache.isSaved(fromUri)) {
			   String path = cache.getPath(fromUri);

			   // An empty path returns true without changing the entry.
			   if (path != null && path.length() > 0) {
				   if (new File(path).exists()) {
					   new FileDeleteTask(new FileDeleteTask.Callback() {
						   @Override
						   public void onResult(boolean result) {
							   if (result) {
								   // The service's own setters: cache is null once it is destroyed.
								   setPinned(fromUri, false);
								   setStatus(fromUri, READY);
								   broadcastDeleted(fromUri, path);
							   }
							   else {
								   broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							   }
						   }
					   }).execute(path);
					   return true;
				   } else {
					   // just remove from cache
					   cache.setPinned(fromUri, false);
					   cache.setStatus(fromUri, READY);
				   }
			   }
			   return true;
		   }
		}

		return false;
	}

	public final void setPinned(String fromUri, boolean pin) {
		if (cache != null) {
			cache.setPinned(fromUri, pin);
		}
	}

	public final void setProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	public final void setStatus(String fromUri, Status status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	/**
	 * Handles FileDownloader results. A result is taken when it is tagged with currentFileName, or
	 * when its URI is already in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.AUDIO_CACHE_FILENAME");
			// False when the tag is missing, or when it names a file other than the current one.
			boolean isCurrentFile = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));

			if ("com.cyrevik.Abdulbasit.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.TO_PATH");
						cache.setStatus(fromUri, DOWNLOADING);
						// This also tracks downloads started elsewhere, which activeDownloads
						// never counted. Their completion is absorbed by the clamp at 0.
						addDownloading(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.cyrevik.Abdulbasit.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.cyrevik.Abdulbasit.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.cyrevik.Abdulbasit.extra.TO_PATH", toPath);
						broadcaster.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.cyrevik.Abdulbasit.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.contains(fromUri)) {
						// Read before the URI is removed from downloadingUris below, since removal
						// would make isDownloading false.
						boolean decrementActiveDownloads = (isCurrentFile || isDownloading(fromUri));
						String toPath = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.TO_PATH");
						// A finished download is pinned in the map.
						cache.setPinned(fromUri, true);
						cache.setStatus(fromUri, DOWNLOADED);
						if (intent.getBooleanExtra("com.cyrevik.Abdulbasit.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.cyrevik.Abdulbasit.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									// A PendingIntent that was cancelled is skipped, and the
									// download still counts as finished.
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
									// ignore
								}
							}
						}
						if (downloadingUris != null) {
							downloadingUris.remove(fromUri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (decrementActiveDownloads) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// Save first, then leave the foreground. The notification is
								// removed along with it because of the true argument.
								saveIfChanged(); // download(s) finished, save cache
								stopForeground(true);
							}
						}
					}
					// For a result tagged with another cache file, that file's map is updated
					// through AudioCacheUpdater. It gets every original extra plus KEY and PATH.
					// This runs even when the URI was also in the current map. The updater's
					// answer comes back to AudioCacheUpdaterReceiver.
					if (!isCurrentFile) {
						String toPath = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.TO_PATH");
						if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
							if (toPath != null && toPath.length() > 0) {
								Intent intentService = new Intent("com.cyrevik.Abdulbasit.AudioCacheUpdater.action.SET_DOWNLOADED",
										null, getApplicationContext(), AudioCacheUpdater.class);

								intentService.putExtras(intent.getExtras());
								intentService.putExtra("com.cyrevik.Abdulbasit.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
								intentService.putExtra("com.cyrevik.Abdulbasit.extra.KEY", fromUri);
								intentService.putExtra("com.cyrevik.Abdulbasit.extra.PATH", toPath);
								ContextCompat.startForegroundService(AudioCacheService.this, intentService);
							}
						}
					}
				}
			}
			else if ("com.cyrevik.Abdulbasit.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.contains(fromUri)) {
						long progressBytes = intent.getLongExtra("com.cyrevik.Abdulbasit.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.cyrevik.Abdulbasit.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.TO_PATH");
						// The file name after the last '/' is shown, or after the last '\\' when
						// there is no '/'. Examples: "/a/b/song.mp3" gives "song.mp3", and
						// "song.mp3" alone stays "song.mp3". A null path shows "".
						String shortPath = "";
						if (toPath != null) {
							int pos = toPath.lastIndexOf('/');
							if (pos < 0) {
								pos = toPath.lastIndexOf('\\');
							}
							if (pos >= 0) {
								shortPath = toPath.substring(pos + 1);
							} else {
								shortPath = toPath;
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(shortPath)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// Uses the same id as startForeground, so it replaces the foreground
						// notification and does not add a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.cyrevik.Abdulbasit.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					// invalid filename
				}
				else if (!isCurrentFile && !cache.contains(fromUri)) {
					// not our file
				}
				else {
					// The status is set for any matching URI, but only a tracked download, or one
					// tagged with the current file, lowers the count.
					cache.setStatus(fromUri, CANCELLED);
					if (isCurrentFile || isDownloading(fromUri)) {
						if (downloadingUris != null) {
							downloadingUris.remove(fromUri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged(); // downloads canceled, save cache
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.cyrevik.Abdulbasit.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FROM_URI");

				if (fromUri == null || fromUri.length() <= 0) {
					// invalid filename
				} else if (!isCurrentFile && !cache.contains(fromUri)) {
					// not our file
				} else {
					cache.setStatus(fromUri, ERROR);
					String errorMessage = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.ERROR_MESSAGE");
					// A non-empty message is re-broadcast with the URI. Otherwise the generic
					// error goes out, with FILE set to "".
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.cyrevik.Abdulbasit.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.cyrevik.Abdulbasit.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.cyrevik.Abdulbasit.extra.FILE", fromUri);
						broadcaster.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					if (isCurrentFile || isDownloading(fromUri)) {
						if (downloadingUris != null) {
							downloadingUris.remove(fromUri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged(); // download failed, save cache
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A plain load matters only for the current file or
	 * loadingFileName. A MERGE_AND_DELETE load folds another saved file into the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cyrevik.Abdulbasit.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean cacheLoaded = false;
					boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.Abdulbasit.extra.MERGE_AND_DELETE", false);

					// The other file's loaded map takes in the current map's entries, then becomes
					// current and is registered under currentFileName. The other file is then
					// removed from disk, flagged not found, and dropped from cachesByName.
					if (mergeAndDelete && !fileName.equals(currentFileName)) {
						AudioCacheMap updatedCache = getCache(fileName);
						if (updatedCache != null) {
							updatedCache.deleteListener = cacheDeleteListener;
							updatedCache.statusListener = cacheStatusListener;
							if (updatedCache != cache && cache != null) {
								updatedCache.mergeFrom(cache);
							}
							cache = updatedCache;
							registerCache(currentFileName, cache);
							// getFileStreamPath resolves the name inside the app's private files
							// directory.
							File file = getFileStreamPath(fileName);
							String filePath = file.getAbsolutePath();
							if (file.exists()) {
								new FileDeleteTask(new FileDeleteTask.Callback() {
									@Override
									public void onResult(boolean result) {
									}
								}).execute(filePath);
							}
							// Flagged so that isMarkedNotFound reports true for this name from now
							// on.
							markNotFound(AudioCacheService.this, fileName);
							if (cachesByName != null) {
								cachesByName.remove(fileName);
							}
							cacheLoaded = true;
						}
					}
					if (cacheLoaded) {
						lastChangeTime = System.currentTimeMillis();
						// The merged file is deleted, so its entries are saved at once.
						saveIfChanged();
						broadcastLoaded(fileName);
					} else if (!mergeAndDelete && fileName.equals(currentFileName)) {
						setCurrentFile(fileName, true);
						if (fileName.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					} else if (fileName.equals(loadingFileName)) {
						// No longer the current file: its map stays registered for a later switch.
						loadingFileName = "";
					}
				}
			}
			else if ("com.cyrevik.Abdulbasit.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FILENAME");
				// A cancel for any other name is ignored, and no broadcast is sent.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.cyrevik.Abdulbasit.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FILENAME");

				if (intent.getBooleanExtra("com.cyrevik.Abdulbasit.extra.MERGE_AND_DELETE", false)) {
					// markNotFound ignores a null or empty name.
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.cyrevik.Abdulbasit.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FILENAME");

				if (intent.getBooleanExtra("com.cyrevik.Abdulbasit.extra.MERGE_AND_DELETE", false)) {
					// ignore errors during merge
				}
				else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. Only the result for savingFileName counts, and any of the
	 * three clears it, so a later save of that name can start.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cyrevik.Abdulbasit.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Only SAVED moves lastSaveTime forward, which makes hasChangedSinceSave false
					// until the next change.
					lastSaveTime = System.currentTimeMillis();
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.cyrevik.Abdulbasit.AudioCache.broadcast.SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.cyrevik.Abdulbasit.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(saveIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.cyrevik.Abdulbasit.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.cyrevik.Abdulbasit.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads forwarded under another cache file. A key
	 * that is still tracked lowers activeDownloads. SAVED is re-broadcast as DOWNLOADED either
	 * way.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cyrevik.Abdulbasit.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.PATH");
					// The autoplay intent is sent only after the updater has stored the path.
					if (intent.getBooleanExtra("com.cyrevik.Abdulbasit.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.cyrevik.Abdulbasit.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
								// ignore
							}
						}
					}
					if (isDownloading(key)) {
						// isDownloading returned true, so the set is not null here.
						downloadingUris.remove(key);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged(); // download(s) finished, save cache
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.cyrevik.Abdulbasit.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.KEY");

				if (key != null && key.length() > 0) {
					// CANCELLED and ERROR for an untracked key change nothing and send no
					// broadcast.
					if (isDownloading(key)) {
						downloadingUris.remove(key);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged(); // download canceled, save cache
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.cyrevik.Abdulbasit.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.KEY");

				if (key != null && key.length() > 0) {
					if (isDownloading(key)) {
						downloadingUris.remove(key);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged(); // update failed, save cache
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
