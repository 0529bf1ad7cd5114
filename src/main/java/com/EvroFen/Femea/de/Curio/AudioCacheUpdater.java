/*
 * Records one finished download directly in a cache file and writes that file back. It prefers the
 * map still registered under the name, then the saved file, then an empty map. The path's file
 * name is stored, the entry is marked persistent and DOWNLOADED, and the map is written with
 * AudioCacheSaver.write on this worker thread.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the service's current one, and saves that file. Answers SAVED or ERROR as a local
 * broadcast that echoes the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Shares the saver's foreground notification, but under its own id, so the two services
		// can run together.
		AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.KEY");
		String result = "SAVED";
		try
		{
			// A map still registered under that name is updated, so a later save of it keeps this.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			// A registered map is updated in place, so its status listener sees the changes. A map
			// read from the file has no listener.
			if (map == null) map = AudioCacheLoader.read(this, filename);
			if (map == null) map = new AudioCacheMap(null);
			// The stored fileName is reduced to the path's last segment.
			map.setDownloadPath(key, intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.PATH"));
			map.setPersistent(key, true);
			// Persistence and state are both set before the single write, so the saved file never
			// shows a half-finished record.
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
		}
		catch (Exception e)
		{
			// A missing KEY extra makes the map lookup throw, and this also ends as ERROR with no
			// file written.
			result = "ERROR";
		}
		Intent reply = new Intent("com.EvroFen.Femea.de.Curio.AudioCacheUpdater.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are echoed, including KEY, PATH and AUDIO_CACHE_FILENAME.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtras(intent));
	}
}
