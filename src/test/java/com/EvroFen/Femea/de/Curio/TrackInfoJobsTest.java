/*
 * Opens each screen under Robolectric, asks for a track's info through a context-menu item and
 * checks the dialogs that follow. Every AsyncTask lookup waits on a paused executor until
 * finishLookups drains it, so a test can cancel or recreate a screen while a lookup is pending.
 * Dialog id 3 is the progress dialog and id 2 the info dialog; recreate shows again whichever was
 * showing, and shown returns a section's text only when its heading and rule match its visibility.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track-info jobs of the three screens, driven through the context menu (group 6): the progress
 * dialog, the lookup (MediaMetadataRetriever for assets and files, the stream server's /7.html for a
 * live stream), the info dialog with its empty sections hidden, recreation and cancel.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class TrackInfoJobsTest {
    static final String MEDIA = "http://127.0.0.1:8765/media/";
    /** Screen, position, then the title, artist, album and year the info dialog must show (null: section hidden). */
    static final Object[][] TRACKS = {
            {Audio473312.class, 0, "Track One", "Espeak", "Clips", null},
            {Audio473312.class, 3, "Track Four", "Stand-in", null, "2024"},
            {Audio473313.class, 0, "track four", "Stand-in", null, "2024"},
            {Audio474119.class, 1, "Track One", "Espeak", "Clips", null},
    };
    /** One of TRACKS for each screen. */
    static final Object[][] SCREENS = {TRACKS[0], TRACKS[2], TRACKS[3]};

    Host host;
    /**
     * Tasks stay queued here until runAll, so the progress dialog can be checked, cancelled or
     * carried through recreation while its lookup has not run.
     */
    final PausedExecutorService lookups = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Set before any screen is built, so every AsyncTask the screens start queues on lookups
        // instead of running.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        // Robolectric's retriever answers only for registered sources: every asset descriptor is one
        // source here, every file of the stand-in server another.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every asset maps to the one source "asset", so all asset tracks share this artist and
        // album; no title or year is registered for them.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Espeak");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Clips");
        // list() gives null when the folder is missing, which makes setUp throw before any test
        // runs.
        for (String name : new File("src/main/assets/audio").list()) {
            ShadowMediaMetadataRetriever.addMetadata(MEDIA + name, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
            ShadowMediaMetadataRetriever.addMetadata(MEDIA + name, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    @Test
    public void trackInfoOfAssetsAndFilesOnEachScreen() {
        for (Object[] t : TRACKS) {
            Activity screen = open((Class<? extends Activity>) t[0]);
            askTrackInfo(screen, (Integer) t[1]);
            // Checked before finishLookups: the lookup is still queued, so only the progress
            // dialog can be up.
            assertTrue(t[0] + ": progress dialog", shadowOf(screen).getDialogById(3) instanceof ProgressDialog && shadowOf(screen).getDialogById(3).isShowing());
            finishLookups();
            assertInfo(t, infoDialog(screen));
        }
    }

    @Test
    public void trackInfoOfLiveStreamComesFromItsStatusPage() {
        Activity screen = open(Audio474119.class);
        askTrackInfo(screen, 0);
        finishLookups();
        Dialog info = infoDialog(screen);
        assertEquals("Curio Radio" + System.lineSeparator() + System.lineSeparator() + "track_four.wav", shown(info, R.id.title_text));
        String status = shown(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 32)));
        assertNull(shown(info, R.id.artist_text));
        assertEquals("Live stream from the stand-in server", shown(info, R.id.description_text));
    }

    @Test
    public void trackInfoSurvivesRecreation() {
        for (Object[] t : SCREENS) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) t[0]).setup();
            // Drains what the screen queued while opening, before the track is asked for.
            finishLookups();
            askTrackInfo(controller.get(), (Integer) t[1]);
            recreate(controller);           // while the lookup runs: the new screen starts it again
            finishLookups();
            assertInfo(t, infoDialog(controller.get()));
            recreate(controller);           // while the info dialog shows
            assertInfo(t, infoDialog(controller.get()));
        }
    }

    @Test
    public void assetTrackInfoSurvivesRecreationWhileTheListLoads() throws Exception {
        // The podcast list, saved with an asset as its first track: the recreated screen loads it
        // again, and the restored lookup starts before it is there.
        ActivityController<Audio473313> first = Robolectric.buildActivity(Audio473313.class).setup();
        finishLookups();
        // The list file is read only after the first screen is destroyed and the host has settled,
        // since the test expects it to be saved by then.
        first.pause().stop().destroy();
        host.settle();
        File saved = host.app.getFileStreamPath("Audio473313_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Track 0 becomes the asset track_one.wav but keeps its saved title. The expected info
        // below therefore mixes that title, track four, with the asset's artist Espeak and album
        // Clips.
        json.getJSONArray("tracks").getJSONObject(0).put("uri", "track_one.wav").put("type", "asset");
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        ActivityController<Audio473313> controller = Robolectric.buildActivity(Audio473313.class).setup();
        finishLookups();
        askTrackInfo(controller.get(), 0);
        recreate(controller);
        finishLookups();
        assertInfo(new Object[] {Audio473313.class, 0, "track four", "Espeak", "Clips", null}, infoDialog(controller.get()));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        for (Object[] t : SCREENS) {
            Activity screen = open((Class<? extends Activity>) t[0]);
            askTrackInfo(screen, (Integer) t[1]);
            Dialog progress = shadowOf(screen).getDialogById(3);
            // Cancelled while the lookup is still queued. The drain afterwards still runs it, and
            // the test requires that no info dialog appears.
            progress.cancel();
            finishLookups();
            assertFalse(progress.isShowing());
            assertNull(t[0] + " " + t[1], infoDialog(screen));
        }
    }

    Activity open(Class<? extends Activity> cls) {
        // setup() takes the screen through create, start and resume; the lookups those start are
        // drained before the test asks for anything.
        Activity screen = Robolectric.buildActivity(cls).setup().get();
        finishLookups();
        return screen;
    }

    static void askTrackInfo(Activity screen, int position) {
        RoboMenuItem item = new RoboMenuItem();
        // Group 6 selects the track-info job; the item id carries the list position.
        item.setGroupId(6);
        item.setItemId(position);
        screen.onContextItemSelected(item);
    }

    /**
     * Recreates the screen as Android does on a configuration change. Robolectric's showDialog keeps
     * its dialogs outside the activity's managed dialogs, so it neither saves nor restores them; this
     * does what Activity.restoreManagedDialogs does for each dialog that was showing.
     */
    void recreate(ActivityController<? extends Activity> controller) {
        // Indexed by dialog id, so slots 0 and 1 stay unused; only ids 2 (info) and 3 (progress)
        // are tracked.
        boolean[] showing = new boolean[4];
        for (int id = 2; id <= 3; id++) {
            Dialog d = shadowOf(controller.get()).getDialogById(id);
            showing[id] = d != null && d.isShowing();
        }
        // Read before recreate, since afterwards get() returns the new activity, whose shadow
        // holds no dialogs yet.
        controller.recreate();
        for (int id = 2; id <= 3; id++) {
            if (showing[id]) {
                // showDialog on the new screen makes it build the dialog again through its own
                // onCreateDialog.
                controller.get().showDialog(id);
            }
        }
        host.settle();
    }

    /** Runs the lookups the screens started and delivers their results. */
    void finishLookups() {
        // Repeats until nothing is queued, because delivering results can start further lookups,
        // as when a restored lookup waits for a list that is still loading.
        do {
            lookups.runAll();
            host.settle();
        } while (lookups.hasQueuedTasks());
    }

    /** The screen's track-info dialog if it shows, else null. */
    static Dialog infoDialog(Activity screen) {
        // A dialog can stay registered under its id after it is closed, hence the isShowing check.
        Dialog d = shadowOf(screen).getDialogById(2);
        return d != null && d.isShowing() ? d : null;
    }

    static void assertInfo(Object[] t, Dialog info) {
        String where = t[0] + " track " + t[1];
        assertNotNull(where, info);
        assertEquals(where, t[2], shown(info, R.id.title_text));
        assertEquals(where, t[3], shown(info, R.id.artist_text));
        assertEquals(where, t[4], shown(info, R.id.album_text));
        assertEquals(where, t[5], shown(info, R.id.year_text));
        // Besides the four fields, a file or asset track must hide the stream-status section and
        // show a description.
        assertNull(where, shown(info, R.id.shoutcast_text));
        assertNotNull(where, shown(info, R.id.description_text));
    }

    /** A section's text, null when the section (heading, rule and text) is hidden. */
    static String shown(Dialog d, int textId) {
        TextView text = d.findViewById(textId);
        // Derives the section name from the text's id: for example, title_text gives title, and
        // the loop then looks for title_heading and title_line. A part the layout lacks is
        // skipped.
        String name = d.getContext().getResources().getResourceEntryName(textId).replace("_text", "");
        for (String part : new String[]{"_heading", "_line"}) {
            View v = d.findViewById(d.getContext().getResources().getIdentifier(name + part, "id", d.getContext().getPackageName()));
            if (v != null) {
                // The test fails unless the heading and rule share the text's visibility.
                assertEquals(name + part, text.getVisibility(), v.getVisibility());
            }
        }
        // Both INVISIBLE and GONE count as hidden.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }
}
