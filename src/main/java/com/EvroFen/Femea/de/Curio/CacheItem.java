/*
 * A plain mutable record for each track; empty() gives one with no file name, state NONE, not
 * persistent and a saved position of 0.
 */
package com.EvroFen.Femea.de.Curio;

/**
 * The cache record of one track: the name of its file in the cache directory, its state, whether
 * the file is kept (downloaded), and the saved play position.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String fileName;
	public CacheState state = CacheState.NONE;
	/** True while the downloaded file is kept in the cache. */
	public boolean persistent;
	/** Saved play position in milliseconds. */
	public int progress;

	/** A record of a track the cache does not know. */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
