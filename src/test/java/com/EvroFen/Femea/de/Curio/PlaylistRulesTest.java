/*
 * Checks the playlist rules that the playback and manager services depend on, with Robolectric
 * running Android services, local broadcasts and shared preferences inside the JVM. Small helpers
 * build a numbered Playlist, move it from a chosen row, and flatten a Playlist or AudioItem into
 * one string, so that two objects can be compared field by field. The manager tests find each
 * screen's PlaylistManager class by name through reflection and start it with intents through the
 * shared Host. After host.settle() they read what the manager broadcast and the STATUS it left in
 * that screen's preferences. Each manager test repeats the same checks for the three screens in
 * turn.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.EvroFen.Femea.de.Curio.Playlist.AdvanceReason;
import com.EvroFen.Femea.de.Curio.Playlist.RepeatMode;
import com.EvroFen.Femea.de.Curio.Playlist.ShuffleMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the playlist jobs rest on: next/previous under each repeat and shuffle mode, the
 * shuffle keeping row indices, each manager's load statuses (NOT_FOUND, ERROR_LOADING, STALE), its
 * save/load round trip and its expansion, and AudioItem's Parcel round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Builds a playlist of n asset tracks whose row i has file ti.wav, title Ti and description
     * di, so a test can tell a row apart by its title; for n = 3 the titles are T0, T1 and T2.
     */
    private static Playlist list(int n) {
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            descriptions[i] = "d" + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("Screen/list", "A list").addTracks(files, titles, descriptions, types).build();
    }

    /** Where moveToNext(reason) goes from row {@code from}: the new row, or "end@row" when there is no next. */
    private static String next(Playlist p, int from, AdvanceReason reason) {
        // Sets the starting row first, so each call does not depend on where earlier moves left
        // the playlist.
        p.setCurrentIndex(from);
        // On a failed move the current row is still reported, which shows where the failed move
        // left it; for example, OFF at row 2 of 3 with END_OF_TRACK gives end@2.
        return p.moveToNext(reason) ? String.valueOf(p.getCurrentIndex()) : "end@" + p.getCurrentIndex();
    }

    @Test
    public void nextAndPreviousInRowOrderUnderEachRepeatMode() {
        Playlist p = list(3);
        // Sequential mode makes next and previous follow the row order, so the expected rows can
        // be written out in advance.
        p.shuffleMode = ShuffleMode.SEQUENTIAL;
        // end of track from the middle and from the last row; a manual next from both
        String[][] expected = {{"OFF", "2 end@2 2 0"}, {"ONE_TRACK", "1 2 2 0"}, {"ALL_TRACKS", "2 0 2 0"}};
        // Each expected string lists the four calls in order. Under ONE_TRACK an end of track from
        // row 1 stays on row 1, while a manual next still moves on. A manual next from the last
        // row wraps to 0 under every mode, OFF included.
        for (String[] e : expected) {
            p.repeatMode = RepeatMode.valueOf(e[0]);
            assertEquals(e[0], e[1], next(p, 1, AdvanceReason.END_OF_TRACK) + " " + next(p, 2, AdvanceReason.END_OF_TRACK)
                    + " " + next(p, 1, AdvanceReason.MANUAL) + " " + next(p, 2, AdvanceReason.MANUAL));
            // Previous goes from row 1 to 0 and then wraps from 0 to the last row, 2, whatever the
            // repeat mode.
            p.setCurrentIndex(1);
            assertTrue(p.moveToPrevious());
            assertEquals(0, p.getCurrentIndex());
            assertTrue(p.moveToPrevious());
            assertEquals(2, p.getCurrentIndex());
        }
    }

    @Test
    public void shuffleMakesAPlayOrderAndKeepsRowIndices() {
        Playlist p = list(5);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        Set<List<Integer>> orders = new HashSet<>();
        List<Integer> order = null;
        for (int round = 0; round < 20; round++) {
            // Row 3 is reset every round, so every shuffle starts from the same current row.
            p.setCurrentIndex(3);
            p.shuffle();
            // shuffle() keeps the current row: the play order changes, but getCurrentIndex still
            // names row 3.
            assertEquals(3, p.getCurrentIndex());
            // getItem is indexed by row, not by play position, so the titles stay T0 to T4 in row
            // order after shuffling.
            for (int i = 0; i < 5; i++) {
                assertEquals("T" + i, p.getItem(i).title);
            }
            order = new ArrayList<>();
            // Five manual nexts visit every row once, starting from row 3. The fifth wraps back to
            // row 3, so the current row is the first position of the new play order.
            for (int i = 0; i < 5; i++) {
                order.add(p.getCurrentIndex());
                assertTrue(p.moveToNext(AdvanceReason.MANUAL));
            }
            assertEquals("a manual next wraps to the start of the play order", 3, p.getCurrentIndex());
            // The visited rows must be a permutation of 0 to 4: no row is repeated and none is
            // skipped.
            assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(order));
            // Equal lists collapse in the set, so its size counts the distinct orders seen.
            orders.add(order);
        }
        // Row 3 is always first, so only the other four rows vary. If their order were uniform,
        // all 20 rounds would agree with probability (1/24)^19.
        assertTrue("shuffle() gives different orders", orders.size() > 1);
        // the last shuffle's order: previous walks it back, end of track follows the repeat mode at its end
        assertTrue(p.moveToPrevious());
        assertEquals(order.get(4), Integer.valueOf(p.getCurrentIndex()));
        p.repeatMode = RepeatMode.OFF;
        // With OFF, an end of track at the last play position stops there and the row stays
        // order[4].
        assertEquals("end@" + order.get(4), next(p, order.get(4), AdvanceReason.END_OF_TRACK));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, an end of track at the last play position wraps to the first one,
        // order[0].
        assertEquals(String.valueOf(order.get(0)), next(p, order.get(4), AdvanceReason.END_OF_TRACK));
        p.repeatMode = RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an end of track replays the same row; a middle position, order[2], is
        // used so a wrap could not pass for the same result.
        assertEquals(String.valueOf(order.get(2)), next(p, order.get(2), AdvanceReason.END_OF_TRACK));
        // SHUFFLE set from the preferences on a list never shuffled (as after an expansion)
        Playlist fresh = list(3);
        fresh.shuffleMode = ShuffleMode.SHUFFLE;
        fresh.setCurrentIndex(0);
        // This list never got an order from shuffle(), yet a manual next must still succeed and
        // leave row 0.
        assertTrue(fresh.moveToNext(AdvanceReason.MANUAL));
        assertTrue(fresh.getCurrentIndex() != 0);
    }

    /**
     * Joins every field an item carries with |, so one assertEquals compares two items and the
     * failure text shows which field differs.
     */
    private static String describe(AudioItem t) {
        return t.uri + "|" + t.title + "|" + t.description + "|" + t.type + "|" + t.album + "|" + t.artist + "|" + t.year;
    }

    /**
     * Starts with the playlist fields, the current row and the player state, then adds one line
     * per track in the order of tracks. The shuffled play order is not printed.
     */
    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "|" + p.title + "|" + p.author + "|" + p.description + "|" + p.audioFolder
                + "|" + p.activityClassName + "|" + p.repeatMode + "|" + p.shuffleMode + "|" + p.getCurrentIndex() + "|" + p.playerState);
        for (AudioItem t : p.tracks) {
            s.append('\n').append(describe(t));
        }
        return s.toString();
    }

    /** Sends the manager a LOAD (the screens' 24-hour max age) and answers "broadcast:status". */
    private static String load(Host host, String screen, String file) throws Exception {
        // A screen's action names and its preferences name share this prefix; for Audio473312 it
        // starts com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.
        String prefix = "com.EvroFen.Femea.de.Curio." + screen + ".PlaylistManager.";
        List<String> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after "broadcast.", such as PLAYLIST_LOADED, which is the
                // form the expected strings use.
                got.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        // DEFAULT is added so the filter also matches broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        // The manager class is the screen name plus _PlaylistManager in this package. Both extras
        // use the shared PlaylistManager names, not the per-screen prefix.
        host.app.startService(new Intent(prefix + "action.LOAD", null, host.app, Class.forName(Host.class.getPackage().getName() + "." + screen + "_PlaylistManager"))
                .putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", file)
                .putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
        host.settle();
        // The receiver is removed, so replies to a later load are not added to this list.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // The preferences name is the prefix without its final dot. A result reads like
        // [PLAYLIST_LOADED]:FRESH, or []:null when nothing was broadcast or stored.
        return got + ":" + host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    /**
     * Rewrites only the timestamp field, so a saved file's age can be moved without touching its
     * tracks.
     */
    private static void setSavedAt(File file, long millis) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", millis);
        write(file, json.toString());
    }

    /**
     * Replaces the whole file with the text as UTF-8, and try-with-resources closes the stream
     * even if the write throws.
     */
    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void eachManagerSavesAndLoadsWithItsStatuses() throws Exception {
        Host host = new Host();
        for (String screen : new String[] {"Audio473312", "Audio473313", "Audio474119"}) {
            Class<?> manager = Class.forName(Host.class.getPackage().getName() + "." + screen + "_PlaylistManager");
            String name = screen + "_playlist.json";
            File file = host.app.getFileStreamPath(name);
            // No file has been saved under this name yet, so the first load reports NOT_FOUND and
            // no playlist.
            assertEquals(screen, "[PLAYLIST_NOT_LOADED]:NOT_FOUND", load(host, screen, name));

            // Every field that describe() reads gets a value that is not the default, including a
            // STREAM track, a shuffled order and a paused state, so the round trip has to carry
            // each one.
            Playlist p = list(4);
            p.author = "An author";
            p.description = "About it";
            p.activityClassName = screen;
            p.tracks.get(1).album = "Album";
            p.tracks.get(1).artist = "Artist";
            p.tracks.get(1).year = "2001";
            p.tracks.get(3).type = AudioItem.TrackType.STREAM;
            p.repeatMode = RepeatMode.ALL_TRACKS;
            p.shuffleMode = ShuffleMode.SHUFFLE;
            p.setCurrentIndex(2);
            p.shuffle();
            p.playerState = AudioService.PlaybackState.Paused;
            // setCurrentPlaylist is static, so it is invoked with a null receiver; SAVE then
            // writes the playlist held there.
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, p);
            host.app.startService(new Intent("com.EvroFen.Femea.de.Curio." + screen + ".PlaylistManager.action.SAVE", null, host.app, manager)
                    .putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", name));
            host.settle();
            assertTrue(screen, file.exists());

            // The file was saved a moment ago, well inside the 24-hour maximum age, so the load is
            // FRESH.
            assertEquals(screen, "[PLAYLIST_LOADED]:FRESH", load(host, screen, name));
            Playlist copy = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            // The load builds a new object, and it must match the original both by isSamePlaylist
            // and field by field.
            assertFalse(copy == p);
            assertTrue(copy.isSamePlaylist(p));
            assertEquals(screen, describe(p), describe(copy));
            // Four manual nexts from the same row compare the shuffled play order, which
            // describe() leaves out.
            for (int i = 0; i < 4; i++) {
                assertTrue(p.moveToNext(AdvanceReason.MANUAL) && copy.moveToNext(AdvanceReason.MANUAL));
                assertEquals("the play order is kept", p.getCurrentIndex(), copy.getCurrentIndex());
            }

            // 25 hours is 90000000 ms, more than the 86400000 ms maximum age, so the load reports
            // STALE.
            setSavedAt(file, System.currentTimeMillis() - 25 * 3600000L);
            assertEquals(screen, "[PLAYLIST_NOT_LOADED]:STALE", load(host, screen, name));
            // A save dated one hour in the future is also STALE, so the age check rejects future
            // times as well as old ones.
            setSavedAt(file, System.currentTimeMillis() + 3600000L);
            assertEquals(screen, "[PLAYLIST_NOT_LOADED]:STALE", load(host, screen, name));
            // The file exists but the JSON is cut off and cannot be parsed, which gives
            // ERROR_LOADING rather than NOT_FOUND.
            write(file, "{\"timestamp\": 1, \"tracks\": [");
            assertEquals(screen, "[PLAYLIST_NOT_LOADED]:ERROR_LOADING", load(host, screen, name));
        }
    }

    /** The screen's EXPAND request, with its resource arrays. */
    private static Intent expand(Host host, String screen, Class<?> manager) {
        Intent intent = new Intent("com.EvroFen.Femea.de.Curio." + screen + ".PlaylistManager.action.EXPAND", null, host.app, manager);
        // Each pair maps an extra to the suffix of its resource array; for Audio473312,
        // FILES_RES_ID gets the id of the array Audio473312_track_files.
        for (String[] array : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra." + array[0] + "_RES_ID",
                    host.app.getResources().getIdentifier(screen + "_track_" + array[1], "array", host.app.getPackageName()));
        }
        return intent;
    }

    @Test
    public void eachManagerHandsTheExpandedListOnAndReportsACancelOnce() throws Exception {
        Host host = new Host();
        // One AudioService is shared by all three screens, so each pass checks that the player
        // switches to that screen's new list.
        AudioService player = host.service(AudioService.class, null);
        for (String screen : new String[] {"Audio473312", "Audio473313", "Audio474119"}) {
            Class<?> manager = Class.forName(Host.class.getPackage().getName() + "." + screen + "_PlaylistManager");
            Playlist p = list(1);
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, p);
            // Before the expansion the player and the manager hold the same one-track object.
            player.setPlaylist(p);
            host.app.startService(expand(host, screen, manager));
            host.settle();
            Playlist expanded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            // EXPAND stores a new Playlist object instead of changing the old one, and the player
            // is given that same object.
            assertNotSame(screen, p, expanded);
            assertSame(screen + ": the player takes the expanded list", expanded, player.getPlaylist());

            // A cancel that comes before the expansion is handled: one error, with the cancelled status.
            String prefix = "com.EvroFen.Femea.de.Curio." + screen + ".PlaylistManager.";
            List<String> errors = new ArrayList<>();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    errors.add(intent.getStringExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.STATUS"));
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
            // A separate manager instance is built so that its methods can be called directly,
            // which fixes the order: CANCEL first, then EXPAND.
            Service service = Robolectric.buildService(manager.asSubclass(Service.class)).create().get();
            service.onStartCommand(new Intent(prefix + "action.CANCEL", null, host.app, manager), 0, 1);
            Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
            // setAccessible lets the reflective call reach onHandleIntent whatever access it is
            // declared with; it runs on this thread.
            handle.setAccessible(true);
            handle.invoke(service, expand(host, screen, manager));
            service.onDestroy();
            // Idling the main looper delivers the broadcasts queued on it before the receiver is
            // removed.
            shadowOf(Looper.getMainLooper()).idle();
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
            // A single-element list shows that the cancel was reported once, and the STATUS
            // preference must show the same cancelled status.
            assertEquals(screen, Arrays.asList("CANCELLED_EXPANDING"), errors);
            assertEquals(screen, "CANCELLED_EXPANDING", host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1:8765/stream", "Radio", "Live", AudioItem.TrackType.STREAM);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        // writeParcelable writes the class name ahead of the data, so readParcelable needs a class
        // loader that can find AudioItem.
        parcel.writeParcelable(item, 0);
        // The parcel is rewound before reading; otherwise the read would start after the written
        // data.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertEquals(describe(item), describe(back));
        // Beyond the field text, matches must accept the copy, and the type must still count as a
        // live stream.
        assertTrue(back.matches(item) && back.type.isLiveStream());
    }
}
