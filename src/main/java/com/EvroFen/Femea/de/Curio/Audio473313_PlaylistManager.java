/*
 * Runs an IntentService that loads a playlist from a file, expands the current playlist with
 * tracks from string-array resources, and saves it, handling one intent at a time on its worker
 * thread. Results go out as local broadcasts and, for loads and expansions, to AudioService. The
 * current playlist sits in a static field that LOAD and EXPAND replace and that EXPAND and SAVE
 * read. Each status change is written to SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. CANCEL is caught in onStartCommand on the main
 * thread, and the worker checks the flags it sets once each step ends.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio473313_PlaylistManager
  extends IntentService
{
  /**
   * The broadcast actions below all begin with this prefix; the extra keys use a different one.
   */
  private static final String BROADCAST_ACTION_PREFIX;
  /**
   * Static, so it outlives a single service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread; once true it stays true for this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Kept in fields so onStartCommand and onDestroy can cancel a build or load that the worker
   * thread is still running.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the status; setStatus also persists it and broadcastError reads it for the
   * STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  static
  {
    BROADCAST_ACTION_PREFIX = "com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.";
  }
  
  public Audio473313_PlaylistManager()
  {
    super(Audio473313_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * With a max age of 0, loadPlaylist accepts a saved playlist of any age, unlike the one-day
   * default onHandleIntent uses when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.action.LOAD", null, context, Audio473313_PlaylistManager.class);
    intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the playlist is stale, missing, unreadable, or the loader was cancelled or
   * aborted, and sets the matching status in each failure case except cancel and abort.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Read before load runs, so the age is measured from the start of the load.
        long ageMillis = System.currentTimeMillis();
        this.loader.load(this, fileName);
        // A cancelled or aborted load returns null and leaves the status at LOADING for
        // onHandleIntent to resolve.
        if ((!this.loader.isCancelled()) && (!this.loader.isAborted()))
        {
          // ageMillis becomes the playlist's age. For example, with a maximum age of 86400000 (one day), a
          // playlist saved 90000000 ms ago is STALE. A negative age means the save time is later
          // than now, and that is also treated as STALE.
          ageMillis -= this.loader.timestamp;
          // a maximum age of zero or less accepts a saved playlist of any age
          if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService learns of the playlist before onHandleIntent sends the PLAYLIST_LOADED
          // broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // Caught before IOException because FileNotFoundException is a subclass of it; swapped,
        // this case would report ERROR_LOADING.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status so callers outside the service see it; UNKNOWN when none was ever
   * stored.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return BROADCAST_ACTION_PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty name skips the save and ends with ERROR_SAVING and an ERROR
   * broadcast, as does an IOException from save.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(broadcast);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit writes synchronously, so the status is stored before any broadcast sent after this
   * call, and a receiver calling getStatus sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the status set just before the call, so each caller updates the status first.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      broadcast.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.localBroadcastManager.sendBroadcast(broadcast);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    // EXPANDING also counts as loading and as saving in the two checks below, since an expansion
    // can end in a save.
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    // Broadcasts are sent through this instance, so it must exist before onHandleIntent or
    // savePlaylist runs.
    this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // a save in progress is left to finish
    if (this.status != PlaylistStatus.SAVING)
    {
      // Only a loader still running or pending is marked; the expander below is cancelled whatever
      // the status is.
      if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
        this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent intent)
  {
    // The service may get a null intent when the system restarts it, and that intent is skipped.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.action.LOAD".equals(action))
    {
      // Set before the name is checked, so isLoading turns true as soon as the intent is handled.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME");
      // defaults to one day
      long maxAge = intent.getLongExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // Any one of the three cancel flags turns the result into CANCELLED_LOADING, even if a
        // playlist was read.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", fileName);
              broadcast.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.localBroadcastManager.sendBroadcast(broadcast);
            }
            return;
          }
          // Reached when the load ends without a playlist and without a cancel; the STATUS extra
          // tells why, for example STALE or NOT_FOUND.
          Intent broadcast = new Intent();
          broadcast.setAction("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", fileName);
          this.localBroadcastManager.sendBroadcast(broadcast);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // A missing or empty file name ends here without touching the loader.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion needs a playlist already loaded or set; without one it fails at once with no ids
      // in the broadcast.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      boolean saveAfterExpanding = false;
      // All four array ids must be supplied, because 0 is not a valid resource id and
      // getStringArray would throw Resources.NotFoundException.
      int filesResId = intent.getIntExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME");
      // A save follows only when the flag is set and the name is not empty.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The new builder keeps the source id and title, and the lines below copy the other
          // fields, so the expanded playlist replaces the source under the same id.
          this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder builder = this.expander;
            builder.description = sourcePlaylist.description;
            builder.coverUrl = sourcePlaylist.coverUrl;
            builder.author = sourcePlaylist.author;
            builder.category = sourcePlaylist.category;
            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // A cancel during the build wins over its result: a playlist built after the cancel is
      // discarded as CANCELLED_EXPANDING.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        // Order here: status EXPANDED, AudioService notified, current playlist replaced and
        // broadcast, then the optional save, which moves the status on to SAVING and then SAVED or
        // ERROR_SAVING.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          broadcast.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.localBroadcastManager.sendBroadcast(broadcast);
        }
        if (saveAfterExpanding)
        {
          savePlaylist(expandedPlaylist, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever currentPlaylist holds; when none is set, savePlaylist ends with
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.action.CANCEL".equals(action);
  }
  
  /**
   * CANCEL is handled here because onHandleIntent would only see it after the current intent
   * finishes; the flags take effect at once, while the intent still goes to super and is queued.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stops the service, so onDestroy runs and marks any load or build still running as
      // cancelled.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
