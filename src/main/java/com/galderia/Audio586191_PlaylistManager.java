/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * Intent's action picks the job, and its extras carry the file name, maximum age, resource IDs and
 * save flag. Every job records its progress through setStatus, which keeps the status in a field
 * and in a private preferences file, so static helpers such as isLoading can read it without the
 * service instance. The static shared playlist carries data between jobs: a load sets it, an
 * expand reads it and replaces it with the expanded version, and a save writes it out. Results go
 * out as local broadcasts, while a cancel Intent is acted on in onStartCommand instead of waiting
 * in the job queue.
 */
package com.galderia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio586191_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by the broadcast and intent action strings built below; getKeyPrefix returns
	 * it.
	 */
	private static final String KEY_PREFIX = "com.galderia.Audio586191.PlaylistManager.";

	/**
	 * Name of the shared preferences file that holds the status.
	 */
	private static final String PREFS_NAME = "com.galderia.Audio586191.PlaylistManager";

	/**
	 * Broadcasts have an android Category of
	 * android.intent.category.DEFAULT and also a unique action
	 * string, so first create an Action string constant...
	 */
	private static final String ACTION_BROADCAST_
			= KEY_PREFIX + "broadcast.";

	/**
	 * Expect a Broadcast when a saved playlist has been loaded.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED
		= ACTION_BROADCAST_ + "PLAYLIST_LOADED";

	/**
	 * Expect a Broadcast when a playlist has been expanded.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED
		= ACTION_BROADCAST_ + "PLAYLIST_EXPANDED";

	/**
	 * Sent when a playlist is saved by PlaylistManager.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED
		= ACTION_BROADCAST_ + "PLAYLIST_SAVED";

	/**
	 * Broadcast when an error occurs. Take extras from the 
	 * Intent for details on the status/error.
	 */
	public static final String ACTION_BROADCAST_ERROR
		= ACTION_BROADCAST_ + "ERROR";

	/**
	 * Broadcast when a load has finished without a playlist,
	 * e.g. because the file was not found or is stale.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED
		= ACTION_BROADCAST_ + "PLAYLIST_NOT_LOADED";

	public static final String XTRA_PREFIX
		= "com.galderia.PlaylistManager.extra.";
	public static final String XTRA_FILES_RES_ID
		= XTRA_PREFIX + "FILES_RES_ID";
	public static final String XTRA_TITLES_RES_ID
		= XTRA_PREFIX + "TITLES_RES_ID";
	public static final String XTRA_DESCRIPTIONS_RES_ID
		= XTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String XTRA_TRACK_TYPES_RES_ID
		= XTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String XTRA_SAVE_AFTER_EXPANDING
		= XTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String XTRA_MAX_AGE_MILLISECS
		= XTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String XTRA_FILENAME
		= XTRA_PREFIX + "FILENAME";
	public static final String XTRA_PLAYLIST_ID
		= XTRA_PREFIX + "PLAYLIST_ID";

	public static final String XTRA_STATUS
		= XTRA_PREFIX + "STATUS";

	private static final String PREF_STATUS
		= "STATUS";

	/**
	 * Default maximum playlist age when a load Intent has no XTRA_MAX_AGE_MILLISECS: 1 × 24 × 60 ×
	 * 60 × 1000 = 86,400,000 ms.
	 */
	public static final long DEFAULT_KEEP_ALIVE_MILLISECS
		= 1L * 24L * 60L * 60L * 1000L; // one day

	/**
	 * Intent ACTION strings...
	 */
	private static final String ACTION
		= KEY_PREFIX + "action.";
	public static final String ACTION_LOAD
		= ACTION + "LOAD";
	public static final String ACTION_EXPAND
		= ACTION + "EXPAND";
	public static final String ACTION_SAVE
		= ACTION + "SAVE";
	public static final String ACTION_CANCEL
		= ACTION + "CANCEL";

	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
	 * onStartCommand and onDestroy, hence volatile; it holds whichever file job ran last.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Set by the expand branch and kept afterwards, so a later load also counts a cancelled
	 * builder as a cancellation.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel Intent in onStartCommand, and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives one service instance, since the service may be destroyed
	 * between Intents.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the persisted status so broadcastError and the not-loaded broadcast can report the
	 * current value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name must match a PlaylistStatus
	 * constant, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREF_STATUS)) {
				String name = prefs.getString(PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name());
				value = PlaylistStatus.valueOf(name);
			}
		}
		return value;
	}

	/**
	 * @return the prefix (KEY_PREFIX) used in action strings.
	 */
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * Override static shared playlist reference.
	 * @param playlist
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio586191_PlaylistManager() {
		super("Audio586191_PlaylistManager");
	}

	/**
	 * Creates an Intent that loads the given file regardless of its age.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio586191_PlaylistManager.class);
		intent.putExtra(XTRA_FILENAME, filename);
		// hasExpired in loadPlaylist needs a positive maximum age, so 0 turns the staleness test
		// off.
		intent.putExtra(XTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True for LOADING and also for EXPANDING; isSaving below counts EXPANDING as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any Intent is handled, so every broadcast helper can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the file job is left alone; otherwise a loader that is
		// reading or writing is marked CANCELLED.
		if(status != PlaylistStatus.SAVING && loader != null) {
			final boolean stopLoading = (loader.isReading() || loader.isWriting());
			if(stopLoading) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if(expander != null) {
			boolean stopExpanding = (expander.isRunning() || expander.isStarted());
			if(stopExpanding) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null Intent is ignored.
		if(intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(
					XTRA_FILENAME);

				// A missing max age falls back to one day, and 0 disables the age check.
				long maxAgeMilliseconds = intent.getLongExtra(
					XTRA_MAX_AGE_MILLISECS,
					DEFAULT_KEEP_ALIVE_MILLISECS);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

				} else {

					Playlist loadedPlaylist = null;

					loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

					// Any of the three cancellation sources turns the load into CANCELLED_LOADING,
					// even if a playlist was read.
					if(cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if(loadedPlaylist != null) {

						// AudioService is told first, and the shared reference is set before the
						// broadcast, so receivers calling getSharedPlaylist see the new playlist;
						// the status stays FRESH from loadPlaylist.
						AudioService.onPlaylistLoaded(loadedPlaylist);
						// Send a playlist loaded broadcast
						Intent playlistLoadedIntent = null;
						if(loadedPlaylist != null) {
							playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction
							( Audio586191_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED );
							playlistLoadedIntent.addCategory(
								Intent.CATEGORY_DEFAULT );
							Audio586191_PlaylistManager.setSharedPlaylist(loadedPlaylist);
							playlistLoadedIntent.putExtra(
								XTRA_FILENAME, filename );
							playlistLoadedIntent.putExtra(
								XTRA_PLAYLIST_ID, 
								loadedPlaylist.id );
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}

					} else {

						// Not found, stale or unreadable: report the status
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction
						( Audio586191_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED );
						playlistNotLoadedIntent.addCategory(
							Intent.CATEGORY_DEFAULT );
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(
							XTRA_STATUS, status.name() );
						playlistNotLoadedIntent.putExtra(
							XTRA_FILENAME, filename );
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);

					}

				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a playlist already placed by a load or by setSharedPlaylist;
				// without one the job ends with ERROR_EXPANDING and no id.
				Playlist compactPlaylist = 
					Audio586191_PlaylistManager.getSharedPlaylist();

				if(compactPlaylist != null) {

					final String playlistId = compactPlaylist.id;

					// Now do the actual expanding
					Playlist expandedPlaylist = null;
					// Resource IDs default to 0. All four must name string-array resources, since
					// Resources.getStringArray throws NotFoundException for an unknown ID.
					int filesResId = intent.getIntExtra(
						XTRA_FILES_RES_ID, 
						0);
					int titlesResId = intent.getIntExtra(
						XTRA_TITLES_RES_ID, 
						0);
					int descriptionsResId = intent.getIntExtra(
						XTRA_DESCRIPTIONS_RES_ID, 
						0);
					int trackTypesResId = intent.getIntExtra(
						XTRA_TRACK_TYPES_RES_ID, 
						0);
					String filenameToSaveTo = intent.getStringExtra(
						XTRA_FILENAME);
					// An empty filename disables saving here, while a null one passes this test
					// and is rejected later by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filenameToSaveTo)
							&& intent.getBooleanExtra(
								XTRA_SAVE_AFTER_EXPANDING, 
								false));

					// A cancel that arrived before building starts skips the resource work and
					// returns at once.
					if(cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.id);
						return;

					} else if(compactPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistBuilder( 
								compactPlaylist.id,
								compactPlaylist.name );
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the compact one's id, name and
								// metadata; only its tracks come from the resource arrays.
								expander.description 
									= compactPlaylist.description;
								expander.category 
									= compactPlaylist.category;
								expander.imageUrl 
									= compactPlaylist.imageUrl;
								expander.version 
									= compactPlaylist.version;
								Playlist.PlaylistBuilder builder
									= expander.addTracks(files, titles, descriptions, trackTypes);

								expandedPlaylist = builder.build();
							}

						}

					}
					// A builder cancelled by onStartCommand or onDestroy is reported as
					// CANCELLED_EXPANDING, even when build returned a playlist.
					if((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if(expandedPlaylist != null) {

						// AudioService is given the expanded playlist. The shared reference
						// switches to it only just before the broadcast.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(
							expandedPlaylist);

						// Send a broadcast
						Intent playlistExpandedIntent = null;
						if(expandedPlaylist != null) {
							playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction
							( Audio586191_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED );
							playlistExpandedIntent.addCategory(
								Intent.CATEGORY_DEFAULT );
							Audio586191_PlaylistManager.setSharedPlaylist(expandedPlaylist);
							playlistExpandedIntent.putExtra(
								XTRA_PLAYLIST_ID, 
								expandedPlaylist.id );
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}

						// Runs after the broadcast, so the status moves from EXPANDED to SAVING,
						// then to SAVED or ERROR_SAVING, and each of those last two sends a
						// broadcast.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, 
								filenameToSaveTo);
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

				setStatus(PlaylistStatus.SAVING);
				String filename;
				filename = intent.getStringExtra(XTRA_FILENAME);
				// Saves whatever playlist is shared now; with none loaded, or with no filename,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio586191_PlaylistManager.getSharedPlaylist(),
					filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the Intent is queued, so a cancel takes
		// effect while an earlier job is still running on the worker.
		if(intent != null
		      && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
			if(expander != null) {
                expander.cancel();
            }
			stopSelf(); // multiple calls are safe
		}
		// The cancel Intent is still queued by the superclass and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId); 
	}

	private Playlist loadPlaylist(String filename, 
			long maxAgeMilliseconds) {

		Playlist playlist = null;
		Playlist result = null;

		loader = new Playlist.PlaylistFile();

		if(loader != null) {
			try {
				// The time is read before loading, so the age is measured from when the job
				// started.
				final long currentTimeMs = System.currentTimeMillis();
				loader.load(
						this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					
					// Example: now 10,000, timestamp 4,000 and max age 5,000 give an age of 6,000,
					// which is stale; a timestamp of 12,000 gives -2,000, also stale.
					final long playlistAgeMillisecs = currentTimeMs 
						- loader.timestamp;
					// a timestamp in the future also counts as expired
					boolean hasExpired = maxAgeMilliseconds > 0 && (playlistAgeMillisecs < 0
						|| playlistAgeMillisecs > maxAgeMilliseconds);
					if(hasExpired) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is converted; a stale one returns null with status
						// STALE.
						playlist = loader.toPlaylist(this);
						result = playlist;
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(loader.hasFailed()) {
					// A cancelled load sets no status here; the caller detects the cancellation
					// itself.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist savePlaylist, 
			final String filename) {

		/**
		 * A command to save the shared playlist. 
		 */
		boolean okToSave = (savePlaylist != null
				&& filename != null && !"".equals(filename));

		if(!okToSave) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlistBeingSaved = savePlaylist;
			// Replacing loader with the save job lets a cancel Intent reach the save, while
			// onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistFile(playlistBeingSaved);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}

	}

	/**
	 * Every status change goes through here, so the field and the persisted copy stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Send a Successfully Saved broadcast
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction
		( Audio586191_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED );
		playlistSavedIntent.addCategory(
			Intent.CATEGORY_DEFAULT );
		playlistSavedIntent.putExtra(
			XTRA_FILENAME, filename );
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void saveStatusPref(final String key,
			PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus called elsewhere sees the new value
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Send an error broadcast
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(
			Audio586191_PlaylistManager.ACTION_BROADCAST_ERROR);
		playlistErrorIntent.addCategory(
			Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name; the filename and playlist id are
		// added only when known.
		playlistErrorIntent.putExtra(
			XTRA_STATUS, status.name());
		if(filename != null) {
			playlistErrorIntent.putExtra(
				XTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			playlistErrorIntent.putExtra(
				XTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(playlistErrorIntent);
	}

}
