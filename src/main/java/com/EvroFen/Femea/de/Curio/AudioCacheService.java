/*
 * Keeps one AudioCacheMap of cached audio items for the current cache file in memory, and drives
 * separate loader, saver, updater and downloader services through intents, learning their results
 * from local broadcasts. download() counts the request, puts the service in the foreground and
 * starts FileDownloader. FileDownloaderReceiver updates item states and rebroadcasts results as
 * AudioCache broadcasts. When the count of active downloads falls to zero, flushCache() saves the
 * map if it changed and the foreground notification is removed. switchTo() saves the old file's
 * map, then adopts or loads the new one. Maps of all files seen are kept in the static caches map,
 * keyed by file name.
 */
package com.EvroFen.Femea.de.Curio;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients use it through the AudioCacheApi methods after binding, or by start intents handled in
 * onStartCommand. The API methods delegate to cacheMap and return a default (false, "", an empty
 * item) when cacheMap is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{

	/**
	 * Shared by every instance of the service and created lazily by registerCache, so it stays
	 * null until the first registration; readers must check for null.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
	 * that belong to a cache file other than the current one. Each outcome for a pending key
	 * removes the key from pendingUrls and decrements activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.EvroFen.Femea.de.Curio.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.KEY");
				// Broadcasts with a missing or empty key are ignored entirely.
				if ((key != null) && (key.length() > 0))
				{
					String path = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								// A cancelled PendingIntent is ignored; the download is still
								// reported below.
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ignore)
							{
							}
						}
					}

					// Only a pending key was counted in activeDownloads, so only then is the
					// counter reduced; otherwise only the DOWNLOADED broadcast goes out. Example:
					// two pending keys give a count of 2; the first SAVED leaves 1, the second
					// reaches 0, which saves unsaved changes and drops the foreground
					// notification.
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							// The set is dropped when empty; trackPending recreates it on demand
							// and isPending treats null as empty.
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						sendDownloaded(key, path);
						activeDownloads--;
						// The counter is clamped at zero, so an extra result arriving at a count
						// of 0 goes to -1 and is reset, rather than leaving a negative count.
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							flushCache();
							stopForeground(true);
						}
					}
					else
					{
						sendDownloaded(key, path);
					}
				}
			}
			else if ("com.EvroFen.Femea.de.Curio.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							flushCache();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.EvroFen.Femea.de.Curio.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							flushCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Name of the cache file that cacheMap belongs to; empty until switchTo picks one. It is
	 * passed to FileDownloader, and the downloader receiver compares it with each broadcast to
	 * decide whether a download is its own.
	 */
	private String currentFilename = "";

	/**
	 * Handles two kinds of loads: a plain load of the current file, started by startLoader, and a
	 * merge-and-delete load of an older file, started by loadAndMerge with MERGE_AND_DELETE set.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.EvroFen.Femea.de.Curio.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0))
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.EvroFen.Femea.de.Curio.extra.MERGE_AND_DELETE", false);
					// Merge path: the map registered under the old filename becomes the current
					// map. It is given the current map through merge(), registered under
					// currentFilename, the old file is deleted in the background and marked not
					// found, and the old name is dropped from caches.
					if (mergeAndDelete)
					{
						boolean merged = false;
						if (filename.length() > 0)
						{
							// A merge load for the current file itself is skipped, so the current
							// cache is never merged into itself and then deleted.
							if (!filename.equals(currentFilename))
							{
								AudioCacheMap loadedMap = AudioCacheService.getCache(filename);
								// Without a map registered under the old name nothing is merged,
								// and no LOADED broadcast is sent.
								if (loadedMap != null)
								{
									loadedMap.deleteListener = mapCallback;
									loadedMap.statusListener = statusListener;
									if ((loadedMap != cacheMap) && (cacheMap != null)) loadedMap.merge(cacheMap);
									cacheMap = loadedMap;
									// Registered under the current name, not the old one, so later
									// switches and saves of the current file use the merged map.
									registerCache(currentFilename, cacheMap);

									File oldFile = getFileStreamPath(filename);
									String absolutePath = oldFile.getAbsolutePath();
									if (oldFile.exists())
									{
										// The delete result is not used; the callback does
										// nothing.
										FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
										{
											@Override
											public void onResult(boolean result)
											{
											}
										});
										task.execute(absolutePath);
									}
									markNotFound(AudioCacheService.this, filename);

									// Both the static entry and the not-found mark are set, so
									// neither getCache nor loadAndMerge will find this old file
									// again.
									if (caches != null) caches.remove(filename);
									merged = true;
								}
							}
						}

						if (merged)
						{
							// Marks the merged map as unsaved, so the next flushCache, or a
							// SAVE_CACHE with ONLY_IF_CHANGED, writes it out.
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(filename);
						}
					}
					else
					{
						// Loads for a file that is no longer current are ignored, but still end
						// that load, so the file can be loaded again. Merging keeps status changes
						// made in memory while the load ran.
						if (filename.equals(currentFilename))
						{
							// loadingFilename still equals filename at this point, so if no map is
							// registered, the startLoader call inside setCurrentCache sees the
							// same name and does not start a second load; the name is cleared only
							// afterwards.
							setCurrentCache(filename, true);
							// Clears a queued load of the same file, so the end of a save does not
							// load it again.
							if (filename.equals(pendingFilename)) pendingFilename = "";
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(filename);
							loadingFilename = "";
						}
						else if (filename.equals(loadingFilename))
						{
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.EvroFen.Femea.de.Curio.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME");
				// Only a cancel for the load in progress is reported; a stale one is dropped.
				if ((filename != null) && filename.equals(loadingFilename))
				{
					sendCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.EvroFen.Femea.de.Curio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.EvroFen.Femea.de.Curio.extra.MERGE_AND_DELETE", false);
				// A missing old file is marked so loadAndMerge does not try it again. For a plain
				// load it is reported as a generic error.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if ((filename != null) && filename.equals(loadingFilename))
					{
						sendError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.EvroFen.Femea.de.Curio.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.EvroFen.Femea.de.Curio.extra.MERGE_AND_DELETE", false);
				// Errors from a merge load are not reported or marked, so loadAndMerge may try
				// that file again later.
				if (!mergeAndDelete)
				{
					if ((filename != null) && filename.equals(loadingFilename))
					{
						sendError();
						loadingFilename = "";
					}
				}
			}
		}
	}
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * A null map removes the entry, and a null or empty filename is ignored. Being static, it
	 * serves all instances.
	 */
	public static void registerCache(String filename, AudioCacheMap map)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			if (caches == null) caches = new ConcurrentHashMap<>();
			if (caches != null)
			{
				if (map != null)
				{
					caches.put(filename, map);
				}
				else
				{
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name or while no map has been registered yet.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			if (caches != null) return caches.get(filename);
		}
		return null;
	}

	/**
	 * Remember that the given cache file could not be found, so it is not merged again
	 */
	private static void markNotFound(Context context, String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Set as deleteListener on each map this service adopts; it turns a delete result into a
	 * DELETED broadcast or an error broadcast with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteListener mapCallback = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleteResult(String key, String path, boolean result)
		{
			if (result)
			{
				sendDeleted(key, path);
			}
			else
			{
				sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Replaced when the current file switches or a merge completes, and set to null in onDestroy,
	 * which is why the API methods check it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

	/**
	 * Name of the file being loaded, or empty; startLoader uses it to avoid starting the same load
	 * twice.
	 */
	private String loadingFilename;
	/**
	 * When not empty, names a load that the saver receiver starts once the running save ends.
	 */
	private String pendingFilename = "";
	/**
	 * Name of the file being saved, or empty; only saver results for this name are handled.
	 */
	private String savingFilename;

	/**
	 * Downloads counted by download() and not yet finished; the service stays in the foreground
	 * while it is above zero.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Keys that are queued or downloading; null when empty.
	 */
	private Set<String> pendingUrls;

	/**
	 * The cache counts as unsaved while lastChangeTime is later than lastSaveTime. A save counts
	 * from when it started (saveStartTime), so changes made while it runs stay unsaved.
	 */
	private long lastChangeTime;
	/**
	 * Only set from saveStartTime when a save succeeds; a cancelled or failed save leaves it as it
	 * was, so the changes stay unsaved.
	 */
	private long lastSaveTime;
	private long saveStartTime;

	/**
	 * A broadcast is handled as own when its AUDIO_CACHE_FILENAME equals currentFilename.
	 * Otherwise it is handled only if the key is registered in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String audioCacheFilename = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.AUDIO_CACHE_FILENAME");
			// After switchTo, downloads started for the previous file no longer count as own.
			boolean ownDownload = (audioCacheFilename != null) && audioCacheFilename.equals(currentFilename);
			if ("com.EvroFen.Femea.de.Curio.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (ownDownload || cacheMap.isRegistered(key)))
				{
					String destPath = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.TO_PATH");
					cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
					// The key becomes pending here as well, so its later result updates
					// pendingUrls and the counter.
					trackPending(key);
					sendDownloading(key, destPath);
				}
			}
			else if ("com.EvroFen.Femea.de.Curio.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if (ownDownload || cacheMap.isRegistered(key))
					{
						String destPath = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.TO_PATH");
						cacheMap.setPersistent(key, true);
						cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ignore)
								{
								}
							}
						}
						// Computed before the key leaves pendingUrls, since after the removal
						// isPending would always be false.
						boolean shouldDecrement = ownDownload || isPending(key);
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						sendDownloaded(key, destPath);
						if (shouldDecrement)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								flushCache();
								stopForeground(true);
							}
						}
					}
					// This also runs for a key that was handled above only because it is
					// registered. The download is then recorded in both caches, and its autoplay
					// intent, sent above, is not passed on.
					if (!ownDownload)
					{
						// The download belongs to another cache file: let the updater record it there
						String destPath = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.TO_PATH");
						// All four values are needed to record the download in the other file, and
						// nothing is forwarded if any of them is empty.
						if ((audioCacheFilename != null) && !audioCacheFilename.isEmpty() && (key != null) && !key.isEmpty() && (destPath != null) && !destPath.isEmpty())
						{
							Intent updateIntent = new Intent("com.EvroFen.Femea.de.Curio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// Copies every extra of the downloader broadcast; the lines below then
							// set the file name, key and path explicitly.
							if (intent != null) updateIntent.putExtras(intent.getExtras());
							if (cacheMap.isRegistered(key)) updateIntent.removeExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY");
							updateIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updateIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.KEY", key);
							updateIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PATH", destPath);
							// Results of this update come back through AudioCacheUpdaterReceiver.
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.EvroFen.Femea.de.Curio.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (ownDownload || cacheMap.isRegistered(key)))
				{
					long progress = intent.getLongExtra("com.EvroFen.Femea.de.Curio.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.EvroFen.Femea.de.Curio.extra.TOTAL_BYTES", 0L);
					String filename = "";
					String path = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.TO_PATH");
					// The notification shows only the last path segment. Example:
					// "/data/cache/a.mp3" gives "a.mp3"; a backslash is used only when there is no
					// slash, and a path with neither is shown whole.
					if (path != null)
					{
						filename = path;
						int slashNdx = path.lastIndexOf('/');
						if (slashNdx < 0) slashNdx = path.lastIndexOf('\\');
						if (slashNdx >= 0) filename = path.substring(slashNdx + 1);
					}
					Notification progressNotification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) total, (int) progress, false)
							.build();
					// Uses the same id as startForeground in download(), so each update replaces
					// the foreground notification instead of adding one.
					notificationManager.notify(R.id.audio_download_notification, progressNotification);
				}
			}
			else if ("com.EvroFen.Femea.de.Curio.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (ownDownload || cacheMap.isRegistered(key)))
				{
					// The state is set for any handled key, but the counter only changes for own
					// or pending downloads.
					cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
					if (ownDownload || isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							flushCache();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.EvroFen.Femea.de.Curio.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (ownDownload || cacheMap.isRegistered(key)))
				{
					cacheMap.setState(key, CacheItem.CacheState.ERROR);
					String errMsg = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.ERROR_MESSAGE");
					// A message from the downloader is passed on in the FILE extra; without one,
					// an error with an empty FILE is sent.
					if ((errMsg != null) && (errMsg.length() > 0))
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.EvroFen.Femea.de.Curio.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.FILE", errMsg);
						broadcaster.sendBroadcast(errorIntent);
					}
					else
					{
						sendError();
					}
					if (ownDownload || isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							flushCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Handles the result of the save in progress. Each outcome clears savingFilename and then
	 * starts any queued load; only SAVED moves lastSaveTime forward.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.EvroFen.Femea.de.Curio.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename))
				{
					// Example: the save starts at 100, a change happens at 150, SAVED arrives at
					// 200. lastSaveTime becomes 100, which is below lastChangeTime 150, so the
					// cache still counts as unsaved.
					lastSaveTime = saveStartTime;
					sendSaved(filename);
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0))
					{
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.EvroFen.Femea.de.Curio.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename))
				{
					sendCancelled(filename);
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0))
					{
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.EvroFen.Femea.de.Curio.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename))
				{
					sendError();
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0))
					{
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Every receiver is registered on it and every send method uses it, so these broadcasts stay
	 * inside the app process.
	 */
	LocalBroadcastManager broadcaster;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new LocalBinder wrapping this service.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Set here, before any download or delete call reaches CachePrefs.isAvailable().
		CachePrefs.context = getApplicationContext();
		notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		// On Android O and later, notifications need a channel; "audio_cache" is created at low
		// importance, with no lights, vibration or badge and hidden on the lock screen, before
		// getNotificationBuilder posts on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The shared EMPTY map is replaced like null, so the service always owns a map it can
		// change.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) cacheMap = new AudioCacheMap(mapCallback);
		cacheMap.statusListener = statusListener;

		// Each receiver is created and registered only once. The loader and saver names are reset
		// alongside, so no stale name matches a new result.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.EvroFen.Femea.de.Curio.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.EvroFen.Femea.de.Curio.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.EvroFen.Femea.de.Curio.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.EvroFen.Femea.de.Curio.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.EvroFen.Femea.de.Curio.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcaster.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.EvroFen.Femea.de.Curio.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.EvroFen.Femea.de.Curio.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.EvroFen.Femea.de.Curio.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcaster.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.EvroFen.Femea.de.Curio.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.EvroFen.Femea.de.Curio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.EvroFen.Femea.de.Curio.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.EvroFen.Femea.de.Curio.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.EvroFen.Femea.de.Curio.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.EvroFen.Femea.de.Curio.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.EvroFen.Femea.de.Curio.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * The receivers are removed first, so results arriving after this point no longer reach this
	 * instance.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs while cacheMap is still set, since startSaver needs the map; startSaver also
		// registers it in the static caches, where it outlives this instance.
		flushCache();

		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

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
		String action = intent.getAction();
		// START only makes sure the service exists; onCreate does all the setup.
		if ("com.EvroFen.Femea.de.Curio.AudioCache.action.START".equals(action))
		{
		}
		else if ("com.EvroFen.Femea.de.Curio.AudioCache.action.SAVE_CACHE".equals(action))
		{
			String cacheFilename = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME");
			// A missing or empty filename falls back to the current file; if both are empty,
			// startSaver ignores the request.
			if (((cacheFilename == null) || (cacheFilename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
			{
				cacheFilename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.EvroFen.Femea.de.Curio.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save is skipped unless lastChangeTime is later than
			// lastSaveTime.
			if (!onlyIfChanged || hasUnsavedChanges()) saveCache(cacheFilename);
		}
		else if ("com.EvroFen.Femea.de.Curio.AudioCache.action.LOAD_CACHE".equals(action))
		{
			String cacheFilename = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME");
			if (((cacheFilename == null) || (cacheFilename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
			{
				cacheFilename = currentFilename;
			}
			startLoader(cacheFilename);
		}
		else if ("com.EvroFen.Femea.de.Curio.AudioCache.action.SET_ITEM".equals(action))
		{
		}
		else if (action.equals("com.EvroFen.Femea.de.Curio.AudioCache.action.DOWNLOAD"))
		{
			String key = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI");
			boolean overwriteExisting = intent.getBooleanExtra("com.EvroFen.Femea.de.Curio.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY_INTENT");
			download(key, overwriteExisting, autoplay, autoplayIntent);
		}
		else if (action.equals("com.EvroFen.Femea.de.Curio.AudioCache.action.DELETE"))
		{
			deleteCached(intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI"));
		}
		// START_NOT_STICKY keeps the system from restarting the service with a null intent after
		// it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Example: with "a" current, switchTo("b") registers and saves a's map, then adopts b's map
	 * without merging, or creates a new map and loads "b" if none is registered. With no current
	 * file, the unnamed map is merged into b's map, so entries made before any file was chosen are
	 * kept.
	 */
	@Override
	public void switchTo(String filename)
	{
		if ((filename.length() > 0))
		{
			if (cacheMap != null)
			{
				// Switching to the current file does nothing, so no redundant save is started.
				if (filename.equals(currentFilename)) return;

				if ((currentFilename != null) && (currentFilename.length() > 0))
				{
					registerCache(currentFilename, cacheMap);
					saveCache(currentFilename);
					setCurrentCache(filename, false);
				}
				else
				{
					setCurrentCache(filename, true);
				}
			}
			else
			{
				setCurrentCache(filename, false);
			}

		}
	}

	/**
	 * Without a registered map, a new empty map becomes current at once and the load fills it
	 * later. The loader receiver matches the LOADED result against currentFilename, which is set
	 * on the last line.
	 */
	private void setCurrentCache(String filename, boolean mergeWithCurrent)
	{
		AudioCacheMap sourceMap = getCache(filename);
		if (sourceMap == null)
		{
			cacheMap = new AudioCacheMap(mapCallback);
			cacheMap.statusListener = statusListener;
			registerCache(filename, cacheMap);
			startLoader(filename);
		}
		else
		{
			sourceMap.deleteListener = mapCallback;
			sourceMap.statusListener = statusListener;
			if (mergeWithCurrent && (cacheMap != null) && (sourceMap != cacheMap)) sourceMap.merge(cacheMap);
			cacheMap = sourceMap;
		}
		currentFilename = filename;
	}

	@Override
	public boolean queueDownload(String key)
	{
		// Same as download() without overwrite, autoplay or autoplay intent.
		return download(key, false, false, null);
	}

	/**
	 * Skips names marked not found and the current file. The loader runs with MERGE_AND_DELETE, so
	 * its result takes the merge path of the loader receiver. loadingFilename is not set, so a
	 * plain load can run alongside.
	 */
	public void loadAndMerge(String oldFilename)
	{
		if (oldFilename.length() > 0)
		{
			boolean attempt = true;
			if (oldFilename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null)
				{
					attempt = !prefs.getBoolean("notfound_" + oldFilename, false);
				}
			}
			if (attempt && !oldFilename.equals(currentFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME", oldFilename);
				intent.putExtra("com.EvroFen.Femea.de.Curio.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * loadingFilename is set before the service starts, so a second call for the same name is
	 * ignored until the load ends.
	 */
	final void startLoader(String filename)
	{
		if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename))
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loadIntent);
			if (filename.equals(pendingFilename)) pendingFilename = "";
		}
	}

	/**
	 * Registers the map under the filename first, so getCache(filename) returns it. A second save
	 * of the same file while one runs is dropped. A save of a different file replaces
	 * savingFilename, so the earlier save's result is then ignored.
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		if ((filename != null) && (filename.length() > 0) && (map != null))
		{
			if (!filename.equals(savingFilename))
			{
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, map);
				saveIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME", filename);
				savingFilename = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	private void trackPending(String key)
	{
		if (pendingUrls == null) pendingUrls = new ArraySet<>();
		// Adding a key that is already present changes nothing.
		pendingUrls.add(key);
	}

	final boolean isPending(String key)
	{
		return (pendingUrls != null) && (key != null) && pendingUrls.contains(key);
	}

	/**
	 * Send an error broadcast with an empty file extra
	 */
	final void sendError()
	{
		Intent intent = new Intent();
		intent.setAction("com.EvroFen.Femea.de.Curio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Send an error broadcast with a descriptive message
	 *
	 * @param key Key of the affected file
	 * @param message String describing the problem
	 */
	final void sendErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.EvroFen.Femea.de.Curio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvroFen.Femea.de.Curio.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FILE", key);
		broadcaster.sendBroadcast(intent);
	}

	final void sendDownloading(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.EvroFen.Femea.de.Curio.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI", key);
		intent.putExtra("com.EvroFen.Femea.de.Curio.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	final void sendDownloaded(String key, String path)
	{

		Intent intent = new Intent();
		intent.setAction("com.EvroFen.Femea.de.Curio.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI", key);
		intent.putExtra("com.EvroFen.Femea.de.Curio.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);

	}

	final void sendDeleted(String key, String path)
	{

		Intent intent = new Intent();
		intent.setAction("com.EvroFen.Femea.de.Curio.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI", key);
		intent.putExtra("com.EvroFen.Femea.de.Curio.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);

	}

	final void sendCancelled(String filename)
	{

		Intent intent = new Intent();
		intent.setAction("com.EvroFen.Femea.de.Curio.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);

	}

	final void sendLoaded(String filename)
	{

		Intent intent = new Intent();
		intent.setAction("com.EvroFen.Femea.de.Curio.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);

	}

	final void sendSaved(String filename)
	{

		Intent intent = new Intent();
		intent.setAction("com.EvroFen.Femea.de.Curio.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);

	}

	/**
	 * Every status change marks the cache unsaved. The state goes out as its enum name, and
	 * externalListener is also told when set.
	 */
	void sendStatusChange(String key, CacheItem.CacheState state)
	{
		lastChangeTime = System.currentTimeMillis();

		Intent intent = new Intent();
		intent.setAction("com.EvroFen.Femea.de.Curio.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvroFen.Femea.de.Curio.extra.STATUS", state.name());
		intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FILE", key);
		broadcaster.sendBroadcast(intent);

		if (externalListener != null) externalListener.onStatusChanged(key, state);

	}

	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	private AudioCacheApi.StatusListener externalListener;

	/**
	 * Saves only the current file, and only when it has unsaved changes; it runs when the download
	 * count reaches zero and in onDestroy.
	 */
	private void flushCache()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFilename, cacheMap);
		}
	}

	private void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}

	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status)
		{
			sendStatusChange(key, status);
		}
	};

	/**
	 * The builder is created once and reused, so text and progress set by earlier calls stay until
	 * they are overwritten; download() resets the text to "".
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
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
	 * Returns true at once for a pending key, without counting it again. The count and the
	 * foreground notification are set before the checks, and taken back when no download starts.
	 * A cached file that exists on disk is reported as ALREADY_IN_CACHE. Otherwise the key is
	 * queued and FileDownloader is started with currentFilename, so its results are matched as own.
	 * Returns false with no map, an empty key, or when CachePrefs.isAvailable() is false.
	 */
	@Override
	public boolean download(String key, boolean overwriteExisting, boolean openAfter, PendingIntent autoplayIntent)
	{
		if (isPending(key)) return true;
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);

		if ((cacheMap != null) && (key != null) && (key.length() > 0))
		{
			if (!overwriteExisting)
			{
				if (cacheMap.isCached(key))
				{
					String path = cacheMap.getCachePath(key);
					// An item marked cached whose file is gone from disk falls through and is
					// downloaded again.
					if ((new File(path)).exists())
					{
						cacheMap.setState(key, CacheItem.CacheState.READY);
						Intent intent = new Intent();
						intent.setAction("com.EvroFen.Femea.de.Curio.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI", key);
						intent.putExtra("com.EvroFen.Femea.de.Curio.extra.TO_PATH", path);
						broadcaster.sendBroadcast(intent);
						endUncountedDownload();
						return true;
					}
				}
			}
			// When CachePrefs.isAvailable() is false, nothing is queued and the count is taken
			// back below.
			if (CachePrefs.isAvailable())
			{
				cacheMap.setState(key, CacheItem.CacheState.QUEUED);
				(new File(cacheMap.getDirectory())).mkdirs();

				cacheMap.setDownloadPath(key, cacheMap.getDownloadPath(key));
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI", key);
				downloadIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.TO_PATH", cacheMap.getCachePath(key));
				// Audio types are requested, and a text/html reply is listed as unacceptable.
				downloadIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY", openAfter);
				downloadIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) downloadIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY_INTENT", autoplayIntent);
				downloadIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.EvroFen.Femea.de.Curio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(downloadIntent);
				// The key is tracked after the service starts, so the check at the top blocks a
				// repeat request until the result arrives.
				trackPending(key);
				return true;
			}
		}
		endUncountedDownload();
		return false;
	}

	/**
	 * Takes back the count and the notification of a download() call that started no download.
	 */
	private void endUncountedDownload()
	{
		if (--activeDownloads <= 0)
		{
			activeDownloads = 0;
			flushCache();
			stopForeground(true);
		}
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The count is adjusted when the downloader's
	 * CANCELLED broadcast comes back, not here.
	 */
	@Override
	public void cancelDownload(String key)
	{
		if ((cacheMap != null) && (key != null) && (key.length() > 0))
		{
			CacheItem.CacheState state = cacheMap.getStatus(key);
			if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
			{
				Intent cancelIntent = new Intent("com.EvroFen.Femea.de.Curio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI", key);
				cancelIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancelIntent);
			}
		}
	}

	@Override
	public CacheItem getItem(String url)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(url);
		}
		// Without a map, an empty item is returned instead of null.
		return CacheItem.empty();
	}

	/**
	 * Returns true for any cached item even though the delete runs later and may fail; the outcome
	 * is reported by broadcast. When the file is already missing, the item is only reset, and
	 * nothing is broadcast.
	 */
	@Override
	public boolean deleteCached(String key)
	{
		if ((cacheMap != null) && (key != null) && (key.length() > 0))
		{
			if (CachePrefs.isAvailable() && cacheMap.isCached(key))
			{
				final String path = cacheMap.getCachePath(key);
				if ((path != null) && (path.length() > 0))
				{
					if (new File(path).exists())
					{
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onResult(boolean result)
							{
								if (result)
								{
									cacheMap.setPersistent(key, false);
									cacheMap.setState(key, CacheItem.CacheState.READY);
									sendDeleted(key, path);
								}
								else sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						});
						task.execute(path);
						return true;
					}
					else
					{
						cacheMap.setPersistent(key, false);
						cacheMap.setState(key, CacheItem.CacheState.READY);
					}
				}
				// Also reached with an empty path, in which case nothing changes.
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isRegistered(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.isRegistered(key);
		}
		return false;
	}

	@Override
	public boolean isCached(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.isCached(key);
		}
		return false;
	}

	@Override
	public String getCachePath(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getCachePath(key);
		}
		// An empty string, not null, is returned when no map exists.
		return "";
	}

	@Override
	public void setProgress(String key, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public void setStatus(String key, CacheItem.CacheState state)
	{
		if (cacheMap != null)
		{
			cacheMap.setState(key, state);
		}
	}

	@Override
	public void setPersistent(String key, boolean persistent)
	{
		if (cacheMap != null)
		{
			cacheMap.setPersistent(key, persistent);
		}
	}

}
