package com.EvroFen.Femea.de.Curio;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the player buttons, and its own item-click and
 * context-menu listener for the PlaylistAdapter, so the adapter is built with this passed in
 * twice.
 */
public class Audio474119 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog id for the finished track info dialog; onPrepareDialog fills its sections
     * from the trackInfo fields each time it is shown.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Managed dialog id for the spinner shown while metadata is read; preparing this dialog is
     * what starts the lookup for gettingTrackInfoItem.
     */
    private static final int TRACK_INFO_PROGRESS_ID = 3;

    private static boolean debugMode = true;

    /**
     * The three receivers are non-null only between onStart and onStop, so a null field means the
     * receiver is not registered and onStart may register a new one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts stay inside this app's process, which is where AudioService,
     * SetRingtoneService and the playlist manager send their state.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * One checker shared by every instance of this screen, used only by isParentReachable.
     */
    private final static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True from onServiceConnected until onStop unbinds; playTrack binds again only when this is
     * false.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to AudioService is started and cleared in onStop, so onStart does not bind a
     * second time while the first bind is still waiting for onServiceConnected.
     */
    private boolean connecting = false;

    /**
     * Both service references come from the LocalBinder in the connection callbacks and stay null
     * until the first connection; every use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set in cacheServiceConnection.onServiceConnected and cleared in onStop and on disconnect;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    private TrackInfoTarget trackInfoDialogTarget;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item of the current options menu, or null when the menu was built without one;
     * startRefreshAnimation can only place the spinner on a non-null item.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu exists, so onCreateOptionsMenu starts it once
     * refreshItem is set; it is saved across recreation.
     */
    private boolean progressStartPending;

    private int toolbarColor;
    /**
     * Both pending values are saved in onSaveInstanceState and read back in onCreate, so a
     * permission screen that outlives the activity still knows which sound and which track it was
     * for.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Resolved once from AppLabels in onCreate while still -1; share texts use the label it names
     * when a track gives nothing to describe.
     */
    int appLabelId = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to tell a real title from the empty
     * state.
     */
    private String statusText;

    /**
     * Background pass that reconciles cache records with files and playback; started on each cache
     * service connection and cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its sections and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved while it shows and reapplied after the
     * description is set; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being read; non-null from the context menu choice until the
     * lookup finishes or is cancelled, and saved so a lookup in flight restarts after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last live stream whose status fetch returned no shoutcast info; isNewUri compares
     * against it so the same stream is not fetched again, and it is saved across recreation.
     */
    volatile String lastBadUri;
    /**
     * True while the track info dialog is open; both ways of closing it clear it, and onCreate
     * uses it to pick a playlist load age of 0.
     */
    boolean showingTrackInfo;

    /**
     * These flags decide which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * Controls only the toolbar share item; when false onCreateOptionsMenu removes it.
     */
    private boolean shareVisible = false;

    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;

    /**
     * Whether the track list comes from the playlist manager rather than straight from resource
     * arrays; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The list this screen shows; it can be replaced by the service's own instance on connection
     * or by the manager's list after a load or expand, and the adapter is pointed at each
     * replacement.
     */
    private Playlist playlist;

    /**
     * The control views are looked up lazily; seekBar and trackTitleView are dropped in onStop and
     * found again by updatePlayerUi and setTrackTitle.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused, so a new message sets the text of that same
     * toast instead of making another.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyTheme during onCreate and again when the toolbar swatch
     * is ready.
     */
    private int selectedColor = -536870913;
    private int unselectedColor = -536870913;
    /**
     * Tracks the blink phase: true while the current time is hidden.
     */
    private boolean currentTimeHidden = false;
    /**
     * Created with the activity, so posted runnables run on its thread; metadata callbacks use it
     * to switch dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track position requested by the launch intent extra AutoPlayTrack, or -1; it is reset to -1
     * once refreshAdapter or the service connection acts on it.
     */
    private int autoPlayTrack = -1;

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipping the flag after each change makes the next tick do the opposite, so the
                // time shows and hides on alternate ticks.
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio474119_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Maps a RingtoneManager type to the label shown in error toasts; any value other than the
     * ringtone, notification and alarm types throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String category;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                category = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                category = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                category = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return category;
    }

    /**
     * Second step of setting a sound, after write-settings access: with WRITE_EXTERNAL_STORAGE
     * granted it calls setRingtone at once, otherwise it asks for the permission, first through a
     * confirm dialog when the platform says a rationale should be shown, and the answer returns to
     * onRequestPermissionsResult with requestCode as its request code.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        // pendingRequestCode holds the ringtone type code (1 ringtone, 2 notification, 3 alarm)
        // and pendingTrackIndex the track's playlist position. -1 in either means nothing is
        // pending.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            if ((ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is the pending ringtone type, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // the same sound type, e.g. 2 for a notification sound.
                                        ActivityCompat.requestPermissions(Audio474119.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        // fall through
                                    default:
                                        // Any answer other than OK drops the pending request, so
                                        // no later callback acts on a stale type or position.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestCode);
            }
        } else {
            // The codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
            // other code sets nothing but still clears the pending state below.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The pending state is cleared here because on this path no permission callback will
            // come back to read it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item to describe.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a phone radio as judged by hasTelephony; notification and alarm
            // sounds do not.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11-19 where their handlers act: downloads of cacheable files not kept yet, cancel
            // while one is queued or running, resume, pause and stop on this list's current track.
            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            // CacheItem.empty() is used when there is no item or the cache service is not bound,
            // so the checks below read its fields without null tests.
            CacheItem cached = (item != null && audioCacheService != null)
                    ? audioCacheService.getItem(item.uri) : CacheItem.empty();
            // Download entries appear only for cacheable, non-live tracks that are not already
            // kept persistently in the cache.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && !cached.persistent) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Cancel is offered only while the cache record is QUEUED or DOWNLOADING.
            if (cached.state == CacheItem.CacheState.QUEUED
                    || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // A paused current track shows Resume as group 15, any other row shows Play as group
            // 14; onContextItemSelected sends both to playTrack.
            boolean paused = current && audioService.isPaused();
            menu.add(paused ? 15 : 14, position, 0,
                    paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
            // Pause and stop need this list's current track in the service, and stop also needs
            // the service not to be stopped already.
            if (current && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart is offered for the current track, or for any track with cached progress
            // above zero while the audio service is bound.
            if (current || (audioService != null && cached.progress > 0)) {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            // Delete appears only for tracks kept persistently in the cache.
            if (cached.persistent) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type code passed to requestPermissions, and the
        // playlist position comes from pendingTrackIndex. Any other code is left to the
        // superclass.
        switch (requestCode) {
            case 1:  // ringtone
                // An empty grantResults array, as when the request was interrupted, counts as a
                // refusal here.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:  // notification sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:  // alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared on every path, including refusals and codes passed to the superclass, so the
        // next request starts from nothing pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Initializes the UI and internal data structures.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut
     *        down then this Bundle contains the data it most recently supplied in
     *        onSaveInstanceState(android.os.Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before anything else in onCreate, since onStart registers all three receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio474119_activity_title);

        // The controls stub is inflated at runtime; a stub missing from the layout is skipped and
        // a failed inflate hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it with an inflated id.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons swaps their visibility; the
        // other buttons only need their click listener.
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

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, since it is used here without a null check;
        // fixed size lets it skip re-measuring when only row contents change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved while still unset, so a value already present is kept.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean restoringTrackInfo;

        // restore saved instance state if it exists
        if (savedInstanceState != null) {
            // restoringTrackInfo also becomes true below when a lookup was in flight, and either
            // case makes an expandable playlist load with a max age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Each key read here matches the key written in onSaveInstanceState, so a renamed key
            // must change in both places.
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            // The key PendingPermissionType holds the track position, matching what
            // onSaveInstanceState writes under it.
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionType", -1);
            gettingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved in-flight lookup counts as restoring track info even if the dialog itself
            // was not showing.
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so that a spinner requested before recreation starts once the new options
            // menu has a refresh item.
            progressStartPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent launchIntent = getIntent();

        if (launchIntent != null) {
            // Read on every creation; -1 when the launch intent asks for no track.
            autoPlayTrack =
                    launchIntent.getIntExtra("AutoPlayTrack", -1);

            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading, another load is not started; on a fresh start only
        // the expandability and refresh flag are worked out, and a running expansion gets its
        // spinner back.
        if (Audio474119_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio474119_track_types,
                                R.array.Audio474119_track_files);

                // An expandable list always keeps the refresh item, and a fixed one never has it.
                needRefresh = playlistExpandable;
            }

            // Expansion can outlive the activity, so a recreated screen shows the spinner again
            // until PLAYLIST_EXPANDED or an error arrives.
            if (Audio474119_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // With nothing loading, expandable lists ask the manager for their saved file, and
            // fixed lists are built right here from the resource arrays.
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio474119_track_types,
                            R.array.Audio474119_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                long maxAgeMillis;

                // Restoring track info uses a max age of 0 instead of one day.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }

                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
                // PlaylistManagerReceiver, which swaps in the loaded list or starts an expansion.
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its list with this same id string, so lists from both
                // paths carry one id.
                builder.id = "Audio474119/playlist_903261_781143_474119";

                // addTracks returns the builder whose fields are set next; titles, descriptions
                // and types line up with the file array by index.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                        this,
                        R.array.Audio474119_track_files,
                        R.array.Audio474119_track_titles,
                        R.array.Audio474119_track_descriptions,
                        R.array.Audio474119_track_types);

                // The modes come from the stored preferences, so a rebuilt list keeps the user's
                // last shuffle and repeat choice.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // On a fresh activity the audio service is not bound yet, so refreshAdapter
                // attaches the adapter and restores the scroll position but returns before its
                // autoplay step.
                refreshAdapter();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ads
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, in which case displayRotation stays -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme derive its colours from the toolbar theme; onToolbarSwatchReady may
        // call it again with a palette colour.
        applyTheme(-1);
    }

    @SuppressLint("InflateParams")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView
                        = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK and on cancel keeps onSaveInstanceState
                                // from reopening the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case TRACK_INFO_PROGRESS_ID: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the running task and removes the dialog, so
                        // the next track info request builds a new dialog and onPrepareDialog
                        // starts a new lookup.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load fills the same content ad slot that onCreate filled.
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled with the activity and the item cleared, so no lookup
        // from this instance carries on.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is retaining an instance across a configuration change; onPause
        // clears it again.
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a lookup still in flight is saved, and onCreate treats its presence as a track info
        // restore.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        // The lastBadUri, pending request and dialog flag are saved under the keys onCreate reads.
        outState.putString("LastBad7Html", lastBadUri);

        // A sound request waiting on a permission screen resumes in the recreated screen.
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingPermissionType", pendingTrackIndex);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is taken from the live view only while the dialog shows; otherwise
        // no scroll value is written and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        // For expandable lists the manager's stored status decides what happens on return:
        // EXPANDED starts a new expansion, SAVED reloads the file with a one-day max age, and any
        // other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio474119_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // restore the player preference in case it changed
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start; BIND_AUTO_CREATE creates AudioService if it is not
        // running, and the result arrives in audioServiceConnection.
        if (!serviceBound && !connecting) {
            connecting = true;

            Intent startIntent = new Intent("com.EvroFen.Femea.de.Curio.audio.action.START", null,
                    this, AudioService.class);

            startIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start where cacheBound is false; cacheBound becomes
        // true only when the connection callback runs.
        if (!cacheBound) {
            bindService(new Intent("com.EvroFen.Femea.de.Curio.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registration is paired with onStop, which unregisters and nulls each receiver, so these
        // null checks make every start register exactly once.
        if (audioServiceReceiver == null) {
            // Set the filter to match intents with AudioService actions and categories.
            IntentFilter filter = new IntentFilter("com.EvroFen.Femea.de.Curio.broadcast.STATE_CHANGED");
            filter.addAction("com.EvroFen.Femea.de.Curio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EvroFen.Femea.de.Curio.broadcast.POSITION_CHANGED");
            filter.addAction("com.EvroFen.Femea.de.Curio.broadcast.TRACK_CHANGED");
            filter.addAction("com.EvroFen.Femea.de.Curio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate and register the AudioServiceReceiver for audio intents.
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for SetRingtoneService's success and error broadcasts after setRingtone starts
        // that service.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvroFen.Femea.de.Curio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EvroFen.Femea.de.Curio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate and register the SetRingtoneReceiver for set ringtone intents.
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Covers every broadcast the playlist manager sends: loaded, not loaded, saved, expanded
        // and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.EvroFen.Femea.de.Curio.Audio474119.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.EvroFen.Femea.de.Curio.Audio474119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EvroFen.Femea.de.Curio.Audio474119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EvroFen.Femea.de.Curio.Audio474119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EvroFen.Femea.de.Curio.Audio474119.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the service connects this shows the empty state: a disabled seek bar, zero times
        // and the no_track title.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on every stop unless the manager is already saving one.
        if (playlistExpandable) {
            if (!Audio474119_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling sets the task's cancelled flag, which its loop checks before each track, and
        // keeps onPostExecute from refreshing the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding here pairs with the bind in onStart; both flags are cleared so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            connecting = false;
        }
        // cacheBound is cleared even without an unbind, so the next start always tries to bind the
        // cache service.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
        }
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next updatePlayerUi and setTrackTitle look them up again
        // from the current layout.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressStartPending, so a stopped screen does not start a spinner for an
        // old request.
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and current track whenever the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Pinning share to the toolbar with SHOW_AS_ACTION_ALWAYS keeps it out of the overflow
        // menu.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner asked for before this menu existed is started now that refreshItem is set.
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                menuItem =
                        subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    // default sits next to OFF, so any other mode value checks the Off entry.
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.share: {
                String shareText = "";

                // With a prepared track in the service, the text is listening_to around the
                // now-playing text, followed by a space and the uri for remote tracks; e.g. now
                // playing Song with a remote uri gives the listening_to text for Song, a space,
                // then that uri.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as if it were a title.
                    if (trackTitle != null && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        // Only remote items add their uri, so a local asset's path never enters
                        // the shared text.
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }

                            shareText += audioItem.uri;
                        }
                    }
                } else {
                    // Without a prepared service track, the text describes the list's selected
                    // item, if any, through describeTrack.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        shareText = describeTrack(selectedItem);
                    }
                }

                // For example, when nothing is known the text becomes listening_to formatted with
                // the app label from appLabelId.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The list position and current track are saved before a new expansion replaces the
            // list.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Always reports that there is no current track, whatever is playing.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The shuffle choices leave handled false, so after setting the mode the item still
            // goes to the superclass and its result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices only count as handled when a playlist exists to take the mode.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Sent as an intent to the service's own class, so the stop runs through its command
            // handling rather than as a direct call.
            case R.id.stop: {
                if (audioService != null) {
                    // Pass the stop action to the audio service for execution in the background.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }
        }

        // Returns the superclass's answer for items this switch did not handle.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int itemId = item.getItemId();

        // Item ids are playlist positions, set in onCreateContextMenu, so -1 means no track
        // and goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem;

        switch (item.getGroupId()) {
            // Write-settings access is checked first: if missing, the system settings page is
            // offered and onActivityResult resumes; if present, the storage-permission step in
            // setRingtoneWithPermission runs.
            case 1:  // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }

                // True is returned even when the feature is off, so a menu entry of group 1 to 3
                // never reaches the superclass.
                return true;

            case 2:  // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }

                return true;

            case 3:  // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }

                return true;

            // Shares describeTrack's text for the chosen row through an ACTION_SEND chooser, with
            // error toasts when there is no playlist or no item at that position.
            case 4:  // share
                if (shareEnabled) {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null) {
                            String description = describeTrack(selectedItem);

                            // describeTrack returns an empty string when the item has neither
                            // title nor uri, and then the app label text is shared instead.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, appLabelId));
                            }

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                return true;

            // Only stores the item and shows the spinner; onPrepareDialog for
            // TRACK_INFO_PROGRESS_ID starts the actual lookup.
            case 6:  // track info
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();

                        gettingTrackInfoItem = selectedItem;
                        showDialog(TRACK_INFO_PROGRESS_ID);
                    }
                }

                return true;

            // Builds a PLAY intent for AudioService carrying the track position, playlist id,
            // manager action prefix, title and a pending reload of the playlist file, and hands it
            // to the cache service as the intent to fire for autoplay after the download.
            case 11:  // play and cache
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);

                    if ((selectedItem != null) && selectedItem.isCacheable()
                            && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, so one does not match and
                        // replace an earlier PendingIntent for the same service.
                        int requestCode = IdGenerator.next();
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.EvroFen.Femea.de.Curio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        playIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio474119_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.TITLE", title);
                        }

                        // The LOAD intent is wrapped as a PendingIntent so the audio service can
                        // reload the saved playlist file itself.
                        Intent loadIntent = Audio474119_PlaylistManager.newLoadIntent(this,
                                "Audio474119_playlist.json");
                        playIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Flag 0 builds a new PendingIntent, or reuses a matching one with the
                        // same request code.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the same uri and autoplay PendingIntent starts the service.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true,
                                        autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.EvroFen.Femea.de.Curio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra(
                                        "com.EvroFen.Femea.de.Curio.extra.FROM_URI",
                                        selectedItem.uri);

                                cacheIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "com.EvroFen.Femea.de.Curio.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);

                                startService(cacheIntent);
                            }

                            // break rather than return, so this path reaches the calls after the
                            // switch and then returns true.
                            break;
                        }

                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                return true;

            // Queues a plain download with no autoplay, only for cacheable, non-live tracks,
            // either on the bound service or through a DOWNLOAD intent with AUTOPLAY false.
            case 12:  // queue download
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        if (selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(selectedItem.uri);
                                } else {
                                    intent = new Intent(
                                            "com.EvroFen.Femea.de.Curio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                }

                return true;

            // Cancelling needs the bound service; without it the entry does nothing.
            case 13:  // stop download
                if ((playlist != null) && (audioCacheService != null)) {
                    selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                return true;

            // Play and resume both call playTrack with the row's position.
            case 14:  // play by title
            case 15:  // play by icon
                playTrack(itemId);
                break;

            // Pause acts only when the row is the current track of the playlist the service holds;
            // any other row does nothing.
            case 16:  // pause
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemId)) {
                            // startPosition 0 and autoplay off are set before the pause intent is
                            // sent, the same values playTrack sets.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Pass the pause action to the audio service for execution in the background.
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }

                return true;

            case 17:  // stop
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Pass the stop action to the audio service for execution in the background.
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }

                return true;

            // For the service's current track this seeks to 0 and clears cached progress; for any
            // other track only the cached progress is cleared, which needs the bound cache
            // service.
            case 18:  // reset
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }

                    // The adapter is redrawn only when something was reset, so rows show the
                    // cleared progress.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            // Deletes the cached file through the bound service, or by starting it with a DELETE
            // intent for the uri.
            case 19:  // delete cache
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.EvroFen.Femea.de.Curio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI", selectedItem.uri);

                            startService(intent);
                        }
                    }
                }

                return true;

            // Other group ids belong to the superclass's menus.
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only from cases that break out of the switch: play, resume and play-and-cache.
        getEventKey();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = trackInfoView.findViewById(R.id.title_text);

                    if (text != null) {
                        // A missing or empty title shows the track_has_no_title text rather than a
                        // blank line.
                        text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);

                    // Hiding the heading and line along with the text removes the whole section
                    // instead of leaving an empty heading.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Only the description section restores the saved scroll offset, since
                            // it is the one set last.
                            final ScrollView scroller
                                    = trackInfoView.findViewById(R.id.scrollview);

                            if (scroller != null) {
                                // Posting delays the scroll until after the new text has been laid
                                // out; scrolling before layout has no content height to scroll
                                // within.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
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

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Preparing the spinner starts the lookup for gettingTrackInfoItem; each path ends in
            // showTrackInfo or the file callback, which remove the spinner and show the info
            // dialog.
            case TRACK_INFO_PROGRESS_ID: {
                final AudioItem item = gettingTrackInfoItem;

                if (item != null) {
                    // Live streams get a status fetch through HtmlFetchTask, unless their uri is
                    // lastBadUri, in which case the info is shown at once with empty shoutcast
                    // data.
                    if (item.type.isLiveStream()) {
                        if (isNewUri(item.uri)) {
                            gettingTrackInfoItem = item;

                            MetadataCallback listener = new MetadataCallback() {
                                @Override
                                public void onMetadataReady(int statusCode, java.util.HashMap<String, String> metadata, String html, ShoutcastInfo shoutcast) {
                                    // A null shoutcast result records the uri in lastBadUri, so a
                                    // later lookup of the same stream skips the fetch.
                                    if (shoutcast == null) {
                                        lastBadUri = item.uri;
                                        shoutcast = ShoutcastInfo.empty();
                                    }

                                    showTrackInfo(item, shoutcast);
                                }
                            };

                            // The task is stored before it runs so the spinner's cancel and
                            // onDestroy can stop it.
                            HtmlFetchTask task = new HtmlFetchTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            // Skips the network for the stream that last returned nothing, showing
                            // only its title and description.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Files are read by a metadata task: assets through TrackInfoTask with an
                        // asset file descriptor, anything else through FileInfoTask with the uri.
                        gettingTrackInfoItem = item;

                        MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public void onMetadataReady(int statusCode, java.util.HashMap<String, String> metadata, String html, ShoutcastInfo scInfo) {
                                // The callback first clears the lookup state and removes the
                                // spinner, so the next track info request builds a new one.
                                metadataTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(TRACK_INFO_PROGRESS_ID);

                                String title = null;

                                // get returns null for a missing key, and
                                // onPrepareDialog hides any section whose value is null or empty.
                                if (metadata != null) {
                                    title = metadata.get("title");
                                    trackInfoAlbum = metadata.get("album");
                                    trackInfoArtist = metadata.get("artist");
                                    trackInfoYear = metadata.get("year");
                                } else {
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                }

                                // An empty or missing metadata title falls back to the item's own
                                // title; e.g. title "" gives the playlist title.
                                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                // Files have no stream status, so the shoutcast section stays
                                // hidden, and the dialog opens scrolled to the top.
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG_ID);
                            }
                        };

                        // Assets must be opened through the AssetManager, so they take a different
                        // task than files addressed by uri.
                        if (item.isAsset()) {
                            TrackInfoTask task = new TrackInfoTask(listener);
                            metadataTask = task;

                            try {
                                String assetName = item.uri;

                                // Asset uris are relative to the playlist's audio folder when one
                                // is set. For example, folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3". A lookup restored while the list still loads
                                // takes the manager's list.
                                Playlist folderList = (playlist != null) ? playlist : Audio474119_PlaylistManager.getCurrentPlaylist();
                                String folder = (folderList != null) ? folderList.audioFolder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    assetName = folder + "/" + item.uri;
                                }

                                // openFd throws IOException when the asset cannot be opened, for
                                // example when no asset has that name.
                                AssetFileDescriptor fd = getAssets().openFd(assetName);
                                task.execute(fd);
                            } catch (IOException ex) {
                                // On failure the lookup state is cleared and the spinner removal
                                // and error toast are posted, so they run after the current
                                // showDialog call has returned.
                                ex.printStackTrace();
                                metadataTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_ID);

                                            Toast.makeText(Audio474119.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to look up, the spinner is removed and the error shown, again
                    // after showDialog returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_ID);

                                Toast.makeText(Audio474119.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // start playback
            case R.id.play: {
                // Play gives the service this screen's list and starts at its current index, or at
                // 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    int trackIndex = ((playlist == null) ? 0 : playlist.getCurrentIndex());
                    playIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            // pause
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Pass the stop action to the audio service for execution in the background.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                break;
            }

            // play previous track
            case R.id.prev: {
                // While the service holds this list, previous and next go to the service;
                // otherwise only the list's selection moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Moving the selection without the service still needs a list; without one an
                    // error toast is shown.
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // play next track
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // toggle shuffle mode
            case R.id.indicator_shuffle: {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            // toggle repeat mode
            case R.id.indicator_repeat: {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap;
                // e.g. a tap while ONE_TRACK switches to ALL_TRACKS with the repeating_all_songs
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }

                break;
            }
        }
    }

    /**
     * Changing system sounds needs write-settings access, which on API 23 and later is granted per
     * app in system settings.
     */
    private boolean canWriteSettings() {
        // Below API 23 the access comes with install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Stores the pending type and position, then asks the user; on OK the system write-settings
     * page opens for result, and onActivityResult continues the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package uri makes the settings page open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.EvroFen.Femea.de.Curio"));
                                // Request code 50 is what onActivityResult matches to resume the
                                // ringtone request.
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                // fall through
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Only a request with both a type and a position still pending is resumed.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    // Re-entering setRingtoneWithPermission here adds the storage-permission step
                    // once write-settings access is granted, with the type from pendingRequestCode
                    // and the playlist position from pendingTrackIndex.
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Without access the pending request is dropped, so no later callback sets the
                // sound.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the position is valid, the
     * track is not a live stream and, for ringtones, that the device has telephony; then starts
     * SetRingtoneService with the item, audio folder and type, and each failed check shows its own
     * toast.
     */
    private void setRingtone(final int indexInPlaylist, final int ringtoneType) {
        // Check the external storage to see if it is mounted.
        String storageState = Environment.getExternalStorageState();

        // Only the MEDIA_MOUNTED state counts; a read-only or absent volume gets the no-storage
        // toast with the sound type's label.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(indexInPlaylist) ? playlist.getItem(indexInPlaylist) : null);

                if (item != null) {
                    // A live stream has no file to copy, so it is refused with a toast naming the
                    // sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still set on devices without a phone radio.
                    if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // The item travels as an extra together with the list's audio folder, which
                    // asset paths need.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.EvroFen.Femea.de.Curio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.EvroFen.Femea.de.Curio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.EvroFen.Femea.de.Curio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True whenever the bound service holds this same playlist, whether playing, paused or
     * stopped; callers needing real playback also check isPlaying.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the mode name stored under PLAYLIST_MODE, defaulting to SEQUENTIAL; the list, then the
     * service, then SEQUENTIAL are only used when no mode was read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF; valueOf throws
     * IllegalArgumentException on a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Applies the mode to this list and to the service's list, redraws the icon, stores the mode
     * and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a different list object than this screen does, so both get the
        // mode.
        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds this very object it was already shuffled above, so it is
                // not shuffled a second time.
                if ((playlist == null) || !servicePlaylist.isSameInstance(playlist))
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so the mode is stored before any later read
                // through getPrefs.
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the unselected colour; SHUFFLE keeps the current
     * drawable in the selected colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = unselectedColor;
                    break;

                case SHUFFLE:
                    color = selectedColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and this list, redraws the icon, stores the mode under
     * REPEAT_MODE and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ only in colour; ONE_TRACK
     * switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = findViewById(R.id.indicator_repeat);

        if (icon != null) {
            int color;

            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = unselectedColor;
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = selectedColor;
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = selectedColor;
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The shuffle and repeat modes live in this named private file, separate from the activity's
     * own preferences used by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EvroFen.Femea.de.Curio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns "audio_event", the lower-cased type name with an _event suffix.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers the back key and taps outside.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener buttonClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for a null uri and for the stream that last returned no shoutcast info; any other uri
     * counts as new.
     */
    private boolean isNewUri(String uri) {
        return ((uri != null) && !uri.equals(lastBadUri));
    }

    private boolean isCachedFileAvailable(String uri) {
        // False unless the cache service is bound and the track uri is non-empty.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getCachePath(uri)).exists();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0)) {
            return;
        }

        // The single Toast is created with empty text and then reused for every message.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return ((manager == null) || (manager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Chooses the colours for the player bar and tints its views: title, times and play, pause,
     * previous and next buttons take the selected colour; shuffle and repeat start in the
     * unselected colour until their update methods recolour them by mode.
     */
    private void applyTheme(int themeColor) {
        int themeId;

        // -1 asks for the toolbar theme's text colour; any other value is used as the selected
        // colour as given.
        if (themeColor == -1) {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                selectedColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeId));
            }
        } else {
            selectedColor = themeColor;
        }

        // The unselected colour equals the selected one unless the toolbar theme resolves, in
        // which case its disabled variant of the selected colour is used.
        unselectedColor = selectedColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            unselectedColor = ThemeUtils.getDisabledColor(ThemeUtils.loadTheme(this, themeId), selectedColor);
        }

        ImageView play = findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(
                    selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);

        if ( pause!= null) {
            pause.setColorFilter(
                    selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(selectedColor);
        }

        TextView time_current = findViewById(R.id.time_current);

        if (time_current != null) {
            time_current.setTextColor(selectedColor);
        }

        ImageView prev = findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(
                    selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(
                    selectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start unselected here even when a mode is on.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(
                    unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(
                    unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time_total = findViewById(R.id.time_total);

        if (time_total != null) {
            time_total.setTextColor(selectedColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int themeColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // themeColor follows applyTheme's rule, so -1 falls back to the toolbar theme's text
        // colour.
        applyTheme(themeColor);
    }

    /**
     * Play and pause are shown one at a time: pause while playing, play otherwise.
     */
    private void updatePlayButtons(boolean followService) {
        // Callers pass whether the service is actually playing, because isPlayingCurrentPlaylist
        // alone is also true when paused or stopped.
        boolean playing = (followService && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            // Play is hidden while playing.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            // Pause will only be visible if currently playing.
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Sets the elapsed time for the seek bar
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    // Sets the total time for the seek bar
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is stored even if the view is missing, so the text survives and is saved with the
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Selects the position in this list, looks the item up through the adapter, and if both an
     * item and a bound service exist gives the service this list and sends PLAY with the position;
     * without an adapter nothing plays.
     */
    private void playTrack(int trackNo) {
        if (playlist != null) {
            // The list's selection moves even when nothing ends up playing.
            playlist.setCurrentIndex(trackNo);
        }

        // With no adapter attached there is no item, so playback does not start.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = ((adapter != null) ? adapter.getItem(trackNo) : null);

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent playIntent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());

                playIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.TRACK_INDEX", trackNo);
                startService(playIntent);
                // Dropping the title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // An unbound service is bound with the same PLAY intent; otherwise the controls
                // are refreshed now.
                if (!serviceBound) {
                    connecting = true;

                    bindService(
                            playIntent,
                            audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    // Polls the service once a second to update the seek bar and current time.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();

                    // -1 means the service has no position yet, shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // The poll reposts itself only while playing, so it stops by itself after
                    // pause or stop; updatePlayerUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Writes the first fully visible row, the list's player state and current track to the
     * activity's preferences; refreshAdapter later reads listIndex to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // save list position
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 comes back when no row is fully visible, e.g. an empty list, and is stored as 0.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            // The list position and track go to the activity's own preferences. The modes live in
            // the separate file from getPrefs.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    // Without a list only the scroll position is written.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll, then handles autoplay when both
     * a list and a bound service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only hand it the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio474119));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from savePlaybackState, defaulting to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a list and a bound service; otherwise it is left for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        boolean sameAsService;

        // A launch-requested track plays when the service is stopped, or paused on another list;
        // if it is paused on this list the paused track is left as it is.
        if (autoPlayTrack >= 0) {
            sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                playTrack(autoPlayTrack);
            }

            // The requested track is consumed whether or not it played, so it never plays twice.
            autoPlayTrack = -1;
        } else {
            // With no pending autoplay the method ends here.
            if (!autoPlayPending) {
                return;
            }

            sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                playTrack(0);
            }
        }

        autoPlayPending = false;
    }

    /**
     * Asks the manager to load the saved playlist file; a max age of DateUtils.DAY_IN_MILLIS is
     * 86,400,000 ms, and onCreate passes 0 while restoring track info.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.EvroFen.Femea.de.Curio.Audio474119.PlaylistManager.action.LOAD",
                null,
                this,
                Audio474119_PlaylistManager.class);

        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME",
                "Audio474119_playlist.json");
        // Sent as a long, so the manager must read it as a long extra.
        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Saves the current list through the manager under the same file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.EvroFen.Femea.de.Curio.Audio474119.PlaylistManager.action.SAVE",
                null,
                this,
                Audio474119_PlaylistManager.class);

        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME",
                "Audio474119_playlist.json");
        // The list is handed over through the manager's static current playlist before the SAVE
        // intent starts, so the save finds it.
        Audio474119_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a fresh expansion of the resource arrays by the manager, which saves the result and
     * reports PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.EvroFen.Femea.de.Curio.Audio474119.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio474119_PlaylistManager.class);

        // An empty list with the same id and stored modes as the one onCreate builds is set as the
        // manager's current list before the expansion.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio474119/playlist_903261_781143_474119";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        // This list must be set before the EXPAND intent starts, so the manager has it when the
        // expansion runs.
        Audio474119_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio474119_track_files);
        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio474119_track_titles);
        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio474119_track_descriptions);
        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio474119_track_types);
        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME",
                "Audio474119_playlist.json");
        // Asking the manager to save after expanding means the next start can load the file
        // instead of expanding again.
        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        startRefreshAnimation();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the theme name material.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Places the spinner on the refresh item when it exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Removing the action view restores the plain refresh icon, and the pending flag is cleared in
     * every case.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressStartPending = false;
    }

    /**
     * Rebuilds the controls from the service: an empty, disabled state when the service does not
     * hold this list, otherwise duration, position, title, polling, the seek listener and button
     * visibility.
     */
    private void updatePlayerUi() {
        // Looked up on every call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // No service, or a service on another list, leaves no current track for this screen.
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                // Disable the seek bar when there is no current track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The bar is enabled even before the track is prepared; an unprepared track shows zero
            // progress.
            seekBar.setEnabled(true);

            // Duration and position are only read from a prepared track.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // If there is no title yet, use the service's now playing text as the title.
                if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means the track is loaded but has no position yet.
                int currentPosition = audioService.getCurrentPosition();

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    // Track has been loaded but not played yet.
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();

                if (totalTime != -1) {
                    setTotalTime(TimeFormatter.format(totalTime));
                } else {
                    setTotalTime("0:00");
                }

                // Each refresh while playing starts a poll that repeats every 1000 ms.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Register a listener for changes in seek bar state.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags act; progress set by the poll or by broadcasts arrives with
                    // fromUser false and is ignored here.
                    if (fromUser) {
                        if (audioService != null) {
                            // A drag seeks only when the service holds this list, but the time
                            // label follows the thumb while the service is bound.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Passing isPlaying makes pause show only while the track actually plays.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    // Stops the blinking and leaves the current time visible.
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts alternating the current time's visibility, as used while playback is paused.
     */
    private void blinkCurrentTime() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Joins the title with whichever of album, artist and year are non-empty in brackets, adds the
     * uri for remote items, and uses the bare uri when there is no title; e.g. title Song, album
     * A, year 1999, no artist gives Song (A, 1999).
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Brackets are added only when at least one detail exists, so a bare title stays
                // unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    // Commas go only between present parts; e.g. artist B with year 1999 and no
                    // album gives (B, 1999).
                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                description = title;

                // Remote items get their uri after a space, so the shared text links the stream.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            } else {
                // With no title the uri alone describes the item, and an empty uri leaves the
                // description empty.
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }

        // A non-empty description is wrapped in listening_to; an empty one stays empty.
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    // Fills the track info fields from the item and its shoutcast status.
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcast) {
        String shoutcastText;

        // Comparison is by reference, so only the ShoutcastInfo.empty() object itself, or null,
        // leads to the plain title and no status text.
        if ((shoutcast != null) && (shoutcast != ShoutcastInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            // A non-empty song title goes below the track title after a blank line, made of two
            // line separators.
            trackInfoTitle = (shoutcast.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + shoutcast.getSongTitle()
                    : item.title;

            // Builds five lines: online or offline status (non-zero status counts as online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcast.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcast.currentListeners),
                            Integer.valueOf(shoutcast.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcast.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcast.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcast.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        // Streams show no artist, album or year, so those sections are hidden; the description
        // comes from the playlist item.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the live stream callback; it clears the lookup state and posts the switch from
     * spinner to info dialog through the handler, so the dialog work runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        metadataTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            // The posted runnable removes the spinner first, then fills the fields and shows the
            // info dialog scrolled to the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_ID);
                    setTrackInfo(item, shoutcast);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewUri(item.uri);
                }
            });
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list; otherwise the service ends up
        // holding the new list with startPosition 0.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.verify();

                // When the service's list is not equal to this screen's list, the current track is
                // carried over: a service list for another playlist stops the hand-over entirely.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The return leaves the service on its own playlist rather than swapping in
                    // one it is not playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when valid and still pointing at the service's
                    // current item.
                    int index = servicePlaylist.getCurrentIndex();

                    // Otherwise the item is searched in the new list, first as an item and then by
                    // uri; no current item leaves -1.
                    if ((index == -1) || !AudioItem.areSame(
                            servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            // A reloaded list can hold a new object for the same track, which the
                            // uri search still finds.
                            index = newPlaylist.indexOf(audioItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not valid in the new list leaves its selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state whenever the service has a
                // list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * On connection: read the service from the LocalBinder, refresh the controls, blink if paused
     * on this list, share playlists with the service, then act on a pending autoplay and redraw
     * the mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when connection with the service has been established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to LocalBinder and its service reference read; the cast fails for
            // any other binder type.
            audioService = (AudioService) ((LocalBinder)binder).service.get();
            serviceBound = true;
            updatePlayerUi();

            // A paused track on this list resumes the blinking time after the screen returns.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                blinkCurrentTime();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service without a list, or with an empty one, takes this screen's list without
                // starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A launch-requested track plays now that the service exists, and both autoplay
                // markers are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are redrawn from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when service disconnected
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is switched to the shared audio_cache.dat file, this
     * screen's Audio474119_cache.dat records are merged in, and a CacheUpdateTask reconciles them
     * with the list.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when connection with the service has been established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder)binder).service.get();
            cacheBound = true;
            // The switch comes before the merge, so the screen's records are merged into the
            // shared file.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio474119_cache.dat");
            // The activity reference is set before execute, since doInBackground reads every field
            // through it.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio474119.this;
            cacheTask.execute();
        }

        // Called when service disconnected
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoDialogTarget = null;
        }
    };

    /**
     * Walks the playlist off the main thread, correcting cache records against files on disk and
     * the service's playback, and returns whether any record changed so onPostExecute can redraw
     * the list.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the activity's list and services through it.
         */
        Audio474119 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a record is changed, which decides the redraw.
            boolean needUpdate = false;

            if ((activity.playlist != null) &&
                    (activity.audioCacheService != null)) {
                // Both flags are read once, so a settings change during the pass takes effect on
                // the next run.
                boolean cachingAvailable = CachePrefs.isAvailable();
                boolean backgroundDownloadEnabled = CachePrefs.isBackgroundDownloadEnabled();
                AudioItem playingItem;
                String uri;

                if (activity.audioService != null) {
                    // isCurrent tells whether the service holds this list; only then can a row
                    // match the service's current item.
                    boolean isCurrent =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (isCurrent) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // For another playlist each row is compared with AudioItem.empty() instead
                        // of the service's item.
                        playingItem = AudioItem.empty();
                    }

                    boolean exists;
                    int itemCount = activity.playlist.size();

                    // The list is read live from the activity while the pass runs.
                    for (int trackIdx = 0; trackIdx < itemCount; ++trackIdx) {
                        // Checked before each track, so onStop's cancel ends the pass at the next
                        // row.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(trackIdx);

                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(playingItem);

                            // Only tracks known to the cache service are reconciled.
                            if (activity.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A persistent record whose file is gone, or with caching
                                // unavailable, loses its persistent mark; e.g. a deleted file
                                // turns the record non-persistent.
                                if (cacheItem.persistent) {
                                    if (cachingAvailable) {
                                        exists = activity.isCachedFileAvailable(uri);
                                    } else {
                                        exists = false;
                                    }

                                    if (!exists) {
                                        activity.audioCacheService.setPersistent(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record becomes persistent when its file exists,
                                    // or falls back to NONE when not; either way the list is
                                    // redrawn.
                                    if (cachingAvailable) {
                                        exists = activity.isCachedFileAvailable(uri);
                                    } else {
                                        exists = false;
                                    }

                                    if (exists) {
                                        activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With background downloads enabled, QUEUED records of cacheable,
                                // non-live tracks are queued again on the service.
                                if (backgroundDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(audioItem.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A record still marked PLAYING or STREAMING for a row that is
                                    // not the service's current track becomes STOPPED.
                                    if (!isCurrent || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves it as is.
                            if (isCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    // A paused current track is marked PAUSED, so its row can show
                                    // that state.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; rows needing no change
                    // skip past the needUpdate line.
                    boolean exists;
                    int itemCount = activity.playlist.size();

                    for (int trackIdx = 0; trackIdx < itemCount; ++trackIdx) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(trackIdx);

                        if (audioItem != null) {
                            uri = audioItem.uri;

                            if (activity.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A persistent record with its file present needs no change, so
                                // continue skips it.
                                if (cacheItem.persistent) {
                                    if (cachingAvailable) {
                                        exists = activity.isCachedFileAvailable(uri);
                                    } else {
                                        exists = false;
                                    }

                                    if (!exists) {
                                        activity.audioCacheService.setPersistent(uri, false);
                                    } else {
                                        // continue leaves needUpdate as it was for a record
                                        // already correct.
                                        continue;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAvailable) {
                                        exists = activity.isCachedFileAvailable(uri);
                                    } else {
                                        exists = false;
                                    }

                                    if (exists) {
                                        activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Records neither persistent nor DOWNLOADED are left alone
                                    // without a redraw.
                                    continue;
                                }

                                // Reached only after a record was changed above.
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast matches the Boolean that doInBackground returns.
            Boolean bool = (Boolean)result;

            // A cancelled task or a pass with no changes leaves the list as it is.
            if (!isCancelled() && bool) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        CacheUpdateTask() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

        public AudioCacheServiceReceiver() {
        }
    }

    // Handles incoming broadcasts from AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action tested below is one of those the filter in onStart registered.
            String intentAction = intent.getAction();

            // Only handle if current playlist is playing.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.EvroFen.Femea.de.Curio.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.STATE");
                intent.getIntExtra("com.EvroFen.Femea.de.Curio.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // and NullPointerException for a missing STATE extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // While preparing, the title shows the service's text, pause is shown,
                    // blinking stops and progress resets to 0:00.
                    case Preparing: {
                        // Report to the user that the player is preparing.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        // Set seek bar progress to zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    // The seek bar is looked up again here because onStop clears the field.
                    case Stopped: {
                        // A missing seek bar is found again so the reset to zero still reaches the
                        // view.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        // A stopped track blanks a real title but keeps the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // updatePlayerUi reads duration and position again and restarts the progress
                    // poll.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows play again and starts blinking the current time.
                    case Paused: {
                        updatePlayButtons(false);
                        blinkCurrentTime();
                        break;
                    }
                }

                // Every state change redraws the rows so each row's playback marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The seek bar and time follow the position sent in SEEK_POSITION, 0 when the extra is
            // missing.
            if ("com.EvroFen.Femea.de.Curio.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.EvroFen.Femea.de.Curio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

                return;
            }

            // An empty or missing text becomes no_track; a non-empty text sent while the service
            // is stopped blanks the title instead, unless no_track is already showing.
            if ("com.EvroFen.Femea.de.Curio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String newTitle =
                        intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.NOW_PLAYING_TEXT");

                // Empty text is treated the same as a missing extra.
                if ((newTitle == null) || (newTitle.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // Stopped is judged by the service's current state, not by the broadcast.
                        if (audioService.getState()
                                == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                newTitle = "";
                            }
                        }
                    }
                }

                setTrackTitle(newTitle);
                return;
            }

            // Track changes need no handling here; the state and text broadcasts update the
            // controls.
            if ("com.EvroFen.Femea.de.Curio.broadcast.TRACK_CHANGED".equals(intentAction)) {
                return;
            }

            // An error message replaces the track title; a missing message leaves the title
            // unchanged.
            if ("com.EvroFen.Femea.de.Curio.broadcast.ERROR".equals(intentAction)) {
                String errorMessage =
                        intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

        public AudioServiceReceiver() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!"com.EvroFen.Femea.de.Curio.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.EvroFen.Femea.de.Curio.SetRingtoneService.ERROR".equals(intentAction);
            }
        }

        public SetRingtoneReceiver() {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager's broadcasts: takes over loaded or expanded lists, starts
         * an expansion when nothing could be loaded, and stops the spinner after an expansion or
         * an expansion error.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.EvroFen.Femea.de.Curio.Audio474119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean restartPlaylist = true;

                // The service keeps its own list when unbound or playing another playlist; it gets
                // the new list only when it holds none or the same playlist.
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    restartPlaylist = false;
                }

                // The stored modes are read before the swap so they can be applied to the loaded
                // list.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The loaded list is passed through the manager's static current playlist rather
                // than in the broadcast.
                Playlist loadedPlaylist = Audio474119_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The stored modes override whatever modes the loaded file carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the adapter is refreshed, so any carried-over
                    // selection is already on the list the rows draw.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again straight away; expansion needs no save here
                    // because its intent asked the manager to save after expanding.
                    savePlaylist();

                    // The service takes the new instance only in the case worked out above.
                    if (restartPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // A paused track on this list gets its blinking time back after the swap.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        blinkCurrentTime();
                    }
                }

                return;
            }

            // With no saved list to load, the list is expanded from the resource arrays instead.
            if ("com.EvroFen.Femea.de.Curio.Audio474119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
                return;
            }

            // Handled like PLAYLIST_LOADED but without a save or a controls refresh, and the
            // spinner is stopped even when the manager has no list.
            if ("com.EvroFen.Femea.de.Curio.Audio474119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean restartPlaylist = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    restartPlaylist = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio474119_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restartPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stopped on every expanded broadcast, list or no list.
                stopRefreshAnimation();
                return;
            }

            // Saving needs no change on this screen.
            if ("com.EvroFen.Femea.de.Curio.Audio474119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                return;
            }

            // The failed step is named by the STATUS extra; only an expansion error changes the
            // screen, by stopping the spinner.
            if ("com.EvroFen.Femea.de.Curio.Audio474119.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusName =
                        intent.getStringExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
                    // constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // The spinner started by expandPlaylist stops when expansion fails,
                            // since PLAYLIST_EXPANDED will not come.
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver() {
        }
    }
}
