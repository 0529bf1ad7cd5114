/*
 * Runs an audio screen that shows a track list in a RecyclerView, hands playback to a bound
 * AudioService and downloads to a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers; onStop unbinds and unregisters them and saves an
 * expandable list unless the playlist manager is already saving or expanding. The track list is
 * either built at once from resource arrays or requested from Audio473312_PlaylistManager, whose
 * LOADED and EXPANDED broadcasts swap in a new Playlist and copy the service's current track and
 * state onto it. Shuffle and repeat modes are stored in shared preferences and pushed into the
 * local list, the service's list and the indicator icons together. Context menu groups select
 * ringtone, share, track info, cache and playback actions, and the two permission flows park their
 * request in pendingRequestCode and pendingTrackIndex so it survives a settings screen or
 * recreation.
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
import android.content.res.AssetFileDescriptor;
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
import java.util.HashMap;

public class Audio473312 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * parentChecker is static, so every instance of this screen shares one. audioService and
     * cacheService are filled only by the two ServiceConnection callbacks near the end of the
     * class. cacheBound guards the cache binding in onStart and onStop. statusText holds the last
     * text passed to setTrackTitle; several checks compare it with the no_track string, and it is
     * saved and restored with instance state. trackInfoView is the inflated body of dialog 2.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker(); private int toolbarColor; private String statusText; private AudioService audioService; private AudioServiceReceiver audioServiceReceiver; private boolean cacheBound; private AudioCacheService cacheService; private SetRingtoneReceiver setRingtoneReceiver; private PlaylistManagerReceiver playlistManagerReceiver; private LocalBroadcastManager localBroadcastManager; private CacheSyncTask cacheSyncTask; private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's text. onSaveInstanceState reads it from the scroll
     * view, and onPrepareDialog restores it with a posted scroll once the dialog is shown again.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the sections of dialog 2. They are filled by showTrackInfo or by the
     * tag-reading callback in onPrepareDialog, saved and restored with instance state, and a null
     * or empty value hides that section's heading, line view and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for progress dialog 3. It is cleared when results arrive,
     * when the progress dialog is cancelled and in onDestroy. A non-null value restored in
     * onCreate means a lookup was under way, which makes onCreate pass a zero age limit to
     * loadPlaylist.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, if any. Cancelling progress dialog 3 or destroying the activity
     * cancels it and clears this field.
     */
    MetadataTask infoTask;
    /**
     * Last live-stream URI whose status lookup gave no info. isNewUri compares against it so
     * dialog 3 does not fetch that stream again. It is volatile, so a write made on any thread is
     * seen by later reads on the UI thread.
     */
    volatile String lastBadUri;
    /**
     * True when the resource track list must be expanded by the playlist manager. It picks between
     * loading through the manager and building the list in place, and it gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection starts track 0 if the service is free
     * to play. onCreate clears it, and both consumers reset it after use.
     */
    private boolean playlistRefreshPending;
    private boolean retainingInstance;
    /**
     * Refresh entry of the options menu. It is null before the menu is built or when refresh was
     * removed, and then startRefreshAnimation only records the request in progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner that was requested before refreshItem existed.
     * onCreateOptionsMenu starts the spinner when this is set, and the flag is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu entry is kept. It follows playlistExpandable, since only an
     * expandable list can be refreshed from the manager.
     */
    private boolean refreshNeeded;
    /**
     * showingTrackInfo is true while dialog 2 is up and is cleared by its OK button and its cancel
     * listener. The view fields are cached lookups. onStop drops seekBar and titleView so they are
     * looked up again in the next layout.
     */
    boolean showingTrackInfo; private Playlist playlist; private AudioCacheApi cacheSession; private SeekBar seekBar; private TextView currentTimeView; private TextView totalTimeView; private TextView titleView; private ImageButton playButton; private ImageButton pauseButton;
    /**
     * savePosition stores the first fully visible row of this list, and refreshList scrolls the
     * layout manager back to it.
     */
    protected RecyclerView recyclerView; protected LinearLayoutManager layoutManager;
    /**
     * -1 means the label id has not been looked up yet. onCreate resolves it once, and the share
     * actions use it for their fallback text.
     */
    int appLabelId = -1;
    /**
     * Sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * Together with pendingTrackIndex it survives the write-settings screen and recreation, and
     * both return to -1 once the request is served, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so each new message updates the same toast instead of
     * creating another.
     */
    private Toast statusToast = null;
    /**
     * Both colors start at the same fixed value until applyToolbarColor runs. indicatorColor is
     * the dimmed shade used for shuffle and repeat while they are off; themeColor is used for the
     * other controls and for active indicators.
     */
    private int themeColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBinding marks a bind call still in flight, so onStart does not bind twice before the
     * connection arrives. serviceBound is set by the connection. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Phase of the time-label blink. blinkTimer's runnable flips it on each tick while playback is
     * paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is built, so runnables posted to it run on that thread. Metadata
     * callbacks post through it before they touch dialogs or the trackInfo fields.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. refreshList or the
     * playback connection, whichever can act first, plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the shown one while
     * keeping the stored shuffle and repeat modes. A missing saved list triggers a fresh
     * expansion. An expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist;

                // Decides whether the service should adopt the new list. It is true when the
                // service has no list yet or holds a list of this same identity, and it is
                // measured before playlist is replaced.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes come from preferences, so the user's stored choice overrides whatever
                // modes the loaded copy carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio473312_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index and state onto the new copy before the
                    // adapter is refreshed, so the rows match what is playing.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager. savePlaylist also makes it
                    // the manager's current list.
                    savePlaylist();

                    // The service takes the new instance and restarts from position 0, as every
                    // setPlaylist call in this class does.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateServiceUi();
                    // If the service is paused on this list, the time label starts blinking again,
                    // matching the playback connection's behavior.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy was found, so the list is rebuilt from the resource arrays;
                // that expansion answers later with EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, except that the list is not saved again here,
                // because expandPlaylist already asked the manager to save after expanding. The
                // spinner stops even when no list came back.
                Playlist newPlaylist;

                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio473312_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws for a name
                // that is not one. Only an expansion error needs action, which is stopping the
                // spinner.
                String status = intent.getStringExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.EvroFen.Femea.de.Curio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                    } else if ("com.EvroFen.Femea.de.Curio.SetRingtoneService.ERROR".equals(action)) {
                    }
                }
    }

    /**
     * Mirrors playback broadcasts into the controls. Every broadcast is ignored unless the service
     * holds this activity's list, so playback started from another screen leaves these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.EvroFen.Femea.de.Curio.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant; valueOf throws for any other
                // value, and for null.
                String stateStr = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.STATE");
                intent.getIntExtra("com.EvroFen.Femea.de.Curio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the upcoming title and the pause button, stops any blink and
                    // resets the position to 0:00 before position broadcasts arrive.
                    case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                        }
                        break;

                    case Stopped:  {

                            // The seek bar is looked up again because onStop clears the cached
                            // reference.
                            if (seekBar == null) {
                                seekBar = findViewById(com.EvroFen.Femea.de.Curio.R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // On stop, an error or track title is cleared to blank, but the
                            // no_track placeholder text is kept.
                            if (statusText != null && !statusText.equals(getString(com.EvroFen.Femea.de.Curio.R.string.no_track))) {
                                setTrackTitle("");
                            }

                        }
                        break;

                    // Playing repaints everything through updateServiceUi, which also starts the
                    // one-second position poll.
                    case Playing: {
                            updateServiceUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;

                    // Paused shows the play button and starts blinking the time label instead of
                    // stopping the blink.
                    case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Rows reflect the service state, so every row is redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EvroFen.Femea.de.Curio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the seek bar's units, whose maximum updateServiceUi sets
                    // from getDuration. Without a seek bar the update is dropped, including the
                    // time label.
                    int seekPosition = intent.getIntExtra("com.EvroFen.Femea.de.Curio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.EvroFen.Femea.de.Curio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or null title becomes no_track. A real title that arrives while the
                // service is stopped is blanked, unless the screen already shows no_track,
                // matching the Stopped case.
                String title = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(com.EvroFen.Femea.de.Curio.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.EvroFen.Femea.de.Curio.R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);

            } else if ("com.EvroFen.Femea.de.Curio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.EvroFen.Femea.de.Curio.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title as it was.
                String errMsg = intent.getStringExtra("com.EvroFen.Femea.de.Curio.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    } public class AudioCacheServiceReceiver extends BroadcastReceiver

    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other tapped row starts playing through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    } @Override
    public void onCreateContextMenu(ContextMenu menu, int contextMenuPosition) {
        // Item ids carry the row position and group ids select the action, which
        // onContextItemSelected decodes. Nothing is added for an invalid position or with no list.
        if (playlist != null && playlist.isValidIndex(contextMenuPosition)) {
            AudioItem item = playlist.getItem(contextMenuPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info and needs an item, so a null item only gets the generic
                // header.
                menu.add(6, contextMenuPosition, 0, com.EvroFen.Femea.de.Curio.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.EvroFen.Femea.de.Curio.R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony. isPhoneAvailable counts a missing TelephonyManager as
            // available.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, contextMenuPosition, 0, com.EvroFen.Femea.de.Curio.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, contextMenuPosition, 0, com.EvroFen.Femea.de.Curio.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, contextMenuPosition, 0, com.EvroFen.Femea.de.Curio.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, contextMenuPosition, 0, com.EvroFen.Femea.de.Curio.R.string.audio_context_menu_share);
            }
            // Groups 11-19 where their handlers act: downloads of cacheable files not kept yet, cancel
            // while one is queued or running, resume, pause and stop on this list's current track.
            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuPosition);
            CacheItem cached = (item != null && cacheService != null) ? cacheService.getItem(item.uri) : CacheItem.empty();
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && !cached.persistent) {
                menu.add(11, contextMenuPosition, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, contextMenuPosition, 0, R.string.audio_context_menu_download);
            }
            if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, contextMenuPosition, 0, R.string.audio_context_menu_cancel_download);
            }
            // paused is true only for this list's current row in a paused service, so rows of
            // another list, or any row while nothing is paused, get Play in group 14.
            boolean paused = current && audioService.isPaused();
            menu.add(paused ? 15 : 14, contextMenuPosition, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
            if (current && audioService.isPlaying()) {
                menu.add(16, contextMenuPosition, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(17, contextMenuPosition, 0, R.string.audio_context_menu_stop);
            }
            // Restart appears for the current row, or for any row with saved cache progress while
            // the playback service is set.
            if (current || (audioService != null && cached.progress > 0)) {
                menu.add(18, contextMenuPosition, 0, R.string.audio_context_menu_restart);
            }
            if (cached.persistent) {
                menu.add(19, contextMenuPosition, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    } @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.EvroFen.Femea.de.Curio.R.array.activity_000_classes);
    } @Override
    protected String getActivityTitleForAnalytics() {

        return getString(com.EvroFen.Femea.de.Curio.R.string.Audio473312_activity_title);
    } @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    } @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system "modify system settings" screen
        if (requestCode == 50) {
            // When the write-settings grant was given, the parked request continues into
            // setSoundWithPermission, which checks storage permission next. When it was refused,
            // the request is dropped. Other request codes only reach the superclass.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    } @Override
    public void onBackPressed() {
        super.onBackPressed();
    } @Override
    public void onClick(View view) {
        // Dispatches the control buttons by view id. Play always hands this list to the service
        // first, so pressing it moves the service away from any other list.
        if (view != null) {
            int id = view.getId();
            if (id == com.EvroFen.Femea.de.Curio.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // The intent targets the service's own class with its play action. TRACK_INDEX
                    // is the list's current index, or 0 with no list.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.EvroFen.Femea.de.Curio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.EvroFen.Femea.de.Curio.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.EvroFen.Femea.de.Curio.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.EvroFen.Femea.de.Curio.R.id.prev) {
                // Previous and next go through the service only when it holds this list. Otherwise
                // they just move the local cursor and redraw rows, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.EvroFen.Femea.de.Curio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.EvroFen.Femea.de.Curio.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.EvroFen.Femea.de.Curio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.EvroFen.Femea.de.Curio.R.id.indicator_shuffle) {
                // Only SEQUENTIAL turns shuffle on; any other mode turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.EvroFen.Femea.de.Curio.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.EvroFen.Femea.de.Curio.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.EvroFen.Femea.de.Curio.R.id.indicator_repeat) {
                // Each press cycles repeat from off to one track to all tracks and back to off,
                // with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.EvroFen.Femea.de.Curio.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.EvroFen.Femea.de.Curio.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.EvroFen.Femea.de.Curio.R.string.repeat_is_off));
                        break;
                }
            }
        }
    } @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu and the group id selects the
        // action. Most groups return true even when nothing could be done, so they never reach the
        // superclass. Only groups 14 and 15 reach the shared tail after the switch. Unknown groups
        // and an id of -1 go to the superclass.
        boolean handled = false;

        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            int pos = id;
            switch (groupId) {
                // Groups 1 to 3 need permission to write system settings. Without it,
                // requestSettingsPermission parks the request and offers the settings screen.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, pos);
                            return true;
                        } else {
                            requestSettingsPermission(1, pos);
                            return true;
                        }
                    }
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, pos);
                            return true;
                        } else {
                            requestSettingsPermission(2, pos);
                            return true;
                        }
                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, pos);
                            return true;
                        } else {
                            requestSettingsPermission(3, pos);
                            return true;
                        }
                    }
                    return true;
                case 4:
                    // Share text comes from describeItem, with a listening_to text naming the app
                    // as fallback when the item gives nothing.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);

                            if (audioItem != null) {
                                String itemStr = describeItem(audioItem);

                                if (itemStr.length() == 0) {
                                    itemStr = getString(com.EvroFen.Femea.de.Curio.R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemStr);

                            } else {
                                Toast.makeText(this, com.EvroFen.Femea.de.Curio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.EvroFen.Femea.de.Curio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                // Group 6 only stores the item and shows progress dialog 3. onPrepareDialog then
                // starts the lookup and later replaces that dialog with dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Download-and-play builds a pending PLAY intent for AudioService that carries the
                // row index, list id, manager prefix and title. It also nests a pending intent
                // that reloads this list from its saved file. This PLAY intent goes to the cache
                // service as the autoplay intent of the download.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps each PendingIntent distinct. With flags
                            // 0, a matching earlier PendingIntent would be returned with its old
                            // extras.
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String titleStr = audioItem.title;
                            Intent playAfterDownloadIntent = new Intent("com.EvroFen.Femea.de.Curio.audio.action.PLAY", null, this, AudioService.class);
                            playAfterDownloadIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.TRACK_INDEX", pos);
                            playAfterDownloadIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playAfterDownloadIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYLIST_ID", p.id);
                            }
                            playAfterDownloadIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYLIST_MANAGER_PREFIX", Audio473312_PlaylistManager.getPrefsPrefix());
                            if (titleStr != null && !titleStr.isEmpty()) {
                                playAfterDownloadIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.TITLE", titleStr);
                            }
                            // A fixed list is not saved on leaving; the player loads it from this file
                            // when it holds another list.
                            if (!playlistExpandable) {
                                savePlaylist();
                            }
                            Intent loadPlaylistIntent = Audio473312_PlaylistManager.createLoadIntent(this, "Audio473312_playlist.json");
                            playAfterDownloadIntent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent playAfterDownloadPendingIntent = PendingIntent.getService(this, requestCode, playAfterDownloadIntent, 0);
                            // If no pending intent was produced, the download is not started and
                            // an error toast is shown.
                            if (playAfterDownloadPendingIntent != null) {
                                // With the cache service bound the call is direct. Otherwise the
                                // same request goes to AudioCacheService as a DOWNLOAD intent on
                                // the application context, so it runs even before binding
                                // completes.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playAfterDownloadPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.EvroFen.Femea.de.Curio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY_INTENT", playAfterDownloadPendingIntent);
                                    this.startService(intent);
                                }
                            } else {
                                Toast.makeText(this, com.EvroFen.Femea.de.Curio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case 12:
                    // A plain download queues the file with autoplay off, again directly or
                    // through a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.EvroFen.Femea.de.Curio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.EvroFen.Femea.de.Curio.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancel needs the bound cache service and has no intent fallback, so it does
                    // nothing before the binding.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                // Play and resume both go through playTrack, which hands this list to the service
                // and plays this row.
                case 14:
                case 15:
                    playTrack(pos);
                    break;

                case 16:
                    // Pause acts only when this row is the current track of the list the service
                    // holds. Otherwise the choice is consumed with no effect.
                    do {
                        if (audioService != null && playlist != null) {
                            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                            if (isPlaying) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    } while (false);
                    return true;

                case 17:
                    // Stop follows the same rule as pause: only this list's current row in the
                    // service is stopped.
                    do {
                        if (audioService != null && playlist != null) {
                            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                            if (isPlaying) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    } while (false);
                    return true;

                case 18:
                    // Restart seeks the current track to 0 and clears its saved cache progress.
                    // For any other row it only clears the cache progress, which needs the cache
                    // service. Rows are redrawn only when something was done.
                    do {
                        if (audioService != null && playlist != null) {
                            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                            if (isPlaying) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(pos), 0);
                                }
                                handled = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(pos), 0);
                                    handled = true;
                                }
                            }

                            if (handled) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    } while (false);
                    return true;

                case 19:
                    // Delete removes the kept cached copy, directly or through a DELETE intent to
                    // AudioCacheService.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.EvroFen.Femea.de.Curio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EvroFen.Femea.de.Curio.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                            return true;
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }

        return super.onContextItemSelected(item);
    } @Override
    protected void setContentView() {
        setContentView(com.EvroFen.Femea.de.Curio.R.layout.audio_main);
    } @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls and restores dialog, permission and menu state, then obtains the
        // list. If the manager is busy, its broadcast delivers the list later. An expandable list
        // is loaded from the saved file. A fixed list is built from resource arrays at once.
        boolean restoredShowingTrackInfo = false;

        super.onCreate(savedInstanceState);
        // localBroadcastManager must be set here, because onStart uses it to register the
        // receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.EvroFen.Femea.de.Curio.R.string.Audio473312_activity_title);


        // The control bar is inflated from a stub. With NO_ID the inflated view keeps the id from
        // its own layout rather than taking the stub's id.
        ViewStub stub = findViewById(com.EvroFen.Femea.de.Curio.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.EvroFen.Femea.de.Curio.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons may already be cached. All six control buttons send their
        // clicks to onClick.
        if (playButton == null) {
            playButton = findViewById(com.EvroFen.Femea.de.Curio.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(com.EvroFen.Femea.de.Curio.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(com.EvroFen.Femea.de.Curio.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(com.EvroFen.Femea.de.Curio.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(com.EvroFen.Femea.de.Curio.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(com.EvroFen.Femea.de.Curio.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        recyclerView = findViewById(com.EvroFen.Femea.de.Curio.R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(Audio473312.this);
        }

        boolean trackInfoToStart = false;
        // Restores the fields written by onSaveInstanceState. A saved trackInfoItem means a lookup
        // was under way, which sets the zero age limit used below.
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoredShowingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoToStart = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, so it survives rotation before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags restore the refresh menu state until the manager's status is checked
            // below.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a row that is played once both the list and the service are
            // ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistRefreshPending = false;

        // When the manager is idle, the list is requested now. Otherwise a load or expansion is
        // already running and its broadcast delivers the result.
        if (!Audio473312_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.EvroFen.Femea.de.Curio.R.array.Audio473312_track_types, com.EvroFen.Femea.de.Curio.R.array.Audio473312_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMS = 0;
                // The age limit passed to the manager is 0 when track info was showing or being
                // fetched, and one day otherwise.
                if (restoredShowingTrackInfo || trackInfoToStart) {
                    maxAgeMS = 0;
                } else {
                    // one day
                    maxAgeMS = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMS);
            } else {
                // A fixed list is built with the same id string that expandPlaylist uses, and with
                // the stored modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio473312/playlist_903261_781143_473312";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, com.EvroFen.Femea.de.Curio.R.array.Audio473312_track_files, com.EvroFen.Femea.de.Curio.R.array.Audio473312_track_titles, com.EvroFen.Femea.de.Curio.R.array.Audio473312_track_descriptions, com.EvroFen.Femea.de.Curio.R.array.Audio473312_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();

                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // Without saved state, the expandable flag is computed here so the refresh entry
            // appears. After a restore, both values came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.EvroFen.Femea.de.Curio.R.array.Audio473312_track_types, com.EvroFen.Femea.de.Curio.R.array.Audio473312_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows its spinner, or records the request until the
            // menu exists.
            if (Audio473312_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, findViewById(com.EvroFen.Femea.de.Curio.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its colors from the toolbar theme until a swatch arrives
        // in onToolbarSwatchReady.
        applyToolbarColor(-1);
    } @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched. Both
        // are filled in onPrepareDialog, which runs on every showDialog.
        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(com.EvroFen.Femea.de.Curio.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(com.EvroFen.Femea.de.Curio.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3: {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(com.EvroFen.Femea.de.Curio.R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the task and removes the dialog, so
                    // the next request builds a fresh one. With no task running, nothing happens.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return progressDialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    } @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share appears only when enabled, and refresh only when refreshNeeded. A spinner
        // requested before the menu existed starts here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.EvroFen.Femea.de.Curio.R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(com.EvroFen.Femea.de.Curio.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(com.EvroFen.Femea.de.Curio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.EvroFen.Femea.de.Curio.R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(com.EvroFen.Femea.de.Curio.R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.EvroFen.Femea.de.Curio.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    } @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(com.EvroFen.Femea.de.Curio.R.id.contentAdLayout));
    } @Override
    protected void onDestroy() {
        // Stops a running metadata lookup and drops the item and service references before
        // teardown.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    } @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true. The mode entries set it false before acting, so the superclass also
        // sees the shuffle entries, and the repeat entries when there is no list. The method
        // returns false only when such an item is also rejected by the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case com.EvroFen.Femea.de.Curio.R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, com.EvroFen.Femea.de.Curio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case com.EvroFen.Femea.de.Curio.R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case com.EvroFen.Femea.de.Curio.R.id.refresh: {
                    // Refresh saves the scroll row first, then rebuilds the list from resources
                    // through the manager.
                    savePosition();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case com.EvroFen.Femea.de.Curio.R.id.share: {
                    // Share text is the service's now-playing title, plus the URI of a remote
                    // current track, when the service is prepared. Otherwise it is describeItem of
                    // the list's current row, and the app label as last resort. Example: title
                    // "Tune" on a remote stream gives listening_to("Tune"), a space, then the
                    // stream URI.
                    String listeningTo = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(com.EvroFen.Femea.de.Curio.R.string.no_track))) {
                            listeningTo = getString(com.EvroFen.Femea.de.Curio.R.string.listening_to, title);
                        }

                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null && currentTrack.isRemote()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += currentTrack.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningTo = describeItem(playlist.getCurrentItem());
                    }
                    if (listeningTo.length() == 0) {
                        listeningTo = getString(com.EvroFen.Femea.de.Curio.R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                    }
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    startActivity(sendIntent);
                }
                break;


            case com.EvroFen.Femea.de.Curio.R.id.shuffle_mode_on:

                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.EvroFen.Femea.de.Curio.R.id.shuffle_mode_off:

                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case com.EvroFen.Femea.de.Curio.R.id.repeat_mode_off:

                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case com.EvroFen.Femea.de.Curio.R.id.repeat_mode_single:

                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case com.EvroFen.Femea.de.Curio.R.id.repeat_mode_all:

                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;


            default:
                handled = false;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    } @Override
    protected void onPause() {


        // The scroll row, player state and current track are committed each time the screen is
        // left.
        super.onPause();

        savePosition();
        retainingInstance = false;

    } @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 has each section filled or hidden from the trackInfo fields. Dialog 3 starts
        // the lookup for trackInfoItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    // An empty title shows track_has_no_title instead of a blank line.
                    if (title == null || title.length() <= 0) {
                        title = getString(com.EvroFen.Femea.de.Curio.R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                // Each optional section has a heading, a line view and a text view, shown or
                // hidden together.
                View heading = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.artist_line);
                textView = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.album_heading);
                line = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.album_line);
                textView = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.year_heading);
                line = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.year_line);
                textView = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.shoutcast_line);
                textView = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.description_heading);
                line = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.description_line);
                textView = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out; before
                        // that, the offset could exceed the content height and be clamped.
                        final ScrollView scrollView = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.scrollview);
                        if (scrollView != null) {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch a status page unless that URI failed last time. Other items
                // read file tags from an asset or a file.
                if (item.type.isLiveStream()) {
                    // A stream that failed last time skips the fetch and shows its own title and
                    // description with no status section.
                    if (isNewUri(item.uri)) {
                        trackInfoItem = item;

                        MetadataCallback metadataCallback = new MetadataCallback() {
                            @Override
                            public void onMetadataReady(int statusCode, HashMap<String, String> metadata, String html, ShoutcastInfo scInfo) {
                                // remember a stream whose status page could not be read, so it is not fetched again
                                if (scInfo == null || scInfo == ShoutcastInfo.empty()) {
                                    lastBadUri = item.uri;
                                }
                                showTrackInfo(item, scInfo);
                            }
                        };
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(metadataCallback);
                        infoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;

                    // The callback's work is posted to the handler, so field and dialog updates
                    // run on the handler's thread.
                    MetadataCallback metadataCallback = new MetadataCallback() {
                        @Override
                        public void onMetadataReady(int statusCode, final HashMap<String, String> metadata, String html, ShoutcastInfo scInfo) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoItem = null;
                                        infoTask = null;

                                        removeDialog(3);
                                        // With no map, the item's own title is used and artist,
                                        // album and year are empty. A missing key gives null,
                                        // which also hides that section.
                                        String title = metadata != null ? metadata.get("title") : null;
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = metadata != null ? metadata.get("artist") : "";
                                        trackInfoAlbum = metadata != null ? metadata.get("album") : "";
                                        trackInfoYear = metadata != null ? metadata.get("year") : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        TrackInfoTask trackInfoTask = new TrackInfoTask(metadataCallback);
                        infoTask = trackInfoTask;

                        try {
                            String filename = item.uri;
                            // Assets are read from the playlist's audio folder when one is set.
                            // For example, folder "music" and URI "a.mp3" open "music/a.mp3". A
                            // lookup restored while the list still loads takes the manager's list.
                            Playlist folderList = playlist != null ? playlist : Audio473312_PlaylistManager.getCurrentPlaylist();
                            String audioFolder = folderList != null ? folderList.audioFolder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }
                            // openFd throws an IOException for a missing asset and for a
                            // compressed one. The catch then shows the item's own title and
                            // description.
                            trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other local items are read by URI in a FileInfoTask.
                        FileInfoTask fileInfoTask = new FileInfoTask(metadataCallback);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item, for example after the lookup was cleared, the progress dialog
                // is removed on the next pass of the handler's queue.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    } @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries that match the stored modes each time the menu is prepared.
        MenuItem shuffleMenuItem = menu.findItem(com.EvroFen.Femea.de.Curio.R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem item = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.EvroFen.Femea.de.Curio.R.id.shuffle_mode_off
                        : com.EvroFen.Femea.de.Curio.R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(com.EvroFen.Femea.de.Curio.R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                        menuId = com.EvroFen.Femea.de.Curio.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = com.EvroFen.Femea.de.Curio.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = com.EvroFen.Femea.de.Curio.R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = com.EvroFen.Femea.de.Curio.R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound codes that setSoundWithPermission used as request codes. A
        // granted result serves the parked row with the matching RingtoneManager type. The parked
        // fields are cleared for every code, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Menu group 3 (alarm) is passed on as sound type TYPE_ALARM (4), the only
                    // alarm value getSoundTypeLabel accepts; passing 3 would make it throw
                    // IllegalArgumentException.
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    } @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists re-sync on return. EXPANDED status starts another expansion, and
        // SAVED reloads the file with a one-day age limit.
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio473312_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    } @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } @Override
    protected void onResume() {
        super.onResume();
    } @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    } @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves every field onCreate restores. trackInfoItem is stored only while a lookup runs,
        // and the dialog scroll offset only while dialog 2 shows.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // A sound request waiting on a permission screen resumes in the recreated screen.
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.EvroFen.Femea.de.Curio.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);


    } @Override
    protected void onStart() {
        // Binds the playback and cache services unless already bound or binding, registers the
        // three receivers when absent, and paints the controls.
        super.onStart();


        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a repeated onStart before the
            // connection does not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.EvroFen.Femea.de.Curio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EvroFen.Femea.de.Curio.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no in-flight flag, so cacheBound alone guards it.
        if (!cacheBound) {
            bindService(new Intent("com.EvroFen.Femea.de.Curio.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only while null. onStop unregisters and nulls them, so each
        // start and stop pair registers them once.
        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvroFen.Femea.de.Curio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EvroFen.Femea.de.Curio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before any connection the controls show the idle state. The connection callback repaints
        // them once the service arrives.
        updateServiceUi();
    } @Override
    protected void onStop() {
        // Reverses onStart: saves an expandable list unless the manager is busy, cancels the cache
        // sync, unbinds both services and unregisters the receivers.
        super.onStop();

        if (playlistExpandable && !Audio473312_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {

            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;


        }
        // cacheBound is cleared even when nothing was bound, so the next onStart binds again.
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
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();

    } @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {

        // A swatch color other than -1 recolors the control bar background. The title text color
        // always goes to applyToolbarColor, where -1 again means the theme's color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = findViewById(com.EvroFen.Femea.de.Curio.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

        }

        applyToolbarColor(titleTextColor);

    } @Override
    protected void onUserLeaveHint() {
    } @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    } @Override

    protected boolean isDetailActivity() {
        return false;
    } @Override

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    } @Override

    protected boolean isToolbarEnabled() {
        return true;
    } private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    } private String getSoundTypeLabel(int soundType) {
        // Maps a RingtoneManager type to its label. Any value other than TYPE_RINGTONE,
        // TYPE_NOTIFICATION or TYPE_ALARM throws IllegalArgumentException.
        String result = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(com.EvroFen.Femea.de.Curio.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(com.EvroFen.Femea.de.Curio.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(com.EvroFen.Femea.de.Curio.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return result;
    } private SharedPreferences getPrefs() {
        // One preferences file holds both modes. getPreferences, used for the scroll row, is
        // instead private to this activity class.
        return getSharedPreferences("com.EvroFen.Femea.de.Curio.AudioActivity", Context.MODE_PRIVATE);
    } private Playlist.RepeatMode getRepeatMode() {
        // The stored name defaults to OFF, so mode stays null only when getPrefs gives null. In
        // that case the list's mode, then the service's, then OFF is used. A stored name that is
        // not a constant makes valueOf throw.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    } private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as getRepeatMode under key PLAYLIST_MODE, with SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    } private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the result is true.
        // From API 23 on, Settings.System.canWrite decides.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }

        return canWrite;
    } private boolean isPhoneAvailable() {
        // False only when a TelephonyManager exists and reports no phone type, such as on a device
        // without a phone radio.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } private void applyToolbarColor(int titleTextColor) {

        // -1 means no color was supplied, so it is taken from the toolbar theme
        if (titleTextColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, com.EvroFen.Femea.de.Curio.R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeId));
            }
        } else {
            themeColor = titleTextColor;
        }

        // Shuffle and repeat get a disabled shade of the text color when the toolbar theme
        // resolves; otherwise they match it.
        indicatorColor = themeColor;
        int themeId = ThemeUtils.resolveResourceId(this, com.EvroFen.Femea.de.Curio.R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getDisabledColor(ThemeUtils.loadTheme(this, themeId), themeColor);
        }


        // Play, pause, previous, next and the time labels use themeColor. The two indicators use
        // indicatorColor until their update methods pick a color for each mode.
        ImageView imageView = findViewById(com.EvroFen.Femea.de.Curio.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(com.EvroFen.Femea.de.Curio.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(com.EvroFen.Femea.de.Curio.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = findViewById(com.EvroFen.Femea.de.Curio.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = findViewById(com.EvroFen.Femea.de.Curio.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(com.EvroFen.Femea.de.Curio.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(com.EvroFen.Femea.de.Curio.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(com.EvroFen.Femea.de.Curio.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(com.EvroFen.Femea.de.Curio.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

    } private void expandPlaylist() {
        // Registers a list built with only id and modes as the manager's current list. The manager
        // is then asked to rebuild from the four resource arrays and save to the JSON file. The
        // result returns as an EXPANDED broadcast.
        Intent intent = new Intent("com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio473312_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audio473312/playlist_903261_781143_473312";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio473312_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILES_RES_ID", com.EvroFen.Femea.de.Curio.R.array.Audio473312_track_files);
        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.TITLES_RES_ID", com.EvroFen.Femea.de.Curio.R.array.Audio473312_track_titles);
        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.EvroFen.Femea.de.Curio.R.array.Audio473312_track_descriptions);
        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.EvroFen.Femea.de.Curio.R.array.Audio473312_track_types);
        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", "Audio473312_playlist.json");
        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();

    } private void playTrack(int position) {
        // Makes the row current. If the adapter has an item there and the service is set, this
        // list goes to the service with autoplay off, and PLAY is sent with the row index. If the
        // service is not bound yet, the same intent is used to bind.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.EvroFen.Femea.de.Curio.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes updateServiceUi rewrite the title from the service, since
            // it refreshes the title whenever no view is cached.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateServiceUi();
            }
        }

    } private void refreshList() {
        // Creates the adapter on the first call and swaps its list afterwards, restores the saved
        // scroll row, then starts a requested track once the service is set. autoPlayTrack comes
        // first; otherwise track 0 plays when a refresh is pending. Both requests are one-shot.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, click listener and context menu listener of the
            // adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.EvroFen.Femea.de.Curio.R.layout.audio_list_row_audio473312));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // listIndex is the row savePosition stored, or 0 when none was saved.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // serviceHasThisPlaylist is true when the service already holds this list.
                // A paused service on this list is left alone. A stopped service, or one paused on
                // another list, starts the requested track.
                boolean serviceHasThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playlistRefreshPending = false;
            } else if (playlistRefreshPending) {
                boolean serviceHasThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending refresh follows the same rule and starts the first row.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
                    playTrack(0);
                }
                playlistRefreshPending = false;
            }
        }

    } private void loadPlaylist(long maxAgeMS) {
        // Asks the manager to read the saved JSON. LOADED or NOT_LOADED comes back by broadcast,
        // and NOT_LOADED falls back to expansion.
        Intent intent = new Intent("com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.action.LOAD", null, this, Audio473312_PlaylistManager.class);
        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", "Audio473312_playlist.json");
        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    } private void requestSettingsPermission(int requestCode, int trackIndex) {

        // Parks the request, then explains and offers this package's write-settings screen with
        // request code 50, which onActivityResult resumes from. Cancel, back or any other button
        // drops the parked request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(com.EvroFen.Femea.de.Curio.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.EvroFen.Femea.de.Curio"));
                                    startActivityForResult(intent, 50);
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;

                                }
                                break;

                            default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;

                                }
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                    }
                }
        );
    } private String describeItem(AudioItem audioItem) {
        // For example, title "Song", album "Live" and artist "Band" give "Song (Live, Band)", and
        // a web link then adds a space and its URI. With no title, only the URI is used. A
        // non-empty result is wrapped in the listening_to string; with neither, it stays empty.
        String itemStr = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Details are joined with commas in album, artist, year order. With only a year,
                // "Song" becomes "Song (1999)"; with artist and year, "Song (Band, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    String withDetails = title + " (";
                    if (haveAlbum) {
                        withDetails += album;
                        if (haveArtist) {
                            withDetails += ", " + artist;
                        }
                        if (haveYear) {
                            withDetails += ", " + year;
                        }
                    } else if (haveArtist) {
                        withDetails += artist;
                        if (haveYear) {
                            withDetails += ", " + year;
                        }
                    } else if (haveYear) {
                        withDetails += year;
                    }
                    title = withDetails + ")";
                }

                // Remote items append their URI after a space. Local items give only the title
                // text.
                if (audioItem.isRemote()) {
                    itemStr = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    itemStr = title;
                }

            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    itemStr = audioItem.uri;
                }
            }
        }

        if (itemStr.length() > 0) {
            itemStr = getString(com.EvroFen.Femea.de.Curio.R.string.listening_to, itemStr);
        }

        return itemStr;
    } private void savePosition() {
        // Stores the first fully visible row (0 when none is fully visible), plus the list's
        // player state and current index. commit writes them synchronously.
        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    } private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on tints the icon with themeColor. Any other mode resets the icon and keeps the
        // dim indicatorColor.
        ImageButton imageButton = findViewById(com.EvroFen.Femea.de.Curio.R.id.indicator_shuffle);
        if (imageButton != null) {
            int filterColor = indicatorColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(com.EvroFen.Femea.de.Curio.R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    filterColor = themeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(com.EvroFen.Femea.de.Curio.R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            imageButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    } private void updateServiceUi() {
        // When no service is set or it holds another list, the controls reset to an idle 0:00
        // state with the no_track title. Otherwise duration, position, title and buttons come from
        // the service, and a one-second poll is posted while it plays. Nothing is painted if the
        // seek bar is missing.
        seekBar = findViewById(com.EvroFen.Femea.de.Curio.R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(com.EvroFen.Femea.de.Curio.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached or the current
                    // text is no_track, so an error message stays until then.
                    if (titleView == null || statusText == null || statusText.equals(getString(com.EvroFen.Femea.de.Curio.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    // -1 from the service means no position and shows as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself every second for as long as the service
                        // plays.
                        final int TRACK_POS_DELAY_MS = 1000;
                        seekBar.postDelayed(progressRunnable, TRACK_POS_DELAY_MS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call installs a new listener. Only user drags seek, and only when the
                // service holds this list; the time label follows the drag either way.
                SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekbarListener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    } private boolean isPlayingThisPlaylist() {
        // Checks only that the service holds this same list; paused or stopped playback also
        // counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    } private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is shown. Pause shows only when playing and the service
        // holds this list.
        isPlaying = (isPlaying && isPlayingThisPlaylist());
        int visibility;
        if (playButton == null) {
            playButton = findViewById(com.EvroFen.Femea.de.Curio.R.id.play);
        }
        if (playButton != null) {
            visibility = isPlaying ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(com.EvroFen.Femea.de.Curio.R.id.pause);
        }
        if (pauseButton != null) {
            visibility = isPlaying ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }

    } private void stopBlinking() {
        // Forces the time label visible, because the blink may have stopped in its hidden phase.
        // This needs the label already cached by setCurrentTime.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    } private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Off shows the plain icon dimmed. One track shows the repeat-one icon in themeColor. All
        // tracks shows the plain icon in themeColor.
        ImageView imageView = findViewById(com.EvroFen.Femea.de.Curio.R.id.indicator_repeat);
        if (imageView != null) {
            int filterColor = indicatorColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(com.EvroFen.Femea.de.Curio.R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(com.EvroFen.Femea.de.Curio.R.drawable.ic_repeat_one_black_24dp));
                    filterColor = themeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(com.EvroFen.Femea.de.Curio.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, com.EvroFen.Femea.de.Curio.R.attr.colorPrimary));
                    filterColor = themeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.EvroFen.Femea.de.Curio.R.drawable.ic_repeat_black_24dp));
                    break;
            }
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    } private boolean isNewUri(String uri) {
        // True for any non-null URI other than lastBadUri; a null URI never counts as new.
        boolean result = false;
        if (uri != null && !uri.equals(lastBadUri)) {
            result = true;
        }
        return result;

    } private void savePlaylist() {
        // The manager saves its static current list, so that list is set before the SAVE intent
        // starts.
        Intent intent = new Intent("com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.action.SAVE", null, this, Audio473312_PlaylistManager.class);
        intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", "Audio473312_playlist.json");
        Audio473312_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    } private void syncServicePlaylist(Playlist newPlaylist) {
        // carry the service's current track and state over to a freshly loaded copy of the same playlist
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service's list differs in content from the shown one but has the same
                // identity, its current index is kept if it still points at the service's current
                // item. Otherwise the item is found in the new list by equality, then by URI.
                // Example: index -1 with the current item at row 5 of the new list gives 5. An
                // invalid result leaves the new list's index unchanged.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A list of another identity is left alone entirely: the service keeps its
                        // own list and state.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied whenever the service's list matches this one by identity
                // or content.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a list also receives the new list here.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    } private void setCurrentTime(String currentTime) {
        // The label is cached on first use; stopBlinking and the blink runnable depend on that
        // cache.
        if (currentTimeView == null) {
            currentTimeView = findViewById(com.EvroFen.Femea.de.Curio.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    } private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(com.EvroFen.Femea.de.Curio.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    } private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so later checks and saved state
        // see the last text.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(com.EvroFen.Femea.de.Curio.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    } void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
        // Clears the pending lookup, then on the handler's thread replaces progress dialog 3 with
        // dialog 2. Status info, when present, adds its song title after a blank line and fills
        // the status section with online state, listener counts and bitrate. Without it, only the
        // item title and description show.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    if (scInfo == null || scInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (scInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + scInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status counts as online.
                        shoutcastText = getString(scInfo.status != 0 ? com.EvroFen.Femea.de.Curio.R.string.metadata_status_online : com.EvroFen.Femea.de.Curio.R.string.metadata_status_offline) + nl + getString(com.EvroFen.Femea.de.Curio.R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners) + nl + getString(com.EvroFen.Femea.de.Curio.R.string.metadata_peak_listeners, scInfo.peakListeners) + nl + getString(com.EvroFen.Femea.de.Curio.R.string.metadata_max_listeners, scInfo.maxListeners) + nl + getString(com.EvroFen.Femea.de.Curio.R.string.metadata_bitrate, scInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewUri(item.uri);

                }
            });
        }

    } private void startRefreshAnimation() {
        // Sets the spinner action view now. When the menu entry does not exist yet, it records
        // progressWhenReady for onCreateOptionsMenu instead.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, com.EvroFen.Femea.de.Curio.R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }

    } private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and the local list, updates the icon, and stores the
        // mode for getRepeatMode. A toast appears only for a non-empty message; menu callers pass
        // null.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    } private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Sets the mode on the local list and the service's list. Turning shuffle on shuffles each
        // distinct instance once, so a list shared with the service is not shuffled twice. Turning
        // it off reorders nothing here.
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }


        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener that switches on the button. Back or a touch outside
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    } private void setSoundFromItem(int position, int soundType) {
        // Requires mounted external storage. Live streams, and ringtones on a device without a
        // phone, are refused with a toast. Otherwise the item, audio folder and sound type go to
        // SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist currentPlaylist = playlist;
            AudioItem item = null;

            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // soundType must be one that getSoundTypeLabel accepts, or building this
                        // message throws.
                        Toast.makeText(Audio473312.this, getString(com.EvroFen.Femea.de.Curio.R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio473312.this, com.EvroFen.Femea.de.Curio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(Audio473312.this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.EvroFen.Femea.de.Curio.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.EvroFen.Femea.de.Curio.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
                    ringtoneIntent.putExtra("com.EvroFen.Femea.de.Curio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);

                } else {
                    Toast.makeText(Audio473312.this, com.EvroFen.Femea.de.Curio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio473312.this, com.EvroFen.Femea.de.Curio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio473312.this, getString(com.EvroFen.Femea.de.Curio.R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }

    } private void setSoundWithPermission(int requestCode, int position) {
        // Parks the request, then asks for storage permission if it is missing, first with an
        // explanation when the system suggests one. The answer arrives in
        // onRequestPermissionsResult under the same code, 1 to 3. With permission already held,
        // the code maps to a RingtoneManager type; for example, 3 gives TYPE_ALARM. The parked
        // request is then cleared.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(com.EvroFen.Femea.de.Curio.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                            ActivityCompat.requestPermissions(Audio473312.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestCode
                                            );

                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;

                                        }
                                        break;
                                    default: {
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;

                                        }
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale, the system request is made directly, with the sound code as
                // its request code.
                ActivityCompat.requestPermissions(Audio473312.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    } private void showToast(String message) {
        // A null or empty message shows nothing.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    } private void stopRefreshAnimation() {
        // Removes the spinner and any deferred spinner request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    } private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            updateServiceUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            do {
                if (playlist == null || audioService == null) {
                    break;
                }

                boolean autoPlay = false;
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Adopting the service's instance means local cursor moves and shuffles
                        // act on the same object the service plays.
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        // autoPlay is always false here, so autoplay is turned off in both
                        // branches.
                        audioService.setAutoPlay(autoPlay);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(autoPlay);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                    break;
                } else {
                    if (playlistRefreshPending) {
                        playTrack(0);
                        playlistRefreshPending = false;
                    }
                }
            } while (false);

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    }; private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, switches the cache service to audio_cache.dat and merges this screen's cache
        // file into it, then starts CacheSyncTask to reconcile the rows with disk and playback.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio473312_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio473312.this;
            cacheSyncTask.execute();


        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * While paused, each tick flips the time label between visible and invisible. stopBlinking
     * halts the timer and makes the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service while it plays and moves the seek bar and time label to the position. The
     * runnable reposts itself only while isPlaying stays true, and a -1 position shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    }; private boolean ringtoneMenuEnabled = true;
    /**
     * These flags, with ringtoneMenuEnabled, decide which entries exist. Share is off, so context
     * group 4 and the share option are never offered.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareOptionEnabled = false;

/**
 * Walks the shown list on a worker thread and brings each registered cache entry in line with the
 * files on disk and the service's playback. Kept entries lose persistence when their file is gone,
 * and finished downloads become kept or reset to NONE. When the playback service is set, queued
 * downloads are requeued if background downloads are allowed and play states are corrected around
 * the current track. It reads the activity's fields directly, so activity must be set before
 * execute.
 */
final class CacheSyncTask extends AsyncTask

{
    /**
     * Set by cacheConnection right after construction; doInBackground uses it without a null
     * check.
     */
    Audio473312 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object... params) {
        boolean modified = false;
        // Without both a list and the cache service there is nothing to reconcile, and the result
        // is false.
        if (activity.playlist != null && activity.cacheService != null) {
            boolean cacheAvailable = CachePrefs.isAvailable();
            boolean downloadAllowed = CachePrefs.isBackgroundDownloadEnabled();
            // With the playback service set, play states are reconciled too; the later branch only
            // checks files.
            if (activity.audioService != null) {
                boolean isThisPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = null;
                if (isThisPlaylistActive) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                modified = false;
                final int count = activity.playlist.size();
                // isCancelled is checked before each item, so the cancel in onStop ends the loop
                // early.
                for (int i = 0; (i < count) && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String fromUri = item.uri;
                        boolean audioServiceCurrentTrack = item.matches(currentItem);

                        if (activity.cacheService.isRegistered(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.persistent) {

                                boolean fileExists = false;
                                // When the cache is not available every file counts as missing, so
                                // kept entries lose their persistence.
                                if (cacheAvailable) {
                                    fileExists = false;
                                    if (activity.cacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            String pathname = activity.cacheService.getCachePath(fromUri);
                                            File file = new File(pathname);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.cacheService.setPersistent(fromUri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheAvailable) {
                                    fileExists = false;
                                    if (activity.cacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            String pathname = activity.cacheService.getCachePath(fromUri);
                                            File file = new File(pathname);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                if (fileExists) {
                                    activity.cacheService.setPersistent(fromUri, true);
                                } else {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) {
                                // A row still marked playing or streaming that is not the
                                // service's current track on this list is set to STOPPED.
                                if (!isThisPlaylistActive || !audioServiceCurrentTrack) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // The current track gets STREAMING or PLAYING while playing and PAUSED
                        // when paused. A stopped service leaves whatever was set above.
                        if (isThisPlaylistActive && audioServiceCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                // Without the playback service only the file checks run, and play states are left
                // unchanged.
                modified = false;
                final int count = activity.playlist.size();
                for (int i = 0; (i < count) && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String fromUri = item.uri;
                        if (activity.cacheService.isRegistered(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.persistent) {

                                boolean fileExists = false;
                                if (cacheAvailable) {
                                    fileExists = false;
                                    if (activity.cacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            String pathname = activity.cacheService.getCachePath(fromUri);
                                            File file = new File(pathname);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.cacheService.setPersistent(fromUri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheAvailable) {
                                    fileExists = false;
                                    if (activity.cacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            String pathname = activity.cacheService.getCachePath(fromUri);
                                            File file = new File(pathname);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                if (fileExists) {
                                    activity.cacheService.setPersistent(fromUri, true);
                                } else {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
        } else if (activity.playlist != null) {
            AudioCacheService service = activity.cacheService;
        }
        // The Boolean result is handed to onPostExecute on the UI thread.
        return new Boolean(modified);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Rows are redrawn only when something changed and the task was not cancelled.
        Boolean modified = (Boolean)result;
        if (!isCancelled() && modified && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
}
