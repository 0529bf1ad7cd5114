/*
 * Persists a registered cache map on the IntentService worker thread. The service promotes itself
 * to the foreground on each start command, looks up the map AudioCacheService registered under
 * FILENAME and serializes it with write. write and startInForeground are shared with
 * AudioCacheUpdater, so both services produce the same file format and notification.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name and answers SAVED, CANCELLED (nothing registered) or ERROR as a local broadcast. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs before super queues the intent, so the foreground notification is up before
		// any work is done.
		startInForeground(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// With nothing registered the result is CANCELLED, and the existing file is left
		// untouched.
		String result = (map == null) ? "CANCELLED" : "SAVED";
		try
		{
			if (map != null) write(this, filename, map);
		}
		catch (Exception e)
		{
			// A failure while serializing or writing is reported as ERROR.
			result = "ERROR";
		}
		Intent reply = new Intent("com.EvroFen.Femea.de.Curio.AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the loader, only FILENAME is echoed back, not the whole request.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME", filename));
	}

	/** Writes the map as the JSON object that AudioCacheLoader.read reads. */
	static void write(Context context, String filename, AudioCacheMap map) throws Exception
	{
		JSONObject json = new JSONObject();
		// Iterating the ConcurrentHashMap while it changes never throws
		// ConcurrentModificationException, but the output may mix records from before and after a
		// concurrent change.
		for (Map.Entry<String, CacheItem> entry : map.items.entrySet())
		{
			CacheItem item = entry.getValue();
			// JSONObject.put with a null fileName removes that key, so records without a file are
			// written without the field.
			json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("state", item.state.name())
					.put("persistent", item.persistent).put("progress", item.progress));
		}
		// MODE_PRIVATE replaces the whole file rather than appending to it.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	/** A service started with startForegroundService shows its notification on the "audio_cache" channel at once. */
	static void startInForeground(android.app.Service service, int id)
	{
		// On Android 8 and later the notification is shown under the "audio_cache" channel id,
		// which must name an existing channel.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_updating_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}
}
