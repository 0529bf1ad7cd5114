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
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, so LOAD, EXPAND
 * and SAVE never overlap inside one instance.
 */
public class Audio473313_PlaylistManager
  extends IntentService
{
  private static final String BROADCAST_ACTION_PREFIX;
  private static Playlist currentPlaylist = null;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  /**
   * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
   * Nothing here resets cancelled, so once a CANCEL arrives it stays set for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  static
  {
    BROADCAST_ACTION_PREFIX = "com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.";
  }
  
  public Audio473313_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super(Audio473313_PlaylistManager.class.getSimpleName());
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.action.LOAD", null, paramContext, Audio473313_PlaylistManager.class);
    localIntent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", paramString);
    // Zero turns off the age check in loadPlaylist and overrides the one-day default that
    // onHandleIntent uses when the extra is absent.
    localIntent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the saved playlist is too old, the loader is cancelled or has failed, the
   * file is missing, or reading fails. Only a fresh read reaches AudioService.onPlaylistLoaded.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.loader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.isAborted()))
        {
          // l becomes the playlist's age. For example, with a maximum age of 86400000 (one day), a
          // playlist saved 90000000 ms ago is STALE. A negative age means the save time is later
          // than now, and that is also treated as STALE.
          l -= this.loader.timestamp;
          // a maximum age of zero or less accepts a saved playlist of any age
          if ((paramLong > 0L) && ((l < 0L) || (l > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * The status is read from preferences, so it reflects the last setStatus call from any instance.
   * If the key is absent the result is UNKNOWN. A stored name that no longer matches a
   * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return BROADCAST_ACTION_PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null or empty file name or an IOException ends in ERROR_SAVING and an error intent. Only a
   * completed write reports SAVED.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", paramString);
        this.localBroadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * commit writes synchronously, so a static getStatus call sees the new value as soon as this
   * returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * The intent carries the current status, so every caller sets the status before calling this.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.localBroadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading as well as saving.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // a save in progress is left to finish
    if (this.status != PlaylistStatus.SAVING)
    {
      if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
        this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str = paramIntent.getAction();
    if ("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.action.LOAD".equals(str))
    {
      // Set before the file name is checked so that getStatus reports LOADING for the whole
      // request.
      setStatus(PlaylistStatus.LOADING);
      String fileName = paramIntent.getStringExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME");
      // defaults to one day
      long maxAge = paramIntent.getLongExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist localPlaylist = loadPlaylist(fileName, maxAge);
        // Cancellation overrides the result: a playlist read before a CANCEL arrived is dropped
        // and CANCELLED_LOADING is reported.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // Assigned before the intent is handed on so a receiver calling getCurrentPlaylist
              // gets the new playlist.
              currentPlaylist = localPlaylist;
              localIntent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", fileName);
              localIntent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.localBroadcastManager.sendBroadcast(localIntent);
            }
            return;
          }
          // The status extra tells receivers why nothing loaded, such as NOT_FOUND, STALE or
          // ERROR_LOADING. After a loader failure it is still LOADING.
          Intent localIntent = new Intent();
          localIntent.setAction("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.STATUS", this.status.name());
          localIntent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME", fileName);
          this.localBroadcastManager.sendBroadcast(localIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.action.EXPAND".equals(str))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist = currentPlaylist;
      if (localPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = localPlaylist.id;
      boolean saveAfterExpanding = false;
      // Resource ID 0 is invalid and getStringArray throws Resources.NotFoundException for it, so
      // all four array extras must be supplied.
      int filesResId = paramIntent.getIntExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = paramIntent.getIntExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = paramIntent.getIntExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = paramIntent.getIntExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = paramIntent.getStringExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME");
      // Saving after expansion is requested only when the file name is not empty.
      if ((!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist.id);
        return;
      }
      else if (localPlaylist != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          // The builder receives only the id and name, so the remaining metadata is copied over
          // below.
          this.expander = new Playlist.PlaylistBuilder(localPlaylist.id, localPlaylist.title);
          if (this.expander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(filesResId);
            String[] arrayOfString2 = localResources.getStringArray(titlesResId);
            String[] arrayOfString3 = localResources.getStringArray(descriptionsResId);
            String[] arrayOfString4 = localResources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder localBuilder = this.expander;
            localBuilder.description = localPlaylist.description;
            localBuilder.coverUrl = localPlaylist.coverUrl;
            localBuilder.author = localPlaylist.author;
            localBuilder.category = localPlaylist.category;
            expandedPlaylist = localBuilder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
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
      // A CANCEL that arrives while tracks are being added discards the built playlist.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          localIntent.putExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.localBroadcastManager.sendBroadcast(localIntent);
        }
        // Saving happens only after a successful expansion, and savePlaylist sets SAVED or
        // ERROR_SAVING.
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
    if ("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.action.SAVE".equals(str))
    {
      setStatus(PlaylistStatus.SAVING);
      // A null current playlist or a missing file name gives ERROR_SAVING.
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.action.CANCEL".equals(str);
  }
  
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // A CANCEL is handled here, on the main thread, because in onHandleIntent it would only be
    // queued behind the running work. The intent is still passed to super, and onHandleIntent then
    // ignores it.
    if ((paramIntent != null) && ("com.EvroFen.Femea.de.Curio.Audio473313.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
