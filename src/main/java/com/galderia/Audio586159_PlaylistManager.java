package com.galderia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand, on the main thread, so it can reach a task already running. Each
 * status change is written to SharedPreferences, so other components can read it through the
 * static is* helpers.
 */
public class Audio586159_PlaylistManager extends IntentService {

	/**
	 * Actions we know this service to perform.
	 */
	private static final String ACTION_LOAD = "com.galderia.Audio586159.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.galderia.Audio586159.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.galderia.Audio586159.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.galderia.Audio586159.PlaylistManager.action.CANCEL";

	/**
	 * Parameters used with LOAD actions.
	 */
	private static final String EXTRA_FILENAME = "com.galderia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Parameters used with EXPAND actions.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.galderia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galderia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Parameters broadcast to listeners when a Playlist has loaded.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.galderia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.galderia.PlaylistManager.extra.STATUS";
	public static final String ACTION_PLAYLIST_LOADED = "com.galderia.Audio586159.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.galderia.Audio586159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.galderia.Audio586159.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.galderia.Audio586159.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "com.galderia.Audio586159.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the SharedPreferences file holding the status.
	 */
	private static final String PREFERENCES_NAME = "com.galderia.Audio586159.PlaylistManager";
	
	/**
	 * Status Fields used to record various values relating last recorded PlaylistManager.
	 */
	private static final String STATUS_STATUS = "STATUS";

	/**
	 * Currently loaded Playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Reference to possible PlaylistFile currently being loaded or saved.
	 */
	private volatile Playlist.PlaylistFile loader;
	
	/**
	 * Reference to possible PlaylistBuilder currently expanding a playlist.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Local Broadcast Manager -- notifies other components when a Playlist has been loaded or an error has occured.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Current task status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Create and add to Intent Extra parameters required by a Load Playlist task.
	 * @param context context the Intent is addressed from.
	 * @param filename relative path to raw playlist file.
	 * @return the Intent created and initialized.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio586159_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means no staleness limit. Without this extra, onHandleIntent would fall
		// back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Attempts to load a PlaylistFile into a Playlist object.
	 * @param filename the relative path to file containing raw playlist.
	 * @param maxAgeMS maximum number of milliseconds that can have elapses between the time the playlist was last modified and now; no limit if not positive.
	 * @return in-memory Object built from the raw playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started, not from when the load finished.
				long currentMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader reports cancelled or failed, nothing is read and null is returned. A
				// failed read sets ERROR_LOADING; a cancelled one leaves the status to the caller.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long deltaMillis = currentMillis - loader.timestamp;
					// Example: with maxAgeMS 86400000 and the file modified 90000000 ms ago, the
					// result is STALE. A negative delta, meaning a modification time in the
					// future, is also STALE. A maxAgeMS of zero or less is never stale.
					if (maxAgeMS > 0 ? (deltaMillis < 0 || deltaMillis > maxAgeMS) : false) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set only after read succeeds. If read throws, the catch blocks
						// below set the status instead.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException catch, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Extract PlaylistStatus status stored under the STATUS key of the PlaylistManager SharedPreferences.
	 * @param context containing the SharedPreferences file. 
	 * @return PlaylistStatus recorded or 'UNKNOWN' if not recorded.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null) {
			// valueOf accepts only an enum constant name. storeStatus writes only name(), so a
			// stored value can be parsed back.
			if (prefs.contains(Audio586159_PlaylistManager.STATUS_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(Audio586159_PlaylistManager.STATUS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Get the prefix for PlaylistManager preference names.
	 * @return <pre>"com.galderia.Audio586159.PlaylistManager."</pre>
	 */
	public static String getPreferencesName() {
		// Same text as PREFERENCES_NAME with a trailing dot.
		return "com.galderia.Audio586159.PlaylistManager" + ".";
	}

	/**
	 * Set the Playlist currently in-memory so it can be expanded or saved. 
	 * @param playlist current and/or expanded.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Write the playlist to the given file and broadcast the result.
	 * @param theCurrentPlaylist playlist to save.
	 * @param filename file relative path to write the file.
	 */
	private void savePlaylist(Playlist theCurrentPlaylist, String filename) {
		// Nothing is written when there is no playlist or the filename is null or empty. Only
		// ERROR_SAVING is recorded and broadcast.
		if (theCurrentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(theCurrentPlaylist);
			if (loader == null) {
				return ;
			}
			try {
				loader.save(this, filename);
				// SAVED is set only when write returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return ;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only when write threw an IOException.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Changes this task's status and stores it in SharedPreferences. 
	 * @param status new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is stored on every change so that readStatus in other components sees the
		// latest state, not only this instance.
		storeStatus(STATUS_STATUS, status);
	}
	
	/**
	 * Sends an Intent indicating the Playlist corresponding to the passed-in filename has been saved.
	 * @param filename relative path to the saved playlist file.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();									// Create a new Intent object
		intent.setAction(ACTION_PLAYLIST_SAVED);						// Set the action for PlaylistManager 
		intent.addCategory(Intent.CATEGORY_DEFAULT);					// Set the category for PlaylistManager 
		intent.putExtra(EXTRA_FILENAME, filename);						// Set the filename of the saved file.
		broadcaster.sendBroadcast(intent);								// Broadcasts the Intent to receivers in this application.		
	}
	
	/**
	 * Store Status info in SharedPreferences.
	 * @param key preference key under which the status is stored. 
	 * @param value status field to store.
	 */
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit writes synchronously, so the status is on disk before the caller goes on
				// to broadcast.
				ed.commit();
			}
		}
	}
	
	/**
	 * Sends an Intent indicating an error loading, expanding or saving a playlist.
	 * @param filename the local path to the tasks corresponding file, or null.
	 * @param playlistId id of the playlist concerned, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();									// Create a new Intent object
		intent.setAction(ACTION_ERROR);									// Set the action for PlaylistManager 
		intent.addCategory(Intent.CATEGORY_DEFAULT);					// Set the category for PlaylistManager 
		// This sends the status current at the time of the call, so callers set the status before
		// calling broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());					// Set the status of the PlaylistManager.
		if (filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);					// Set the local filename of the failed file, if available.
		if (playlistId != null) 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);				// Set the id of the failed playlist, if available.
		broadcaster.sendBroadcast(intent);								// Broadcasts the Intent to receivers in this application.
	}

	/**
	 * Current Playlist instance, regardless of whether it has been loaded or expanded.
	 * @return memory resident playlist. 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context used to find the SharedPreferences for the PlaylistManager to get its status.
	 * @return whether a playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the last stored status, and that value stays in SharedPreferences
		// after this service is destroyed.
		return ( readStatus(context) == PlaylistStatus.EXPANDING );
	}

	/**
	 * @param context used to find the SharedPreferences for the PlaylistManager to get its status.
	 * @return whether a playlist is currently being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	/**
	 * @param context used to find the SharedPreferences for the PlaylistManager to get its status.
	 * @return whether a playlist is currently being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	/**
	 * Default constructor
	 */
	public Audio586159_PlaylistManager() {
		super("Audio586159_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is set here, before any intent is handled, because every broadcast
		// method uses it without a null check.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so a started write can still complete.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null ? loader.isReading() || loader.isWriting() : false) {
				// Cancel PlaylistFile from loading more so it exits quickly.
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		// The expander is cancelled whether it is still expanding or already done.
		if (expander != null ? expander.isStarted() || expander.isRunning() : false) {
			// Cancel the PlaylistBuilder from expanding more so it exits quickly.
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Executes LOAD, EXPAND and SAVE action intents.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day only when the extra is absent. createLoadIntent always
				// supplies 0.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					// Can't load a file without a filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Now do the actual loading of the raw playlist entries.
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// A CANCEL that arrived during loading takes priority: any loaded playlist is
					// dropped and CANCELLED_LOADING is broadcast instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Adapts to recently cancelled tasks and exits without broadcasting the playlist. 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								AudioService.onPlaylistLoaded(playlist);
								Intent loadedIntent = new Intent();									// Create a new Intent object
								loadedIntent.setAction(ACTION_PLAYLIST_LOADED);						// Set the action for PlaylistManager 
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);					// Set the category for PlaylistManager 
								// The playlist is stored before sendBroadcast, so receivers
								// calling getCurrentPlaylist see the new one.
								currentPlaylist = playlist;											// Store the loaded playlist in memory.
								loadedIntent.putExtra(EXTRA_FILENAME, filename);					// Store the filename of the loaded file.
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);				// Set the playlist id to tell potential receivers which playlist broadcast.
								broadcaster.sendBroadcast(loadedIntent);							// Broadcasts the Intent to receivers in this application.
							}
						} else {
							Intent notLoadedIntent = new Intent();											// Create a new Intent object
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);							// Set the action for PlaylistManager 
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);							// Set the category for PlaylistManager 
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());							// Set the status of the PlaylistManager.
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);								// Store the filename of the loaded file.
							broadcaster.sendBroadcast(notLoadedIntent);										// Broadcasts the Intent to receivers in this application.
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND needs a playlist already in memory, from a previous LOAD or from
				// setCurrentPlaylist. Without one it fails at once with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist currentPlaylist = getCurrentPlaylist();
				boolean mustSave;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackNamesResId = 0;
				String filename = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// All four array resource ids must be supplied. The default 0 is not a
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackNamesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save is done only when it is requested and the filename is not empty. A
					// null filename passes this check, and savePlaylist then records ERROR_SAVING.
					mustSave = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(filename, playlistId);
					return ;
				}
				String[] files = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return ;
				} else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder copies the id, name, image, category, description and version
						// from the current playlist. The four arrays supply the per-track data.
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(trackNamesResId);
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.category = currentPlaylist.category;
							expander.description = currentPlaylist.description;
							expander.version = currentPlaylist.version;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				// A cancel during building takes priority over a built playlist, which is then
				// discarded.
				if (this.expander != null ? this.expander.isCancelled() : false) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return ;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();									// Create a new Intent object
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);					// Set the action for PlaylistManager 
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);					// Set the category for PlaylistManager 
						// The expanded playlist replaces the in-memory one before the broadcast
						// goes out.
						Audio586159_PlaylistManager.currentPlaylist = expandedPlaylist;		// Store the expanded playlist in memory.
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);		// Set the playlist id to tell potential receivers which playlist broadcast.
						broadcaster.sendBroadcast(expandedIntent);							// Broadcasts the Intent to receivers in this application.
					}
					// Now save the newly expanded Playlist.
					if (mustSave) {
						// The save runs after the EXPANDED broadcast, and its result is broadcast
						// separately as SAVED or ERROR.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Get playlist.
				Playlist currentPlaylist = getCurrentPlaylist();
				// Save it.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is in memory at this moment, whether loaded or expanded.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent would reach it only after the queued
			// work ahead of it. The flags set here let a running load or expansion stop early.
			if (ACTION_CANCEL.equals(action)) {
				// Stop any load or expansion in progress.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander again.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Set once a CANCEL action has been received.
	 */
	private volatile boolean cancelled;

}
