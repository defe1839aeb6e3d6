package com.galderia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on a worker thread. CANCEL is acted
 * on in onStartCommand on the main thread, so it takes effect while a queued operation is still
 * running. Fields the two threads share are volatile.
 */
public class Audioplayer_1592757623_94e2a42656_PlaylistManager extends IntentService {

	//--------------------------------------------------------------------------
	// Constants
	//--------------------------------------------------------------------------

	// Actions that can be used to communicate with the PlaylistManager service. To perform an 
	// action, simply construct an Intent that contains the associated action string and any
	// extras you want to include, then call startService(Intent).

	// Action to load a playlist from a file
	public static final String ACTION_LOAD =
		"com.galderia.Audioplayer_1592757623_94e2a42656.PlaylistManager.action.LOAD";
	// Action to expand a playlist with a set of resources
	public static final String ACTION_EXPAND =
		"com.galderia.Audioplayer_1592757623_94e2a42656.PlaylistManager.action.EXPAND";
	// Action to save a playlist to a file
	public static final String ACTION_SAVE =
		"com.galderia.Audioplayer_1592757623_94e2a42656.PlaylistManager.action.SAVE";
	// Action to cancel the current operation
	public static final String ACTION_CANCEL =
		"com.galderia.Audioplayer_1592757623_94e2a42656.PlaylistManager.action.CANCEL";

	public static String getPrefsName() {
		return "com.galderia.Audioplayer_1592757623_94e2a42656.PlaylistManager.";
	}

	// Name of the "filename" extra that contains the name of a playlist file.
	// This is used with the LOAD, EXPAND and SAVE actions and in broadcasts.
	public static final String EXTRA_FILENAME =
		"com.galderia.PlaylistManager.extra.FILENAME";
	// Name of the "files_res_id" extra that contains the resource id of a string array 
	// that contains the filenames of the files to be used in expanding a 
	// playlist. This is used with the EXPAND action.
	public static final String EXTRA_FILES_RES_ID =
		"com.galderia.PlaylistManager.extra.FILES_RES_ID";
	// Name of the "titles_res_id" extra that contains the resource id of a string array 
	// that contains the titles of the tracks to be used in expanding a playlist. This
	// is used with the EXPAND action.
	public static final String EXTRA_TITLES_RES_ID =
		"com.galderia.PlaylistManager.extra.TITLES_RES_ID";
	// Name of the "descriptions_res_id" extra that contains the resource id of a string array 
	// that contains the descriptions of the tracks to be used in expanding a playlist. This 
	// is used with the EXPAND action.
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Name of the "track_types_res_id" extra that contains the resource id of an string array 
	// that contains the track types to be used in expanding a playlist. This is used with the 
	// EXPAND action.
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Name of the "max_age_millisecs" extra that contains the maximum age, in milliseconds, of 
	// a playlist file. This is used with the LOAD action.
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// The default maximum age, in milliseconds, of a stored playlist.
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	// Name of the "save_after_expanding" extra that indicates whether the playlist should be
	// saved after expanding. This is used with the EXPAND action.
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Name of the "playlist_id" extra that contains the id of a playlist.
	public static final String EXTRA_PLAYLIST_ID =
		"com.galderia.PlaylistManager.extra.PLAYLIST_ID";
	// Name of the "status" extra that contains the current playlist status
	public static final String EXTRA_STATUS =
		"com.galderia.PlaylistManager.extra.STATUS";

	// Events that the PlaylistManager service can broadcast.

	// Broadcast event indicating that a playlist was successfully loaded. Any intents
	// associated with this event will contain the playlist's filename.
	public static final String PLAYLIST_LOADED =
		"com.galderia.Audioplayer_1592757623_94e2a42656.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Broadcast event indicating that the playlist manager was unable to load a playlist. Any 
	// intents associated with this event will contain the playlist's filename.
	public static final String PLAYLIST_NOT_LOADED =
		"com.galderia.Audioplayer_1592757623_94e2a42656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Broadcast event indicating that a playlist was successfully expanded.
	public static final String PLAYLIST_EXPANDED =
		"com.galderia.Audioplayer_1592757623_94e2a42656.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Broadcast event indicating that a playlist was successfully saved.
	public static final String PLAYLIST_SAVED =
		"com.galderia.Audioplayer_1592757623_94e2a42656.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Broadcast event indicating that an error occurred or an operation was cancelled.
	public static final String ERROR =
		"com.galderia.Audioplayer_1592757623_94e2a42656.PlaylistManager.broadcast.ERROR";

	//--------------------------------------------------------------------------
	// Variables
	//--------------------------------------------------------------------------

	// The current playlist.
	private static Playlist currentPlaylist;

	// The current playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Used to send broadcast messages
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	// If true, then the user has canceled the current operation (if any).
	private volatile boolean cancelled;

	// The object used to expand a playlist
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	// The object used to save or load a playlist file
	private volatile Playlist.PlaylistFile playlistFile;

	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------

	/**
	 * Creates an Audioplayer_1592757623_94e2a42656_PlaylistManager instance.
	 */
	public Audioplayer_1592757623_94e2a42656_PlaylistManager() {
		// The name passed to IntentService is used to name its worker thread.
		super("Audioplayer_1592757623_94e2a42656_PlaylistManager");
	}

	//--------------------------------------------------------------------------
	// Static methods
	//--------------------------------------------------------------------------

	/**
	 * Creates an Intent that can be used to load a specified playlist file.
	 * 
	 * @param context Context to use to create the Intent
	 * @param filename The base name of the playlist file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component targets this service directly.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592757623_94e2a42656_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file at any age. DEFAULT_MAX_AGE_MILLISECS
		// (86400000 ms = 24 h) applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is static, so it outlives any one service instance and is shared by every
		// caller in the process.
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the current playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the status from SharedPreferences, so it works from any component even when the
		// service is not running. UNKNOWN is returned if nothing was ever saved.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.galderia.Audioplayer_1592757623_94e2a42656.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns true if the PlaylistManager service is currently expanding the playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reflects the last persisted status, which may be left over from an instance that has
		// since stopped.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the PlaylistManager service is currently loading or expanding the playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the PlaylistManager service is currently saving or expanding the playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------

	/*
	 * Sets the current playlist status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcasts and onDestroy in this instance. The saved copy feeds the
		// static getters.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/*
	 * Persist the current playlist status so it will be available outside of this class.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.galderia.Audioplayer_1592757623_94e2a42656.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit() writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				edit.commit();
			}
		}
	}

	/*
	 * Broadcasts a notification that an error has occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, which tells receivers which operation
		// failed.
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(msg);
	}

	/*
	 * Broadcasts a notification that the playlist has been saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent msg = new Intent();
		msg.setAction(PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(msg);
	}

	/*
	 * Loads a playlist file. If the file is not found, cannot be read, or is older than
	 * maxAge, then NULL is returned.
	 *
	 * @param filename The name of the file to load.
	 * @param maxAge The maximum age of the file in milliseconds. If the file is older, then it
	 * will not be used. If 0 or less, then the file will be used regardless of its age.
	 * @return The playlist if it was loaded successfully; else NULL
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null, leaving the status at LOADING, if the read was cancelled or reported an
		// error without throwing.
		Playlist result = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before reading, so age counts from the start of the read.
				// Example: maxAge 86400000 and a timestamp 90000000 ms old gives STALE.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// age >= 0 rejects a file whose timestamp lies in the future unless maxAge <=
					// 0.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the load in onHandleIntent, after it checks
						// for cancellation.
					}
					else {
						// file is too old
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// This catch must stay above IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/*
	 * Saves the playlist to a file.
	 *
	 * @param playlist The playlist to save.
	 * @param filename The name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The return is reached only on success. An IOException drops through to the error
				// status and broadcast.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, because every broadcast uses it. onCreate always
		// precedes intent handling.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// ACTION_LOAD: Load a saved playlist file from disk
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra means 24 h. createLoadIntent always passes 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
														DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// loading may have been canceled while we were loading; if so, discard results
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
						(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						AudioService.onPlaylistLoaded(playlist);
						// notify the UI that the playlist was successfully loaded
						if (playlist != null) {
							Intent msg = new Intent();
							msg.setAction(PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on success. A failed or cancelled load
							// keeps the previous one.
							currentPlaylist = playlist;
							msg.putExtra(EXTRA_FILENAME, filename);
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(msg);
						}
					}
					else {
						// notify the UI that the playlist was not loaded
						Intent msg = new Intent();
						msg.setAction(PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers read the reason from the status: NOT_FOUND, STALE or
						// ERROR_LOADING.
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(msg);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// ACTION_EXPAND: Expand the current playlist 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each of the four array ids must be supplied. The default 0 makes
					// getStringArray throw Resources.NotFoundException.
					final int filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String savePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes this test, since "" does not equal null.
					// savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = 
						(!"".equals(savePlaylistFile) &&
						 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point skips building entirely.
					if (cancelled) {
						// expanding was canceled by the user
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistBuilder =
								new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistBuilder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistBuilder.description = playlist.description;
								playlistBuilder.imageUrl = playlist.imageUrl;
								playlistBuilder.category = playlist.category;
								playlistBuilder.version = playlist.version;
								expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// expanding may have been canceled while we were loading; if so, discard results
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						// expanding was canceled by the user
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// notify the UI that the playlist has been expanded
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent msg = new Intent();
							msg.setAction(PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(msg);
						}

						// save the playlist if required
						if (savePlaylist) {
							// Saving follows the EXPANDED broadcast, so the status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, savePlaylistFile);
						}
					}
					else {
						// expanding failed for some reason
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// currentPlaylist was null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// ACTION_SAVE: Save the current playlist 
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid. With a null
				// filename it goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			// ACTION_CANCEL: handled in onStartCommand()
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every startService call, before the intent is queued for
		// onHandleIntent.
		final String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_CANCEL.equals(action)) {
			// ACTION_CANCEL: Cancel the current playlist operation
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// stop the service
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// cancel any in-progress file operation, unless the playlist is being saved
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isReading() || playlistFile.isWriting()) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		// cancel any in-progress expansion
		if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
}
