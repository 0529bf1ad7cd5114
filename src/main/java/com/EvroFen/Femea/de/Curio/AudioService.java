/*
 * Plays one playlist at a time through a single MediaPlayer on the main thread. Start commands
 * carry the actions, and bound screens reach the service through LocalBinder to set the playlist
 * and query or seek. startTrack always releases the old player and prepares a new one
 * asynchronously. onPrepared starts playback only if the state is still Preparing, so a pause
 * during preparation is honoured. The playlist managers' static hooks post onto the main-looper
 * handler, so all fields change on one thread. Every change of state, text or track is sent as a
 * local broadcast.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with MediaPlayer: assets from the playlist's audio folder,
 * remote files and live streams by URL. Screens bind to it (LocalBinder), hand it their playlist
 * and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents. It reports state, position, title,
 * track changes and errors as local broadcasts, and at the end of a track moves on by the
 * playlist's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.EvroFen.Femea.de.Curio.audio.action.";
    private static final String EXTRA = "com.EvroFen.Femea.de.Curio.extra.";
    private static final String BROADCAST = "com.EvroFen.Femea.de.Curio.broadcast.";
    private static final long POSITION_INTERVAL_MS = 1000;

    /** The live service, for the playlist managers' hooks, which run on their worker threads. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in ms; used once. */
    public int startPosition;
    /** Set while a download-then-play waits for its playlist to be loaded. */
    private boolean autoPlay;
    /**
     * Together with autoPlay, this and pendingIndex describe a PLAY for a playlist the service
     * does not yet hold. onPlaylistLoaded consumes them.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * A main-looper handler, so the worker-thread hooks and the position loop touch fields on the
     * main thread only.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /** Sends the position every POSITION_INTERVAL_MS while playing. */
    private final Runnable positionRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once the state leaves Playing. start() removes any pending
            // run before posting, so two loops never overlap.
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The field is cleared only while it still points at this instance.
        if (instance == this) {
            instance = null;
        }
        release();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Any intent binds, START as well as PLAY. */
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new binder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents may be null, and a null action matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // A manual skip that the playlist refuses, for example at the end with repeat off,
            // leaves playback as it is.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // Once killed, the service is not recreated to replay old commands.
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getNextAction() { return ACTION + "NEXT"; }
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }

    /** Called on a playlist manager's worker thread after it read a playlist from its file. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A download-then-play for this playlist id plays its track now.
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.autoPlay = false;
                        service.setPlaylist(loaded);
                        // pendingIndex -1 falls back to the current or first track in playTrack.
                        service.playTrack(service.pendingIndex);
                    }
                }
            });
        }
    }

    /** Called on a playlist manager's worker thread with the list an expansion built. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The expanded list takes the place of the one it replaces, on the track that
                    // is playing, so playback goes on through the added tracks.
                    if (service.playlist != null && service.playlist.isSamePlaylist(expanded)) {
                        // The current index is moved before setPlaylist, so the same-id path below
                        // keeps playback going without a stop.
                        expanded.setCurrentIndex(expanded.indexOf(service.currentItem));
                        service.setPlaylist(expanded);
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A copy of the list it holds (same id) replaces it without a restart; any other list stops playback. */
    public void setPlaylist(Playlist newPlaylist) {
        // For a list with the same id, only the player state is copied over. A different list, or
        // null, while not stopped triggers stop(), which broadcasts Stopped before the switch.
        if (newPlaylist != null && playlist != null && playlist.isSamePlaylist(newPlaylist)) {
            newPlaylist.playerState = state;
        } else if (state != PlaybackState.Stopped) {
            stop();
        }
        playlist = newPlaylist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() { return currentItem; }
    public PlaybackState getState() { return state; }
    public String getNowPlayingText() { return nowPlayingText; }
    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isStopped() { return state == PlaybackState.Stopped; }
    public boolean isPrepared() { return prepared; }

    /** Playing from the network rather than from the app's assets. */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && !currentItem.isAsset();
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        // The guard avoids querying a player that is released or still preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        int duration = prepared && currentItem.type != AudioItem.TrackType.STREAM ? player.getDuration() : -1;
        // Zero or negative durations from MediaPlayer are normalized to -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A PLAY without a playlist id, or with the id of the list already held, plays on the
        // current list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Download-then-play for a list this service does not hold: have its manager load it;
            // onPlaylistLoaded then plays the track.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            autoPlay = true;
            String title = intent.getStringExtra(EXTRA + "TITLE");
            if (title != null) {
                setNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            try {
                if (loadIntent != null) {
                    // If the load request was canceled, autoPlay is cleared and nothing plays. The
                    // now-playing title set above stays.
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
            }
            return;
        }
        playTrack(index);
    }

    /** Plays the track at index (-1: the current one, or the first); a paused current track resumes. */
    private void playTrack(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Example: current index 3 gives 3, and no current index gives 0.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // Asking for the track already loaded does not restart it. Playing stays as it is, Paused
        // resumes, and Preparing continues.
        if (player != null && state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    start();
                } else {
                    // The player is not prepared yet, so returning to Preparing lets onPrepared
                    // start it.
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        startTrack(index);
    }

    /** Prepares the track at index from its start (or startPosition) and plays it when ready. */
    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The previous player is released before currentItem changes, which also stops the
        // position loop.
        release();
        currentItem = item;
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // TRACK_CHANGED is sent before the state becomes Preparing.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". An empty or null
                // folder opens "a.mp3". openFd requires the asset to be stored uncompressed.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // onPrepared or onError follows asynchronously.
            player.prepareAsync();
        } catch (Exception e) {
            // A missing asset or unusable URL stops playback and broadcasts ERROR with the track
            // title.
            fail();
        }
    }

    private void start() {
        player.start();
        setState(PlaybackState.Playing);
        handler.removeCallbacks(positionRunnable);
        handler.post(positionRunnable);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionRunnable);
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared then leaves it paused.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        currentItem = null;
        // Avoids a duplicate STATE_CHANGED when already stopped. currentItem is cleared either
        // way.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void fail() {
        String title = nowPlayingText;
        stop();
        // The message is formatted with the title that was showing when the failure happened.
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
    }

    private void release() {
        handler.removeCallbacks(positionRunnable);
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when no player existed, so position and duration read -1.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek happens before start(), so playback begins at the requested offset.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        // A track paused during preparation stays prepared and paused. A later PLAY resumes it
        // through playTrack.
        if (state == PlaybackState.Preparing) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // END_OF_TRACK lets the playlist apply its repeat and shuffle modes. A refusal ends
        // playback with stop().
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.END_OF_TRACK)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored on the playlist, so a copy handed to setPlaylist keeps the current state.
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is always the STREAM ordinal, whatever kind the track is.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    /** The screens' filters carry CATEGORY_DEFAULT, so the broadcasts do too. */
    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
