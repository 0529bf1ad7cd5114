/*
 * onHandleIntent does the whole job on IntentService's worker thread: it opens the source stream,
 * fills MediaStore columns whose IS_ flags match the chosen type, writes the copy, gets a
 * MediaStore uri and sets it as the default for that type. Any exception on the way ends in the
 * ERROR broadcast, so a caller has to listen for both actions. copy is the only helper and closes
 * both streams it is given.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound: copies it (an asset
 * from the playlist's audio folder, or a file or URL) to the matching public folder of external
 * storage, registers the copy in MediaStore and makes it the default for the type. Answers with
 * the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.EvroFen.Femea.de.Curio.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and becomes RINGTONE_SET only after the default is set, so every failure
        // path sends ERROR.
        String result = ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type extra counts as a ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            // Any type other than TYPE_NOTIFICATION or TYPE_ALARM, an unknown number included,
            // falls through to the ringtones folder.
            String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The copy keeps the source's file name, e.g. "sounds/bell.mp3" gives "bell.mp3"; that
            // name also decides the MIME type below.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Assets are opened under the intent's folder when one is given (folder "audio" and
            // uri "bell.mp3" open "audio/bell.mp3"); remote items are read over the network, and
            // anything else as a local file path.
            InputStream in = item.isAsset() ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(Uri.parse(item.uri).getPath());

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the name's extension only, not from the bytes.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For the three known types exactly one of these flags is true, and IS_MUSIC is false
            // so the copy is not marked as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 MediaStore makes the file in the public folder; the copy is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                uri = getContentResolver().insert(table, values);
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                // Before Android 10 the service writes the file into the public folder itself and
                // then records its path in DATA.
                File file = new File(Environment.getExternalStoragePublicDirectory(folderName), name);
                // Creates the public folder when it does not exist yet.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // A copy set before is registered again, not twice.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = getContentResolver().insert(table, values);
            }
            if (uri == null) {
                throw new IllegalStateException("MediaStore did not take " + name); // a null uri would clear the sound
            }
            // The default is the last thing changed, so a failure while copying or registering
            // leaves the previous default sound in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = RINGTONE_SET;
        } catch (Exception e) {
            // The exception is only logged; the broadcast below then reports ERROR.
            e.printStackTrace();
        }
        // Sent in both outcomes, and only inside the app's process through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Copies until read reports the end of the stream, then closes both streams whether or not
     * copying threw.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; the 8 KB buffer keeps
            // memory use the same for any file size.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
