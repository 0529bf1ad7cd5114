package com.EvroFen.Femea.de.Curio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves a {@link Playlist} and reports the results as
 * local broadcasts.  This class knows nothing about playback; {@link AudioService} is
 * responsible for that.
 */
public class Audio474119_PlaylistManager extends IntentService {

    //
    // Intent action name constants.
    //
    private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Note: There is no argument name {@code EXTRA_PLAYLIST}.  Instead, {@code Playlist} objects
    //       are stored as a static variable and are not passed around as intent extras.

    private static final String EXTRA_FILENAME = getExtraPrefix() + "extra.FILENAME";

    /**
     * Extras use getExtraPrefix(), which differs from the action prefix, so senders must use these
     * constants and not build names from getActionPrefix().
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = getExtraPrefix() + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "extra.PLAYLIST_ID";

    // Local broadcast actions sent by this service.
    private static final String BROADCAST_ERROR      = getActionPrefix() + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_EXPANDED  = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED    = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED     = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Name of the shared preferences file that holds the persisted status.
    private static final String PREFERENCES_NAME = "com.EvroFen.Femea.de.Curio.Audio474119.PlaylistManager";

    // Default maximum playlist age when the load intent carries none: one day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so the playlist outlives this service instance and is shared with callers through
     * getCurrentPlaylist() and setCurrentPlaylist().
     */
    private static Playlist currentPlaylist;

    /**
     * The in-memory copy of the status for this instance. The persisted copy in preferences is the
     * one readStatus() returns.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Constructor, called by OS
     */
    public Audio474119_PlaylistManager() {
        super("Audio474119_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load a playlist from a file.
     *
     * @param context  {@code Context} that will send the intent
     * @param fileName  The name of the playlist file to load.
     * @return  Intent  An intent that can be used with {@code Context.startService()} to start
     *                  the {@link Audio474119_PlaylistManager} service.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio474119_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Max age of zero means the file's age is not checked.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gets the prefix for manifest {@code <action android:name={prefix}/>} tags.  For example,
     * suppose {@code getActionPrefix()} returns "com.example.app.action.".  The corresponding
     * AndroidManifest.xml tag would be:
     *
     * {@code <action android:name="com.example.app.action.EXPAND">}
     *
     * @return  String  A string prefix, without quotation marks.
     */
    public static String getActionPrefix() {
        return "com.EvroFen.Femea.de.Curio.Audio474119.PlaylistManager.";
    }

    /**
     * Get the prefix for putExtra intent {@code name} parameters.
     *
     * @return  String  A string prefix, without quotation marks.
     */
    private static String getExtraPrefix() {
        return "com.EvroFen.Femea.de.Curio.PlaylistManager.";
    }

    //
    // Methods that expose static state: currentPlaylist and status
    //

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio474119_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the status from preferences rather than from a service instance, so callers can query
     * it without a running service. A status such as LOADING remains stored if the process ends
     * mid-job.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;    // default value
        SharedPreferences storedPreferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // valueOf() throws IllegalArgumentException if the stored string matches no PlaylistStatus
        // constant.
        if (storedPreferences != null && storedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(storedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving().
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //
    // Major life-cycle methods
    //

    /*
     * Loads an existing playlist and hands it to {@link AudioService}.
     *
     * @param filename  The name of the file, minus any path information
     * @param maxAgeMillis Maximum allowed age in milliseconds.  Pass zero for don't care.  The
     *                     status becomes {@code STALE} if the playlist store is too old.
     * @return  {@link Playlist} Playlist object, or null if loading from filesystem failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus failureStatus;
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null)
            return null;

        try {
            // Note the current time first; the file's age is checked against it below.
            long timeNowMs = System.currentTimeMillis();
            playlistStore.load(this, filename);  // throws {@link FileNotFoundException}
            if (!playlistStore.isCancelled() && !playlistStore.isAborted()) {   // not cancelled or shutdown
                long storeAgeMs = timeNowMs - playlistStore.timestamp;
                // A zero or negative limit turns off the age check. A timestamp later than the
                // current time also counts as stale. Example: with a limit of 86400000 ms, a store
                // written 90000000 ms ago is 3600000 ms over the limit and yields STALE.
                if (maxAgeMillis > 0 && (storeAgeMs < 0 || storeAgeMs > maxAgeMillis)) {
                    persistStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistStore.getPlaylist(this);
                persistStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            // If the store reports cancelled or shutdown, this returns null without persisting a
            // new status, so the LOADING status set by the caller stays in place.
            return playlist;
        } catch (FileNotFoundException e) {
            failureStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
        }
        persistStatus(failureStatus);
        return playlist;
    }

    /*
     * Saves the playlist to a file, then broadcasts PLAYLIST_SAVED.
     *
     * @param playlist  Input playlist to be used for the save.  Typically, this is currentPlaylist.
     * @param filename  The name of the file, minus any path information
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus failureStatus;
        // A null playlist or an empty or null name fails without touching the file system, falling
        // through to the shared error path below.
        if (playlist == null || filename == null || "".equals(filename)) {
            failureStatus = PlaylistStatus.ERROR_SAVING;
        } else {
            persistStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;
            try {
                playlistStore.save(this, filename);
                persistStatus(PlaylistStatus.SAVED);
                // Inform everyone!  Intent contains the filename.
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
                // Return here so the shared error path below runs only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_SAVING;
            }
        }
        persistStatus(failureStatus);
        // The broadcast reports the status persisted just above.
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy with an earlier request on
        // the worker thread, so a cancel has to be flagged here to reach the job in progress. The
        // cancel intent is still queued by the super call below, and onHandleIntent ignores it
        // when its turn comes.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing in this class resets this flag, so every later load or expand handled by
            // this service instance reports as cancelled.
            cancelled = true;
            if (playlistStore != null)
                playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED; // cancel ongoing I/O
            if (playlistBuilder != null)
                playlistBuilder.cancel();                      // cancel ongoing I/O
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Clean up:
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED; // cancel ongoing I/O
        }

        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
            playlistBuilder.cancel();  // cancel ongoing I/O
        super.onDestroy();
    }

    // Runs on the IntentService worker thread.  Results are sent as local broadcasts.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                persistStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMs);
                    // Checked after loading so that a cancel from onStartCommand() overrides
                    // whatever loadPlaylist() returned.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {  // user cancelled
                        persistStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Inform everyone!  Intent contains filename and playlist identifier.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before sending, so receivers that call
                        // getCurrentPlaylist() get the newly loaded playlist.
                        currentPlaylist = playlist;  // replace current for loaded
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    } else {
                        // Inform listeners of "fail".  Intent contains status and filename.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status last persisted by loadPlaylist(): STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING if the store stopped on its own.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    return;
                }
                // A null or empty filename makes no load attempt and is reported as ERROR_LOADING.
                persistStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                persistStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                Playlist requestedPlaylist = getCurrentPlaylist();
                if (requestedPlaylist != null) {
                    String playlistIdentifier = requestedPlaylist.id;
                    // Resource ids absent from the intent default to 0, which getStringArray()
                    // does not accept.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean doSave = false;
                    // A missing filename extra is null, not "", so the save flag is still read.
                    // savePlaylist() then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, requestedPlaylist.id);
                        return;
                    }
                    else if (requestedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    requestedPlaylist.id, requestedPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.description = requestedPlaylist.description;
                                playlistBuilder.options = requestedPlaylist.options;
                                playlistBuilder.category = requestedPlaylist.category;
                                playlistBuilder.tracks = requestedPlaylist.tracks;
                                playlist = playlistBuilder
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build takes precedence, even if build() returned a
                    // playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                        return;
                    }
                    else if (playlist != null) {
                        persistStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Inform everyone!  Intent contains the playlist identifier.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist() get the expanded one.
                        Audio474119_PlaylistManager.currentPlaylist = playlist;  // replace current for expanded
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);

                        if (doSave) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        persistStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                    }
                } else {
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // The filename is not checked here; savePlaylist() handles a null or empty name.
                persistStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    //
    // Private utility methods
    //

    private void persistStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences storedPreferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (storedPreferences != null) {
            SharedPreferences.Editor editor = storedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so once this returns, readStatus() in other
                // components sees the new value. The field is set first because broadcastError()
                // reads it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistIdentifier) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistIdentifier != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifier);
        broadcastManager.sendBroadcast(localIntent);
    }

} // class Audio474119_PlaylistManager
