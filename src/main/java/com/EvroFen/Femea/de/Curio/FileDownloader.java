/*
 * An IntentService whose worker thread takes download requests one after another, while cancel
 * requests are recorded at once on the main thread in a static map keyed by source uri. Each
 * download streams into a .part file, checks that map between chunks and renames the file into
 * place when it is complete.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and answers with the local
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each echoing the request's
 * extras. The CANCEL action stops a download of FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "com.EvroFen.Femea.de.Curio.extra.";

	/**
	 * Cancel times by uri. Set on the main thread, because the worker thread is busy with the
	 * download that is to be cancelled.
	 */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Recorded here, before the intent is queued, because the worker is still inside the
		// running download; a cancel without TIMESTAMP uses the current time and so cancels every
		// request of that uri stamped up to now.
		if ("com.EvroFen.Femea.de.Curio.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Only download requests come without an action; the queued CANCEL intent ends here.
		if (intent.getAction() != null) return;
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// The file is written under another name and renamed when complete, so a file at TO_PATH
		// is always a whole download.
		File part = new File(file.getPath() + ".part");
		if (isCancelled(intent) || (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)))
		{
			reply(intent, isCancelled(intent) ? "CANCELLED" : "DOWNLOADED");
			return;
		}
		reply(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			// The media type without its parameters, lower-cased: "audio/mpeg; charset=x" gives
			// "audio/mpeg", and a missing header gives the string "null".
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if ((unacceptable != null) && unacceptable.contains(type)) throw new Exception("Unacceptable type " + type);
			long total = connection.getContentLength(), done = 0, lastReport = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					// Cancellation is checked once per chunk of up to 8192 bytes; the stream is
					// closed before the partial file is deleted, and the finally block still
					// disconnects.
					if (isCancelled(intent))
					{
						out.close();
						part.delete();
						reply(intent, "CANCELLED");
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// At most one progress broadcast per 250 ms; the first chunk always reports
					// because lastReport starts at 0.
					if (System.currentTimeMillis() - lastReport >= 250)
					{
						lastReport = System.currentTimeMillis();
						progress(intent, done, total);
					}
				}
			}
			// The output is closed by now, so the renamed file is whole; the final progress
			// broadcast reports the full count even if the last chunk fell inside the throttle
			// window.
			if (!part.renameTo(file)) throw new Exception("Unable to write " + file);
			progress(intent, done, total);
			reply(intent, "DOWNLOADED");
		}
		catch (Exception e)
		{
			part.delete();
			reply(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), "ERROR");
		}
		finally
		{
			if (connection != null) connection.disconnect();
		}
	}

	private boolean isCancelled(Intent intent)
	{
		Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
		// Example: a request stamped 1000 is cancelled by a cancel at 1500, but a later request
		// stamped 2000 is not; a request without TIMESTAMP counts as 0 and is cancelled by any
		// recorded cancel.
		return (cancelTime != null) && (cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
	}

	private void progress(Intent intent, long done, long total)
	{
		reply(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
	}

	/** Sends the broadcast with all extras of the request. */
	private void reply(Intent request, String what)
	{
		Intent intent = new Intent("com.EvroFen.Femea.de.Curio.FileDownloader.broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
	}
}
