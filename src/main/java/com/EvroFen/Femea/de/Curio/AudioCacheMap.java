/*
 * Holds the cache records of one cache file, keyed by track uri. Readers fall back to
 * CacheItem.empty() for unknown keys. Writers create the record through item() and report only
 * real changes to statusListener, passing the new state. File names are kept bare and resolved
 * against one "audio_cache" directory under the external files dir. merge folds another map's
 * records in, keeping a record that is persistent when the incoming one is not.
 */
package com.EvroFen.Femea.de.Curio;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, by key (the track's uri). Every change of a record is
 * reported through statusListener. The cached files live in one directory in the app's external
 * files.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteResult(String key, String path, boolean result);
	}

	/** Placeholder that AudioCacheService replaces with a map of its own. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	DeleteListener deleteListener;
	/**
	 * Set by the owning service. While it is null, changes are silent.
	 */
	AudioCacheApi.StatusListener statusListener;
	/** Concurrent, because AudioCacheSaver writes it out on its worker thread while it changes. */
	final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Folds other's records into this map; other's record wins unless only this one has a kept file.
	 */
	void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			CacheItem mine = items.get(entry.getKey()), theirs = entry.getValue();
			// Example: this map's record is persistent and the incoming record is not, so this
			// map's record is kept unchanged.
			if ((mine != null) && mine.persistent && !theirs.persistent) continue;
			items.put(entry.getKey(), theirs);
			// A report is made only for a new key or a changed state. A merge that only changes
			// progress or persistence is silent.
			if ((mine == null) || (mine.state != theirs.state)) report(entry.getKey(), theirs);
		}
	}

	boolean isRegistered(String key)
	{
		return items.containsKey(key);
	}

	boolean isCached(String key)
	{
		// An unknown key is answered from CacheItem.empty(), which adds no record.
		return getItem(key).persistent;
	}

	/** The path of the key's file in the cache, or "" when it has none. */
	String getCachePath(String key)
	{
		String name = getItem(key).fileName;
		// Only the stored bare name is joined to the current cache directory.
		return (name == null) ? "" : new File(getDirectory(), name).getPath();
	}

	/** Where a download of key goes: its file's path, or a name made from the uri. */
	String getDownloadPath(String key)
	{
		String name = getItem(key).fileName;
		if (name == null) name = Integer.toHexString(key.hashCode()) + "_" + key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		return new File(getDirectory(), name).getPath();
	}

	void setDownloadPath(String key, String path)
	{
		// Only the last path segment is stored, so the path given must point inside getDirectory()
		// for getCachePath to find the file.
		item(key).fileName = new File(path).getName();
	}

	String getDirectory()
	{
		// CachePrefs.context must be set before any path method is called.
		return new File(CachePrefs.context.getExternalFilesDir(null), "audio_cache").getPath();
	}

	CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// Reads never insert records. Only the setters, through item(), create them.
		return (item != null) ? item : CacheItem.empty();
	}

	CacheItem.CacheState getStatus(String key)
	{
		return getItem(key).state;
	}

	void setState(String key, CacheItem.CacheState state)
	{
		CacheItem item = item(key);
		// Setting the same state again reports nothing. The same change-only rule holds for
		// persistence and progress below.
		if (item.state != state)
		{
			item.state = state;
			report(key, item);
		}
	}

	void setPersistent(String key, boolean persistent)
	{
		CacheItem item = item(key);
		if (item.persistent != persistent)
		{
			item.persistent = persistent;
			report(key, item);
		}
	}

	void setProgress(String key, int progress)
	{
		CacheItem item = item(key);
		if (item.progress != progress)
		{
			item.progress = progress;
			// Each distinct progress value triggers a report, but the listener receives only the
			// state, not the progress.
			report(key, item);
		}
	}

	/** The key's record, made when the key is new. */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		// The record is placed in the map before its fields are set by the caller. A concurrent
		// save may therefore see a record with default values.
		if (item == null) items.put(key, item = new CacheItem());
		return item;
	}

	private void report(String key, CacheItem item)
	{
		if (statusListener != null) statusListener.onStatusChanged(key, item.state);
	}
}
