/*
 * Loads a saved cache map on the IntentService worker thread and hands it to AudioCacheService.
 * The JSON file is parsed by read, which AudioCacheUpdater also uses. The outcome becomes the last
 * segment of the broadcast action.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.util.Iterator;

/**
 * Reads a cache map from the app's private file named by FILENAME, registers it with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR as a local
 * broadcast that echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The file name is both the private file read and the name the map is registered under.
		String filename = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.FILENAME");
		String result = "LOADED";
		try
		{
			// A missing file yields FILE_NOT_FOUND, and in that case nothing is registered.
			AudioCacheMap map = read(this, filename);
			if (map == null) result = "FILE_NOT_FOUND";
			else AudioCacheService.registerCache(filename, map);
		}
		catch (Exception e)
		{
			// Any failure while reading or parsing yields ERROR. Examples are malformed JSON, a
			// missing field, or a state name the enum lacks.
			result = "ERROR";
		}
		Intent reply = new Intent("com.EvroFen.Femea.de.Curio.AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every request extra onto the reply, so listeners get back whatever they
		// sent. For example, a missing file answers with action "...broadcast.FILE_NOT_FOUND".
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtras(intent));
	}

	/**
	 * The map kept in the private file, a JSON object of records by key, or null when there is no
	 * such file.
	 */
	static AudioCacheMap read(Context context, String filename) throws Exception
	{
		File file = context.getFileStreamPath(filename);
		if (!file.exists()) return null;
		// The buffer is sized from the file length, and readFully fills it exactly or throws on a
		// short read.
		byte[] bytes = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(context.openFileInput(filename)))
		{
			in.readFully(bytes);
		}
		JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
		// The map starts with no delete or status listener, so filling it below reports nothing.
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			JSONObject record = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			// A record without fileName loads as null. AudioCacheSaver.write drops a null
			// fileName, because JSONObject.put with null removes the key, so reading and writing
			// stay symmetric.
			item.fileName = record.optString("fileName", null);
			// valueOf throws for unknown names, which turns the whole load into ERROR rather than
			// skipping one record.
			item.state = CacheItem.CacheState.valueOf(record.getString("state"));
			// getBoolean and getInt throw when the field is absent, unlike the optional fileName
			// above.
			item.persistent = record.getBoolean("persistent");
			item.progress = record.getInt("progress");
			map.items.put(key, item);
		}
		return map;
	}
}
