/*
 * Each test drives either a screen's row context menu, built and selected as a long press would,
 * or AudioCacheService intents started directly, and then checks files on disk, cache records, the
 * player service, broadcasts and the download notification. setUp listens for every AudioCache
 * broadcast and for FileDownloader's progress broadcast, and Host runs the started services when
 * settle() is called. The menu tests loop over the screens in CACHEABLE or over all three player
 * screens, reopening one screen at a time through open(), while the cache service from setUp stays
 * the same object for the whole test.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track cache's jobs: the download entries of a row's context menu on the screens, and
 * AudioCacheService's own intents, down to the files and broadcasts they produce.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * Prefix of AudioCacheService's actions; send() appends a name such as DOWNLOAD or DELETE.
     */
    private static final String ACTION = "com.EvroFen.Femea.de.Curio.AudioCache.action.";
    /**
     * Prefix of the extras used here: FROM_URI, TO_PATH, FILENAME, FILE and ONLY_IF_CHANGED.
     */
    private static final String EXTRA = "com.EvroFen.Femea.de.Curio.extra.";
    /**
     * Loopback URL whose download is compared byte for byte with
     * src/main/assets/audio/track_four.wav, so the server on port 8765 has to serve that file.
     */
    private static final String FOUR = "http://127.0.0.1:8765/media/track_four.wav";
    /**
     * Name of the cache file the screens share; a per-screen file such as Audio473312_cache.dat is
     * merged into it on binding.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * Screens with a cacheable row, and that row (Audio474119 has only a stream and assets). The
     * second screen's list is not the player's when its download ends.
     */
    private static final Object[][] CACHEABLE = {{Audio473313.class, 1}, {Audio473312.class, 3}};
    /**
     * Group ids of the row menu entries; offered() matches entries by group id, so these must
     * equal the ids the screens give their menu items.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, PLAY = 14, RESUME = 15,
            PAUSE = 16, STOP = 17, RESTART = 18, DELETE_CACHED = 19;

    private Host host;
    private AudioCacheService cache;
    /**
     * The open screen's controller, kept so open() can destroy it before the next screen starts.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * AudioCache broadcasts in arrival order; last() searches it from the end, and tests clear it
     * to ignore earlier answers.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * A copy of the download notification taken at each PROGRESS broadcast.
     */
    private final List<Notification> shownWhileDownloading = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Downloads need mounted external storage; one test unmounts it to check that nothing is
        // then downloaded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks (file delete, cache sync) run in line, so settle() sees their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The service instance whose records and paths the tests query directly.
        cache = host.service(AudioCacheService.class, null);
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        // One filter covers FileDownloader's PROGRESS and the eight AudioCache result actions.
        IntentFilter filter = new IntentFilter("com.EvroFen.Femea.de.Curio.FileDownloader.broadcast.PROGRESS");
        for (String what : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "CANCELLED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction("com.EvroFen.Femea.de.Curio.AudioCache.broadcast." + what);
        }
        // Every category an intent carries must also be in the filter, so this lets broadcasts
        // that carry DEFAULT match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Registered after the service's receivers, so a PROGRESS finds the notification it updated.
                if (intent.getAction().endsWith("PROGRESS")) {
                    shownWhileDownloading.add(notifications.getNotification(R.id.audio_download_notification));
                } else {
                    heard.add(intent);
                }
            }
        }, filter);
    }

    @Test
    public void downloadAndPlayFromRowMenu() {
        for (Object[] s : CACHEABLE) {
            Activity a = open(s[0]);
            int row = (Integer) s[1];
            String uri = uri(a, row);
            // Before the download the row offers no delete entry.
            assertNull(offered(a, row, DELETE_CACHED));
            select(a, row, DOWNLOAD_AND_PLAY);
            host.settle();
            // DOWNLOAD_AND_PLAY both stores the file at its cache path and starts the player on
            // that same uri.
            assertTrue(uri, new File(cache.getCachePath(uri)).isFile());
            AudioService player = host.service(AudioService.class, null);
            assertTrue(a.getClass().getSimpleName(), player.isPlaying());
            assertEquals(uri, player.getCurrentItem().uri);
            assertNull("a kept file is not downloaded again", offered(a, row, DOWNLOAD_AND_PLAY));
            assertNotNull(offered(a, row, DELETE_CACHED));
        }
    }

    @Test
    public void downloadThenDeleteCachedCopyFromRowMenu() {
        for (Object[] s : CACHEABLE) {
            Activity a = open(s[0]);
            int row = (Integer) s[1];
            String uri = uri(a, row);
            select(a, row, DOWNLOAD);
            host.settle();
            File copy = new File(cache.getCachePath(uri));
            assertTrue(a.getClass().getSimpleName(), copy.isFile());
            assertTrue(cache.isCached(uri));
            // The player is expected to be stopped after a download alone.
            assertTrue("download alone does not play", host.service(AudioService.class, null).isStopped());
            assertNull(offered(a, row, DOWNLOAD));

            select(a, row, DELETE_CACHED);
            host.settle();
            assertFalse(copy.exists());
            assertFalse(cache.isCached(uri));
            // The DELETED broadcast carries the removed file's path in TO_PATH.
            assertEquals(copy.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
            assertNotNull(offered(a, row, DOWNLOAD));
            assertNull(offered(a, row, DELETE_CACHED));
        }
    }

    @Test
    public void cancelDownloadFromRowMenu() {
        for (Object[] s : CACHEABLE) {
            Activity a = open(s[0]);
            int row = (Integer) s[1];
            String uri = uri(a, row);
            assertNull("nothing to cancel yet", offered(a, row, CANCEL));
            select(a, row, DOWNLOAD);
            // Both entries are selected before settle(), so the cancel is queued before the
            // download has run.
            select(a, row, CANCEL);
            // The system hands the cancel to FileDownloader.onStartCommand at once, while its worker
            // thread would still be on the download; Host runs only onHandleIntent, so do that here.
            List<Intent> started = new ArrayList<>();
            // Empties Robolectric's queue of started services, in the order they were started.
            for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
                started.add(i);
            }
            for (Intent i : started) {
                if ("com.EvroFen.Femea.de.Curio.FileDownloader.action.CANCEL".equals(i.getAction())) {
                    FileDownloader downloader = Robolectric.buildService(FileDownloader.class, i).create().get();
                    downloader.onStartCommand(i, 0, 1);
                    downloader.onDestroy();
                } else {
                    // Started again so that settle() delivers them after the cancel has been
                    // handled.
                    host.app.startService(i);
                }
            }
            host.settle();
            // The record stays in the cache, marked CANCELLED, instead of being dropped.
            assertEquals(a.getClass().getSimpleName(), CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getCachePath(uri)).exists());
            assertNull(offered(a, row, CANCEL));
            assertNotNull(offered(a, row, DOWNLOAD));
            assertNull("the download notification is gone", downloadNotification());
        }
    }

    @Test
    public void playPauseResumeRestartStopFromRowMenu() {
        // Row 1 on every screen, Audio474119 included, whose rows are a stream and assets that
        // play without the cache.
        for (Class<?> cls : new Class<?>[] {Audio473312.class, Audio473313.class, Audio474119.class}) {
            Activity a = open(cls);
            AudioService player = host.service(AudioService.class, null);
            assertNull(cls.getSimpleName(), offered(a, 1, PAUSE));
            select(a, 1, PLAY);
            host.settle();
            assertTrue(cls.getSimpleName(), player.isPlaying());
            assertEquals(uri(a, 1), player.getCurrentItem().uri);

            // A second of playback first, so the 0 after RESTART shows a real rewind.
            host.advance(1000);
            assertTrue(player.getCurrentPosition() >= 1000);
            select(a, 1, RESTART);
            host.settle();
            assertEquals(0, player.getCurrentPosition());

            select(a, 1, PAUSE);
            host.settle();
            assertTrue(player.isPaused());
            // While paused, PAUSE is not offered, and RESUME continues playback.
            assertNull(offered(a, 1, PAUSE));
            select(a, 1, RESUME);
            host.settle();
            assertTrue(player.isPlaying());

            select(a, 1, STOP);
            host.settle();
            assertTrue(player.isStopped());
            // Once stopped, STOP is not offered either.
            assertNull(offered(a, 1, STOP));
        }
    }

    @Test
    public void downloadIntentShowsProgressThenAnswersAlreadyInCache() throws Exception {
        // send() settles, so the whole download has run and both DOWNLOADING and DOWNLOADED have
        // been heard when it returns.
        send("DOWNLOAD", FOUR);
        assertEquals(FOUR, last("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        File copy = new File(last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        byte[] original = Files.readAllBytes(new File("src/main/assets/audio/track_four.wav").toPath());
        assertArrayEquals(original, Files.readAllBytes(copy.toPath()));
        assertTrue(cache.isCached(FOUR));
        assertEquals(copy.getPath(), cache.getCachePath(FOUR));

        assertFalse("progress is shown while downloading", shownWhileDownloading.isEmpty());
        Notification progress = shownWhileDownloading.get(shownWhileDownloading.size() - 1);
        // The last progress copy shows the full byte count as both progress and maximum, and the
        // file name as its text.
        assertEquals(original.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(original.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(copy.getName(), String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertNull("the notification ends with the download", downloadNotification());

        // Cleared so that last() below sees only the second request's answers.
        heard.clear();
        send("DOWNLOAD", FOUR);
        assertEquals(copy.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull("not downloaded again", last("DOWNLOADING"));
        assertNull("no download runs, so no download notification", downloadNotification());

        // With storage unmounted, a new uri is not even registered in the cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        send("DOWNLOAD", "http://127.0.0.1:8765/media/track_one.wav");
        assertFalse(cache.isRegistered("http://127.0.0.1:8765/media/track_one.wav"));
        assertNull("nor when there is no storage to download to", downloadNotification());
    }

    @Test
    public void deleteIntentRemovesCachedCopy() {
        send("DOWNLOAD", FOUR);
        File copy = new File(cache.getCachePath(FOUR));
        assertTrue(copy.isFile());
        send("DELETE", FOUR);
        // DELETED names both the source uri and the removed path.
        Intent deleted = last("DELETED");
        assertEquals(FOUR, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(copy.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(copy.exists());
        assertFalse(cache.isCached(FOUR));
    }

    @Test
    public void saveCacheAndLoadCacheKeepTheMapInItsFile() {
        open(Audio473312.class); // its binding makes audio_cache.dat the current cache file
        send("DOWNLOAD", FOUR);
        String path = cache.getCachePath(FOUR);
        heard.clear();
        // SAVE_CACHE with FILENAME writes the map to that file in the app's private files
        // directory.
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", SHARED));
        host.settle();
        assertEquals(SHARED, last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath(SHARED).isFile());

        cache.cacheMap.items.clear(); // the records in memory are lost, as after a restart
        assertFalse(cache.isCached(FOUR));
        // LOAD_CACHE with the same name restores the record with its DOWNLOADED state and its
        // earlier path.
        host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", SHARED));
        host.settle();
        assertEquals(SHARED, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached(FOUR));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(FOUR).state);
        assertEquals(path, cache.getCachePath(FOUR));
    }

    @Test
    public void aChangeMadeWhileSavingIsWrittenByTheNextSave() throws Exception {
        open(Audio473312.class);
        send("DOWNLOAD", FOUR);
        // Called on the service directly, so the save starts without settle() running everything
        // queued after it.
        cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", SHARED), 0, 1);
        host.deliver(shadowOf(host.app).getNextStartedService()); // the saver writes the map; its answer waits
        Thread.sleep(5);
        cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", FOUR), 0, 1); // READY now
        host.settle();
        assertEquals(SHARED, last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // This second save, asked to write only if something changed, still has to write, since
        // the file is expected to show READY.
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();
        // Read straight from the file, so the check is on what was written and not on the map in
        // memory.
        assertEquals(CacheItem.CacheState.READY, AudioCacheLoader.read(host.app, SHARED).getItem(FOUR).state);
    }

    @Test
    public void unacceptableMimeTypeIsRefused() {
        String page = "http://127.0.0.1:8765/7.html"; // text/html
        send("DOWNLOAD", page);
        // The ERROR broadcast's FILE extra names the refused type.
        assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE"), last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertNull(last("DOWNLOADED"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertFalse(cache.isCached(page));
        File target = new File(cache.getCachePath(page));
        assertFalse(target.exists());
        // No partial .part file is left beside the target either.
        assertFalse(new File(target.getPath() + ".part").exists());
        assertNull(downloadNotification());
    }

    @Test
    public void bindingFoldsTheScreensOwnCacheFileIntoTheSharedOne() throws Exception {
        // An earlier cache file of the screen's own, holding one downloaded track.
        send("DOWNLOAD", FOUR);
        // Saved under the screen's own file name, which the binding below is expected to fold
        // away.
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "Audio473312_cache.dat"));
        host.settle();
        File own = host.app.getFileStreamPath("Audio473312_cache.dat");
        assertTrue(own.isFile());
        cache.cacheMap.items.clear();
        AudioCacheService.registerCache("Audio473312_cache.dat", null);

        // Opening the screen binds it, which merges the screen's own file into SHARED and deletes
        // it.
        Activity a = open(Audio473312.class);
        assertTrue("merged into the shared cache", cache.isCached(FOUR));
        // assertSame: the service's map is the very object registered under SHARED.
        assertSame(cache.cacheMap, AudioCacheService.getCache(SHARED));
        assertFalse("the screen's own file is deleted", own.exists());
        assertNotNull(offered(a, 3, DELETE_CACHED));
        // SAVE_CACHE with no FILENAME saves to the current cache file, which is now SHARED.
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertEquals(SHARED, last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.read(host.app, SHARED).isCached(FOUR));
    }

    @Test
    public void reopenedScreenDropsACachedCopyThatVanished() {
        for (Object[] s : CACHEABLE) {
            Activity a = open(s[0]);
            int row = (Integer) s[1];
            String uri = uri(a, row);
            select(a, row, DOWNLOAD);
            host.settle();
            assertTrue(new File(cache.getCachePath(uri)).delete()); // removed behind the app's back
            a = open(s[0]); // its binding runs the screen's sync task over the rows
            assertFalse(a.getClass().getSimpleName(), cache.isCached(uri));
            assertNotNull(offered(a, row, DOWNLOAD));
            assertNull(offered(a, row, DELETE_CACHED));
        }
    }

    /** Opens a screen (closing the one before) and waits until its list and bindings are ready. */
    private Activity open(Object cls) {
        if (screen != null) {
            // The previous screen goes through pause, stop and destroy, so only one screen is
            // alive at a time.
            screen.pause().stop().destroy();
        }
        // setup() takes the new activity up to resumed before settle() lets its started work
        // finish.
        screen = Robolectric.buildActivity(((Class<?>) cls).asSubclass(Activity.class), new Intent()).setup();
        host.settle();
        return screen.get();
    }

    /** The row's context menu entry of the group, built as a long press builds it; null if not offered. */
    private static MenuItem offered(Activity a, int row, int group) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // The list makes row views only during layout, so it is measured and laid out before a row
        // is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // createContextMenu calls the row's listener, RowHolder, which asks the screen's
        // ContextMenuListener to fill the menu for this position.
        list.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry of the group is the one returned.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void select(Activity a, int row, int group) {
        MenuItem item = offered(a, row, group);
        assertNotNull("group " + group + " not offered on row " + row + " of " + a.getClass().getSimpleName(), item);
        // The screen must report the selected entry as handled.
        assertTrue(a.onContextItemSelected(item));
    }

    private static String uri(Activity a, int row) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // The uri is read from the adapter, so tests follow whatever track the screen lists at
        // that row.
        return ((PlaylistAdapter) list.getAdapter()).getItem(row).uri;
    }

    private void send(String action, String uri) {
        // Settled at once, so the service's answers have been heard when send() returns.
        host.app.startService(new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        host.settle();
    }

    /** The last AudioCache broadcast of that kind, null if none came. */
    private Intent last(String what) {
        for (int i = heard.size() - 1; i >= 0; i--) {
            // The dot before the name keeps a short name from matching the tail of a longer action
            // name.
            if (heard.get(i).getAction().endsWith("." + what)) {
                return heard.get(i);
            }
        }
        return null;
    }

    private Notification downloadNotification() {
        // Null when no notification with the download id is showing.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }
}
