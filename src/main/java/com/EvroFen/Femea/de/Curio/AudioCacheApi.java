/*
 * Operations a bound client uses to drive the audio cache. It can queue or start downloads, cancel
 * them, read or delete cached entries, and set an entry's progress, state and persistence.
 * StatusListener receives each state change. getItem takes the same key as the other methods, even
 * though its parameter is named url.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.PendingIntent;

/**
 * What a bound client asks of the audio cache. Keys are track uris.
 */
public interface AudioCacheApi
{
	/**
	 * Told of every change of a cache item's state.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	void switchTo(String filename);

	boolean queueDownload(String key);

	boolean download(String key, boolean overwriteExisting, boolean openAfter, PendingIntent autoplayIntent);

	void cancelDownload(String key);

	CacheItem getItem(String url);

	boolean deleteCached(String key);

	boolean isRegistered(String key);

	boolean isCached(String key);

	String getCachePath(String key);

	void setProgress(String key, int progress);

	void setStatus(String key, CacheItem.CacheState state);

	void setPersistent(String key, boolean persistent);
}
