/*
 * Shows one audio playlist with transport controls and keeps it in step with a bound AudioService
 * and AudioCacheService. The list is either built at once from resource arrays or requested from
 * Audio473313_PlaylistManager, which answers through local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist field, a hand-over to the service and a cache sync. onStart binds both
 * services and registers three receivers, and onStop saves, unbinds and unregisters them, so every
 * service call is guarded by a null check on audioService or cacheService. The playlist and both
 * service references are shared by the click handlers, the receivers and the background
 * CacheSyncTask. Two flows span several callbacks: setting a track as a sound goes through
 * pendingRequestCode, pendingRequestArg and the permission results, and track info goes through
 * pendingTrack, the progress dialog, a metadata task and the info dialog.
 */
package com.EvroFen.Femea.de.Curio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the transport and mode buttons itself, and gets row clicks and long-press menu
 * requests from PlaylistAdapter, so onClick, onItemClick, onCreateContextMenu and
 * onContextItemSelected all land in this class.
 */
public class Audio473313 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Registered through localBroadcastManager in onStart for the ringtone service's RINGTONE_SET
     * and ERROR actions and unregistered in onStop, so it only hears results while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.EvroFen.Femea.de.Curio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EvroFen.Femea.de.Curio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Dialog ids
    private static final int DIALOG_TRACK_INFORMATION = 2;
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog mechanism:
     * DIALOG_PROGRESS is shown while track info is fetched and DIALOG_TRACK_INFORMATION replaces
     * it once the result is ready.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Permission request codes, also used as the pending request code
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * PERMISSION_REQUEST_SYSTEM is not a runtime permission code: it is the request code of the
     * write-settings screen started with startActivityForResult and is matched in
     * onActivityResult. The other three pick the sound type in requestStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_SYSTEM = 50;

    // Context menu group ids
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are the playback and cache actions; onCreateContextMenu adds each one only
     * in the states where onContextItemSelected can act on it. The menu item id carries the track
     * position, so every group appears at most once per row.
     */
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CACHE = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_RESUME = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESTART = 18;
    private static final int GROUP_ID_UNCACHE = 19;

    // Shared preference constants
    private static final String PREFS_NAME = "com.EvroFen.Femea.de.Curio.AudioActivity";
    /**
     * Both modes are stored as enum names in the PREFS_NAME file and parsed back with valueOf, so
     * renaming a ShuffleMode or RepeatMode constant makes an already stored value throw
     * IllegalArgumentException on the next read.
     */
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

    // Playlist constants
    private static final String PLAYLIST_ID = "Audio473313/playlist_903261_781143_473313";
    /**
     * Name of the file the playlist manager loads from and saves to; loadPlaylistIfStale,
     * expandPlaylist, savePlaylist and the download-and-play load intent all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio473313_playlist.json";
    /**
     * 86400000 ms is 24 hours. onCreate passes it to loadPlaylistIfStale unless a track info
     * dialog was showing or being fetched, in which case it passes 0; onRestart passes it when the
     * manager reports SAVED.
     */
    private static final long PLAYLIST_MAX_AGE_MS = 86400000L;

    private static boolean firstRun = true;

    // Helps parent navigation
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Status text (unless a track title is explicitly set)
    private String statusText;

    // Track to auto-play, from the launching intent
    private int autoPlayTrack = -1;

    // Last device rotation
    private int lastRotation = -1;

    /**
     * Obtained in onCreate before onStart runs; all three receivers are registered and
     * unregistered through it, so they only get broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Cache synchronizing task
    private CacheSyncTask cacheSyncTask;

    // Brand resource ID
    int brandResId = -1;

    // Blinks the current time while paused
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time view: blinkVisible starts false, so the first tick hides
     * the time, the next shows it, and so on. It is started when the service is found Paused and
     * stopped through showTrackProgress, which also forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Current playlist
    private Playlist playlist;

    private AudioCacheApi cacheTask;

    // Menu item to control animation
    private MenuItem refreshMenuItem;

    private boolean retainedForConfigChange;

    // Track info
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY; // ScrollView offset, for persistence
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched: set before DIALOG_PROGRESS is shown, cleared when the info
     * dialog replaces it or the progress dialog is cancelled. It is saved under GettingTrackInfo,
     * so after a recreation the restored value lets onPrepareDialog start the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; each result path sets it back to null.
     */
    MetadataTask trackInfoTask;
    private View trackInfoView;
    /**
     * Saved under the key LastBad7Html. isNewUri compares a stream uri against it.
     */
    volatile String lastBadUri;

    // Play progress handling
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Its max is set to the service's duration and its progress to getCurrentPosition, so both use
     * the service's position units. onStop nulls it and refreshPlaybackUi looks it up again.
     */
    private SeekBar seekBar;             // Progress of the current audio track
    private TextView currentTimeView;    // Current playing time
    private TextView totalTimeView;      // Total time
    private TextView titleView;          // Current track title
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Audio player
    private PlayerType playerType = PlayerType.STREAM;

    // Audio service
    private AudioService audioService;
    private boolean serviceBound;     // True if service is bound
    /**
     * bindRequested stops onStart from binding a second time while the first connection has not
     * arrived; onStop resets both flags only when the connection was actually made.
     */
    private boolean bindRequested;    // If we have requested a bind (may not be completed)

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Set only when the cache connection arrives, and cleared in onStop and on disconnect.
     */
    private boolean cacheBound;      // True if cache service is bound

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Menu data
    private boolean playlistExpandable;  // If the playlist can be expanded on refresh
    /**
     * When true, the first track is played once both the playlist and the service are present;
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean refreshPending;      // If we should start playing the first track
    private boolean needRefresh;         // True if refresh (expand) should be shown
    /**
     * Bridges the time before onCreateOptionsMenu has found the refresh item:
     * startRefreshAnimation sets it when refreshMenuItem is null, and onCreateOptionsMenu starts
     * the animation when it finds it set. It is also kept across recreation.
     */
    private boolean progressWhenReady;   // Start progress animation when refresh action ready

    // Default colors
    private int defaultTint = 0xdfffffff;
    /**
     * Both are replaced in applyThemeColors. defaultTint colors the active controls and a mode
     * that is on; accentTint is the theme's disabled variant, used for a mode that is off, such as
     * SEQUENTIAL shuffle or repeat OFF.
     */
    private int accentTint = 0xdfffffff;

    // Pending set file as ... permission request
    private int pendingRequestCode = -1;
    /**
     * The sound request waiting on a permission: the code is one of the three sound request codes
     * and the argument is the playlist position. Both are -1 when nothing is pending, and every
     * handler sets or resets them together.
     */
    private int pendingRequestArg = -1;

    /**
     * Created on first use and then reused, so a new message replaces the text of the same toast
     * object.
     */
    private Toast toast = null;

    // Context menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * These flags gate both the entries added in onCreateContextMenu and the matching handlers in
     * onContextItemSelected; shareMenuVisible decides whether onCreateOptionsMenu keeps the share
     * action.
     */
    private boolean shareMenuVisible = false;

    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to the
     * main thread's looper; the track info paths use it to show and remove dialogs there.
     */
    private final Handler uiHandler = new Handler();

    private int toolbarColor;

    /**
     * Connection to AudioService, bound in onStart and in playTrack and unbound in onStop. On
     * connect it refreshes the controls, reconciles the activity's playlist with the service's,
     * then starts any launch or pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is read through the binder's service reference and may be null. Every
            // later use below checks it.
            audioService = (AudioService) ((LocalBinder) binder).service.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A Paused broadcast sent while the activity was stopped had no registered
                // receiver, so blinking is restarted here from the service's current state.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty copy of the same playlist, the activity adopts
                // that object so both sides share its current index. If the service has no list or
                // an empty one, it receives the activity's list. If it holds a different playlist,
                // neither side changes.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        // Start position 0 and auto-play off are set on each hand-over in this
                        // file, as in playTrack and the menu handlers, before any play intent is
                        // sent.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // The launch intent's track wins over refreshPending, and both are cleared after
                // use so a later reconnect does not play again. Example: AutoPlayTrack 4 plays row
                // 4 and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Runs last so the icons match the modes after the playlist may have been swapped for
            // the service's copy.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference and bindRequested
            // stays true.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound in onStart. Once connected it selects the cache data,
     * merges this activity's own cache file into it, and starts a CacheSyncTask so the rows
     * reflect files added or removed while unbound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
            cacheBound = true;
            // The order is kept: switchTo comes before loadAndMerge so the merge applies to the
            // cache data just selected, and the sync task then runs on the merged result.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio473313_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio473313.this;
            // owner must be set before execute, since doInBackground reads the playlist and both
            // services through it.
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache task reference is dropped with the flag; cacheService itself keeps its
            // last reference.
            cacheTask = null;
        }
    };

    // Periodically updates the seek bar while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position yet and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The loop reposts itself only while playing, so pausing ends it;
                    // refreshPlaybackUi posts it again when playback is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio473313.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Only delegates to the base class.
        super.onBackPressed();
    }

    /**
     * Builds the "listening to" text for sharing an audio item.
     */
    private String buildShareText(AudioItem audioItem) {
        // Builds the text in the form title (album, artist, year), leaving out empty parts. For
        // example, title "Song", album "LP", year "1999" and no artist give "Song (LP, 1999)".
        // Remote items get " " plus their uri appended. Without a title the uri alone is used,
        // with no parentheses. A non-empty text is wrapped in R.string.listening_to; an empty one
        // is returned as it is.
        String text = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // title
                text = trackTitle;

                // album, artist and/or year
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += trackAlbum;
                        if (hasArtist) {
                            text += ", " + trackArtist;
                        }
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        text += trackArtist;
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        text += trackYear;
                    }

                    // close parenthesis
                    text += ")";
                }

                // Remote items also share their URI
                if (audioItem.isRemote()) {
                    // Within this branch text already starts with a non-empty title, so a space
                    // always separates it from the uri. Example: title Song on a remote item with
                    // uri U gives Song U.
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else { // no title
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // The text is the format argument of R.string.listening_to; an empty result stays an empty
        // string so callers can substitute the app label.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Checks to see if we have permission to save files to external storage.
     * If not, we request permission.
     *
     * @param requestCode to be called when we get a callback from requesting permission
     * @param requestArg is the request detail
     */
    private void requestStoragePermission(final int requestCode, final int requestArg) {
        // Stored before anything else because the rationale dialog and onRequestPermissionsResult
        // read the pending fields rather than these parameters; the result handler passes
        // pendingRequestArg to setAsSound.
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Display a dialog with rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog requests the permission only on OK; the answer then arrives
                // in onRequestPermissionsResult with pendingRequestCode as its request code.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK
                                        ActivityCompat.requestPermissions(Audio473313.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Cancel falls through to default, so any button other than OK
                                    // clears the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override  // called if user clicks outside the dialog
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Already granted: the sound is set right away. An unknown code sets nothing, and
                // the pending fields are reset in every case.
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    // Notification sound
                    setAsSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    // Alarm sound
                    setAsSound(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge is the maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylistIfStale(long maxAge) {
        // Sends a LOAD intent with the file name and maximum age to the playlist manager service.
        // The answer comes back as a broadcast: PLAYLIST_LOADED installs the list, and
        // PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver call expandPlaylist.
        Intent loadIntent = new Intent("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.action.LOAD", null, this,
                Audio473313_PlaylistManager.class);
        loadIntent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the track info fields from the item and its Shoutcast information.
     */
    private void setTrackInfo(AudioItem trackItem, ShoutcastInfo info) {
        String shoutcast;
        // empty() is compared by reference, so only that exact object counts as no
        // information. Any other object is shown as real stream data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String cr = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // The stream title goes under the item title, with a blank line between them. For
                // example, "Radio", a newline, a newline, then the stream title. getSongTitle()
                // must not return null.
                trackInfoTitle = trackItem.title + cr + cr + info.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }

            String status;
            // A non-zero status is shown as online, zero as offline.
            if (info.status != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }

            // Five lines joined with the platform line separator: status, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcast = status + cr
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + cr
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + cr
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners) + cr
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = trackItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Stream info has no artist, album or year, so those fields are emptied and
        // onPrepareDialog hides their sections; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Displays the Shoutcast and track information in a dialog.
     *
     * @param trackItem
     * @param info
     */
    void showTrackInfoDialog(final AudioItem trackItem, final ShoutcastInfo info) {
        // Clean up the task
        trackInfoTask = null;
        // Clearing pendingTrack here means a later onSaveInstanceState no longer stores it, so a
        // recreation does not restart the fetch.
        pendingTrack = null;

        if (uiHandler != null) {
            // The dialog work is posted to uiHandler so it runs on the main thread whichever
            // thread delivers the metadata.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog
                    removeDialog(DIALOG_PROGRESS);

                    setTrackInfo(trackItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFORMATION);

                    isNewUri(trackItem.uri);
                }
            });
        }
    }

    /**
     * Modal confirmation dialog with OK and Cancel buttons.
     *
     * @param message
     * @param callback
     * @param cancelListener
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One callback serves both buttons and tells them apart by the button argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE; the cancel listener covers dismissal without a
        // button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param isPlaying
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible. Pause shows only when the service is playing
        // and its list is this one, so playback of another playlist shows the play button here.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the components of the shuffle indicator
     *
     * @param shuffleMode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and uses defaultTint; SEQUENTIAL and any other value
        // set the shuffle drawable and use the dimmer accentTint.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = defaultTint;
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentTint;
                    break;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode
     *
     * @param mode
     * @param rationale
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String rationale) {
        // Set playlist shuffle mode
        if (playlist != null) {
            // Turning shuffle on reorders the list now; switching to SEQUENTIAL only changes the
            // field and calls nothing to reorder.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Change the service playlist as well
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list gets the same mode. It is reshuffled only when it is not the
        // activity's list itself: the same object was just shuffled above, and a second shuffle
        // would only replace that order. Without an activity list, the service's list
        // is always reshuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean replaceList = true;
                if (playlist != null) {
                    replaceList = !servicePlaylist.isSameInstance(playlist);
                }
                if (replaceList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIcon(mode);

        // Save the state to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new name.
                editor.commit();
            }
        }

        // The shuffle button passes a message to show; the options menu passes null, which shows
        // nothing.
        if (rationale != null && rationale.length() > 0) {
            showToast(rationale);
        }
    }

    /**
     * Updates the components of the repeat indicator
     *
     * @param repeatMode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK and ALL_TRACKS use defaultTint with the repeat-one or repeat drawable; OFF and
        // any other value use the repeat drawable with accentTint. The filter set at the end
        // decides the final color.
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultTint;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = defaultTint;
                    break;

                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentTint;
                    break;
            }

            // Color the drawable
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode
     *
     * @param mode
     * @param rationale
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String rationale) {
        // The service gets the mode first so its player follows it, then the activity's list.
        // Unlike shuffle, nothing is reordered.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the indicator
        updateRepeatIcon(mode);

        // Save the state to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (rationale != null && rationale.length() > 0) {
            showToast(rationale);
        }
    }

    /**
     * Both modes come from the getters, which read the saved preference first, so the icons show
     * what is stored rather than what a playlist object holds.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // True if the uri differs from the last one whose HTML was bad
    private boolean isNewUri(String uri) {
        // A null uri is never new, so a stream without a uri never starts an HTML fetch. While
        // lastBadUri is null, every non-null uri counts as new.
        boolean isNew = false;
        if (uri != null) {
            if (!uri.equals(lastBadUri)) {
                isNew = true;
            }
        }

        return isNew;
    }

    // True if the cache service holds an existing file for this track uri
    private boolean isCachedFilePresent(String uri) {
        // False when the cache service is not bound or the uri is empty. Otherwise it checks the
        // file on disk at the cache service's path.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getCachePath(uri)).exists();
    }

    /**
     * Explains why the Write Settings permission is needed and opens
     * the system settings screen to grant it.
     *
     * @param requestCode
     * @param requestArg
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestArg) {
        // Stored first so onActivityResult can continue the same sound request once the user
        // returns from the settings screen.
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system write-settings screen for this package; its
                                // result returns with PERMISSION_REQUEST_SYSTEM, and
                                // onActivityResult then checks canWriteSettings itself.
                                Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                startIntent.setData(Uri.parse("package:com.EvroFen.Femea.de.Curio"));
                                startActivityForResult(startIntent, PERMISSION_REQUEST_SYSTEM);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel the op
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override  // called if user clicks outside the dialog
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Displays a toast notification, reusing the toast instance
     * if possible.
     *
     * @param text to display
     */
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // -1 takes the tint from the toolbar theme
    private void applyThemeColors(int tint) {
        // -1 takes the toolbar theme's text color. If the theme attribute does not resolve,
        // defaultTint keeps its previous value. An opaque white color, 0xffffffff, also equals -1
        // as an int, so it takes the theme branch too.
        if (tint == -1) {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                tint = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, res));
                defaultTint = tint;
            }
        } else {
            defaultTint = tint;
        }

        // accentTint starts equal to defaultTint and becomes the theme's disabled color for it
        // when the toolbar theme resolves; the mode indicators get accentTint, the other controls
        // defaultTint.
        accentTint = defaultTint;
        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            accentTint = ThemeUtils.getDisabledColor(ThemeUtils.loadTheme(this, res), defaultTint);
        }

        // Set the play and pause button tints
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        // And the track title
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }

        // And the current time
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }

        // The previous and next tints
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle mode tint
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        // And repeat mode tint
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        // And the total time
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
    }

    /**
     * Sets the indicated track as ringtone, notification or alarm sound
     *
     * @param position into the current playlist
     * @param ringtoneType
     */
    private void setAsSound(int position, int ringtoneType) {
        // Checks run in this order, each failure ending with a long toast: external storage
        // mounted, a playlist present, a valid row, not a live stream, and telephony for a
        // ringtone. ringtoneType must be one of the three RingtoneManager types, since
        // getSoundTypeLabel throws IllegalArgumentException for any other while building the error
        // texts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            // Ringtones are not supported on devices without telephony
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // Start service to create ringtone
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The service receives the item, the playlist's audio folder and the type; its result
            // comes back as a local broadcast to SetRingtoneReceiver.
            intent.putExtra("com.EvroFen.Femea.de.Curio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.EvroFen.Femea.de.Curio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.EvroFen.Femea.de.Curio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     *  Sets the current time text
     */
    private void setCurrentTimeText(String text) {
        // Looked up once and cached; onStop does not clear this view, unlike the title and seek
        // bar.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts playing the track at the given position
     */
    private void playTrack(int position) {
        // The playlist's current index moves even when nothing is played, for example while the
        // service is not connected.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item is taken from the adapter's list at the same position; the adapter is created
        // in refreshPlaylistView, so before it exists nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // The service is told the track by its index in the playlist just handed to it, not by
            // uri.
            startIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Make sure we get info about the new track
            titleView = null;

            // When the service is not connected, the play intent is also used to bind and
            // onServiceConnected refreshes the controls; otherwise they are refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Returns a localized sound type label for error messages.
     *
     * @param ringtoneType
     * @return the label
     */
    private String getSoundTypeLabel(int ringtoneType) {
        // Maps a RingtoneManager type to its label string; any other value throws
        // IllegalArgumentException.
        int id = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Sets the track title
     *
     * @param title
     */
    private void setTrackTitleText(String title) {
        // statusText mirrors the title even when the view is missing; refreshPlaybackUi and the
        // Stopped and now-playing handlers compare it with the no_track string, and it is saved as
        // StatusText.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Calls the playlist manager to expand the playlist
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio473313_PlaylistManager.class);

        // The manager receives an empty list carrying the id and the current modes through its
        // static setCurrentPlaylist. It must be set before startService so the EXPAND action finds it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio473313_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource array ids are sent rather than their contents, and SAVE_AFTER_EXPANDING makes
        // the manager write the expanded list to PLAYLIST_FILENAME. The result comes back as
        // PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of which stop the animation
        // started below.
        expandPlaylistIntent.putExtra(
                "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio473313_track_files);
        expandPlaylistIntent.putExtra(
                "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio473313_track_titles);
        expandPlaylistIntent.putExtra(
                "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio473313_track_descriptions);
        expandPlaylistIntent.putExtra(
                "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio473313_track_types);
        expandPlaylistIntent.putExtra(
                "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandPlaylistIntent.putExtra(
                "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandPlaylistIntent);

        // Start the animation
        startRefreshAnimation();
    }

    /**
     * Populates the playlist view and starts a pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context, row click listener
            // and context menu listener; later calls only swap the playlist in.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio473313));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState to this activity's own preferences, not
            // the shared PREFS_NAME file; it is 0 when never saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // paused on another playlist. Example: paused on this same list plays nothing;
                // playing any list plays nothing. autoPlayTrack is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            } else {
                // With neither request pending the method ends here, leaving refreshPending
                // untouched.
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * Returns the shared preferences of the audio activities
     *
     * @return the preferences
     */
    private SharedPreferences getPrefs() {
        // Uses one fixed file name, so the saved modes survive recreation and are read back by the
        // mode getters.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Returns the current repeat mode
     *
     * @return the saved repeat mode, OFF if none has been set
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf either returns a constant or throws IllegalArgumentException for an unknown
            // stored name, so the fallback chain below is reached only if getPrefs returns null.
            // With no saved value the default name OFF is parsed.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            PREFERENCE_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns the current shuffle mode
     *
     * @return the saved shuffle mode, SEQUENTIAL if none has been set
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As with repeat: an unknown stored name throws, no saved name gives SEQUENTIAL, and
            // the fallbacks run only without preferences.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            PREFERENCE_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the list position and the playlist state.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. RecyclerView.NO_POSITION (-1) means no
            // row is fully visible, so 0 is saved.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Only the position is read back, by refreshPlaylistView; the playlist's
                    // player state and current index are written in the same commit.
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True if the audio service is using this activity's playlist
    private boolean isPlayingThisPlaylist() {
        // False without a service or a playlist. isSamePlaylist decides which playlist the service is
        // using, not object identity.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true if we are allowed to write settings. Always true
     * below API 23.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; below it, writing settings needs no runtime
        // grant, so true is returned.
        boolean mayWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mayWriteSettings = Settings.System.canWrite(this);
        }
        return mayWriteSettings;
    }

    // True unless the device reports no phone radio
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // no phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh animation, or remembers to start it
     * once the refresh menu item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // The refresh item's action view is swapped for the refresh_progress layout;
            // stopRefreshAnimation restores the plain item by setting a null view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            // No menu item yet: onCreateOptionsMenu starts the animation later when it sees this
            // flag.
            progressWhenReady = true;
        }
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Cleared even without a menu item, so a later menu build does not restart an animation
        // that has already ended.
        progressWhenReady = false;
    }

    /**
     * Refreshes the player UI elements from the audio service.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a service, or while it plays another playlist, every control is reset to the
            // no-track state and the rows are redrawn; showTrackProgress also stops the blinking.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // No current player
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showTrackProgress();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when the view must be
                    // looked up again, nothing is stored, or no_track is shown, so a title already
                    // on screen otherwise stays.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    String curTimeTxt;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        curTimeTxt = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        curTimeTxt = "0:00";
                    }
                    setCurrentTimeText(curTimeTxt);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ?
                            TimeFormatter.format(duration) : "0:00");

                    // The progress loop restarts only while playing; a paused player shows its
                    // position without ticking.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. User drags seek only when this playlist
                // is playing, and the time label follows the thumb in either case. Calls to
                // setProgress from code arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.action.SAVE",
                null,
                this,
                Audio473313_PlaylistManager.class);
        // Called from onStop for expandable lists unless the manager is already saving, and after
        // each PLAYLIST_LOADED; the manager answers with PLAYLIST_SAVED or ERROR.
        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // As in expandPlaylist, the list goes through the manager's static setCurrentPlaylist before the
        // SAVE action runs.
        Audio473313_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and shows the current time.
     */
    private void showTrackProgress() {
        // Nothing happens until currentTimeView has been found, which setCurrentTimeText does on
        // first use.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the total time
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Brings the service playlist in line with the newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to playlist first, so isEqualTo below compares the
        // service's list with the new one. A service list of another playlist is left alone and
        // the method returns early; a missing service list simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the current track in the new list
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if (playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            playIndex = newPlaylist.indexOf(currentTrack);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service with start position 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Plays the clicked track.
     *
     * @param position is the selected item in the list
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu shown on a long click.
     *
     * @param menu
     * @param position
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // Only a valid row gets a menu. A null item still gets a header, the sound and share
        // entries and play, but no track-info or download entries.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The item id is the position of the track
                    menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs telephony, since setAsSound refuses ringtones without
                // it.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
                }
                // Groups 11-19 where their handlers act: downloads of cacheable files not kept yet, cancel
                // while one is queued or running, resume, pause and stop on this list's current track.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                // Without the cache service or an item, CacheItem.empty() supplies the cache state
                // read by the checks below.
                CacheItem cached = (item != null && cacheService != null)
                        ? cacheService.getItem(item.uri) : CacheItem.empty();
                // Download entries appear only for cacheable, non-live items that are not yet kept
                // persistently.
                if (item != null && item.isCacheable() && !item.type.isLiveStream() && !cached.persistent) {
                    menu.add(GROUP_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
                if (cached.state == CacheItem.CacheState.QUEUED
                        || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(GROUP_ID_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Resume and play both go to playTrack in onContextItemSelected; only the label
                // differs, chosen by whether this list's current row is paused.
                boolean paused = current && audioService.isPaused();
                menu.add(paused ? GROUP_ID_RESUME : GROUP_ID_PLAY, position, 0,
                        paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
                if (current && audioService.isPlaying()) {
                    menu.add(GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && !audioService.isStopped()) {
                    menu.add(GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                // Restart appears for the current row, or for any row whose cache entry holds
                // progress above 0 while a service is connected.
                if (current || (audioService != null && cached.progress > 0)) {
                    menu.add(GROUP_ID_RESTART, position, 0, R.string.audio_context_menu_restart);
                }
                if (cached.persistent) {
                    menu.add(GROUP_ID_UNCACHE, position, 0, R.string.audio_context_menu_delete_cached);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473313_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of possible parent activities for up-navigation, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so its state is shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            // On return from the settings screen the grant is checked again. If granted and a
            // request is pending, the storage step follows, which may show its own prompt; the
            // sound is set once both are granted.
            case PERMISSION_REQUEST_SYSTEM:
                // The result code does not tell whether the permission was granted
                if (canWriteSettings()) {
                    // Continue with the original request
                    if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                        requestStoragePermission(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;

            default:
                break;
        }

        // The base class sees every result, including this one.
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play sends the playlist's current index, or 0 without a playlist, and player type 0;
            // unlike playTrack it does not bind when the service is missing, so it does nothing
            // until connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent startIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                startIntent.putExtra(
                        "com.EvroFen.Femea.de.Curio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service whatever playlist it plays.
            if (audioService != null) {
                Intent startIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves tracks itself; otherwise only the local
            // current index moves and the rows are redrawn to show it.
            if (isPlayingThisPlaylist()) {
                Intent startIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                // Just move the current position in the playlist
                playlist.moveToPrevious();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent startIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                // Just move the current position in the playlist
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle the shuffle mode
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Toggles based on the saved mode, not the playlist field.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat modes
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // Handles the context menu; the item id is the track position
    // and the group id the selected action.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        // -1 is not a row position, so such items go to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        switch (item.getGroupId()) {
            case GROUP_ID_RINGTONE:
                if (ringtoneEnabled) {
                    // Setting a sound needs the write-settings grant first;
                    // requestWriteSettingsPermission ends in onActivityResult, which then calls
                    // requestStoragePermission with the same pending values.
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                    return true;
                }
                break;

            case GROUP_ID_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                    return true;
                }
                break;

            case GROUP_ID_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                    }
                    return true;
                }
                break;

            case GROUP_ID_SHARE:
                if (shareEnabled) {
                    String text = "";

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // An empty share text falls back to the listening_to text with the app
                            // label.
                            text = buildShareText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, brandResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Save this value and bring up the progress dialog
                        pendingTrack = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;

            case GROUP_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Two IdGenerator request codes keep the play and load PendingIntents
                        // apart, since intents differing only in extras would match an existing
                        // PendingIntent with the same request code.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent that plays the track once it is downloaded
                        Intent playIntent = new Intent("com.EvroFen.Femea.de.Curio.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The play intent carries the row index, player type 0, the playlist id,
                        // the manager's action prefix, the title when set and a PendingIntent for
                        // the manager's LOAD intent; it is handed to the cache service with the
                        // download.
                        playIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio473313_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio473313_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends the action with an error toast and no
                        // download.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same download is
                        // requested through a DOWNLOAD intent with AUTOPLAY and the play
                        // PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            intent = new Intent(
                                    "com.EvroFen.Femea.de.Curio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY", true);
                            intent.putExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case GROUP_ID_PLAY:
            case GROUP_ID_RESUME:
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;

            case GROUP_ID_PAUSE:
                // Pause and stop from the menu act only on this list's current row while the
                // service plays this list; otherwise the case breaks out.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case GROUP_ID_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case GROUP_ID_RESTART:
                if (audioService != null && playlist != null) {
                    boolean rowsChanged = false;

                    // For the current row the player seeks to 0 and the stored cache progress is
                    // reset; for other rows only the cache progress is reset, which needs the
                    // cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }

                        rowsChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        rowsChanged = true;
                    }

                    if (rowsChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case GROUP_ID_DOWNLOAD:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Download without playing
                        if (cacheService != null) {
                            // Queued without playing; the unbound path sends a DOWNLOAD intent
                            // with AUTOPLAY false.
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.EvroFen.Femea.de.Curio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.EvroFen.Femea.de.Curio.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.EvroFen.Femea.de.Curio.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case GROUP_ID_CACHE:
                // Cancelling a download needs the bound service. There is no intent fallback for
                // this action.
                if (this.playlist != null && cacheService != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case GROUP_ID_UNCACHE:
                if (this.playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletes the cached copy directly, or through a DELETE intent when
                            // the cache service is not bound.
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        } else {
                            intent = new Intent(
                                    "com.EvroFen.Femea.de.Curio.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.EvroFen.Femea.de.Curio.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break out also end here, so they report the item handled even when nothing
        // was done; only -1 and unknown groups reach the base class.
        return true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Created before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar's title
        setToolbarTitle(R.string.Audio473313_activity_title);

        // Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the control buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView must exist in the layout: it is used without null checks here and in
        // playTrack, the receivers and several handlers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandResId == -1) {
            // The app label id is fetched once; share texts fall back to that label.
            brandResId = AppLabels.getLabelId(this);
        }

        // Restore saved state; remember whether track info was shown or pending
        boolean hasTrackInfo;
        if (icicle != null) {
            // hasTrackInfo becomes true when the info dialog was showing or a fetch was pending;
            // it later picks the maximum age of the saved playlist.
            hasTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfo;
            lastBadUri = icicle.getString("LastBad7Html");
            pendingRequestCode = icicle.getInt("PendingRequestCode", -1);
            pendingRequestArg = icicle.getInt("PendingRequestArg", -1);
            // A restored pendingTrack is read by onPrepareDialog when the restored progress dialog
            // is prepared, which starts the fetch again.
            pendingTrack = icicle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once and kept in statusText.
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // AutoPlayTrack is a row to play once the service is connected; -1 means none.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // If the manager is already loading, no new request is made here; the list arrives through
        // the manager's broadcasts.
        if (!Audio473313_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio473313_track_types,
                    R.array.Audio473313_track_files);

            // An expandable list always goes through the manager: the refresh action is enabled
            // and the saved list is loaded, with the 24-hour age unless track info was showing or
            // pending, then 0.
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylistIfStale(!showingTrackInfo && !hasTrackInfo ? PLAYLIST_MAX_AGE_MS : 0L);
            } else {
                // A fixed list is built at once from the resource arrays, with the modes from
                // preferences, and shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio473313_track_files,
                        R.array.Audio473313_track_titles,
                        R.array.Audio473313_track_descriptions,
                        R.array.Audio473313_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start expandability is decided here; after recreation the saved flags are
            // kept.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio473313_track_types,
                        R.array.Audio473313_track_files);
                needRefresh = playlistExpandable;
            }

            // Show the animation while the playlist is being expanded
            if (Audio473313_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set colors
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFORMATION:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK or cancel clears showingTrackInfo, so onPrepareDialog and
                                // onSaveInstanceState treat the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface cancelDialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface cancelDialog) {
                        // Cancelling acts only while a task exists: it cancels the task, drops
                        // pendingTrack so the fetch is not restarted after recreation, and removes
                        // the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is either pinned to the bar with its icon or removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only when needRefresh is set, which onCreate ties to an
        // expandable list; its item is kept for the animation, and an animation requested before
        // the menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and pendingTrack dropped; the service binding itself is released
        // in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent startIntent;

        int id = item.getItemId();
        if (id == R.id.refresh) {
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when the expanded list arrives.
            savePlaybackState();
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            String shareText = "";
            // A prepared service supplies the text, skipping the no_track placeholder, plus the
            // uri of a remote item. Otherwise the playlist's current item is used, and with
            // nothing at all the app label.
            if (audioService != null && audioService.isPrepared()) {
                // Prepare the text from the audio service
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                }

                // Append the URI of remote items
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildShareText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, brandResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Shuffle items set the mode without a toast and still pass the item to the base
            // class, whose result decides the return value.
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items act only with a playlist; without one they go to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.goto_current_track) {
            // Always answers with a no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, so it survives both leaving and recreation.
        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String textItem;

        switch (id) {
            case DIALOG_TRACK_INFORMATION:
                // Fills the info view from the trackInfo fields. Each section's heading, divider
                // and text are shown only when its text is non-empty and hidden otherwise; the
                // title falls back to track_has_no_title.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // Set title text
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textItem = trackInfoTitle;
                    } else {
                        textItem = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(textItem);
                }

                // Set artist text
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView summaryText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (summaryText != null) {
                        summaryText.setText(trackInfoArtist);
                        summaryText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (summaryText != null) {
                        summaryText.setVisibility(View.GONE);
                    }
                }

                // Set album text
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                summaryText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (summaryText != null) {
                        summaryText.setText(trackInfoAlbum);
                        summaryText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (summaryText != null) {
                        summaryText.setVisibility(View.GONE);
                    }
                }

                // Set year text
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                summaryText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (summaryText != null) {
                        summaryText.setText(trackInfoYear);
                        summaryText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (summaryText != null) {
                        summaryText.setVisibility(View.GONE);
                    }
                }

                // Set shoutcast text
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                summaryText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (summaryText != null) {
                        summaryText.setText(trackInfoShoutcast);
                        summaryText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (summaryText != null) {
                        summaryText.setVisibility(View.GONE);
                    }
                }

                // Set description text
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                summaryText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (summaryText != null) {
                        summaryText.setText(trackInfoDescription);
                        summaryText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out;
                            // trackInfoScrollY is 0 for a new dialog and the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (summaryText != null) {
                        summaryText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // onPrepareDialog runs each time the progress dialog is shown, including its
                // restore after recreation, so the fetch for pendingTrack starts here.
                if (pendingTrack != null) {
                    final AudioItem audioItem = pendingTrack;
                    // Stream info is fetched only when this uri differs from lastBadUri.
                    // Otherwise the dialog opens with no stream info.
                    if (audioItem.type.isLiveStream()) {
                        // Fetch Shoutcast info unless this stream's HTML was already bad
                        if (isNewUri(audioItem.uri)) {
                            MetadataCallback callback =
                                    new MetadataCallback() {
                                        @Override
                                        public void onMetadataReady(int statusCode, java.util.HashMap<String, String> metadata, String html, ShoutcastInfo info) {
                                            if (info == null) lastBadUri = audioItem.uri; // a failed status page is not fetched again
                                            showTrackInfoDialog(audioItem, info);
                                        }
                                    };

                            pendingTrack = audioItem;
                            // The HTML task fetches the stream uri; its callback ends in
                            // showTrackInfoDialog, which removes this dialog on the main thread.
                            HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(audioItem.uri);
                        } else {
                            // A known bad uri opens the info dialog at once with empty stream
                            // data.
                            showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // The task callback removes the progress dialog
                        pendingTrack = audioItem;
                        MetadataCallback callback =
                                new MetadataCallback() {
                                    @Override
                                    public void onMetadataReady(int statusCode, java.util.HashMap<String, String> metadata, String html, ShoutcastInfo scInfo) {
                                        // For files the callback builds the fields itself: album,
                                        // artist and year from the metadata map, or empty when the
                                        // map is null, and no Shoutcast text.
                                        trackInfoTask = null;
                                        pendingTrack = null;

                                        removeDialog(DIALOG_PROGRESS);

                                        trackInfoTitle = audioItem.title;
                                        if (metadata != null) {
                                            trackInfoAlbum = metadata.get("album");
                                            trackInfoArtist = metadata.get("artist");
                                            trackInfoYear = metadata.get("year");
                                        } else {
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                        }

                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFORMATION);
                                    }
                                };

                        // Assets are opened as file descriptors, with the playlist's audio folder
                        // prefixed when set. Example: folder music and uri a.mp3 give music/a.mp3.
                        if (audioItem.isAsset()) {
                            // Local asset file
                            TrackInfoTask task = new TrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = audioItem.uri;
                                // A lookup restored while the list still loads takes the manager's list.
                                Playlist folderList = playlist != null ? playlist : Audio473313_PlaylistManager.getCurrentPlaylist();
                                String folder = folderList != null ? folderList.audioFolder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                task.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still shows the item's
                                // title and description with no stream data.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            setTrackInfo(audioItem, ShoutcastInfo.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFORMATION);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are read from their uri by FileInfoTask.
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Nothing to fetch, e.g. after a rotation
                    if (uiHandler != null) {
                        // With no pending track there is nothing to wait for, so the progress
                        // dialog is removed through a post to uiHandler.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the current shuffle and repeat modes in their submenus.
     *
     * @param menu is the menu we are preparing to display
     * @return an indication that the menu should be displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                // The checked shuffle item follows the saved mode; any mode other than SEQUENTIAL
                // checks shuffle_mode_on.
                int itemId = R.id.shuffle_mode_on;
                shuffleMode = getShuffleMode();
                if (shuffleMode.equals(Playlist.ShuffleMode.SEQUENTIAL)) {
                    itemId = R.id.shuffle_mode_off;
                }
                item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                // Repeat defaults to the off item; ALL_TRACKS and ONE_TRACK check their own items.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // The request code picks the sound type and pendingRequestArg gives the row; a
                // denied or empty result sets nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return: an EXPANDED manager state expands again,
        // a SAVED one reloads with the 24-hour age, other states do nothing.
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio473313_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(PLAYLIST_MAX_AGE_MS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        // Only delegates; this activity restores its fields in onCreate from the same bundle.
        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is kept across a configuration change; onPause clears the flag.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // pendingTrack is saved only when set, so onCreate reads null when no fetch was pending.
        if (pendingTrack != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outBundle.putString("LastBad7Html", lastBadUri);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // A sound request waiting on a permission screen resumes in the recreated screen.
        outBundle.putInt("PendingRequestCode", pendingRequestCode);
        outBundle.putInt("PendingRequestArg", pendingRequestArg);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefresh);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with the START action at most once per start, guarded by
        // bindRequested; playTrack may also bind when it finds no connection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.EvroFen.Femea.de.Curio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no connection has arrived yet.
        if (!cacheBound) {
            bindService(new Intent("com.EvroFen.Femea.de.Curio.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio service broadcast receiver
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered once, with CATEGORY_DEFAULT on its filter,
            // and set back to null in onStop so the next start registers it again.
            IntentFilter filter = new IntentFilter("com.EvroFen.Femea.de.Curio.broadcast.STATE_CHANGED");
            filter.addAction("com.EvroFen.Femea.de.Curio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EvroFen.Femea.de.Curio.broadcast.POSITION_CHANGED");
            filter.addAction("com.EvroFen.Femea.de.Curio.broadcast.TRACK_CHANGED");
            filter.addAction("com.EvroFen.Femea.de.Curio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone service broadcast receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvroFen.Femea.de.Curio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EvroFen.Femea.de.Curio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager broadcast receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the no-track state until onServiceConnected refreshes the controls from the
        // service.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on every stop unless a save is already running.
        if (playlistExpandable && !Audio473313_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only for a completed connection, and both flags are reset so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title and seek bar are looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        // -1 for the muted color leaves the control bar color unchanged; the vibrant color goes to
        // applyThemeColors, where -1 again means the theme color.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;

            // Color the music control bar
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static String getEventPrefix() {
        // Lowercasing Audio gives audio, so this returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    // Brings the cache state of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        Audio473313 owner;

        @Override  // returns a Boolean
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            // update records whether any cache entry was changed, which decides the redraw.
            boolean update = false;

            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean cachingEnabled = CachePrefs.isAvailable();
                boolean shouldDownloadInBackground = CachePrefs.isBackgroundDownloadEnabled();

                if (owner.audioService != null) {
                    boolean hasPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, the now-playing item is
                    // AudioItem.empty(), and the checks below also require hasPlaylist, so only
                    // this list's playing item is marked.
                    AudioItem nowPlayingItem = hasPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean itemIsNowPlaying = audioItem.matches(nowPlayingItem);

                            if (owner.cacheService.isRegistered(uri)) {
                                CacheItem item = owner.cacheService.getItem(uri);
                                // A persistent entry stays persistent only while caching is
                                // available and its file exists; a DOWNLOADED entry becomes
                                // persistent if its file exists and is reset to NONE otherwise.
                                if (item.persistent) {
                                    if (!(cachingEnabled && owner.isCachedFilePresent(uri))) {
                                        owner.cacheService.setPersistent(uri, false);
                                        update = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && owner.isCachedFilePresent(uri)) {
                                        owner.cacheService.setPersistent(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheState status = item.state;
                                // Queued entries are queued again only when background downloads
                                // are enabled and the item is cacheable and not live.
                                if (shouldDownloadInBackground && status == CacheItem.CacheState.QUEUED) {
                                    // Queued for download
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!hasPlaylist || !itemIsNowPlaying)) {
                                    // Only the current item may be playing
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }

                            // Set the state of the current item
                            if (hasPlaylist && itemIsNowPlaying) {
                                // The playing item gets STREAMING or PLAYING from the service, or
                                // PAUSED when paused; a stopped player leaves it as set above.
                                CacheItem.CacheState stateToSet;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        stateToSet = CacheItem.CacheState.STREAMING;
                                    } else {
                                        stateToSet = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    stateToSet = CacheItem.CacheState.PAUSED;
                                } else { // Not playing, not paused
                                    continue;
                                }
                                owner.cacheService.setStatus(uri, stateToSet);
                                update = true;
                            }
                        }
                    }
                } else {
                    // No audio service, only check the files
                    int size = owner.playlist.size();
                    // Without the audio service only the file checks run, with the same persistent
                    // and DOWNLOADED rules.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.cacheService.isRegistered(uri)) {
                                CacheItem item = owner.cacheService.getItem(uri);
                                if (item.persistent) {
                                    if (cachingEnabled && owner.isCachedFilePresent(uri)) {
                                        continue;
                                    }
                                    owner.cacheService.setPersistent(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && owner.isCachedFilePresent(uri)) {
                                        owner.cacheService.setPersistent(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            // The flag is boxed because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override  // in the UI thread
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;

            // A cancelled task does not redraw; otherwise the rows are redrawn only when an entry
            // changed.
            if (!isCancelled() && needUpdate && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the audio service's state, now-playing, position, track and error
     * broadcasts. Each broadcast is ignored unless the service is playing this playlist, so
     * playback of another list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react while this playlist is playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.EvroFen.Femea.de.Curio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.STATE");
                intent.getIntExtra("com.EvroFen.Femea.de.Curio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        // Playing refreshes everything, which also restarts the progress loop,
                        // then stops the blinking.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showTrackProgress();
                        break;

                    case Paused:
                        // Paused keeps the shown position and blinks it.
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the pause button and zero progress before the track
                            // is ready.
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTrackProgress();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTrackProgress();

                        // Stopped clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EvroFen.Femea.de.Curio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while the seek bar field is null, as after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.EvroFen.Femea.de.Curio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.EvroFen.Femea.de.Curio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped the title is blanked
                // instead, unless no_track is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Don't show the text of a stopped player
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitleText(nowPlayingText);
            } else if ("com.EvroFen.Femea.de.Curio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.EvroFen.Femea.de.Curio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.ERROR_MESSAGE");
                // An error message replaces the title.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the playlist manager's loaded, not-loaded, saved, expanded and
     * error broadcasts; the new list is read from the manager's static getCurrentPlaylist, not
     * from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service if it has none or had this one
                boolean updateService = true;
                // Decided before playlist is replaced: the service receives the new list if it has
                // none or holds the same playlist as the old one, and not when it plays another or
                // is not connected.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // The modes from preferences override those stored in the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio473313_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already hand the list to the service; the
                    // updateService step below repeats that only in the cases decided above.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The cache service may have connected before the list arrived: sync its rows now.
                    if (cacheService != null) {
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.owner = Audio473313.this;
                        cacheSyncTask.execute();
                    }

                    updateModeIcons();

                    // The loaded list is saved right back through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // A paused player of this list restarts the blinking clock, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the list is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, without saving or refreshing the controls, and
                // the refresh animation ends in every case.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio473313_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (cacheService != null) {
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.owner = Audio473313.this;
                        cacheSyncTask.execute();
                    }

                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a STATUS name that PlaylistStatus does not define; only
                    // ERROR_EXPANDING changes anything, by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

}
