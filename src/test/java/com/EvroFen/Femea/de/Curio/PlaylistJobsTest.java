/*
 * Checks how the three screens fill their lists, and how Audio473313's manager expands, saves,
 * loads and refreshes its list, by recording the manager's local broadcasts and reading the rows
 * shown. setUp builds a Host, then registers recorder on the fresh LocalBroadcastManager for the
 * manager's five broadcast actions. recorder keeps each action's last dotted part in arrival
 * order, plus the status extra of an ERROR broadcast. Screens are opened through open, which
 * settles the Host and keeps the controller so tearDown can close them after the receiver is
 * unregistered. Tests clear broadcasts before the step they check, so the list holds only what
 * that step caused.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The playlist jobs, driven through the screens: each list shows on opening, the expandable list
 * (Audio473313, a podcast feed on the stand-in server) is saved on leaving and loaded again within
 * 24 hours, Refresh re-expands it with the spinner, and an unreachable feed ends the spinner with
 * the error status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * Prefix of the manager's action names; setUp appends "broadcast." and each name to it.
     */
    private static final String PM313 = "com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.";
    /**
     * Name of the saved list in the app's private files, reached through getFileStreamPath to
     * delete, check and rewrite it.
     */
    private static final String SAVED_FILE = "Audio473313_playlist.json";

    private Host host;
    /** The 313 manager's broadcasts, by their last name part (PLAYLIST_LOADED, ERROR, ...). */
    private final List<String> broadcasts = new ArrayList<>();
    private String errorStatus;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only what follows the last dot, so PM313 + "broadcast.ERROR" is recorded as
            // ERROR.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            if (intent.getAction().endsWith(".ERROR")) {
                // The status extra uses the PlaylistManager prefix, not the Audio473313 one in
                // PM313.
                errorStatus = intent.getStringExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.STATUS");
            }
        }
    };
    /** Screens opened here; closed after each test, as the system would. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM313 + "broadcast." + b);
        }
        // A broadcast that carries categories matches only if the filter has each of them, so
        // CATEGORY_DEFAULT is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after new Host(), so the receiver lands on the fresh instance that
        // resetProcessStatics made room for.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        // Runs the remaining lifecycle of every screen opened in the test, so none stays open into
        // the next test.
        for (ActivityController<?> controller : opened) {
            controller.close();
        }
    }

    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(host.app, cls)).setup();
        opened.add(controller);
        host.settle();
        return controller;
    }

    /** Titles of the rows the screen's list shows. */
    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A 4000 px height is used so every row the list holds is laid out as a child. Rows beyond
        // that height would not appear in the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The feed's episodes as the stand-in server lists them: one per media file, by file name. */
    private static List<String> episodes() {
        // The sorted file names, minus the extension and with underscores turned into spaces:
        // "a_b.mp3" gives "a b".
        List<String> titles = new ArrayList<>();
        String[] names = new File("src/main/assets/audio").list();
        Arrays.sort(names);
        for (String name : names) {
            titles.add(name.substring(0, name.lastIndexOf('.')).replace('_', ' '));
        }
        return titles;
    }

    private static MenuItem refreshItem(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private PlaylistStatus status() {
        // Read from the manager's static status, not from a screen.
        return Audio473313_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void eachScreenShowsItsListOnOpening() {
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.Audio473312_track_titles)), rows(open(Audio473312.class).get()));
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.Audio474119_track_titles)), rows(open(Audio474119.class).get()));
        // No saved copy yet: the podcast list is expanded through its manager, then saved.
        assertEquals(episodes(), rows(open(Audio473313.class).get()));
        // Only the first three broadcasts are checked. With no saved file the load fails, the feed
        // is expanded, and the result is saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.subList(0, 3));
    }

    @Test
    public void expandableListIsSavedOnLeavingAndLoadedAgainWithin24Hours() throws Exception {
        ActivityController<Audio473313> first = open(Audio473313.class);
        File saved = host.app.getFileStreamPath(SAVED_FILE);
        // The copy saved on first opening is deleted, so if the file exists again it can only have
        // come from onStop.
        assertTrue(saved.delete());
        first.pause().stop();
        host.settle();
        assertTrue("onStop saves the list", saved.exists());

        broadcasts.clear();
        // Restarting the same controller, as on returning to the screen, must load the saved copy
        // and not expand the feed.
        first.restart().resume();
        host.settle();
        assertLoadedNotExpanded();
        first.pause().stop().destroy();
        host.settle();

        // Saved 23 hours ago: the next opening loads it, without expanding the feed again.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // 23 hours before now, in ms: 23 × 3600000. That is inside the 24-hour window, so the next
        // opening loads this copy.
        json.put("timestamp", System.currentTimeMillis() - 23 * 3600000L);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        broadcasts.clear();
        assertEquals(episodes(), rows(open(Audio473313.class).get()));
        assertLoadedNotExpanded();
    }

    private void assertLoadedNotExpanded() {
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void refreshReExpandsWithTheSpinner() {
        Audio473313 screen = open(Audio473313.class).get();
        broadcasts.clear();
        // Triggers Refresh as a tap would; the call returns true when the item was handled.
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
        // Before settle the started work has not run, so the item still shows a ProgressBar as its
        // action view.
        assertTrue(MenuItemCompat.getActionView(refreshItem(screen)) instanceof ProgressBar);
        host.settle();
        // Once the work has run, the spinner is removed from the item.
        assertNull(MenuItemCompat.getActionView(refreshItem(screen)));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.subList(0, 2));
        assertEquals(episodes(), rows(screen));
        // Fixed lists don't offer Refresh.
        assertNull(refreshItem(open(Audio473312.class).get()));
        assertNull(refreshItem(open(Audio474119.class).get()));
    }

    @Test
    public void unreachableFeedEndsTheSpinnerWithTheErrorStatus() {
        Audio473313 screen = open(Audio473313.class).get();
        broadcasts.clear();
        // With the server stopped, Refresh can't reach the feed. The next Host starts the server
        // again.
        Host.stopServer();
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
        assertTrue(MenuItemCompat.getActionView(refreshItem(screen)) instanceof ProgressBar);
        host.settle();
        assertNull(MenuItemCompat.getActionView(refreshItem(screen)));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // The extra carries the status as text, matching the name of
        // PlaylistStatus.ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", errorStatus);
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
        // The list already shown stays.
        assertEquals(episodes(), rows(screen));
    }
}
