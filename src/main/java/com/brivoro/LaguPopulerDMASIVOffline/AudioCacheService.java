/*
 * Keeps a map of audio cache entries keyed by source URI. It starts separate services to download,
 * save, load and update entries, and turns their local broadcasts back into status changes and its
 * own AudioCache broadcasts. Requests arrive either as onStartCommand intents or as direct calls
 * on the bound service. Each started download raises a foreground notification counted by
 * activeDownloads, and finishOne lowers that count, saving the map and dropping the notification
 * when it reaches zero. Status changes stamp lastChangeTime and a finished save sets lastSaveTime,
 * so comparing the two decides whether a save is due; a load asked for during a save of the same
 * file waits in queuedFileName.
 */
package com.brivoro.LaguPopulerDMASIVOffline;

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
import android.support.v4.util.ArraySet;

import com.brivoro.LaguPopulerDMASIVOffline.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener
{
	/**
	 * Registry from cache file name to map, shared by every instance of the service and created on
	 * the first registerCache call; until then getCache returns null.
	 */
	private static Map<String, AudioCacheMap> sCaches;
	
	/**
	 * Number of holders of the foreground notification: raised once per
	 * startForegroundNotification call and lowered by finishOne, which clamps it at zero so an
	 * extra finish cannot drive it negative.
	 */
	private int activeDownloads;
	private CacheStatusListener.StatusCallback statusListener;
	
	/**
	 * Both times are wall-clock milliseconds starting at 0, so hasChangesSinceSave is false until
	 * the first status change.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by statusCallback and by the loader receiver after a load or merge; a change stamped
	 * in the same millisecond a save started counts as already saved, because the comparison is
	 * strict.
	 */
	private long lastChangeTime;
	/** When the running save started: its SAVED reply covers changes up to then. */
	private long saveStartTime;
	
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Name of the file the active map belongs to, empty until selectCache sets it. SAVE_CACHE and
	 * LOAD_CACHE fall back to it, and each download carries it as AUDIO_CACHE_FILENAME.
	 */
	String currentFileName = "";
	/**
	 * Each holds the name of the save or load in flight, or an empty string when none is running;
	 * replies whose name does not match are ignored by the receivers.
	 */
	private String savingFileName, loadingFileName;
	/**
	 * URIs handed to a downloader and not yet finished. The set is null whenever it would be
	 * empty: removePending drops it and addPending rebuilds it.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * A load asked for while the same file was being saved; the saver receiver runs it once that
	 * save ends, whether it succeeded, was cancelled or failed.
	 */
	private String queuedFileName = "";
	
	/**
	 * Built once and reused, so each progress update and each new download changes the same
	 * builder and reposts the same notification id.
	 */
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Attached to every map the service adopts, so a map deletion becomes a DELETED broadcast or
	 * an ERROR broadcast naming the path that could not be removed.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener()
	{
		@Override
		public void onDelete(String key, String path, boolean success)
		{
			if(success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	
	/**
	 * The current cache map.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(1024, this.deleteListener);
	
	/**
	 * Every status change stamps lastChangeTime before broadcasting, so the next saveIfChanged or
	 * ONLY_IF_CHANGED save sees the map as dirty.
	 */
	private CacheStatusListener.StatusCallback statusCallback = new CacheStatusListener.StatusCallback()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			
			AudioCacheService.this.broadcastStatusChange(key, status);
			
			if(AudioCacheService.this.statusListener != null)
				AudioCacheService.this.statusListener.onStatusChanged(key, status);
		}
	};
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Every bind gets a fresh binder wrapping this instance; because onUnbind returns true,
		// the system calls onRebind for later binds instead of onBind.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		IntentFilter filter;
		// Channels exist from API 26 on, and getNotificationBuilder posts on the "audio_cache" id
		// created here; the channel is low importance, hidden on the lock screen, and has no
		// badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}
		// The field initializer already built a map, so this only replaces one that is null or the
		// shared EMPTY_MAP.
		if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP)
			this.cacheMap = new AudioCacheMap(1024, this.deleteListener);
		// Hooked up before the receivers are registered, so the first downloader broadcast already
		// reaches statusCallback.
		this.cacheMap.statusCallback = this.statusCallback;
		
		// Each registration is guarded by a null field, and onDestroy unregisters the receiver and
		// nulls the field again, keeping every register paired with one unregister.
		if(this.downloaderReceiver == null)
		{
			// Registered with the local broadcast manager, so only broadcasts sent inside this
			// app's process reach the receiver; all five downloader outcomes share one receiver.
			filter = new IntentFilter("com.brivoro.LaguPopulerDMASIVOffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.brivoro.LaguPopulerDMASIVOffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.brivoro.LaguPopulerDMASIVOffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.brivoro.LaguPopulerDMASIVOffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.brivoro.LaguPopulerDMASIVOffline.FileDownloader.broadcast.ERROR");
			// An intent matches only if all of its categories are in the filter, so this accepts
			// broadcasts tagged with CATEGORY_DEFAULT as well as ones with no category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}
		if(this.saverReceiver == null)
		{
			filter = new IntentFilter("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			this.broadcastManager.registerReceiver(this.saverReceiver, filter);
			this.savingFileName = "";
		}
		if(this.loaderReceiver == null)
		{
			filter = new IntentFilter("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
			this.loadingFileName = "";
		}
		if(this.updaterReceiver == null)
		{
			// Listens for replies from AudioCacheUpdater, which startUpdater starts for downloads
			// tagged with a cache file other than the current one.
			filter = new IntentFilter("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// The receivers are removed before saveIfChanged, so the SAVED reply to that last save
		// never reaches this instance and lastSaveTime is not updated by it.
		if(this.downloaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if(this.saverReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFileName = "";
		}
		if(this.loaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}
		if(this.updaterReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// Must run before the map is cleared below: startSaver returns without doing anything when
		// the map is null.
		saveIfChanged();
		// The map can stay reachable through sCaches after the service is gone, so its callbacks
		// are detached to stop it calling back into this instance.
		if(this.cacheMap != null)
		{
			this.cacheMap.statusCallback = null;
			this.cacheMap.deleteListener = null;
		}
		this.cacheMap = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM only get the service running; every branch returns START_NOT_STICKY,
		// so the system does not recreate the service on its own after killing it.
		final String action = intent.getAction();
		if(action.equals("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.action.START"))
		{
			;
		}
		else if(action.equals("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFileName; if that is empty too,
			// startSaver drops the request.
			if((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
				filename = this.currentFileName;
			// With ONLY_IF_CHANGED set and no change since the last completed save started,
			// nothing is written.
			if(intent.getBooleanExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.ONLY_IF_CHANGED", false) && !hasChangesSinceSave())
				return Service.START_NOT_STICKY;
			saveCache(filename);
		}
		else if(action.equals("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME");
			if((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
				filename = this.currentFileName;
			// loadCacheFile drops an empty name, a repeat of the running load, and queues a load
			// of the file being saved.
			loadCacheFile(filename);
		}
		else if(action.equals("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.action.SET_ITEM"))
		{
			;
		}
		else if(action.equals("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.action.DOWNLOAD"))
		{
			// OVERWRITE skips the already-cached check in startDownload, and AUTOPLAY together
			// with AUTOPLAY_INTENT makes the downloader receiver send that pending intent once the
			// file is downloaded.
			startDownload(
					intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FROM_URI"),
					intent.getBooleanExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.AUTOPLAY_INTENT"));
		}
		else if(action.equals("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.action.DELETE"))
		{
			// FROM_URI is the cache key of the item whose file is deleted.
			deleteItem(intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FROM_URI"));
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	
	/**
	 * Makes the map registered under fileName the active one. If none is registered, a new empty
	 * map is registered and a load of the file is started; otherwise the registered map gets this
	 * service's callbacks and, when overwrite is set, transferTo is called on it with the
	 * previously active map.
	 */
	void selectCache(String fileName, boolean overwrite)
	{
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		if(map == null)
		{
			this.cacheMap = new AudioCacheMap(1024, this.deleteListener);
			this.cacheMap.statusCallback = this.statusCallback;
			AudioCacheService.registerCache(fileName, this.cacheMap);
			loadCacheFile(fileName);
		}
		else
		{
			map.deleteListener = this.deleteListener;
			map.statusCallback = this.statusCallback;
			// Skipped when both names lead to the same map object, so a map is never passed to its
			// own transferTo.
			if(overwrite && this.cacheMap != null && map != this.cacheMap)
				map.transferTo(this.cacheMap);
			this.cacheMap = map;
		}
		// Set after the load is started; the loader's later LOADED reply compares its name with
		// this field to decide whether to call selectCache again.
		this.currentFileName = fileName;
	}
	
	/**
	 * These three setters delegate to the active map and do nothing when there is none.
	 */
	public void setProgress(String key, int progress)
	{
		if(this.cacheMap != null)
			this.cacheMap.setProgress(key, progress);
	}
	
	public void setProgress(String key, int progress, Status status)
	{
		if(this.cacheMap != null)
			this.cacheMap.setProgress(key, progress, status);
	}
	
	public void setStatus(String key, Status status)
	{
		if(this.cacheMap != null)
			this.cacheMap.setStatus(key, status);
	}
	
	/**
	 * Ignores an empty name and a load that is already running for the same file, and queues a
	 * load of the file that is being saved. Starting a load also clears a matching queued name.
	 */
	void loadCacheFile(String fileName)
	{
		if(fileName == null || fileName.length() == 0)
			return;
		
		if(fileName.equals(this.loadingFileName))
			return;
		
		// The load waits for the saver's reply; its SAVED, CANCELLED and ERROR branches each start
		// the queued load.
		if(fileName.equals(this.savingFileName))
		{
			this.queuedFileName = fileName;
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(
				"com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME",
				fileName);
		// Set before the loader starts, so a second request for the same file made before the
		// reply arrives is dropped by the check above.
		this.loadingFileName = fileName;
		startService(intent);
		if(fileName.equals(this.queuedFileName))
			this.queuedFileName = "";
	}
	
	/**
	 * Writes the active map under the given name; see startSaver for the cases that are dropped.
	 */
	void saveCache(String fileName)
	{
		startSaver(fileName, this.cacheMap);
	}
	
	/**
	 * Drops an empty name, a null map, or a second save of the file already being saved. A save of
	 * a different file replaces savingFileName, so only the newest save's reply is acted on.
	 */
	private void startSaver(String fileName, AudioCacheMap map)
	{
		if(fileName == null || fileName.length() == 0 || map == null || fileName.equals(this.savingFileName))
			return;
		
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// Registering before the saver starts means getCache(fileName) already returns this map
		// when the saver service runs.
		AudioCacheService.registerCache(fileName, map);
		intent.putExtra(
				"com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME",
				fileName);
		this.savingFileName = fileName;
		// The SAVED handler copies this into lastSaveTime, so changes made while the save runs
		// still count. Example: the save starts at 1000, a status change lands at 1005 and SAVED
		// arrives at 1010; lastSaveTime becomes 1000, which is less than 1005, so the map is still
		// dirty.
		this.saveStartTime = System.currentTimeMillis();
		// From API 26 on, a service started from the background must be started this way;
		// ContextCompat falls back to startService on older releases.
		ContextCompat.startForegroundService(this, intent);
	}
	
	private void saveIfChanged()
	{
		if(hasChangesSinceSave())
			startSaver(this.currentFileName, this.cacheMap);
	}
	
	/**
	 * Strictly later only; equal times count as saved.
	 */
	private boolean hasChangesSinceSave()
	{
		return this.lastChangeTime > this.lastSaveTime;
	}
	
	/**
	 * LOADED, CANCELLED and SAVED share one shape: an AudioCache action, CATEGORY_DEFAULT, and the
	 * cache file name in FILENAME, sent only within the app.
	 */
	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The download-related broadcasts carry the source URI in FROM_URI and the local file path in
	 * TO_PATH.
	 */
	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Unlike the others, the key travels in FILE and the status as its enum name, so a receiver
	 * can rebuild it with Status.valueOf.
	 */
	void broadcastStatusChange(String fromUri, Status status)
	{
		Intent intent = new Intent();
		intent.setAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.STATUS", status.name());
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILE", fromUri);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Carries an empty FILE and no ERROR_MESSAGE; it is used where the failure has no item key,
	 * such as a failed save or load.
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILE", "");
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Same ERROR action as broadcastError, but with the item key in FILE and readable text in
	 * ERROR_MESSAGE.
	 */
	void broadcastErrorMessage(String key, String error)
	{
		Intent intent = new Intent();
		intent.setAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILE", key);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Each call counts one more holder and posts the notification under the same id, so repeated
	 * calls replace one notification rather than stacking several.
	 */
	private void startForegroundNotification(Notification notification)
	{
		this.activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Created lazily with the "audio_cache" channel id, ongoing and alerting only once, so
	 * progress reposts stay silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(this.notificationBuilder == null)
		{
			this.notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return this.notificationBuilder;
	}
	
	/**
	 * Being a set, adding the same URI again, as the DOWNLOADING broadcast does after
	 * startDownload, leaves one entry.
	 */
	private void addPending(String fromUri)
	{
		if(this.pendingDownloads == null)
			this.pendingDownloads = new ArraySet<String>();
		
		this.pendingDownloads.add(fromUri);
	}
	
	private void removePending(String fromUri)
	{
		if(this.pendingDownloads == null)
			return;
		
		this.pendingDownloads.remove(fromUri);
		// Dropping an empty set keeps the invariant that pendingDownloads is either null or
		// non-empty.
		if(this.pendingDownloads.isEmpty())
			this.pendingDownloads = null;
	}
	
	/**
	 * Example: two downloads running gives a count of 2; the first DOWNLOADED brings it to 1 and
	 * the notification stays, and the second brings it to 0, which starts a save if anything
	 * changed and removes the notification.
	 */
	private void finishOne()
	{
		this.activeDownloads--;
		if(this.activeDownloads <= 0)
		{
			this.activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
	
	boolean isPending(String fromUri)
	{
		return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
	}
	
	/**
	 * Writes notfound_ plus the key as true into a private preferences file named after this
	 * class's simple name, so renaming the class points this at a different file; apply writes in
	 * the background and ignores an empty or null key.
	 */
	private static void markNotFound(Context context, String key)
	{
		if(key == null || key.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
		if(prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null)
			return;
		editor.putBoolean("notfound_" + key, true);
		editor.apply();
	}
	
	/**
	 * Returns false for an empty name, for the current file, or for a name with no registered map.
	 * Otherwise it calls transferTo on the named map with the active one, makes the named map
	 * active under currentFileName, deletes the old file, marks its name not found and removes it
	 * from the registry.
	 */
	private boolean mergeAndDelete(String fileName)
	{
		if(fileName == null || fileName.length() <= 0 || fileName.equals(this.currentFileName))
			return false;
		
		final AudioCacheMap map = AudioCacheService.getCache(fileName);
		if(map == null)
			return false;
		
		map.deleteListener = this.deleteListener;
		map.statusCallback = this.statusCallback;
		if(map != this.cacheMap && this.cacheMap != null)
			map.transferTo(this.cacheMap);
		this.cacheMap = map;
		AudioCacheService.registerCache(this.currentFileName, this.cacheMap);
		
		// getFileStreamPath resolves the name inside the app's private files directory; the
		// deletion runs as a task and its result is not acted on.
		File file = getFileStreamPath(fileName);
		String path = file.getAbsolutePath();
		if(file.exists())
		{
			FileDeleteTask deleteTask = new FileDeleteTask(new MergeDeleteCallback(this, path));
			deleteTask.execute(path);
		}
		// Marked whether or not the file existed on disk.
		markNotFound(this, fileName);
		
		// After this only currentFileName leads to the merged map.
		if(sCaches != null)
			sCaches.remove(fileName);
		
		return true;
	}
	
	/**
	 * Drops the request unless file name, key and path are all non-empty. The extras of the
	 * original broadcast, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first, and the three
	 * explicit extras are put afterwards so they override any copies.
	 */
	void startUpdater(String filename, String key, String path, Intent intent)
	{
		if(filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
			return;
		
		Intent service = new Intent("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if(intent != null)
			service.putExtras(intent.getExtras());
		service.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.AUDIO_CACHE_FILENAME", filename);
		service.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.KEY", key);
		service.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.PATH", path);
		ContextCompat.startForegroundService(this, service);
	}
	
	/**
	 * ConcurrentHashMap does not accept null values, so a null cache removes the entry instead; an
	 * empty name is ignored.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache)
	{
		if(fileName == null || fileName.length() <= 0)
			return;
		if(sCaches == null)
			sCaches = new ConcurrentHashMap<>();
		if(cache != null)
			sCaches.put(fileName, cache);
		else
			sCaches.remove(fileName);
	}
	
	public static AudioCacheMap getCache(String fileName)
	{
		if(fileName == null || fileName.length() <= 0 || sCaches == null)
			return null;
		return sCaches.get(fileName);
	}
	
	/**
	 * Fixed at 1024, the same number passed as the first argument to each AudioCacheMap built
	 * here.
	 */
	static int cacheBufferSize()
	{
		return 1024;
	}
	
	/**
	 * Returns true without doing anything when the URI is already pending. Otherwise the
	 * foreground notification is raised before any check, and every later early return releases
	 * it again through finishOne.
	 */
	public boolean startDownload(String fromUri, boolean overwriteMode, boolean autoPlay, PendingIntent pendingIntent)
	{
		if(isPending(fromUri))
			return true;
		// From here on every early return calls finishOne; the successful path leaves the count
		// raised until a DOWNLOADED, CANCELLED or ERROR broadcast for this URI releases it.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		if(this.cacheMap == null)
		{
			finishOne();
			return false;
		}
		if(fromUri == null || fromUri.length() <= 0)
		{
			finishOne();
			return false;
		}
		// A cached entry whose file still exists is only set READY and announced; if its recorded
		// file is gone, the code falls through and downloads it again.
		if(!overwriteMode && this.cacheMap.isFileCached(fromUri))
		{
			String toPath = this.cacheMap.getPath(fromUri);
			if(new File(toPath).exists())
			{
				this.cacheMap.setStatus(fromUri, Status.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				finishOne();
				return true;
			}
		}
		if(!NetworkChecker.isAvailable())
		{
			finishOne();
			return false;
		}
		// Setting QUEUED goes through statusCallback, which stamps lastChangeTime and broadcasts
		// the change.
		this.cacheMap.setStatus(fromUri, Status.QUEUED);
		// mkdirs creates the cache directory and any missing parents; when it already exists the
		// call returns false and nothing changes.
		File dir = new File(this.cacheMap.getDirectory());
		dir.mkdirs();
		// The temporary path is recorded in the map first, so TO_PATH below is read back from the
		// map and equals that temporary path.
		String tempPath = this.cacheMap.createTempPath(fromUri);
		this.cacheMap.setPath(fromUri, tempPath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(
			"com.brivoro.LaguPopulerDMASIVOffline.extra.FROM_URI",
			fromUri);
		intent.putExtra(
			"com.brivoro.LaguPopulerDMASIVOffline.extra.TO_PATH",
			this.cacheMap.getPath(fromUri));
		intent.putExtra(
			"com.brivoro.LaguPopulerDMASIVOffline.extra.ACCEPT_HEADER",
			"audio/*");
		intent.putExtra(
				"com.brivoro.LaguPopulerDMASIVOffline.extra.AUTOPLAY",
				autoPlay);
		// Tags the download with the active cache file so the receiver can tell whether the cache
		// was switched while it ran.
		intent.putExtra(
				"com.brivoro.LaguPopulerDMASIVOffline.extra.AUDIO_CACHE_FILENAME",
				this.currentFileName);
		intent.putExtra(
			"com.brivoro.LaguPopulerDMASIVOffline.extra.TIMESTAMP",
			System.currentTimeMillis());
		if(pendingIntent != null)
			intent.putExtra(
				"com.brivoro.LaguPopulerDMASIVOffline.extra.AUTOPLAY_INTENT",
				pendingIntent);
		intent.putExtra(
			"com.brivoro.LaguPopulerDMASIVOffline.extra.OVERWRITE",
			false);
		ArrayList<String> htmlMime = new ArrayList<>();
		htmlMime.add("text/html");
		intent.putStringArrayListExtra(
			"com.brivoro.LaguPopulerDMASIVOffline.extra.UNACCEPTABLE_MIME_TYPES",
			htmlMime);
		this.startService(intent);
		// Added after the downloader is started; the DOWNLOADING broadcast adds the same URI
		// again, which the set collapses.
		addPending(fromUri);
		return true;
	}
	
	public String getCacheDirectory()
	{
		if(this.cacheMap != null)
			return this.cacheMap.getDirectory();
		return "";
	}
	
	public boolean download(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}
	
	/**
	 * Returns false when there is no map, no key, no network or no cached entry for the key;
	 * returns true once a deletion is started or when there is no file to remove.
	 */
	public boolean deleteItem(String fileName)
	{
		if(this.cacheMap == null)
			return false;
		
		if(fileName == null || fileName.length() <= 0)
			return false;
		
		if(!NetworkChecker.isAvailable())
			return false;
		
		if(!this.cacheMap.isFileCached(fileName))
			return false;
		
		final String path = this.cacheMap.getPath(fileName);
		// An empty recorded path counts as done without touching the pin or status.
		if(path == null || path.length() <= 0)
			return true;
		// An existing file is deleted by a task, and the item is unpinned, set READY and announced
		// only once deletion succeeds; a missing file is unpinned and set READY at once, with no
		// DELETED broadcast.
		if(new File(path).exists())
		{
			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
			{
				@Override
				public void onComplete(boolean success)
				{
					if(success)
					{
						cacheMap.setPinned(fileName, false);
						cacheMap.setStatus(fileName, Status.READY);
						broadcastDeleted(fileName, path);
					}
					else
						broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
				}
			});
			task.execute(path);
		}
		else
		{
			this.cacheMap.setPinned(fileName, false);
			this.cacheMap.setStatus(fileName, Status.READY);
		}
		return true;
	}
	
	public void setPinned(String key, boolean pinned)
	{
		if(this.cacheMap == null)
			return;
		this.cacheMap.setPinned(key, pinned);
	}
	
	public CacheItem getItem(String key)
	{
		if(this.cacheMap != null)
			return this.cacheMap.getItem(key);
		// Without a map an empty item is returned rather than null.
		return CacheItem.empty();
	}
	
	public boolean hasItem(String key)
	{
		if(this.cacheMap != null)
			return this.cacheMap.hasItem(key);
		return false;
	}
	
	public boolean isCached(String key)
	{
		if(this.cacheMap != null)
			return this.cacheMap.isFileCached(key);
		return false;
	}
	
	public String getFilePath(String key)
	{
		if(this.cacheMap != null)
			return this.cacheMap.getPath(key);
		return "";
	}
	
	public String getFileName(String key)
	{
		if(this.cacheMap != null)
			return this.cacheMap.getFileName(key);
		return "";
	}
	
	/**
	 * Returns the text after the last '/', or after the last '\\' only when there is no '/'.
	 * Example: "a/b/song.mp3" gives "song.mp3", "C:\\x\\y.mp3" gives "y.mp3", a path with no
	 * separator comes back unchanged, and null gives "".
	 */
	private static String fileNameOf(String path)
	{
		if(path == null)
			return "";
		int slash = path.lastIndexOf('/');
		if(slash < 0)
			slash = path.lastIndexOf('\\');
		if(slash >= 0)
			return path.substring(slash + 1);
		return path;
	}
	
	/**
	 * Handles outcomes of every download, including ones started for another cache file;
	 * forCurrentCache is true when the broadcast's AUDIO_CACHE_FILENAME equals currentFileName.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.AUDIO_CACHE_FILENAME");
			final boolean forCurrentCache = (filename != null && filename.equals(AudioCacheService.this.currentFileName));
			
			if("com.brivoro.LaguPopulerDMASIVOffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0)
					return;
				// Handled when the download belongs to the current cache or the active map already
				// holds the URI; other broadcasts are dropped.
				if(forCurrentCache || AudioCacheService.this.cacheMap.hasItem(fromUri))
				{
					String toPath = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.TO_PATH");
					AudioCacheService.this.cacheMap.setStatus(fromUri, Status.DOWNLOADING);
					addPending(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if("com.brivoro.LaguPopulerDMASIVOffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0)
					return;
				if(forCurrentCache || AudioCacheService.this.cacheMap.hasItem(fromUri))
				{
					String toPath = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.TO_PATH");
					// A finished download is pinned before its status is set to DOWNLOADED, so the
					// status change observers see the pinned item.
					AudioCacheService.this.cacheMap.setPinned(fromUri, true);
					AudioCacheService.this.cacheMap.setStatus(fromUri, Status.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.AUTOPLAY", false);
					if(autoPlay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.AUTOPLAY_INTENT");
						if(pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
							}
						}
					}
					// Read before removePending clears the URI; a download for the current cache
					// always releases one holder even if its URI is no longer in the pending set.
					boolean wasPending = forCurrentCache || isPending(fromUri);
					removePending(fromUri);
					broadcastDownloaded(fromUri, toPath);
					if(wasPending)
						finishOne();
				}
				// Downloads tagged with another cache file also go to the updater, whose SAVED
				// reply sends the autoplay intent and DOWNLOADED again and releases a holder when
				// the key is still pending.
				if(!forCurrentCache)
					startUpdater(filename, fromUri, intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.TO_PATH"), intent);
			}
			if("com.brivoro.LaguPopulerDMASIVOffline.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0)
					return;
				if(!forCurrentCache && !AudioCacheService.this.cacheMap.hasItem(fromUri))
					return;
				
				// Missing byte counts read as 0, and both values are cast to int for the
				// notification's progress bar.
				long progress = intent.getLongExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.TOTAL_BYTES", 0);
				
				String toPath = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.TO_PATH");
				String filenameOnly = toPath != null ? fileNameOf(toPath) : "";
				
				Notification notification = getNotificationBuilder()
						.setContentText(filenameOnly)
						.setProgress((int)total, (int)progress, false)
						.build();
				// Posting under the id used by startForeground updates the foreground notification
				// in place with the downloaded file's name.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			if("com.brivoro.LaguPopulerDMASIVOffline.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0)
					return;
				
				if(!forCurrentCache && !AudioCacheService.this.cacheMap.hasItem(fromUri))
					return;
				
				// Status is set before the holder is released, so the cancellation is recorded
				// even when the URI was not pending.
				AudioCacheService.this.cacheMap.setStatus(fromUri, Status.CANCELLED);
				
				boolean wasPending = forCurrentCache || isPending(fromUri);
				if(wasPending)
				{
					removePending(fromUri);
					finishOne();
				}
			}
			if("com.brivoro.LaguPopulerDMASIVOffline.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0)
					return;
				
				if(!forCurrentCache && !AudioCacheService.this.cacheMap.hasItem(fromUri))
					return;
				
				// A message from the downloader is passed on in the same shape as
				// broadcastErrorMessage; without one, a bare ERROR with an empty FILE is sent.
				AudioCacheService.this.cacheMap.setStatus(fromUri, Status.ERROR);
				
				String errorMessage = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.ERROR_MESSAGE");
				if(errorMessage != null && errorMessage.length() > 0)
				{
					// The message is sent in the ERROR_MESSAGE extra, the URI in the FILE extra
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.ERROR_MESSAGE", errorMessage);
					errorIntent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILE", fromUri);
					AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
				}
				else
					broadcastError();
				
				boolean wasPending = forCurrentCache || isPending(fromUri);
				if(wasPending)
				{
					removePending(fromUri);
					finishOne();
				}
			}
		}
	}
	
	/**
	 * Each branch ignores replies for any file but the one being saved, clears savingFileName and
	 * then runs a load that was queued behind the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME");
				if(filename == null || !filename.equals(AudioCacheService.this.savingFileName))
					return;
				
				// Only SAVED moves lastSaveTime, and only to the save's start time; CANCELLED and
				// ERROR leave it, so the map stays dirty and the next saveIfChanged tries again.
				AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

				broadcastSaved(filename);
				AudioCacheService.this.savingFileName = "";
				if(AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0)
				{
					loadCacheFile(AudioCacheService.this.queuedFileName);
					AudioCacheService.this.queuedFileName = "";
				}
			}
			else if("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME");
				if(filename == null || !filename.equals(AudioCacheService.this.savingFileName))
					return;
				
				broadcastCancelled(filename);
				AudioCacheService.this.savingFileName = "";
				if(AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0)
				{
					loadCacheFile(AudioCacheService.this.queuedFileName);
					AudioCacheService.this.queuedFileName = "";
				}
			}
			else if("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME");
				if(filename == null || !filename.equals(AudioCacheService.this.savingFileName))
					return;
				
				broadcastError();
				AudioCacheService.this.savingFileName = "";
				if(AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0)
				{
					loadCacheFile(AudioCacheService.this.queuedFileName);
					AudioCacheService.this.queuedFileName = "";
				}
			}
		}
	}
	
	/**
	 * MERGE_AND_DELETE replies come from a merge rather than a normal load and never touch
	 * loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME");
				if(filename == null || filename.length() <= 0)
					return;
				if(intent.getBooleanExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.MERGE_AND_DELETE", false))
				{
					// A successful merge stamps lastChangeTime so the merged content counts as
					// unsaved.
					if(AudioCacheService.this.mergeAndDelete(filename))
					{
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else if(filename.equals(AudioCacheService.this.currentFileName))
				{
					// If no map is registered under the name yet, selectCache makes a new one and
					// calls loadCacheFile, which returns early because loadingFileName still holds
					// this name until it is cleared two lines below.
					selectCache(filename, true);
					if(filename.equals(AudioCacheService.this.queuedFileName))
						AudioCacheService.this.queuedFileName = "";
					AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					AudioCacheService.this.loadingFileName = "";
				}
				else if(filename.equals(AudioCacheService.this.loadingFileName))
				{
					// A load for a file that is no longer current is only announced; the active
					// map stays as it is.
					broadcastLoaded(filename);
					AudioCacheService.this.loadingFileName = "";
				}
			}
			else if("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME");
				if(filename != null && filename.equals(AudioCacheService.this.loadingFileName))
				{
					broadcastCancelled(filename);
					AudioCacheService.this.loadingFileName = "";
				}
			}
			else if("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME");
				if(intent.getBooleanExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.MERGE_AND_DELETE", false))
				{
					// During a merge a missing file is only recorded in preferences, with no
					// broadcast.
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
					return;
				}
				if(filename != null && filename.equals(AudioCacheService.this.loadingFileName))
				{
					broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			}
			else if("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME");
				// Errors from a merge are dropped without a broadcast.
				if(intent.getBooleanExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.MERGE_AND_DELETE", false))
					return;
				if(filename != null && filename.equals(AudioCacheService.this.loadingFileName))
				{
					broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Replies from AudioCacheUpdater about items of another cache file; each branch releases a
	 * holder only when the key is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.KEY");
				if(key == null || key.length() <= 0)
					return;
				String path = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.PATH");
				if(intent.getBooleanExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.AUTOPLAY", false))
				{
					PendingIntent pendingIntent = intent.getParcelableExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.AUTOPLAY_INTENT");
					if(pendingIntent != null)
					{
						try
						{
							pendingIntent.send();
						}
						catch(PendingIntent.CanceledException e)
						{
						}
					}
				}
				// SAVED always broadcasts DOWNLOADED; finishOne runs only when the key was still
				// pending, so an item already released by the downloader receiver is not counted
				// twice.
				if(isPending(key))
				{
					removePending(key);
					broadcastDownloaded(key, path);
					finishOne();
				}
				else
				{
					broadcastDownloaded(key, path);
				}
			}
			else if("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.KEY");
				if(key == null || key.length() <= 0)
					return;
				// CANCELLED and ERROR send no broadcast of their own; they only clear the pending
				// entry and release its holder.
				if(isPending(key))
				{
					removePending(key);
					finishOne();
				}
			}
			else if("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.KEY");
				if(key == null || key.length() <= 0)
					return;
				if(isPending(key))
				{
					removePending(key);
					finishOne();
				}
			}
		}
	}
}
