/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a filename, playlist id or status.
 * Progress is kept as a PlaylistStatus, both in a volatile field and in private shared
 * preferences, so the static getStatus helpers can read it through any ContextWrapper. The last
 * loaded or expanded playlist sits in a static field that expand and save start from. Cancel
 * intents are handled in onStartCommand on the main thread, before queuing.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.EvroFen.Femea.de.Curio.Playlist.PlaylistBuilder;
import com.EvroFen.Femea.de.Curio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Service that loads, expands and saves playlists on a worker thread and reports the results as local broadcasts. */

public class Audio473312_PlaylistManager  extends IntentService {

	/** Prefs key under which the current status is stored. */
	private static final String STATUS = "STATUS";
	/**
	 * In-memory copy of the status; broadcastError and onDestroy read it, and setStatus keeps it
	 * in step with the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Broadcast intent signifying a Playlist was successfully loaded (only fired after loading finishes). */
	public static final String PLAYLIST_LOADED = "com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast intent signifying a Playlist was not loaded (only fired after loading finishes). */
	public static final String PLAYLIST_NOT_LOADED = "com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast intent signifying a Playlist was successfully saved. */
	public static final String PLAYLIST_SAVED = "com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast intent signifying a Playlist was successfully expanded. */
	public static final String PLAYLIST_EXPANDED = "com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast intent signifying an error or a cancellation. */
	public static final String ERROR = "com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.broadcast.ERROR";
	/**
	 * Value is a PlaylistStatus constant name, readable back with PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.PLAYLIST_ID";
	// Extras used to construct a new Playlist object during playlist expansion:
	public static final String EXTRA_FILES_RES_ID = "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Like the files extra, each of these carries the resource id of a string array; a missing one
	 * reads as 0.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Extras used to control loading/expanding/saving:
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Asks the expand action to save the result to the intent's filename afterwards.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvroFen.Femea.de.Curio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared prefix of the actions and, minus its trailing dot, the name of the preferences file
	 * holding the status.
	 */
	private static final String BASE_INTENT = "com.EvroFen.Femea.de.Curio.Audio473312.PlaylistManager.";
	private static final String ACTION_LOAD = BASE_INTENT+"action.LOAD";
	private static final String ACTION_EXPAND = BASE_INTENT+"action.EXPAND";
	private static final String ACTION_SAVE = BASE_INTENT+"action.SAVE";
	private static final String ACTION_CANCEL = BASE_INTENT+"action.CANCEL";

	/**
	 * Set on the main thread by a cancel intent and read by the worker; nothing here resets it
	 * within this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Created in onCreate, which runs before any intent is handled, so every send on the worker
	 * finds it set.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/** The last loaded or expanded playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Returned with its trailing dot; callers that need the preferences name strip the last
	 * character.
	 */
	public static String getPrefsPrefix() { return BASE_INTENT; }


	public Audio473312_PlaylistManager() {
		super("Audio473312_PlaylistManager");
	}

	/**
	 * Builds a load request for the given file; a max age of 0 turns off the staleness check, so a
	 * file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio473312_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Attempts to load a given file; returns null if the file is older than maxAge (when maxAge > 0). */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Age is measured from this start time. With maxAge one day (86,400,000 ms), a
				// file stamped 90,000,000 ms earlier is STALE, as is one stamped after the start
				// (negative age).
				long loadStartTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or aborted load returns null with status left at LOADING;
				// onHandleIntent then chooses between a cancel error and PLAYLIST_NOT_LOADED.
				if (playlistLoader.isCancelled() || playlistLoader.isAborted()) {
					// Return null if loading was cancelled or aborted:
					return playlist;
				}
				if (maxAge > 0L) {
					long age = loadStartTime - playlistLoader.timestamp;
					if ((age < 0L) || (age > maxAge)) {
						setStatus(PlaylistStatus.STALE);					
						return null;
					}
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);					
				
				// The audio service learns of the playlist before onHandleIntent publishes it as
				// current.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught ahead of its superclass IOException to be
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);					
			
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);					
			}
		}
		return playlist;
	}
	
	// Status and current-playlist queries for the screens:
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file that setStatus writes; with no stored status the result stays
		// UNKNOWN, and a stored name that isn't a constant makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences sharedPrefs =
				contextWrapper.getSharedPreferences(getPrefsPrefix().substring(0, getPrefsPrefix().length() - 1), Context.MODE_PRIVATE);
		if ( (sharedPrefs!= null) && sharedPrefs.contains(STATUS) ) {
			String enumName = sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(enumName);
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)  ||  (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)  ||  (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers outside
	 * the service.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/** Saves the playlist to the given file; a null playlist or a null/empty filename is reported as a save error. */
	private void savePlaylist(Playlist playlist, String filename) {
		// Checked before any status change, so a bad request skips SAVING and goes straight to
		// ERROR_SAVING with an ERROR broadcast.
		boolean failed = ( (playlist == null) || (filename == null) || "".equals(filename) );
		if (!failed) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);

					// Status is stored before the broadcast so a receiver that calls getStatus
					// already sees SAVED.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit blocks until written, so the stored status is in place before the caller's next
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs =
				getSharedPreferences(getPrefsPrefix().substring(0, getPrefsPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the status first; a null filename or id is
	 * left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(intent);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() { 
		// Cancel the loader/expander if it is still running:
		if ( (status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isRunning() || playlistLoader.isPending()) ) {
			// Reached only when not SAVING, so a save in progress is never marked cancelled.
			playlistLoader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
		}
		if ( (playlistExpander != null) && (playlistExpander.isRunning()  ||  playlistExpander.isPending()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/** This runs on the worker thread. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age defaults to one day; createLoadIntent always sends 0, which
				// disables the check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// An empty or absent filename fails at once with ERROR_LOADING.
				if ( (filename == null) || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// If loading or expanding was cancelled, report that instead of a result:
					if ( cancelled
							|| ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Published before the broadcast so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the current playlist; without one it fails with
				// ERROR_EXPANDING and no id.
				Playlist oldPlaylist = currentPlaylist;
				Playlist playlist = null;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;

					// Each id must name a string array; a missing extra gives 0, for which
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename with the flag set still yields true here, and savePlaylist
					// then reports ERROR_SAVING.
					boolean doSaveAfterExpanding = ( !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so onStartCommand or onDestroy can cancel it
							// mid-build.
							playlistExpander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.creationDate = oldPlaylist.creationDate;
								playlistExpander.fileName = oldPlaylist.fileName;
								playlistExpander.description = oldPlaylist.description;

								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Check for and return if the thread was cancelled during expanding:
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before currentPlaylist
						// switches.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the expanded list.
							currentPlaylist = playlist;
	
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs in this same worker call after PLAYLIST_EXPANDED, moving
						// status on to SAVING, then SAVED or ERROR_SAVING.
						if (doSaveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only if its inputs pass; a null current playlist
				// or empty filename ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				// force save of the current playlist to the supplied filename:
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

			}//if
		}// if (intent != null) 
	}// onHandleIntent


	/** Used to cancel both loading and expanding. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start arrives, so a cancel reaches a job still running
		// on the worker.
		if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// stopSelf asks the service to stop; the intent is still passed to super, and
			// onHandleIntent has no branch for the cancel action.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
