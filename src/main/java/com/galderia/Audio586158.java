/*
 * Shows one playlist of audio tracks with transport controls and a seek bar, and drives playback
 * by sending action intents to a bound AudioService while a bound AudioCacheService keeps
 * offline-copy records. The playlist is built from resource arrays in onCreate or, when
 * expandable, loaded or expanded by Audio586158_PlaylistManager, which hands it over through a
 * static setter and answers with local broadcasts. Service broadcasts and a one-second
 * progressRunnable keep title, times, seek bar and buttons current. Shuffle and repeat modes live
 * in shared preferences and are copied onto both playlists. Binding and receivers start in onStart
 * and end in onStop, so service fields may be null.
 */
package com.galderia;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the transport buttons and as both callback listeners of
 * AudioListAdapter; refreshPlaylistAdapter passes this activity for all three roles when it
 * creates the adapter, and the context menu entries it adds are answered in onContextItemSelected.
 */
public class Audio586158 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean autoPlayEnabled = true;

	/** Labels to be used for analytics */
	private static final String activityType = "Audio";
	/**
	 * One checker is shared by every instance of the activity; isParentReachable asks it with the
	 * fixed key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Lower-cases the analytics type and appends a suffix, so the type "Audio" gives
	 * "audio_event".
	 */
	private static String getEventName()
	{
		return activityType.toLowerCase() + "_event";
	}

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; several handlers
	 * compare it with R.string.no_track to decide whether a placeholder may be replaced, and it is
	 * saved under "StatusText" so the title survives recreation.
	 */
	private String statusText;
	/**
	 * These views are looked up lazily on first use; onStop clears trackTitleView and seekBar so
	 * the next lookup finds the views of the current layout again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Passed to AppUtils.getAppName when the share text falls back to the app name.
	 */
	int themeIndex = -1;
	private Playlist playlist;
	/**
	 * Starting tint for the controls and indicators; applyToolbarTheme, called at the end of
	 * onCreate and again from onToolbarSwatchReady, overwrites it.
	 */
	private int primaryTint = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state; applyToolbarTheme starts
	 * it equal to primaryTint and then derives it from the toolbar theme when one is set.
	 */
	private int secondaryTint = -536870913;
	/**
	 * Set to true when the activity hands out a non-configuration instance and back to false in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested marks a bindService call
	 * already made. onStart binds only when both are false, and onStop unbinds when either is
	 * true, so a bind still in progress is undone as well.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These codes serve three roles: the request code given to ActivityCompat.requestPermissions,
	 * the value kept in permissionRequestCode across the write-settings screen, and the selector
	 * in setSoundWithPermission that picks the RingtoneManager type (1 ringtone, 2 notification, 3
	 * alarm).
	 */
	private final static int PERM_REQUEST_RINGTONE = 1;
	private final static int PERM_REQUEST_NOTIFICATION_SOUND = 2;
	private final static int PERM_REQUEST_ALARM_SOUND = 3;
	/**
	 * Both hold -1 when no sound request is pending; pendingSoundType carries the list position of
	 * the chosen track while the permission dialogs and screens are open, because their answers
	 * arrive in separate callbacks.
	 */
	private int permissionRequestCode = -1;
	private int pendingSoundType = -1;
	/**
	 * Each flag enables one context menu entry, and onContextItemSelected checks the same flag
	 * again before acting on that entry.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private boolean ringtoneMenuEnabled = true;
	@SuppressWarnings("FieldCanBeLocal")
	private boolean notificationMenuEnabled = true;
	@SuppressWarnings("FieldCanBeLocal")
	private boolean alarmMenuEnabled = true;
	/**
	 * shareMenuEnabled governs the context menu share entry; shareIconEnabled decides in
	 * onCreateOptionsMenu whether the toolbar share item stays and is shown as an always-visible
	 * action.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareIconEnabled = true;
	/**
	 * Set in onCreate, before any handler that calls recyclerView.getAdapter(); its adapter is
	 * created once in refreshPlaylistAdapter and later only given a new playlist.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on the first showToast call and reused afterwards with only its text replaced, so
	 * successive messages go through the one toast object.
	 */
	private Toast toast = null;
	/**
	 * Both references come from the binders in the two ServiceConnection callbacks; binding
	 * completes asynchronously after onStart, so either may still be null when a click or
	 * broadcast handler runs. audioService is dropped in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * cacheBound turns true when the cache service connects and gates the offline entries of the
	 * context menu; cacheBindRequested plays the role of bindRequested for the cache service.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Blinks the elapsed-time text while playback is paused on this playlist: each run flips the
	 * view's visibility. It is started when a Paused state is seen and stopped by stopBlinking,
	 * which also makes the text visible again.
	 */
	private BlinkHelper blinker = new BlinkHelper(
		new Runnable()
		{
			@Override
			public final void run()
			{
				// The view is found lazily, so a run before setCurrentTimeText has looked it up
				// does nothing.
				if ( Audio586158.this.currentTimeView != null )
				{
					// Toggle the current time display
					if ( Audio586158.this.blinkOn )
					{
						Audio586158.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						Audio586158.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					// Flipped after being applied, so with blinkOn starting false the first run
					// hides the text and the second shows it again.
					Audio586158.this.blinkOn = ! Audio586158.this.blinkOn;
				}
			}
		});
	/**
	 * Kept to save and restore the list's scroll position and to jump to the current track.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the resource arrays describe tracks that Audio586158_PlaylistManager must expand;
	 * it decides whether the playlist is loaded, saved and refreshed through that service, and it
	 * is saved across recreation.
	 */
	private boolean playlistIsExpandable;
	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop, so a null field means the receiver is not registered.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Toolbar refresh item, set in onCreateOptionsMenu only while needRefreshAction is true;
	 * showRefreshAction expands its action view to show progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu replays the request, and the flag is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Background color last applied to the controls frame from a toolbar palette swatch.
	 */
	private int swatchColor;
	/**
	 * Created together with the activity, so it posts to the looper of the thread that constructs
	 * the activity, the main thread; showTrackInfo and onPrepareDialog use it to run dialog work
	 * there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Finds the total-time view on first use and does nothing if the current layout lacks it.
	 */
	private void setTotalTimeText(final String text)
	{
		if ( this.totalTimeView == null )
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		if ( this.totalTimeView != null )
		{
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Same lazy lookup as setTotalTimeText, for the elapsed-time view that the blinker also
	 * toggles.
	 */
	private void setCurrentTimeText(final String text)
	{
		if ( this.currentTimeView == null )
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		if ( this.currentTimeView != null )
		{
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Stores the text in statusText before touching the view, so the value is kept for instance
	 * state and placeholder checks even when no title view exists.
	 */
	private void setTrackTitle(final String text)
	{
		this.statusText = text;
		if ( this.trackTitleView == null )
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		if ( this.trackTitleView != null )
		{
			this.trackTitleView.setText(text);
		}
	}

	private boolean blinkOn = false;
	/**
	 * Visibility is restored after stopping because a pause may have left the text hidden
	 * mid-blink; nothing happens while currentTimeView is still null.
	 */
	private void stopBlinking()
	{
		if ( this.blinker != null && this.currentTimeView != null )
		{
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used by setAsSound, which refuses to hand a track to SetRingtoneService unless external
	 * storage is mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Background pass that reconciles the offline-cache record of each playlist item with the
	 * files on disk and with the service's playback state. The activity field must be assigned
	 * before execute, as the cache ServiceConnection does; doInBackground returns a Boolean
	 * telling onPostExecute whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@SuppressWarnings("WeakerAccess")
		Audio586158 activity;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			// Set whenever a cache record is changed and returned, so onPostExecute can skip the
			// redraw when nothing moved.
			boolean changedState = false;
			final Playlist playlist = this.activity.playlist;
			final AudioService audioService = this.activity.audioService;
			if ( playlist != null && this.activity.audioCacheService != null )
			{
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if ( audioService != null )
				{
					// Playback states may be applied to this playlist's items only when the
					// service holds this same list; otherwise AudioItem.empty() is used as the
					// current track.
					boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentTrack = playingCurrentPlaylist
						? audioService.getCurrentItem()
						: AudioItem.empty();
					final int musicListCount = playlist.size();
					// isCancelled is checked on each step, so onStop's cancel(true) ends the pass
					// between two items.
					for ( int i = 0; i < musicListCount && ! isCancelled(); ++ i )
					{
						final AudioItem audioItem = playlist.getItem(i);
						// Null items are skipped; items without a cache record still reach the
						// playback-state block further down.
						if ( audioItem == null )
							continue;
						final String mediaRef = audioItem.location;
						final boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);
						final boolean cacheItemExists = this.activity.audioCacheService.hasItem(mediaRef);
						if ( cacheItemExists )
						{
							final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(mediaRef);
							// A preloaded record keeps its flag only when caching is enabled and
							// its named file exists; with caching disabled or an empty file name,
							// sourceExists stays false and the flag is cleared.
							if ( cacheItem.preloaded )
							{
								boolean sourceExists = false;
								// Sync state of preloaded files depending on availability
								if ( cacheEnabled && this.activity.audioCacheService != null )
								{
									if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										final File cacheFile = new File(this.activity.audioCacheService.getItemPath(mediaRef));
										sourceExists = cacheFile.exists();
									}
								}
								if ( ! sourceExists )
								{
									this.activity.audioCacheService.setItemFlag(mediaRef, false);
									changedState = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								// For a downloaded record an existing file sets the flag true and
								// a missing one resets the status to NONE; both paths count as a
								// change.
								boolean sourceExists = false;
								// Sync state of downloaded files depending on availability
								if ( cacheEnabled && this.activity.audioCacheService != null )
								{
									if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										final File cacheFile = new File(this.activity.audioCacheService.getItemPath(mediaRef));
										sourceExists = cacheFile.exists();
									}
								}
								if ( sourceExists )
								{
									this.activity.audioCacheService.setItemFlag(mediaRef, true);
								}
								else
								{
									this.activity.audioCacheService.setItemStatus(mediaRef, CacheItem.CacheState.NONE);
								}
								changedState = true;
							}
							final CacheItem.CacheState cacheState = cacheItem.state;
							// Queued records are downloaded here when auto-download is on, but
							// only for downloadable items that are not live streams.
							if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED )
							{
								if ( audioItem.isDownloadable() && ! audioItem.type.isLiveStream() )
								{
									this.activity.audioCacheService.downloadFile(audioItem.location);
								}
							}
							else if ( cacheState == CacheItem.CacheState.PLAYING
								|| cacheState == CacheItem.CacheState.STREAMING )
							{
								// A record still marked PLAYING or STREAMING is reset to STOPPED
								// when its item is no longer the service's current track, for
								// example after the service moved on or switched to another list.
								if ( ! playingCurrentPlaylist || ! isCurrentTrack )
								{
									this.activity.audioCacheService.setItemStatus(mediaRef, CacheItem.CacheState.STOPPED);
									changedState = true;
								}
							}
						}
						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; in any other service state the
						// record is left as it was.
						if ( playingCurrentPlaylist && isCurrentTrack )
						{
							if ( audioService.isPlaying() )
							{
								if ( audioService.isStreaming() )
									this.activity.audioCacheService.setItemStatus(mediaRef, CacheItem.CacheState.STREAMING);
								else
									this.activity.audioCacheService.setItemStatus(mediaRef, CacheItem.CacheState.PLAYING);
								changedState = true;
							}
							else if ( audioService.isPaused() )
							{
								this.activity.audioCacheService.setItemStatus(mediaRef, CacheItem.CacheState.PAUSED);
								changedState = true;
							}
						}
					}
				}
				else    // audioService == null
				{
					// Without the audio service only file availability is reconciled, with the
					// same rules as above but no playback states.
					final int musicListCount = playlist.size();
					for ( int i = 0; i < musicListCount && ! isCancelled(); ++ i )
					{
						final AudioItem audioItem = playlist.getItem(i);
						if ( audioItem == null )
							continue;
						final String mediaRef = audioItem.location;
						final boolean cacheItemExists = this.activity.audioCacheService.hasItem(mediaRef);
						if ( cacheItemExists )
						{
							final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(mediaRef);
							if ( cacheItem.preloaded )
							{
								boolean sourceExists = false;
								// Sync state of preloaded files depending on availability
								if ( cacheEnabled && this.activity.audioCacheService != null )
								{
									if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										final File cacheFile = new File(this.activity.audioCacheService.getItemPath(mediaRef));
										sourceExists = cacheFile.exists();
									}
								}
								// A preloaded item whose file exists needs no update, so the loop
								// moves on without marking a change.
								if ( sourceExists )
									continue;
								this.activity.audioCacheService.setItemFlag(mediaRef, false);
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean sourceExists = false;
								// Sync state of downloaded files depending on availability
								if ( cacheEnabled && this.activity.audioCacheService != null )
								{
									if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										final File cacheFile = new File(this.activity.audioCacheService.getItemPath(mediaRef));
										sourceExists = cacheFile.exists();
									}
								}
								if ( sourceExists )
								{
									this.activity.audioCacheService.setItemFlag(mediaRef, true);
								}
								else
								{
									this.activity.audioCacheService.setItemStatus(mediaRef, CacheItem.CacheState.NONE);
								}
							}
							else
							{
								// Records in any other state are left untouched and do not count
								// as a change.
								continue;
							}
							// This line is reached only after setItemFlag or setItemStatus was called
							// above.
							changedState = true;
						}
					}
				}
			}
			// Autoboxed to Boolean; onPostExecute casts it back.
			return changedState;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread after doInBackground; the adapter is redrawn only if the pass
		 * changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean changedState = (Boolean) result;
			if ( ! isCancelled() && changedState )
			{
				if ( this.activity.recyclerView != null )
				{
					final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The pass started when the cache service connects; onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheHelper cacheHelper;
	/**
	 * Inflated in onCreateDialog(2) and kept so onPrepareDialog and onSaveInstanceState can reach
	 * the dialog's child views.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, filled by showTrackInfo, read by onPrepareDialog and
	 * saved and restored with the instance state; trackInfoScrollY holds the scroll offset of the
	 * description.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is open; its OK button and its cancel listener clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info dialog 3 is fetching; set before showDialog(3), read in onPrepareDialog,
	 * cleared once a result arrives or the fetch is cancelled, and saved as a parcelable so a
	 * recreated activity can fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Location of the last live stream whose query returned no result; isNewHtml compares against
	 * it, and it is saved with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Builds the share text for one item. With title "Song", artist "Band" and year "2001" the
	 * text is "Song (Band, 2001)". With only an album it is "Song (Album)". A web location is then
	 * appended after a space. Without a title, only the location is used and nothing else is
	 * added. A non-empty result is wrapped in R.string.listening_to; an empty one stays empty.
	 */
	private String describeItem(final AudioItem audioItem)
	{
		String description = "";
		if ( audioItem != null )
		{
			description = audioItem.title;
			if ( description == null || description.length() == 0 )
			{
				description = audioItem.location;
				if ( description == null || description.length() == 0 )
				{
					description = "";
				}
			}
			else
			{
				// Description shall be "Title (Artist, Album, Year) Location"
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				if ( haveArtist || haveAlbum || haveYear )
				{
					// There is title and (optionally) artist, album and year, embed them in parentheses
					description += " (";
					if ( haveArtist )
					{
						description += artist;
						if ( haveAlbum )
						{
							description += ", " + album;
						}
						if ( haveYear )
						{
							description += ", " + year;
						}
					}
					else
					{
						// Without an artist the first present value opens the parentheses, so no
						// leading comma appears: album "Live" and year "1999" give "Song (Live,
						// 1999)".
						if ( haveAlbum )
						{
							description += album;
							if ( haveYear )
							{
								description += ", " + year;
							}
						}
						else
						{
							// A year alone gives "Song (1999)".
							if ( haveYear )
							{
								description += year;
							}
						}
					}
					description += ")";
				}
				if ( audioItem.hasWebLocation() )
				{
					if ( description.length() > 0 )
					{
						description += " ";
					}
					description += audioItem.location;
				}
			}
		}
		final String formatted = description.length() > 0 ? getString(R.string.listening_to, description) : description;
		return formatted;
	}

	/**
	 * Negative positions are ignored; any other position starts that row through playTrackAt.
	 */
	@Override
	public final void onItemClick(final int position)
	{
		if ( position < 0 )
		{
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the list position, which
	 * onContextItemSelected reads back with getGroupId and getItemId.
	 */
	@Override
	public final void onContextMenuCreate(final ContextMenu menu, final int position)
	{
		if ( this.playlist != null && this.playlist.isValidIndex(position) )
		{
			final AudioItem audioItem = this.playlist.getItem(position);
			if ( audioItem != null )
			{
				menu.setHeaderTitle(audioItem.title);
				// The track info entry, group 6, is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone needs a phone radio, so the entry is left out where hasCellularPhone is
			// false.
			if ( this.ringtoneMenuEnabled && hasCellularPhone() )
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if ( this.notificationMenuEnabled )
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if ( this.alarmMenuEnabled )
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ( this.shareMenuEnabled )
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Offline-cache entries, handled in onContextItemSelected as groups 11 to 19.
			if ( this.cacheBound )
			{
				// The last argument is true when this row is the current track of the list the
				// service holds and the service is not stopped; isPlayingCurrentPlaylist is
				// evaluated first, so audioService is non-null when isStopped is called.
				AudioCacheHelper.addOfflineEntries(menu, position, audioItem, this.audioCacheService,
						isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position) && ! this.audioService.isStopped());
			}
		}
	}

	/**
	 * Second stage of setting a sound, after write-settings access: it also needs
	 * WRITE_EXTERNAL_STORAGE. The request code and position are stored first because a runtime
	 * request answers later in onRequestPermissionsResult, which reads them back and then clears
	 * both.
	 */
	private void setSoundWithPermission(final int permissionRequest, final int soundType)
	{
		this.permissionRequestCode = permissionRequest;
		this.pendingSoundType = soundType;
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED )
		{
			// If the user declined before, a Yes/No explanation comes first, and only Yes goes on
			// to the system permission request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				final String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(
					message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							switch ( which )
							{
								case DialogInterface.BUTTON_POSITIVE: // Yes
									// Uses the stored field rather than the parameter, since the
									// dialog answers after this method has returned.
									ActivityCompat.requestPermissions(
										Audio586158.this,
										new String[]{
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio586158.this.permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE: // No
								default:
									// No, or any other button, abandons the pending request.
									Audio586158.this.permissionRequestCode = -1;
									Audio586158.this.pendingSoundType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							Audio586158.this.permissionRequestCode = -1;
							Audio586158.this.pendingSoundType = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(
					this,
					new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionRequest);
			}
		}
		else
		{
			// We already have permission, proceed with the setting
			switch ( permissionRequest )
			{
				// Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
				// other code sets nothing.
				case 1: // PERM_REQUEST_RINGTONE:
					setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2: // PERM_REQUEST_NOTIFICATION_SOUND:
					setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3: // PERM_REQUEST_ALARM_SOUND:
					setAsSound(soundType, RingtoneManager.TYPE_ALARM);
					break;
			}
			// With permission already held the work is done synchronously, so the pending values
			// are cleared at once.
			this.permissionRequestCode = -1;
			this.pendingSoundType = -1;
		}
	}

	/**
	 * Dispatches on the clicked view id; the transport actions reach the service only when it is
	 * bound.
	 */
	@Override
	public void onClick(final View view)
	{
		if ( view != null )
		{
			Intent intent;
			final int id = view.getId();
			if ( id == R.id.play )
			{
				// Play hands this activity's playlist to the service before starting, so the
				// service plays this list from its current index even if it held another list;
				// nothing happens until the service is bound.
				if ( this.audioService != null && this.playlist != null )
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 0;
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Starts at the list's current index.
					intent.putExtra("com.galderia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause )
			{
				if ( this.audioService != null )
				{
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			else if ( id == R.id.stop )
			{
				if ( this.audioService != null )
				{
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			else if ( id == R.id.prev )
			{
				// When the service plays this list it changes tracks itself; otherwise only the
				// list's current index moves and the rows are redrawn, without starting playback.
				if ( isPlayingCurrentPlaylist() )
				{
					intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				else
				{
					if ( this.playlist != null )
					{
						this.playlist.previous();
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ( id == R.id.next )
			{
				if ( isPlayingCurrentPlaylist() )
				{
					intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				else
				{
					if ( this.playlist != null )
					{
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ( id == R.id.indicator_shuffle )
			{
				// Any mode other than SEQUENTIAL counts as on, so a click from it switches to
				// SEQUENTIAL.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if ( id == R.id.indicator_repeat )
			{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each click advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				switch ( repeatMode )
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The group id chooses the action and the item id is the list position set in
	 * onContextMenuCreate; unknown groups and items with id -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int listPosition = item.getItemId();
		if ( listPosition != -1 )
		{
			Intent intent = null;
			switch ( item.getGroupId() )
			{
				default:
					return super.onContextItemSelected(item);

				// Stores the item and shows the progress dialog; onPrepareDialog(3) then starts
				// the fetch for pendingItem.
				case 6:     // Track Info
				{
					if ( this.playlist != null )
					{
						final AudioItem audioItem = this.playlist.getItem(listPosition);
						if ( audioItem != null )
						{
							this.pendingItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				}
				// Setting a system sound takes two grants: write-settings access through a system
				// screen, then storage access in setSoundWithPermission; the request is carried
				// across both by permissionRequestCode and pendingSoundType.
				case 1:     // Ringtone
				{
					if ( this.ringtoneMenuEnabled )
					{
						// Setting a sound requires permission to write system settings
						if ( canWriteSettings() )
						{
							setSoundWithPermission(PERM_REQUEST_RINGTONE, listPosition);
						}
						else
						{
							requestWriteSettingsPermission(PERM_REQUEST_RINGTONE, listPosition);
						}
					}
					return true;
				}
				case 2:     // Notification sound
				{
					if ( this.notificationMenuEnabled )
					{
						// Setting a sound requires permission to write system settings
						if ( canWriteSettings() )
						{
							setSoundWithPermission(PERM_REQUEST_NOTIFICATION_SOUND, listPosition);
						}
						else
						{
							requestWriteSettingsPermission(PERM_REQUEST_NOTIFICATION_SOUND, listPosition);
						}
					}
					return true;
				}
				case 3:     // Alarm sound
				{
					if ( this.alarmMenuEnabled )
					{
						// Setting a sound requires permission to write system settings
						if ( canWriteSettings() )
						{
							setSoundWithPermission(PERM_REQUEST_ALARM_SOUND, listPosition);
						}
						else
						{
							requestWriteSettingsPermission(PERM_REQUEST_ALARM_SOUND, listPosition);
						}
					}
					return true;
				}
				case 4:     // Share
				{
					if ( this.shareMenuEnabled )
					{
						// describeItem may return an empty string, in which case the app name is
						// shared instead.
						String shareText = "";
						AudioItem audioItem = null;
						if ( this.playlist != null )
						{
							audioItem = this.playlist.getItem(listPosition);
							if ( audioItem != null )
							{
								shareText = describeItem(audioItem);
								if ( shareText.length() == 0 )
								{
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if ( intent != null )
						{
							startActivity(intent);
						}
					}
					return true;
				}
				// Downloads the track and has it played afterwards: playIntent targets
				// AudioService's PLAY action at this position and carries the playlist id, the
				// manager action prefix, an optional title and a PendingIntent that loads the
				// saved playlist file.
				case 11: // Download and play
				{
					if ( this.playlist != null )
					{
						final AudioItem audioItem = this.playlist.getItem(listPosition);
						if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() )
						{
							// Fresh request codes keep this PendingIntent from matching an earlier
							// one whose intent differs only in extras, such as a play request for
							// another position, since PendingIntent matching ignores extras.
							final int requestCode = RequestCodes.next();
							final Playlist currentPlaylist = this.playlist;
							final String title = audioItem.title;
							final Intent playIntent = new Intent(
								"com.galderia.audio.action.PLAY",
								null,
								this,
								AudioService.class);
							playIntent.putExtra("com.galderia.extra.TRACK_INDEX", listPosition);
							playIntent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
							if ( currentPlaylist != null )
							{
								playIntent.putExtra("com.galderia.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.galderia.extra.PLAYLIST_MANAGER_PREFIX",
								Audio586158_PlaylistManager.getActionPrefix());
							if ( title != null && ! title.isEmpty() )
							{
								playIntent.putExtra("com.galderia.extra.TITLE", title);
							}
							final Intent loadIntent = Audio586158_PlaylistManager.createLoadIntent(this, "Audio586158_playlist.json");
							playIntent.putExtra("com.galderia.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if ( pendingIntent != null )
							{
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// command with the same data is sent to start it.
								if ( this.audioCacheService != null )
								{
									this.audioCacheService.download(
										audioItem.location,
										false,
										true,
										pendingIntent);
								}
								else
								{
									intent = new Intent(
										"com.galderia.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra("com.galderia.extra.FROM_URI", audioItem.location);
									intent.putExtra("com.galderia.extra.AUTOPLAY", true);
									intent.putExtra("com.galderia.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					return true;
				}
				// Plain download without the later play step, taking the same two routes as above.
				case 12: // Download
				{
					if ( this.playlist != null )
					{
						final AudioItem audioItem = this.playlist.getItem(listPosition);
						if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() )
						{
							if ( this.audioCacheService != null )
							{
								this.audioCacheService.downloadFile(audioItem.location);
							}
							else
							{
								intent = new Intent(
									"com.galderia.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.galderia.extra.FROM_URI", audioItem.location);
								intent.putExtra("com.galderia.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;
				}
				case 13: // Cancel Downloading
				{
					if ( this.playlist != null && this.audioCacheService != null )
					{
						final AudioItem audioItem = this.playlist.getItem(listPosition);
						if ( audioItem != null )
						{
							this.audioCacheService.cancelDownload(audioItem.location);
						}
					}
					return true;
				}
				// Clears the cached size of the item; when it is the track the service is playing
				// from this list, auto-play is turned off and playback is moved back to the start
				// first.
				case 18:    // Remove from Offline library
				{
					if ( this.audioService != null && this.playlist != null )
					{
						boolean updateAdapter = false;
						if ( this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listPosition) )
						{
							//  Remove currently playing track from Offline library
							this.audioService.playerType = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if ( this.audioCacheService != null )
							{
								this.audioCacheService.setItemSize(this.playlist.getLocation(listPosition), 0);
							}
							updateAdapter = true;
						}
						else
						{
							if ( this.audioCacheService != null )
							{
								this.audioCacheService.setItemSize(this.playlist.getLocation(listPosition), 0);
								updateAdapter = true;
							}
						}
						if ( updateAdapter )
						{
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
					return true;
				}
				// Deletes through the bound cache service or, when it is not bound, through a
				// DELETE command intent.
				case 19: // Delete
				{
					if ( this.playlist != null )
					{
						final AudioItem audioItem = this.playlist.getItem(listPosition);
						if ( audioItem != null )
						{
							if ( this.audioCacheService != null )
							{
								this.audioCacheService.deleteCached(audioItem.location);
							}
							else
							{
								intent = new Intent(
									"com.galderia.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.galderia.extra.FROM_URI", audioItem.location);
								startService(intent);
							}
						}
					}
					return true;
				}
				// Both play entries start the row through playTrackAt.
				case 14: // Play now
				case 15: // Play Now (from file)
				{
					playTrackAt(listPosition);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				// Pause and stop act only when this row is the service's current track in the same
				// list; other rows are ignored while the event still counts as handled.
				case 16: // Pause
				{
					if ( this.audioService != null && this.playlist != null )
					{
						if ( this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(listPosition) )
						{
							this.audioService.playerType = 0;
							this.audioService.setAutoPlay(false);
							intent = new Intent(
								this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							startService(intent);
						}
					}
					return true;
				}
				case 17: // Stop
				{
					if ( this.audioService != null && this.playlist != null )
					{
						if ( this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(listPosition) )
						{
							this.audioService.playerType = 0;
							this.audioService.setAutoPlay(false);
							intent = new Intent(
								this.audioService.getStopAction(), null, this, this.audioService.getClass());
							startService(intent);
						}
					}
					return true;
				}
			}
		}
		// Reached for item id -1.
		return super.onContextItemSelected(item);
	}

	/**
	 * A preferences file with a fixed name, separate from the per-activity file that saveListState
	 * uses; it holds the shuffle and repeat modes under "PLAYLIST_MODE" and "REPEAT_MODE".
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences(
			"com.galderia.AudioActivity",
			Context.MODE_PRIVATE
		);
		return prefs;
	}

	/**
	 * SHUFFLE keeps the current drawable and only applies the primary tint; the other modes reset
	 * the icon and apply the secondary tint.
	 */
	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
	{
		final ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( shuffleIndicatorView != null )
		{
			switch ( mode )
			{
				case SEQUENTIAL:
					shuffleIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicatorView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, then to the service's playlist, then updates
	 * the indicator, stores the mode and shows the message if any. The service list is shuffled
	 * only when hasSameOrder reports that its order differs from this list's.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
	{
		if ( this.playlist != null )
		{
			this.playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
			{
				this.playlist.shuffle();
			}
		}

		// Do the same on the current playlist in the service
		Playlist servicePlaylist = null;
		if ( this.audioService != null )
		{
			servicePlaylist = this.audioService.getPlaylist();
		}
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = mode;
			boolean sameList = false;
			if ( this.playlist != null )
			{
				sameList = servicePlaylist.hasSameOrder(this.playlist);
			}
			if ( mode == Playlist.ShuffleMode.SHUFFLE && ! sameList )
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Store playlist settings to preferences
		final SharedPreferences prefs = this.getPrefs();
		if ( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				// Mode names are stored so getSavedShuffleMode can map them back with valueOf;
				// commit writes synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
		{
			showToast(message);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
	{
		final ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if ( repeatIndicatorView != null )
		{
			switch ( repeatMode )
			{
				case OFF:
					repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatIndicatorView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same sequence as setShuffleMode for the repeat mode: service, activity playlist, indicator,
	 * preferences, then a toast unless the message is null or empty, as it is for the options menu
	 * callers.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
	{
		if ( this.audioService != null )
		{
			this.audioService.setRepeatMode(mode);
		}
		if ( this.playlist != null )
		{
			this.playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Store playlist settings to preferences
		final SharedPreferences prefs = this.getPrefs();
		if ( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
		{
			showToast(message);
		}
	}

	/**
	 * Returns the stored repeat mode, OFF when none is stored; the stored string must be a
	 * RepeatMode constant name, since valueOf throws for any other.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		final SharedPreferences prefs = this.getPrefs();
		if ( prefs != null )
		{
			final String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(mode);
		}
		return null;
	}

	/**
	 * Same as getSavedRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		final SharedPreferences prefs = this.getPrefs();
		if ( prefs != null )
		{
			final String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(mode);
		}
		return null;
	}

	/**
	 * The saved preference wins; the playlist, service and SEQUENTIAL fallbacks apply only when
	 * getSavedShuffleMode returns null, which happens only if getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = this.getSavedShuffleMode();
		if ( mode == null )
		{
			if ( this.playlist != null )
			{
				mode = this.playlist.shuffleMode;
			}
			else if ( this.audioService != null )
			{
				mode = this.audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same precedence as getShuffleMode for the repeat mode, ending at OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = this.getSavedRepeatMode();
		if ( mode == null )
		{
			if ( this.playlist != null )
			{
				mode = this.playlist.repeatMode;
			}
			else if ( this.audioService != null )
			{
				mode = this.audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Checks in order storage, playlist, valid position, not a live stream and, for ringtones, a
	 * phone radio, each failing check ending in a toast; a passing track goes with the playlist's
	 * audio folder and the RingtoneManager type to SetRingtoneService, whose result broadcasts
	 * reach SetRingtoneReceiver.
	 */
	private void setAsSound(final int listPosition, final int ringtoneType)
	{
		if ( isExternalStorageMounted() )
		{
			if ( this.playlist != null )
			{
				AudioItem audioItem = null;
				if ( this.playlist.isValidIndex(listPosition) )
				{
					audioItem = this.playlist.getItem(listPosition);
				}
				if ( audioItem != null )
				{
					if ( audioItem.type.isLiveStream() )
					{
						// Any sound file needs to be available immediately, so streams are not allowed
						final String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Notification and alarm sounds are allowed on devices without a phone
						// radio; only the ringtone needs one.
						if ( this.hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE )
						{
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.galderia.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.galderia.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
							intent.putExtra("com.galderia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							// Attempting to set a ringtone on a device with no cellular connectivity
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			final String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the toasts; callers pass the three
	 * handled types, and any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(final int ringtoneType)
	{
		final int soundTypeResourceId;
		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeResourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeResourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeResourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(soundTypeResourceId);
	}

	/**
	 * First stage of setting a sound: stores the pending request, asks the user, and on Yes opens
	 * the system write-settings screen with request code 50, which onActivityResult recognises on
	 * return.
	 */
	private void requestWriteSettingsPermission(final int permissionRequest, final int listPosition)
	{
		this.permissionRequestCode = permissionRequest;
		this.pendingSoundType = listPosition;
		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
			message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_POSITIVE: // Yes
						{
							// Open the system screen where the user can grant this app the right to write settings
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open on this app's own
							// entry.
							intent.setData(Uri.parse("package:com.galderia"));
							Audio586158.this.startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: // No
						default:
							Audio586158.this.permissionRequestCode = -1;
							Audio586158.this.pendingSoundType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					Audio586158.this.permissionRequestCode = -1;
					Audio586158.this.pendingSoundType = -1;
				}
			}
		);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers dismissal by back or an outside touch.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, clickListener)
			.setNegativeButton(android.R.string.no, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showToast(final String message)
	{
		if ( message != null && message.length() > 0 )
		{
			if ( this.toast == null )
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( this.toast != null )
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist, restores
	 * the saved scroll position, then carries out a pending auto-play once both a playlist and a
	 * bound service exist.
	 */
	private void refreshPlaylistAdapter()
	{
		if ( this.recyclerView == null )    // Too early
			return;

		// Update playlist adapter
		if ( this.recyclerView.getAdapter() == null )
		{
			this.recyclerView.setAdapter(
				new AudioListAdapter(
					this,
					this,
					this,
					this.playlist,
					R.layout.audio_list_row_audio586158));
		}
		else
		{
			final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist(this.playlist);
		}
		restoreListScroll();
		if ( this.playlist != null && this.audioService != null )
		{
			// Auto-play the requested track if the player is stopped,
			// or if it is paused on another playlist.
			boolean sameList;
			if ( this.autoPlayTrack >= 0 )
			{
				sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on another list; a service playing anything, or paused on this
				// list, is left alone.
				if ( this.audioService.isStopped() || this.audioService.isPaused() && ! sameList )
				{
					playTrackAt(this.autoPlayTrack);
				}
				// Cleared whether or not playback started, so an auto-play request is used at most
				// once.
				this.autoPlayTrack = -1;
				this.pendingAutoPlay = false;
			}
			else if ( this.pendingAutoPlay )
			{
				sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
				if ( this.audioService.isStopped() || this.audioService.isPaused() && ! sameList )
				{
					playTrackAt(0);
				}
				this.pendingAutoPlay = false;
			}
		}
	}

	/**
	 * The SAVE request carries only the file name, so the playlist itself travels through the
	 * static setLoadedPlaylist set just before the service is started.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent(
			"com.galderia.Audio586158.PlaylistManager.action.SAVE",
			null,
			this,
			Audio586158_PlaylistManager.class);
		intent.putExtra(
			"com.galderia.PlaylistManager.extra.FILENAME",
			"Audio586158_playlist.json");
		Audio586158_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * pendingAutoPlay asks for the first track once playlist and service are ready, and onCreate
	 * sets it false; autoPlayTrack is a row index from the launching intent's "AutoPlayTrack"
	 * extra, -1 meaning none. Both are consumed by refreshPlaylistAdapter or onServiceConnected,
	 * whichever first has both playlist and service.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;

	/**
	 * Asks the manager to load the saved playlist file, passing the age limit in milliseconds; the
	 * answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillisecs)
	{
		Intent intent = new Intent(
			"com.galderia.Audio586158.PlaylistManager.action.LOAD",
			null,
			this,
			Audio586158_PlaylistManager.class);
		intent.putExtra(
			"com.galderia.PlaylistManager.extra.FILENAME",
			"Audio586158_playlist.json");
		intent.putExtra(
			"com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Hands the manager a fresh playlist shell carrying directory, expand policy, current modes
	 * and the class name as tag, together with the resource array ids to expand from and a request
	 * to save afterwards. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status hides it.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent(
			"com.galderia.Audio586158.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio586158_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.directoryName = "Audio586158/playlist_5";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.tag = getClass().getName();
		Audio586158_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.galderia.PlaylistManager.extra.FILES_RES_ID",        R.array.Audio586158_track_files);
		intent.putExtra("com.galderia.PlaylistManager.extra.TITLES_RES_ID",       R.array.Audio586158_track_titles);
		intent.putExtra("com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586158_track_descriptions);
		intent.putExtra("com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio586158_track_types);
		intent.putExtra("com.galderia.PlaylistManager.extra.FILENAME",            "Audio586158_playlist.json");
		intent.putExtra("com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Connection to AudioService; the binder holds a reference from which the service object is
	 * taken.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			Audio586158.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio586158.this.serviceBound = true;
			// Syncs the controls at once, since broadcasts that arrived while audioService was
			// null were ignored by AudioServiceReceiver.
			updateSeekBarState();

			if ( Audio586158.this.audioService != null )
			{
				if ( Audio586158.this.isPlayingCurrentPlaylist() )
				{
					final AudioService.PlaybackState playbackState = Audio586158.this.audioService.getState();
					// Resumes blinking when the service was already paused on this list.
					if ( playbackState == AudioService.PlaybackState.Paused )
					{
						if ( Audio586158.this.blinker != null )
						{
							Audio586158.this.blinker.start();
						}
					}
				}
			}

			if ( Audio586158.this.playlist != null && Audio586158.this.audioService != null )
			{
				final Playlist servicePlaylist = Audio586158.this.audioService.getPlaylist();
				// An empty service gets this playlist without auto-play; a service already holding
				// the same list lends its instance, so activity, adapter and service share one
				// Playlist object and index changes by the service show in the list directly. A
				// service holding another list keeps it.
				if ( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					Audio586158.this.audioService.setPlaylist(Audio586158.this.playlist);
					Audio586158.this.audioService.playerType = 0;
					Audio586158.this.audioService.setAutoPlay(false);
				}
				else
				{
					if ( Audio586158.this.playlist.isSameAs(servicePlaylist) )
					{
						Audio586158.this.playlist = servicePlaylist;
						Audio586158.this.audioService.playerType = 0;
						Audio586158.this.audioService.setAutoPlay(false);
						final AudioListAdapter adapter = (AudioListAdapter) Audio586158.this.recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// The service's arrival may complete an auto-play request that
				// refreshPlaylistAdapter could not carry out; unlike there, the service state is
				// not checked first.
				if ( Audio586158.this.autoPlayTrack >= 0 )
				{
					playTrackAt(Audio586158.this.autoPlayTrack);
					Audio586158.this.autoPlayTrack = -1;
					Audio586158.this.pendingAutoPlay = false;
				}
				else if ( Audio586158.this.pendingAutoPlay )
				{
					playTrackAt(0);
					Audio586158.this.pendingAutoPlay = false;
				}
			}

			// Indicators are refreshed from the saved modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			Audio586158.this.serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it selects the shared cache data file, calls
	 * loadAndMergeDelete with this activity's own cache file, and then starts a CacheSyncTask over
	 * the records.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			Audio586158.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Audio586158.this.cacheBound = true;
			Audio586158.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Audio586158.this.audioCacheService.loadAndMergeDelete("Audio586158_cache.dat");
			Audio586158.this.cacheTask = new CacheSyncTask();
			Audio586158.this.cacheTask.activity = Audio586158.this;
			Audio586158.this.cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			Audio586158.this.cacheBound = false;
			Audio586158.this.cacheHelper = null;
		}
	};

	/**
	 * False for a null location and for the location stored in lastBadHtml, so a stream whose
	 * query failed is not queried again.
	 */
	private boolean isNewHtml(final String html)
	{
		boolean newHtml = true;
		if ( html == null )
			newHtml = false;
		else if ( html.equals(Audio586158.this.lastBadHtml) )
			newHtml = false;
		return newHtml;
	}

	/**
	 * Called when an info fetch completes; clears the task and the pending item at once and posts
	 * the dialog work to the main thread, where the progress dialog is removed and the info dialog
	 * shown with the new fields.
	 */
	private void showTrackInfo(final AudioItem audioItem, final AudioResult audioResult)
	{
		Audio586158.this.trackInfoTask = null;
		pendingItem = null;
		if ( handler != null )
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3); // getMetaData
						final String newline = System.getProperty("line.separator");
						// A missing or empty result leaves only the item's title, with no stream
						// section.
						if ( audioResult != null && audioResult != AudioResult.empty() )
						{
							if ( audioResult.getStreamTitle().length() > 0 )
							{
								// With stream title "Now Live" the title becomes the item title,
								// two line separators, then "Now Live".
								Audio586158.this.trackInfoTitle = audioItem.title + newline + newline + audioResult.getStreamTitle();
							}
							else
							{
								Audio586158.this.trackInfoTitle = audioItem.title;
							}
							// Five lines: online or offline status, current and unique listeners,
							// peak listeners, maximum listeners and bitrate.
							Audio586158.this.trackInfoShoutcast = getString(audioResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline
								+ getString(R.string.metadata_current_listeners, audioResult.currentListeners, audioResult.uniqueListeners)
								+ newline
								+ getString(R.string.metadata_peak_listeners, audioResult.peakListeners)
								+ newline
								+ getString(R.string.metadata_max_listeners, audioResult.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate, audioResult.bitrate);
						}
						else
						{
							Audio586158.this.trackInfoTitle = audioItem.title;
							Audio586158.this.trackInfoShoutcast = "";
						}
						// These stay empty here, so onPrepareDialog hides their rows.
						Audio586158.this.trackInfoArtist = "";
						Audio586158.this.trackInfoAlbum  = "";
						Audio586158.this.trackInfoYear   = "";
						Audio586158.this.trackInfoDescription = audioItem.description;
						// A new result starts scrolled to the top.
						Audio586158.this.trackInfoScrollY = 0;
						Audio586158.this.showingTrackInfo = true;
						Audio586158.this.showDialog(2);

						Audio586158.this.isNewHtml(audioItem.location);
					}
				});
		}
	}

	/**
	 * Managed dialogs: 2 is the track info dialog, 3 the progress dialog shown while info is being
	 * fetched.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch ( id )
		{
			case 2:     // Track info
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final Dialog dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Audio586158.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio586158.this.showingTrackInfo = false;
						}
					})
					.create();
				return dialog;
			}

			case 3:     // getMetaData
			{
				Dialog dialog;
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog(3) builds a new one and runs onPrepareDialog again.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							if ( Audio586158.this.trackInfoTask != null )
							{
								Audio586158.this.trackInfoTask.cancel(true);
								Audio586158.this.trackInfoTask = null;
								pendingItem = null;
								Audio586158.this.removeDialog(3); // getMetaData
							}
						}
					});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * For dialog 2 it fills each section and hides the heading, line and text of empty ones; for
	 * dialog 3 it starts the fetch that fits pendingItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if ( id == 2 )
		{
			if ( this.showingTrackInfo && this.trackInfoView != null )
			{
				final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if ( titleView != null )
				{
					titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
						? this.trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if ( this.trackInfoArtist != null && this.trackInfoArtist.length() > 0 )
				{
					if ( artistHeading != null )
						artistHeading.setVisibility(View.VISIBLE);
					if ( artistLine != null )
						artistLine.setVisibility(View.VISIBLE);
					if ( artistView != null )
					{
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( artistHeading != null )
						artistHeading.setVisibility(View.GONE);
					if ( artistLine != null )
						artistLine.setVisibility(View.GONE);
					if ( artistView != null )
						artistView.setVisibility(View.GONE);
				}

				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if ( this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0 )
				{
					if ( albumHeading != null )
						albumHeading.setVisibility(View.VISIBLE);
					if ( albumLine != null )
						albumLine.setVisibility(View.VISIBLE);
					if ( albumView != null )
					{
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( albumHeading != null )
						albumHeading.setVisibility(View.GONE);
					if ( albumLine != null )
						albumLine.setVisibility(View.GONE);
					if ( albumView != null )
						albumView.setVisibility(View.GONE);
				}

				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if ( this.trackInfoYear != null && this.trackInfoYear.length() > 0 )
				{
					if ( yearHeading != null )
						yearHeading.setVisibility(View.VISIBLE);
					if ( yearLine != null )
						yearLine.setVisibility(View.VISIBLE);
					if ( yearView != null )
					{
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( yearHeading != null )
						yearHeading.setVisibility(View.GONE);
					if ( yearLine != null )
						yearLine.setVisibility(View.GONE);
					if ( yearView != null )
						yearView.setVisibility(View.GONE);
				}

				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0 )
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility(View.VISIBLE);
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility(View.VISIBLE);
					if ( shoutcastView != null )
					{
						shoutcastView.setText(this.trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility(View.GONE);
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility(View.GONE);
					if ( shoutcastView != null )
						shoutcastView.setVisibility(View.GONE);
				}

				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if ( this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 )
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility(View.VISIBLE);
					if ( descriptionLine != null )
						descriptionLine.setVisibility(View.VISIBLE);
					if ( descriptionView != null )
					{
						descriptionView.setText(this.trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Restore the previous scroll position of the info text
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null )
						{
							// Posted to the view's queue, so the scroll runs after the current
							// layout work.
							scrollView.post(
								new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, Audio586158.this.trackInfoScrollY);
									}
								});
						}
						return;
					}
				}
				else
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility(View.GONE);
					if ( descriptionLine != null )
						descriptionLine.setVisibility(View.GONE);
					if ( descriptionView != null )
						descriptionView.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if ( id == 3 )
		{
			final AudioItem audioItem = this.pendingItem;
			if ( audioItem != null )
			{
				// Live streams go to StreamInfoTask unless this location failed last time, in
				// which case the info is shown at once from an empty result.
				if ( audioItem.type.isLiveStream() )
				{
					if ( isNewHtml(audioItem.location) )
					{
						this.pendingItem = audioItem;
						final StreamInfoTask streamTask = new StreamInfoTask(
							new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(final AudioResult result)
								{
									// Remember streams that gave no metadata, so they are not queried again
									if ( result == null )
									{
										Audio586158.this.lastBadHtml = audioItem.location;
									}
									Audio586158.this.showTrackInfo(audioItem, result);
								}
							});
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[]{audioItem.location});
						return;
					}
					showTrackInfo(audioItem, AudioResult.empty());
					return;
				}
				this.pendingItem = audioItem;
				final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(final AudioResult result)
					{
						Audio586158.this.showTrackInfo(audioItem, result);
					}
				};
				// Assets are read through an AssetFileDescriptor opened under the playlist's audio
				// folder; other locations go to FileInfoTask as a string.
				if ( audioItem.isAsset() )
				{
					final AssetInfoTask assetTask = new AssetInfoTask(listener);
					this.trackInfoTask = assetTask;
					try
					{
						final String fileName = audioItem.location;
						final String folder = this.playlist != null ? this.playlist.audioFolder : null;
						// Folder "music" and file "a.mp3" give "music/a.mp3"; a null or empty
						// folder leaves "a.mp3".
						final String path = folder != null && ! "".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch ( IOException e )
					{
						// When the asset cannot be opened, showTrackInfo is posted with a null
						// result, which removes the progress dialog and shows the title alone.
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingItem = null;
						if ( this.handler != null )
						{
							this.handler.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										Audio586158.this.showTrackInfo(audioItem, null);
									}
								});
						}
						return;
					}
				}
				final FileInfoTask fileTask = new FileInfoTask(listener);
				this.trackInfoTask = fileTask;
				fileTask.execute(new String[]{audioItem.location});
				return;
			}
			// No pending item, as after a cancelled fetch, means nothing to fetch; the progress
			// dialog is removed through the handler, so the removal runs after onPrepareDialog
			// returns.
			if ( this.handler != null )
			{
				this.handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							Audio586158.this.removeDialog(3); // getMetaData
						}
					});
			}
		}
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; when
	 * access was granted and a request is still pending it continues to the storage stage,
	 * otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if ( requestCode == 50 )    // Returning from the write settings screen
		{
			if ( canWriteSettings() )
			{
				// We got permission to write system settings
				if ( this.permissionRequestCode != -1 && this.pendingSoundType != -1 )
				{
					setSoundWithPermission(this.permissionRequestCode, this.pendingSoundType);
				}
			}
			else
			{
				this.permissionRequestCode = -1;
				this.pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Finishes a storage permission request using the stored list position; the pending values are
	 * cleared afterwards for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch ( requestCode )
		{
			case 1: // PERM_REQUEST_RINGTONE:
			{
				// If request is cancelled, the result array is empty
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(this.pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: // PERM_REQUEST_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result array is empty
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(this.pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: // PERM_REQUEST_ALARM_SOUND:
			{
				// If request is cancelled, the result array is empty
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(this.pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.permissionRequestCode = -1;
		this.pendingSoundType = -1;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	/**
	 * Delegates to the shared checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio586158_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return Audio586158.activityType;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Inflates the controls stub, wires the buttons, sets up the list, restores dialog and title
	 * state, reads the auto-play extra on first creation, and then picks how the playlist is
	 * obtained.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio586158_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if ( viewStub != null )
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1, the value of View.NO_ID, leaves the inflated root with the id from its own
			// layout.
			viewStub.setInflatedId(-1);
			View musicControls = viewStub.inflate();
			if ( musicControls == null )
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if ( playButton == null )
			playButton  = (ImageButton) findViewById(R.id.play);
		if ( playButton != null )
			playButton.setOnClickListener(this);
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if ( prevButton != null )
			prevButton.setOnClickListener(this);
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if ( nextButton != null )
			nextButton.setOnClickListener(this);
		final ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( shuffleIndicatorView != null )
			shuffleIndicatorView.setOnClickListener(this);
		final ImageButton repeatIndicatorView = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( repeatIndicatorView != null )
			repeatIndicatorView.setOnClickListener(this);
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Recycler view optimization
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean havePendingRequest;      // Track info shown or being fetched
		if ( savedInstanceState != null )
		{
			// A request counts as pending when the info dialog was open or an item was still being
			// fetched.
			havePendingRequest = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = havePendingRequest;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingItem != null )
			{
				havePendingRequest = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if ( this.statusText != null )
				setTrackTitle(this.statusText);
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			havePendingRequest = false;
		}

		Intent intent = getIntent();
		// Read only on first creation, so a recreated activity does not replay the auto-play
		// request.
		if ( intent != null && savedInstanceState == null )
		{
			autoPlayTrack = intent
				.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.pendingAutoPlay = false;
		// While the manager is not loading, an expandable playlist is loaded through it and a
		// fixed one is built from the resource arrays on the spot; while it is loading, the result
		// arrives later through PlaylistManagerReceiver.
		if ( ! Audio586158_PlaylistManager.isLoading(this) )
		{
			this.playlistIsExpandable = Playlist.isExpandable(
				this,
				R.array.Audio586158_track_types,
				R.array.Audio586158_track_files);
			if ( this.playlistIsExpandable )
			{
				this.needRefreshAction = true;
				// Reuse a saved playlist up to one day old, unless a request is pending
				loadPlaylistWithMaxAge(! showingTrackInfo && ! havePendingRequest ? 86400000L : 0L);
			}
			else
			{
				// The fixed playlist is shown at once, and refreshPlaylistAdapter also handles an
				// auto-play request if the service is already bound.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.directoryName = "Audio586158/playlist_5";
				final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
					this,
					R.array.Audio586158_track_files,
					R.array.Audio586158_track_titles,
					R.array.Audio586158_track_descriptions,
					R.array.Audio586158_track_types);
				trackBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.tag = getClass().getName();
				this.playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Only a fresh instance works out expandability here; a recreated one restored it from
			// the bundle.
			if ( savedInstanceState == null )
			{
				// First creation, but the playlist is still loading from a previous instance
				this.playlistIsExpandable = Playlist.isExpandable(
					this,
					R.array.Audio586158_track_types,
					R.array.Audio586158_track_files);
				this.needRefreshAction = this.playlistIsExpandable;
			}
			// Keeps refresh progress visible while an expansion started earlier is still running.
			if ( Audio586158_PlaylistManager.isExpanding(this) )
			{
				this.showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, contentAdLayout);
		Display d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( d != null )
		{
			this.lastRotation = d.getRotation();
		}
		applyToolbarTheme(-1);
	}

	private int lastRotation = -1;

	/**
	 * backgroundColor -1 selects the toolbar theme's primary color; any other value becomes the
	 * primary tint directly. The secondary tint is derived from the theme with the primary as
	 * input, then both are applied to controls, indicators and time texts.
	 */
	private void applyToolbarTheme(int backgroundColor)
	{
		if ( backgroundColor == -1 )
		{
			// Use toolbar theme colors
			final int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if ( themeId != 0 )
			{
				this.primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
			}
		}
		else
		{
			this.primaryTint = backgroundColor;
		}
		// Starts equal to the primary tint so it is defined when there is no toolbar theme.
		this.secondaryTint = this.primaryTint;
		final int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if ( themeId != 0 )
		{
			this.secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), this.primaryTint);
		}
		// Apply to music control buttons
		final ImageView playView = (ImageView) findViewById(R.id.play);
		if ( playView != null )
		{
			playView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if ( pauseView != null )
		{
			pauseView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}
		// Apply to track title and time
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if ( titleView != null )
		{
			titleView.setTextColor(this.primaryTint);
		}
		final TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if ( timeCurrentView != null )
		{
			timeCurrentView.setTextColor(this.primaryTint);
		}
		// Apply to track navigation buttons
		final ImageView prevView = (ImageView) findViewById(R.id.prev);
		if ( prevView != null )
		{
			prevView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView) findViewById(R.id.next);
		if ( nextView != null )
		{
			nextView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}
		// Apply to indicators
		final ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
		if ( shuffleIndicatorView != null )
		{
			shuffleIndicatorView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if ( repeatIndicatorView != null )
		{
			repeatIndicatorView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		// Apply to remaining text (same color as track title)
		final TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if ( timeTotalView != null )
		{
			timeTotalView.setTextColor(this.primaryTint);
		}
	}

	/**
	 * A vibrantColor of -1 leaves the frame background alone; the tint is passed on as is, so a
	 * tint of -1 falls back to theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantColorTint)
	{
		// Change color of music_controls frame according to swatch
		if ( vibrantColor != -1 )
		{
			this.swatchColor = vibrantColor;
			final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if ( linearLayout != null )
			{
				linearLayout.setBackgroundColor(this.swatchColor);
			}
		}
		this.applyToolbarTheme(vibrantColorTint);
	}

	/**
	 * Inflates the list menu; the share item is kept as an always-shown action when
	 * shareIconEnabled, and the refresh item is kept only while needRefreshAction, replaying
	 * progress requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Show/hide share menu item depending on settings
		if ( this.shareIconEnabled )
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null )
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareItem != null )
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if ( this.needRefreshAction )
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if ( this.progressPending )
			{
				this.showRefreshAction();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Checks the submenu entries that match the saved shuffle and repeat modes each time the
		// menu opens.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if ( shuffleItem != null )
		{
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if ( subMenu != null )
			{
				final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if ( checkedItem != null )
				{
					checkedItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if ( repeatItem != null )
		{
			final SubMenu subMenu = repeatItem.getSubMenu();
			if ( subMenu != null )
			{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch ( repeatMode )
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem checkedItem = subMenu.findItem(checkedId);
				if ( checkedItem != null )
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share: when the service holds a track, the text comes from its now-playing text plus any web
	 * location, even if it plays another list; otherwise from describeItem on the playlist's
	 * current item; the app name is the last fallback.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		final int id = item.getItemId();
		if ( id == R.id.share )
		{
			String shareText = "";
			if ( this.audioService != null && this.audioService.hasTrack() )
			{
				final String title = this.audioService.getNowPlayingText();
				if ( title != null && title.length() > 0
					&& ! title.equals(this.getString(R.string.no_track)) )
				{
					shareText = getString(R.string.listening_to, title);
				}
				final AudioItem audioItem = this.audioService.getCurrentItem();
				if ( audioItem != null )
				{
					if ( audioItem.hasWebLocation() )
					{
						if ( shareText.length() > 0 )
						{
							shareText += " ";
						}
						shareText += audioItem.location;
					}
				}
			}
			else
			{
				if ( this.playlist != null && this.playlist.getCurrentIndex() != -1 )
				{
					final AudioItem audioItem = this.playlist.getCurrentItem();
					shareText = describeItem(audioItem);
				}
			}
			if ( shareText.length() == 0 )
			{
				shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
		}
		else if ( id == R.id.stop )
		{
			handled = true;
			if ( this.audioService != null )
			{
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		}
		else if ( id == R.id.goto_current_track )
		{
			handled = true;
			// Scrolls to the playing row only when the service holds this list and is not stopped.
			if ( isPlayingCurrentPlaylist() && ! this.audioService.isStopped() )
				this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if ( id == R.id.shuffle_mode_off )
		{
			// The shuffle entries leave handled false, so super also receives the item.
			handled = false;
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if ( id == R.id.shuffle_mode_on )
		{
			handled = false;
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if ( id == R.id.repeat_mode_off )
		{
			// Repeat entries act, and count as handled, only when a playlist exists.
			handled = false;
			if ( this.playlist != null )
			{
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if ( id == R.id.repeat_mode_single )
		{
			handled = false;
			if ( this.playlist != null )
			{
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if ( id == R.id.repeat_mode_all )
		{
			handled = false;
			if ( this.playlist != null )
			{
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if ( id == R.id.refresh )
		{
			// The scroll position is saved first so refreshPlaylistAdapter can restore it once the
			// expanded list arrives.
			saveListState();

			// Expandable playlist, launch service to fetch a new playlist
			this.expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saving on every pause keeps the list position current for restoreListScroll.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		this.saveListState();
		this.retainingInstance = false;
	}

	/**
	 * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's player
	 * state and current index, into this activity's own preferences; restoreListScroll reads
	 * listIndex back.
	 */
	private void saveListState()
	{
		if ( this.layoutManager != null )
		{
			// Save the list position and the playlist state
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( position == -1 )
			{
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt("listIndex", position);

					if ( this.playlist != null )
					{
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListScroll()
	{
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if ( prefs != null )
		{
			final int position = prefs.getInt("listIndex", 0);
			if ( this.layoutManager != null )
			{
				this.layoutManager.scrollToPosition(position);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog and title state that onCreate reads back; the info scroll offset is taken
	 * from the live view only while the dialog shows.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if ( this.pendingItem != null )
		{
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if ( this.showingTrackInfo && this.trackInfoView != null )
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null )
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds AudioService with a START action and AudioCacheService, registers the three local
	 * receivers and syncs the controls; the request flags keep a second onStart before onStop from
	 * binding twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if ( ! this.serviceBound && ! this.bindRequested )
		{
			this.bindRequested = true;
			final Intent intent = new Intent(
				"com.galderia.audio.action.START",
				null,
				this,
				AudioService.class
			);
			intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
			bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if ( ! this.cacheBindRequested )
		{
			this.cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Local broadcasts reach only receivers in this process; each receiver is created only
		// while its field is null.
		if ( this.audioServiceReceiver == null )
		{
			final IntentFilter iFilter = new IntentFilter("com.galderia.broadcast.STATE_CHANGED");
			iFilter.addAction("com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.galderia.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.galderia.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.galderia.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if ( this.audioServiceReceiver != null )
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, iFilter);
			}
		}
		if ( this.setRingtoneReceiver == null )
		{
			final IntentFilter iFilter = new IntentFilter("com.galderia.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.galderia.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if ( this.setRingtoneReceiver != null )
			{
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, iFilter);
			}
		}
		if ( this.playlistManagerReceiver == null )
		{
			final IntentFilter iFilter = new IntentFilter("com.galderia.Audio586158.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.galderia.Audio586158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.galderia.Audio586158.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.galderia.Audio586158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.galderia.Audio586158.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( this.playlistManagerReceiver != null )
			{
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, iFilter);
			}
		}

		this.updateSeekBarState();
	}

	/**
	 * Reverses onStart: saves an expandable playlist unless a save is running, cancels the cache
	 * pass, unbinds both services, unregisters the receivers, drops cached views and hides refresh
	 * progress.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if ( this.playlistIsExpandable && ! Audio586158_PlaylistManager.isSaving(this) )
		{
			this.savePlaylist();
		}
		// Cancelled before unbinding, so the pass stops at its next step.
		if ( this.cacheTask != null )
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if ( this.cacheBindRequested )
		{
			unbindService(this.cacheServiceConnection);
			this.cacheBindRequested = false;
			this.cacheBound = false;
		}
		if ( this.serviceBound || this.bindRequested )
		{
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if ( this.audioServiceReceiver != null )
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if ( this.setRingtoneReceiver != null )
		{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if ( this.playlistManagerReceiver != null )
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	/**
	 * Cancels a running info fetch and stops the blinker before the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if ( this.trackInfoTask != null )
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingItem = null;
		this.blinker.stop();
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * On return, an expandable playlist is refreshed according to the manager's status: EXPANDED
	 * triggers a new expansion, SAVED a load of the saved file.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if ( this.playlistIsExpandable )
		{
			AdManager.reset();

			PlaylistStatus playlistStatus = Audio586158_PlaylistManager.getStatus(this);
			if ( playlistStatus == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( playlistStatus == PlaylistStatus.SAVED )
			{
				// Reuse a saved playlist up to one day old
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;      // Below API 23 (Marshmallow) the permission is granted at install time
		if ( Build.VERSION.SDK_INT >= 23 )
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * PHONE_TYPE_NONE means the device has no phone radio; a missing telephony service is treated
	 * as a phone.
	 */
	private boolean hasCellularPhone()
	{
		final TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		final boolean hasCellularPhone;
		if ( manager != null )
		{
			hasCellularPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else
		{
			// No telephony service available, assume a phone
			hasCellularPhone = true;
		}
		return hasCellularPhone;
	}

	/**
	 * Receives SetRingtoneService's result broadcasts; neither action changes anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ( "com.galderia.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
				// All good - no reaction required
			}
			else if ( "com.galderia.SetRingtoneService.ERROR".equals(action) )
			{
				// No reaction
			}
		}
	}

	/**
	 * Applies service broadcasts to the controls, ignoring each broadcast while the service is
	 * unbound or holds a different list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ( ! isPlayingCurrentPlaylist() )
				return; // Ignore if playing another activity's playlist

			if ( "com.galderia.broadcast.STATE_CHANGED".equals(action) )
			{
				final String stateValue = intent.getStringExtra("com.galderia.extra.STATE");
				intent.getIntExtra("com.galderia.extra.PLAYER_TYPE", 0);
				// The state extra is a PlaybackState constant name.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);
				switch ( playbackState )
				{
					// Preparing shows the pause button and resets position and time to zero.
					case Preparing:
					{
						if ( Audio586158.this.audioService != null )
						{
							Audio586158.this.setTrackTitle(Audio586158.this.audioService.getNowPlayingText());
						}
						Audio586158.this.updatePlayPauseButtons(true);
						Audio586158.this.stopBlinking();
						if ( Audio586158.this.seekBar != null )
						{
							Audio586158.this.seekBar.setProgress(0);
						}
						Audio586158.this.setCurrentTimeText("0:00");
					}
					break;
					// Stopped resets the controls and blanks the title unless it already shows the
					// no-track text.
					case Stopped:
					{
						if ( Audio586158.this.seekBar == null )
							Audio586158.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						if ( Audio586158.this.seekBar != null )
						{
							Audio586158.this.seekBar.setProgress(0);
						}
						Audio586158.this.setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						Audio586158.this.stopBlinking();
						if ( Audio586158.this.statusText != null
							&& ! Audio586158.this.statusText.equals(Audio586158.this.getString(R.string.no_track)) )
						{
							Audio586158.this.setTrackTitle("");
						}
					}
					break;
					// Playing re-syncs through updateSeekBarState, which also restarts
					// progressRunnable.
					case Playing:
					{
						Audio586158.this.updateSeekBarState();
						Audio586158.this.updatePlayPauseButtons(true);
						// Make sure the current time value is not blinking
						Audio586158.this.stopBlinking();
					}
					break;
					case Paused:
					{
						Audio586158.this.updatePlayPauseButtons(false);
						if ( blinker != null )
						{
							Audio586158.this.blinker.start();
						}
					}
					break;
					default:
						break;
				}
				// Redrawn after every state change so the rows show the new state.
				RecyclerView.Adapter adapter = Audio586158.this.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.galderia.broadcast.POSITION_CHANGED".equals(action) )
			{
				// Ignored until the seek bar has been looked up.
				if ( Audio586158.this.seekBar != null )
				{
					final int position = intent.getIntExtra("com.galderia.extra.SEEK_POSITION", 0);
					Audio586158.this.seekBar.setProgress(position);
					Audio586158.this.setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ( "com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				String nowPlayingText = intent.getStringExtra("com.galderia.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track text; a non-empty one arriving while the
				// service is stopped is blanked unless the title already shows that placeholder.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					nowPlayingText = Audio586158.this.getString(R.string.no_track);
				}
				else if ( Audio586158.this.audioService != null )
				{
					if ( Audio586158.this.audioService.getState() == AudioService.PlaybackState.Stopped )
					{
						// Ignore service updates when stopped, but placeholder text is set
						if ( Audio586158.this.statusText != null
							&& ! Audio586158.this.statusText.equals(Audio586158.this.getString(R.string.no_track)) )
						{
							nowPlayingText = "";
						}
					}
				}
				Audio586158.this.setTrackTitle(nowPlayingText);
			}
			else if ( "com.galderia.broadcast.TRACK_CHANGED".equals(action) )
			{
				// No reaction
			}
			else if ( "com.galderia.broadcast.ERROR".equals(action) )
			{
				String errorMessage = intent.getStringExtra("com.galderia.extra.ERROR_MESSAGE");
				if ( errorMessage != null )
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Receives the manager's answers and swaps in a loaded or expanded playlist, keeping the saved
	 * modes and the service's current track.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			Playlist newPlaylist;
			boolean sameList;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			if ( "com.galderia.Audio586158.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				sameList = true;
				// Decided before the playlist is replaced: with && binding tighter than ||,
				// sameList is false when the service is unbound or holds a non-null different
				// list, and true when it holds no list or this one, so the later audioService
				// calls have a service.
				if ( Audio586158.this.audioService == null
					|| Audio586158.this.audioService.getPlaylist() != null
					&& ! Audio586158.this.audioService.getPlaylist().isSameAs(Audio586158.this.playlist) )
				{
					sameList = false;
				}
				repeatMode = Audio586158.this.getRepeatMode();
				shuffleMode = Audio586158.this.getShuffleMode();
				newPlaylist = Audio586158_PlaylistManager.getLoadedPlaylist();
				if ( newPlaylist != null )
				{
					// The modes saved in preferences override whatever the new list carries.
					Audio586158.this.playlist = newPlaylist;
					Audio586158.this.playlist.repeatMode = repeatMode;
					Audio586158.this.playlist.shuffleMode = shuffleMode;

					Audio586158.this.attachPlaylistToService(Audio586158.this.playlist);

					refreshPlaylistAdapter();

					// Ensure the saved modes are shown
					Audio586158.this.updateShuffleIndicator(Audio586158.this.getShuffleMode());
					Audio586158.this.updateRepeatIndicator(Audio586158.this.getRepeatMode());

					// The loaded list is saved again after being attached.
					savePlaylist();

					if ( sameList )
					{
						Audio586158.this.audioService.setPlaylist(Audio586158.this.playlist);
						Audio586158.this.audioService.playerType = 0;
					}
					updateSeekBarState();
					if ( Audio586158.this.audioService != null )
					{
						if ( Audio586158.this.isPlayingCurrentPlaylist() )
						{
							final AudioService.PlaybackState playbackState = Audio586158.this.audioService.getState();
							if ( playbackState == AudioService.PlaybackState.Paused )
							{
								if ( Audio586158.this.blinker != null )
								{
									Audio586158.this.blinker.start();
								}
							}
						}
					}
				}
			}
			else if ( "com.galderia.Audio586158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// No usable saved playlist, so one is expanded from the resource arrays.
				Audio586158.this.expandPlaylist();
			}
			else if ( "com.galderia.Audio586158.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				sameList = true;
				if ( Audio586158.this.audioService == null
					|| Audio586158.this.audioService.getPlaylist() != null
					&& ! Audio586158.this.audioService.getPlaylist().isSameAs(Audio586158.this.playlist) )
				{
					sameList = false;
				}
				repeatMode = Audio586158.this.getRepeatMode();
				shuffleMode = Audio586158.this.getShuffleMode();
				newPlaylist = Audio586158_PlaylistManager.getLoadedPlaylist();
				if ( newPlaylist != null )
				{
					Audio586158.this.playlist = newPlaylist;
					Audio586158.this.playlist.repeatMode = repeatMode;
					Audio586158.this.playlist.shuffleMode = shuffleMode;

					Audio586158.this.attachPlaylistToService(Audio586158.this.playlist);

					refreshPlaylistAdapter();

					// Ensure the saved modes are shown
					Audio586158.this.updateShuffleIndicator(Audio586158.this.getShuffleMode());
					Audio586158.this.updateRepeatIndicator(Audio586158.this.getRepeatMode());

					if ( sameList )
					{
						Audio586158.this.audioService.setPlaylist(Audio586158.this.playlist);
						Audio586158.this.audioService.playerType = 0;
					}
				}

				// Progress ends once expansion finishes, whether or not a new list was obtained.
				Audio586158.this.hideRefreshAction();
			}
			else if ( "com.galderia.Audio586158.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
				// No reaction
			}
			else if ( "com.galderia.Audio586158.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				// Only ERROR_EXPANDING changes anything: it ends the refresh progress.
				final String statusValue = intent.getStringExtra("com.galderia.PlaylistManager.extra.STATUS");
				if ( statusValue != null )
				{
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
					switch ( playlistStatus )
					{
						case ERROR_EXPANDING:
							Audio586158.this.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view to show progress, or records the request in
	 * progressPending when the menu is not built yet.
	 */
	private void showRefreshAction()
	{
		boolean progressNeedsStart;
		if ( this.refreshMenuItem != null )
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			progressNeedsStart = false;
		}
		else
		{
			// too early; wait till refresh action is created
			progressNeedsStart = true;
		}
		this.progressPending = progressNeedsStart;
	}

	private void hideRefreshAction()
	{
		if ( this.refreshMenuItem != null )
		{
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressPending = false;
	}

	/**
	 * Polls the service position once a second while it plays, posting itself again on the seek
	 * bar; the chain ends on the first run after playback stops. A position of -1 shows 0:00 and
	 * is clamped to 0 by the SeekBar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if ( Audio586158.this.audioService != null )
			{
				if ( Audio586158.this.seekBar != null )
				{
					int mark = Audio586158.this.audioService.getCurrentPosition();
					if ( mark != -1 )
					{
						Audio586158.this.seekBar.setProgress(mark);
						Audio586158.this.setCurrentTimeText(TimeFormat.format(mark));
					}
					else
					{
						Audio586158.this.seekBar.setProgress(mark);
						Audio586158.this.setCurrentTimeText("0:00");
					}
					if ( Audio586158.this.audioService.isPlaying() )
					{
						Audio586158.this.seekBar.postDelayed(Audio586158.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The pause button shows only while playing and the service holds this list; otherwise the
	 * play button shows.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		final boolean doPause = isPlaying && this.isPlayingCurrentPlaylist();
		if ( this.playButton == null )
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( this.playButton != null )
		{
			if ( doPause )
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if ( this.pauseButton == null )
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( this.pauseButton != null )
		{
			if ( doPause )
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the service is bound and holds a list that isSameAs this one, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Looks the seek bar up on each call. When the service holds this list it sets the range to
	 * the track duration, syncs position, times and title, starts progressRunnable while playing
	 * and lets drags seek; otherwise the controls are disabled and reset.
	 */
	private void updateSeekBarState()
	{
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( this.seekBar != null )
		{
			if ( (this.audioService != null) && this.isPlayingCurrentPlaylist() )
			{
				this.seekBar.setEnabled(true);
				if ( this.audioService.hasTrack() )
				{
					this.seekBar.setMax(this.audioService.getDuration());

					// The service's title replaces a missing or placeholder title, not one already
					// set by a broadcast.
					if ( this.trackTitleView == null || this.statusText == null
							|| this.statusText.equals(this.getString(R.string.no_track)) )
					{
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int mark = this.audioService.getCurrentPosition();
					String markText;
					if ( mark != -1 )
					{
						this.seekBar.setProgress(mark);
						markText = TimeFormat.format(mark);
					}
					else
					{
						this.seekBar.setProgress(0);
						markText = "0:00";
					}
					this.setCurrentTimeText(markText);
					mark = this.audioService.getDuration();
					if ( mark != -1 )
						markText = TimeFormat.format(mark);
					else
						markText = "0:00";
					setTotalTimeText(markText);
					if ( this.audioService.isPlaying() )
					{
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
						{
							// Only user drags move playback, and only while this list is the
							// service's; programmatic setProgress calls arrive with fromUser
							// false.
							if ( fromUser && Audio586158.this.audioService != null )
							{
								// Set actual media player to selected range only if playing current list
								if ( Audio586158.this.isPlayingCurrentPlaylist() )
								{
									Audio586158.this.audioService.seekTo(progress);
								}
								// Update the time indicator
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(final SeekBar seekBar)
						{
						}

						@Override
						public final void onStopTrackingTouch(final SeekBar seekBar)
						{
						}
					}
				);

				final boolean music = this.audioService.isPlaying();
				this.updatePlayPauseButtons(music);
			}
			else
			{
				// Disable UI elements
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				String noTrack = this.getString(R.string.no_track);
				setTrackTitle(noTrack);

				// Make sure the current time value is not blinking
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Sets the current index, then plays the row's item from the adapter by handing this playlist
	 * to the service and starting its PLAY action with the position.
	 */
	private void playTrackAt(final int position)
	{
		if ( this.playlist != null )
		{
			this.playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = null;
		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		if ( adapter != null )
			audioItem = (AudioItem) adapter.getItem(position);

		if ( audioItem != null && this.audioService != null )
		{
			// Assign current playlist to audio service
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 0;
			this.audioService.setAutoPlay(false);

			final Intent intent = new Intent(
				this.audioService.getPlayAction(),
				null,
				this,
				this.audioService.getClass()
			);
			intent.putExtra("com.galderia.extra.TRACK_INDEX", position);
			this.startService(intent);     // This ensures the service keeps playing if we unbind

			// Cleared so the next title update looks the view up again.
			this.trackTitleView = null;
			// If unbound, the same play intent is used to bind and onServiceConnected syncs the
			// controls; otherwise they are synced right away.
			if ( ! this.serviceBound )
			{
				this.bindRequested = true;
				this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				this.updateSeekBarState();
			}
		}
	}

	/**
	 * Hands a new playlist to the service while keeping its current track; both callers assign
	 * this.playlist = newPlaylist beforehand, so the two are the same list here.
	 */
	private void attachPlaylistToService(final Playlist newPlaylist)
	{
		if ( this.audioService != null && newPlaylist != null )
		{
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.prepare();
				// When the service list no longer matches this list, a service holding an
				// unrelated list keeps it and nothing is handed over; a service holding another
				// version of this list gets the new one with the current index carried across.
				if ( ! servicePlaylist.matches(this.playlist) )
				{
					if ( ! servicePlaylist.isSameAs(newPlaylist) )
					{
						return;
					}
					// Keep the track the service is playing as the current one in the new list
					int itemIndex = servicePlaylist.getCurrentIndex();
					if ( itemIndex == -1
						|| ! AudioItem.areSame(servicePlaylist.getItem(itemIndex), this.audioService.getCurrentItem()) )
					{
						final AudioItem audioItem = this.audioService.getCurrentItem();
						if ( audioItem != null )
						{
							itemIndex = newPlaylist.indexOf(audioItem);
							if ( itemIndex == -1 )
							{
								itemIndex = newPlaylist.indexOf(audioItem.location);
							}
						}
						else
						{
							itemIndex = -1;
						}
					}
					if ( newPlaylist.isValidIndex(itemIndex) )
					{
						newPlaylist.setCurrentIndex(itemIndex);
					}
				}
				// The new list takes the service's playback state before it is handed over.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 0;
		}
	}

}
