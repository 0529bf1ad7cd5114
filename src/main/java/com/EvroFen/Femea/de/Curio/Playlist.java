/*
 * PlaylistBuilder gathers tracks from string arrays, or by fetching RSS feeds whose items carry an
 * audio enclosure, and build() copies them into a new Playlist. Navigation works on two index
 * spaces: rows in the track list, and positions in the play order. The two are equal in SEQUENTIAL
 * and go through the lazily made shuffleOrder array in SHUFFLE; currentPosition maps the current
 * row to a position before moveToNext or moveToPrevious steps. PlaylistLoader writes every field,
 * including the shuffle order and the current row, as one JSON object and rebuilds the playlist
 * through a builder. Builder and loader both expose a volatile PENDING, RUNNING, DONE state and a
 * cancel flag, so another thread can poll and stop them.
 */
package com.EvroFen.Femea.de.Curio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An ordered list of {@link AudioItem}s with a current row, repeat and shuffle modes and the player
 * state. Row indices never change; shuffling only changes the play order used by next/previous.
 * Built by {@link PlaylistBuilder} (from the screen's resource arrays, expanding podcast feeds),
 * saved and loaded as JSON by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a user skip and always wraps; END_OF_TRACK applies the repeat mode.
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public String id;
    public String title;
    public String author;
    public String creationDate;
    public String fileName;
    public String description;
    public String coverUrl;
    public String category;
    public String options;
    public List<AudioItem> tracks;
    /** Folder under the APK's assets that holds the asset tracks. */
    public String audioFolder;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /**
     * Saved and restored by its constant name; toJson needs it to be non-null.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public ExpandMode expandMode;
    public String activityClassName;

    /**
     * -1 means no current row; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;
    /** Play order for SHUFFLE: a permutation of the row indices, or null before the first shuffle. */
    private int[] shuffleOrder;

    private Playlist(PlaylistBuilder b) {
        id = b.id;
        title = b.title;
        author = b.author;
        creationDate = b.creationDate;
        fileName = b.fileName;
        description = b.description;
        coverUrl = b.coverUrl;
        category = b.category;
        options = b.options;
        // A copy, so tracks the builder adds later do not reach this playlist; the current row and
        // the shuffle order start unset.
        tracks = new ArrayList<>(b.tracks);
        audioFolder = b.audioFolder;
        repeatMode = b.repeatMode;
        shuffleMode = b.shuffleMode;
        expandMode = b.expandMode;
        activityClassName = b.activityClassName;
    }

    /** True when a track-type entry is a podcast feed, which must be fetched and expanded into tracks. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Only the types array is read, and only an entry that fromString maps to FEED counts.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.FEED) return true;
        }
        return false;
    }

    /** Called before a playlist is synchronised with the service; there is nothing to check. */
    public static void verify() {
    }

    public int size() { return tracks.size(); }

    public boolean isValidIndex(int index) { return index >= 0 && index < tracks.size(); }

    /** The track in row {@code index}, or null for an invalid index. */
    public AudioItem getItem(int index) { return isValidIndex(index) ? tracks.get(index) : null; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    /** The current row, or -1 for none. */
    public int getCurrentIndex() { return currentIndex; }

    /**
     * With 3 tracks, setCurrentIndex(5) or setCurrentIndex(-7) leaves no current row rather than a
     * bad one.
     */
    public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

    /**
     * The -1 check keeps isCurrentIndex(-1) false when there is no current row.
     */
    public boolean isCurrentIndex(int index) { return index != -1 && index == currentIndex; }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // Rows with a null uri are skipped, so a null uri never matches and gives -1; with
            // duplicates the lower row wins.
            if (tracks.get(i).uri != null && tracks.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** Same playlist by id (a fresh copy of a list counts); false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // A playlist with a null id is not the same as any playlist, itself included.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist object. */
    public boolean isEqualTo(Playlist other) { return this == other; }

    /** This very playlist object, so a shared instance is not shuffled twice. */
    public boolean isSameInstance(Playlist other) { return this == other; }

    /** Makes a new random play order that starts with the current row; row indices stay as they are. */
    public void shuffle() {
        // Example with 4 tracks and current row 2: rows 0, 1 and 3 are shuffled, say to 3, 0, 1,
        // and 2 is put in front, giving 2, 3, 0, 1, so the current track keeps position 0. With no
        // current row, all rows are shuffled and none is pinned. The order is made whatever
        // shuffleMode is.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex) order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) order.add(0, currentIndex);
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) shuffleOrder[i] = order.get(i);
    }

    /** Row at position {@code pos} of the play order (rows in SEQUENTIAL, the shuffle order in SHUFFLE). */
    private int rowAt(int pos) {
        // In SHUFFLE this needs shuffleOrder to exist and to cover pos; callers reach it through
        // currentPosition, which makes sure of that first.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder[pos] : pos;
    }

    /** Position of the current row in the play order. */
    private int currentPosition() {
        // A missing order, or one made for a different track count (a loaded order, or a list that
        // has grown), is replaced by a new shuffle, which also restarts the order at the current
        // row.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.length != tracks.size())) {
            shuffle();
        }
        // Linear search; the result is -1 when there is no current row.
        for (int pos = 0; pos < tracks.size(); pos++) {
            if (rowAt(pos) == currentIndex) return pos;
        }
        return -1;
    }

    /**
     * Moves the current row to the next one in play order. At the end of a track ONE_TRACK stays on
     * the track, and OFF stops after the last one (returns false); ALL_TRACKS and a MANUAL move wrap
     * around. Returns whether there is a track to play.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (tracks.isEmpty()) return false;
        int pos = currentPosition();
        // Repeating one track keeps the row; this needs a current row, so with none the move still
        // goes to the first position.
        if (pos != -1 && reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) return true;
        // With no current row, pos goes from -1 to 0, the first track in play order.
        pos++;
        if (pos >= tracks.size()) {
            // Example with 3 tracks in SEQUENTIAL and current row 2: END_OF_TRACK with OFF returns
            // false and leaves row 2 current. With ALL_TRACKS, or a MANUAL move in any mode, the
            // row becomes 0.
            if (reason == AdvanceReason.END_OF_TRACK && repeatMode != RepeatMode.ALL_TRACKS) return false;
            pos = 0;
        }
        currentIndex = rowAt(pos);
        return true;
    }

    /** Moves the current row to the previous one in play order, wrapping around from the first. */
    public boolean moveToPrevious() {
        if (tracks.isEmpty()) return false;
        // Repeat mode is ignored. From position 0, or with no current row (position -1 gives -2),
        // the move wraps to the last position in play order.
        int pos = currentPosition() - 1;
        currentIndex = rowAt(pos < 0 ? tracks.size() - 1 : pos);
        return true;
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types. A
     * "podcast" entry is a feed URL: it is fetched over HTTP and each of its items with an audio
     * enclosure becomes a REMOTE track. Expanding runs on the manager's worker thread and stops when
     * {@link #cancel()} is called from another thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String author;
        public String creationDate;
        public String fileName;
        public String description;
        public String coverUrl;
        public String category;
        public String options;
        public List<AudioItem> tracks = new ArrayList<>();
        /**
         * Becomes null when a saved playlist without audioFolder is loaded, because fromJson
         * assigns it either way.
         */
        public String audioFolder = "audio";
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public String activityClassName;

        private static final int PENDING = 0, RUNNING = 1, DONE = 2;
        /**
         * Volatile because another thread polls isRunning and isPending while the worker runs
         * addTracks.
         */
        private volatile int state = PENDING;
        /**
         * Volatile so that a cancel() from another thread is seen by the loops in addTracks and
         * addFeed.
         */
        private volatile boolean cancelled;
        /** Set when a feed could not be fetched or read; build() then gives null. */
        private boolean failed;

        /**
         * Ignores the context; id, title and the other strings stay null.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the given resource arrays (files, titles, descriptions, types). */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            android.content.res.Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Adds one track per entry; podcast entries are fetched and expanded into their items. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = RUNNING;
            // Each call works on a fresh copy, so a list assigned to tracks from outside is not
            // changed.
            tracks = new ArrayList<>(tracks);
            // Stops at a cancel or at the first failed feed, leaving later entries out. Titles,
            // descriptions and types are indexed by the position in files, so each needs at least
            // as many entries, or ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                // When fromString gives no type, it is inferred from the file: "http" and "https"
                // URLs become REMOTE, and "song.mp3" becomes ASSET.
                if (type == null) {
                    type = files[i].startsWith("http") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
                }
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        addFeed(files[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            state = DONE;
            return this;
        }

        private void addFeed(String feedUrl) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Connecting and reading may each take up to 15 seconds before the fetch fails.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                // Parses the body as XML with a default DocumentBuilder and collects every item
                // element in document order, wherever it is nested.
                NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("item");
                for (int i = 0; i < items.getLength() && !cancelled; i++) {
                    Element item = (Element) items.item(i);
                    NodeList enclosures = item.getElementsByTagName("enclosure");
                    // Items without an enclosure are skipped; only the first enclosure's url
                    // becomes the track, with the item's title and description.
                    if (enclosures.getLength() > 0) {
                        String url = ((Element) enclosures.item(0)).getAttribute("url");
                        tracks.add(new AudioItem(url, text(item, "title"), text(item, "description"), AudioItem.TrackType.REMOTE));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String text(Element parent, String tag) {
            NodeList nodes = parent.getElementsByTagName(tag);
            // The trimmed text of the first matching descendant, or an empty string when there is
            // none.
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
        }

        /** The playlist, or null when a feed could not be expanded. */
        public Playlist build() {
            // Does not look at state, and every call makes a new Playlist with its own copy of the
            // tracks.
            return failed ? null : new Playlist(this);
        }

        /**
         * Only stops the loops at their next check; a connection in progress runs on until it
         * answers or times out. A cancelled build is not a failed one, so build() still returns
         * the tracks gathered so far.
         */
        public void cancel() { cancelled = true; }

        public boolean isCancelled() { return cancelled; }

        public boolean isRunning() { return state == RUNNING; }

        public boolean isPending() { return state == PENDING; }
    }

    /**
     * Saves a playlist as JSON into an app-private file, or loads one back. {@link #load} reads the
     * save time into {@link #timestamp} so the caller can check the age before {@link #getPlaylist}.
     */
    public static class PlaylistLoader {

        public enum CancelMode { NONE, CANCELLED }

        /**
         * Set to CANCELLED from another thread; load checks it before each read of up to 8192
         * bytes.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Given to the constructor for save, or filled by load.
         */
        private Playlist playlist;
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;
        private volatile int state = PENDING;
        private boolean aborted;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when it does not exist and IOException when
         * it cannot be read or is not a saved playlist. An empty file (a save that never wrote)
         * aborts the load: nothing is read and no error is reported.
         */
        public void load(Context context, String fileName) throws IOException {
            state = RUNNING;
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                // A cancelled load returns without a playlist and without setting aborted; state
                // still becomes DONE through the finally block.
                if (isCancelled()) return;
                if (bytes.size() == 0) {
                    aborted = true;
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A file without timestamp or tracks, or with an unknown enum name, ends up as the
                // IOException below.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf on an enum name that no constant
                // has, for example after a constant has been renamed.
                throw new IOException("Bad playlist file " + fileName, e);
            } finally {
                state = DONE;
            }
        }

        /** The playlist read by {@link #load}. */
        public Playlist getPlaylist(Context context) { return playlist; }

        /** Writes the playlist given to the constructor, with the current time as its save time. */
        public void save(Context context, String fileName) throws IOException {
            state = RUNNING;
            try {
                // Set before toJson, because toJson writes this field into the file.
                timestamp = System.currentTimeMillis();
                // Serialised before the file is opened, since openFileOutput truncates it; a
                // JSONException therefore leaves the previous save intact.
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + fileName, e);
            } finally {
                state = DONE;
            }
        }

        public boolean isCancelled() { return cancelMode == CancelMode.CANCELLED; }

        /** The load stopped by itself without a playlist and without an error. */
        public boolean isAborted() { return aborted; }

        public boolean isRunning() { return state == RUNNING; }

        public boolean isPending() { return state == PENDING; }

        private JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            // JSONObject.put with a null value removes the key, so null fields are left out and
            // str() reads them back as null.
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("author", p.author);
            json.put("creationDate", p.creationDate);
            json.put("fileName", p.fileName);
            json.put("description", p.description);
            json.put("coverUrl", p.coverUrl);
            json.put("category", p.category);
            json.put("options", p.options);
            json.put("audioFolder", p.audioFolder);
            json.put("activityClassName", p.activityClassName);
            json.put("expandMode", p.expandMode == null ? null : p.expandMode.name());
            json.put("repeatMode", p.repeatMode == null ? null : p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode == null ? null : p.shuffleMode.name());
            // The order is saved only once a shuffle has made it.
            if (p.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (int row : p.shuffleOrder) order.put(row);
                json.put("shuffleOrder", order);
            }
            json.put("currentIndex", p.currentIndex);
            json.put("playerState", p.playerState.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.tracks) {
                JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("description", item.description);
                // The type travels as its typeString and is read back through
                // TrackType.fromString.
                t.put("type", item.type == null ? null : item.type.typeString);
                t.put("album", item.album);
                t.put("artist", item.artist);
                t.put("year", item.year);
                tracks.put(t);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Going through the builder gives absent enum keys their defaults: OFF, SEQUENTIAL and
            // AUTOMATIC.
            PlaylistBuilder b = new PlaylistBuilder(str(json, "id"), str(json, "title"));
            b.author = str(json, "author");
            b.creationDate = str(json, "creationDate");
            b.fileName = str(json, "fileName");
            b.description = str(json, "description");
            b.coverUrl = str(json, "coverUrl");
            b.category = str(json, "category");
            b.options = str(json, "options");
            b.audioFolder = str(json, "audioFolder");
            b.activityClassName = str(json, "activityClassName");
            if (json.has("expandMode")) b.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            if (json.has("repeatMode")) b.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            if (json.has("shuffleMode")) b.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // getJSONArray throws when tracks is missing, so every saved playlist needs that key.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(str(t, "uri"), str(t, "title"), str(t, "description"),
                        AudioItem.TrackType.fromString(str(t, "type")));
                item.album = str(t, "album");
                item.artist = str(t, "artist");
                item.year = str(t, "year");
                // Added directly rather than through addTracks, so no feed is fetched again and
                // the builder never fails; build() cannot return null here.
                b.tracks.add(item);
            }
            Playlist p = b.build();
            JSONArray order = json.optJSONArray("shuffleOrder");
            // The saved order is used as it was saved; if its length no longer fits the track
            // count, currentPosition replaces it.
            if (order != null) {
                p.shuffleOrder = new int[order.length()];
                for (int i = 0; i < p.shuffleOrder.length; i++) p.shuffleOrder[i] = order.getInt(i);
            }
            // setCurrentIndex turns an out-of-range saved row into -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            // valueOf throws IllegalArgumentException for an unknown state name, which load
            // reports as a bad playlist file.
            p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            return p;
        }

        /** The string under {@code key}, or null when the key is absent. */
        private static String str(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }
    }
}
