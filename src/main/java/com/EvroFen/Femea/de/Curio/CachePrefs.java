/*
 * Two static checks made before the cache directory is used or a download starts: one reads the
 * external storage state, and the other reads the active network through the context, which must
 * be set first.
 */
package com.EvroFen.Femea.de.Curio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the audio cache can be used and whether queued tracks may be downloaded, read from the
 * device's storage and network state.
 */
public class CachePrefs
{
	/** The application context, set by AudioCacheService.onCreate. */
	static Context context;

	/** True while external storage, which holds the cache directory, is mounted writable. */
	public static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True while a network connection is up, so queued tracks may be downloaded again. */
	public static boolean isBackgroundDownloadEnabled()
	{
		// Before context is set, or when there is no active network, there is nothing to check and
		// the answer is false.
		NetworkInfo network = (context == null) ? null : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return (network != null) && network.isConnected();
	}
}
