/*
 * Shows one audio playlist in a RecyclerView with a play, pause and seek bar, driving playback
 * through a bound AudioService and offline copies through a bound AudioCacheService. The playlist
 * is built from resource arrays in onCreate or, when expandable, loaded, expanded and saved by
 * Audio602726_PlaylistManager, whose results arrive as local broadcasts. onStart binds both
 * services and registers the receivers; onStop saves, unbinds and unregisters, so service
 * references and broadcasts are live only between those calls. The control bar follows the service
 * only while the service's playlist is this one. Repeat and shuffle persist in shared preferences
 * and override the playlist's own modes.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import com.galderia.AudioService.PlaybackState;
import com.galderia.Playlist.ExpandPolicy;
import com.galderia.Playlist.PlaylistBuilder;
import com.galderia.Playlist.RepeatMode;
import com.galderia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control-bar buttons through onClick, and row taps and context-menu
 * creation from AudioListAdapter through onItemClick and onContextMenuCreate; the chosen
 * context-menu entries come back through onContextItemSelected.
 */
public class Audio602726 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabledFlag = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
	 * passing this activity and the string "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Actions sent to Audio602726_PlaylistManager by loadPlaylist, expandPlaylist and
	 * savePlaylist; the manager's answers come back as the BROADCAST_ constants below, which
	 * PlaylistManagerReceiver filters for.
	 */
	private static final String ACTION_AUDIO_LIST_LOAD = "com.galderia.Audio602726.PlaylistManager.action.LOAD";
	private static final String ACTION_AUDIO_LIST_EXPAND = "com.galderia.Audio602726.PlaylistManager.action.EXPAND";
	private static final String ACTION_AUDIO_LIST_SAVE = "com.galderia.Audio602726.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.galderia.Audio602726.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galderia.Audio602726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.galderia.Audio602726.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galderia.Audio602726.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.galderia.Audio602726.PlaylistManager.broadcast.ERROR";
	/**
	 * Key of the PlaylistStatus name carried by the error broadcast; it is parsed with
	 * PlaylistStatus.valueOf, so the value must be an exact constant name.
	 */
	private static final String EXTRA_STATUS = "com.galderia.PlaylistManager.extra.STATUS";

	/**
	 * Request code for the system write-settings screen started by requestWriteSettings; it
	 * differs from the codes 1 to 3 used for ringtone, notification and alarm, so onActivityResult
	 * can tell it apart.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
	 * showDialog(DIALOG_PROGRESS) is what starts a track-info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * True when the track arrays must be expanded by the playlist manager; it switches onCreate,
	 * onRestart and onStop between the load and save path and the direct build, and survives
	 * recreation through the saved state.
	 */
	private boolean playlistExpandable;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private int toolbarColor;

	/**
	 * Inflated body of the track-info dialog; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel; while it is true after recreation,
	 * onCreate reloads the playlist with a zero max age.
	 */
	boolean showingTrackInfo;

	/**
	 * Text for the track-info dialog, kept in fields rather than only in the view so
	 * onSaveInstanceState can save it and onPrepareDialog can refill a recreated dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose information is being fetched; non-null from the context-menu choice until
	 * showTrackInfo or a cancel, and saved as a parcelable so a restored instance knows a fetch
	 * was running.
	 */
	AudioItem pendingInfoItem;

	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra, -1 for none; refreshList or
	 * onServiceConnected plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, refreshList and onServiceConnected start track 0 if nothing else is playing;
	 * onCreate sets it false.
	 */
	private boolean reloadPending;

	TrackInfoTask infoTask;
	/**
	 * Last text put in the title, kept even when the view is missing; several branches compare it
	 * with the no_track string to decide whether to overwrite the title.
	 */
	private String statusText;

	/**
	 * Location of one live stream; isNewBadHtml is false for it, so a track-info request for that
	 * stream skips the network query and shows only the item's own fields.
	 */
	volatile String lastBadHtml;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can still be held between
	 * onStop and a later rebind; every use is null-checked.
	 */
	private AudioService audioService;

	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound turns true once connected, while serviceBinding stays true from bindService
	 * until onStop; onStart binds only when both are false and onStop unbinds when either is true,
	 * so each bind is matched by one unbind.
	 */
	private boolean serviceBound = false;

	private AudioCacheService audioCacheService;
	/**
	 * True once the cache service has connected; onContextMenuCreate adds the offline entries only
	 * then.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set when bindService is called for the cache service and cleared by the unbind in onStop; it
	 * alone keeps onStart from binding twice.
	 */
	private boolean cacheServiceBinding;
	private AdHolder adHolder;

	private boolean retainingInstance;
	/**
	 * Playlist shown in the list; replaced by the manager's list in PlaylistManagerReceiver, or by
	 * the service's own instance in onServiceConnected when both describe the same list.
	 */
	private Playlist playlist;
	/**
	 * Theme id from AppUtils.getThemeId, used to look up the app name for the fallback share text;
	 * computed once in onCreate.
	 */
	int sourceId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Starting value until applyThemeColors sets accentColor from a body text or toolbar theme
	 * color and inactiveColor from the theme's secondary color.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;

	private boolean serviceBinding = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheSyncTask cacheTask;

	/**
	 * needsRefresh keeps the refresh menu item for expandable lists; refreshSpinnerOn records a
	 * spinner request made before the menu existed, which onCreateOptionsMenu then carries out.
	 */
	private boolean needsRefresh;
	private boolean refreshSpinnerOn;
	private MenuItem refreshMenuItem;

	/**
	 * Switches for the context-menu entries and the share action; they are checked both when the
	 * menu is built and when a choice is handled.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Which way the next blink tick sets the elapsed-time view.
	 */
	private boolean blinkVisible = false;

	// toggles the elapsed time view while playback is paused
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after each tick makes the view alternate between visible and invisible;
				// resetTimeBlinking stops the helper and forces it visible.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the activity on the main thread, so it posts to the main looper; showTrackInfo
	 * posts its dialog work here because it is called from task listeners.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Ringtone, notification or alarm code (1, 2 or 3) and list index of a sound request, kept
	 * across the permission dialogs and the settings screen; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * One reused Toast, so a new mode message replaces the text of the previous one instead of
	 * queueing another toast.
	 */
	private Toast toast = null;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Handles the audio service's local broadcasts, registered in onStart; everything is ignored
	 * unless the service's playlist is this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.galderia.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.galderia.extra.STATE");
				intent.getIntExtra("com.galderia.extra.PLAYER_TYPE", 0);
				// Enum valueOf needs the exact constant name; an unknown name throws
				// IllegalArgumentException and a missing extra throws NullPointerException.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
					// Stopped empties the seek bar and time, shows play and stops blinking; the
					// title is blanked unless it already shows the no_track text, so that message
					// survives a stop.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						resetTimeBlinking();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Preparing shows the new track's text and the pause button before playback
					// begins.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						resetTimeBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						// refreshPlaybackUi reads duration and position from the service and
						// restarts the one-second progress polling.
						refreshPlaybackUi();
						updatePlayButtons(true);
						resetTimeBlinking();
						break;
					}
					case Paused: {
						// Paused keeps the position but blinks the elapsed time.
						updatePlayButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					}
					default: {
						break;
					}
				}

				// Redraws every row after any state change so row indicators match the new state;
				// recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galderia.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while the seek bar is cached; onStop drops it
				// and refreshPlaybackUi finds it again.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.galderia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.galderia.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track message; a non-empty text is blanked when the
				// service is stopped and the title is not already no_track, matching the Stopped
				// branch. Example: stopped, title "Song", text "Song" gives "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.galderia.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galderia.broadcast.ERROR".equals(action)) {
				// Errors replace the title; a broadcast without a message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.galderia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galderia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galderia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded list becomes this activity's
	 * playlist, a missing file triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Decided before the playlist is replaced: false without a service or when the
				// service holds a different list, true when it holds none or the same list.
				// Example: a service list of null gives true, so the loaded list is handed to the
				// service below.
				boolean isPlaying = !(audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)));
				// Read before the swap so the loaded list takes the current modes; both come from
				// the saved preferences whenever those exist.
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
				// The manager passes the list through a static holder rather than the broadcast;
				// null means there is nothing to take over.
				Playlist loadedPlaylist = Audio602726_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Synced into the service before the adapter sees it, so the service's current
					// track is located in the new list first.
					updateServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					// Writes the list back with the applied modes through the manager.
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					refreshPlaybackUi();

					// A paused service would otherwise show a steady time after the list is
					// swapped.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved list could be loaded, so it is built from the resource arrays instead;
				// expandPlaylist also starts the refresh spinner.
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Same takeover as the loaded case, but without saving here, since the expand
				// intent asked the manager to save after expanding, and without refreshing the
				// control bar.
				boolean isPlaying = !(audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio602726_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// Stopped whether or not a list came back, so a finished expansion does not leave
				// the spinner running.
				stopRefreshSpinner();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
			} else if (BROADCAST_PLAYLIST_MANAGER_ERROR.equals(action)) {
				String statusString = intent.getStringExtra(EXTRA_STATUS);
				if (statusString != null) {
					// Only ERROR_EXPANDING has an effect; other statuses leave the screen as it
					// is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Called from the info task listeners: clears the task and pending item, then on the handler
	 * removes the progress dialog, fills the trackInfo fields and shows the info dialog, which
	 * onPrepareDialog fills from those fields. Artist, album and year are always blank here, so
	 * those sections stay hidden.
	 */
	private void showTrackInfo(final AudioItem item, final AudioResult result) {
		infoTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);

					String shoutcast;
					// AudioResult.empty() is compared by identity. Only a real result adds the
					// server status block.
					if (result != null && result != AudioResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// With a stream title the dialog title gets two line separators and the
						// stream title; item "Radio" and stream title "Song" give "Radio", a blank
						// line, then "Song". An empty stream title leaves just the item title.
						trackInfoTitle = (result.getStreamTitle().length() > 0
								? item.title + lineSeparator + lineSeparator + result.getStreamTitle() : item.title);
						// Status lines: online when streamStatus is nonzero, then current and
						// unique listeners, peak, maximum and bitrate, one per line.
						shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.location);
				}
			});
		}
	}

	/**
	 * Runs a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is granted.
	 * Without it the code and index are stored and the system asks, either at once or after an
	 * explanation dialog; onRequestPermissionsResult then finishes using the stored index. With it
	 * the sound is set now and the pending values cleared.
	 */
	private void setSoundWithPermission(final int requestCode, final int position) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener permissionAction = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the stored code, so the result arrives under the same code
								// 1, 2 or 3 that onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Audio602726.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}
							// The same listener serves both buttons of showChoiceDialog, so
							// declining clears the pending request just as dismissing does.
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showChoiceDialog(getString(R.string.file_save_permission_request), permissionAction, cancelAction);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// request codes 1, 2 and 3 stand for ringtone, notification and alarm
			switch (requestCode) {
				case 1: {
					setSoundForItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setSoundForItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setSoundForItem(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Cleared even for a code outside 1 to 3, which sets nothing.
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String className = "Audio";
		return className.toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Guard used throughout: false without a service or playlist, otherwise whatever isSameAs
	 * reports against the service's playlist, which may be null.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Stores the text even if the view is missing, so saved state and later comparisons still see
	 * it; the view is looked up lazily because onStop and playTrack drop it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Does nothing until currentTimeView is cached; otherwise stops the blink and forces the view
	 * visible so it is not left hidden mid-blink.
	 */
	private void resetTimeBlinking() {
		if (blinkHelper != null) {
			if (currentTimeView != null) {
				blinkHelper.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Rebuilds the control bar from the service. When the service plays this list it sets the seek
	 * range, title, elapsed and total times, starts polling if playing and wires user seeks;
	 * otherwise it disables the bar, zeroes everything, shows no_track and redraws the rows. The
	 * seek bar is looked up on every call because onStop drops it.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Duration and position share units, so max and progress take them directly,
					// and TimeFormat turns either into text.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown or it says
					// no_track, so an error text set by the receiver stays.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getCurrentPosition();
					String timeFormat;
					// The service reports -1 for an unknown position or duration; both are shown
					// as 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						timeFormat = TimeFormat.format(currentTime);
					} else {
						seekBar.setProgress(0);
						timeFormat = "0:00";
					}
					setCurrentTimeText(timeFormat);

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						timeFormat = TimeFormat.format(totalTime);
					} else {
						timeFormat = "0:00";
					}
					setTotalTimeText(timeFormat);
					if (audioService.isPlaying()) {
						// progressRunnable reposts itself every second while playing, so one post
						// here starts the polling.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Replaces any previous listener; only changes made by the user seek, and the
				// service is checked again at drag time because another list may have started
				// since.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Polls the service once a second, moving the seek bar and elapsed time, and stops
	 * rescheduling as soon as the service is no longer playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormat.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks the manager to read the saved list file; the answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED. onCreate passes 0 when track info was open or being fetched and
	 * 86400000 otherwise, which is one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(ACTION_AUDIO_LIST_LOAD, null, this, Audio602726_PlaylistManager.class);
		loadIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio602726_playlist.json");
		// this determines how long before a new playlist is fetched:
		loadIntent.putExtra("com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or row 0 if none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible and is stored as 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}

			// save the player state
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						// The player state and current track are written with the list index but
						// are not read back by this activity.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The spinner is the refresh item's expanded action view; before onCreateOptionsMenu has found
	 * that item, the request is remembered in refreshSpinnerOn and started there.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerOn = false;
		} else {
			// start once the menu item is available
			refreshSpinnerOn = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerOn = false;
	}

	/**
	 * Sets up the controls and list, restores the dialog and title state, then picks a playlist
	 * source: if the manager is idle, either loads an expandable list or builds one from the
	 * resource arrays; if it is busy, waits for its broadcast and shows the spinner while it is
	 * expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio602726_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1) {
			sourceId = AppUtils.getThemeId(this);
		}

		boolean isTrackInfoTaskRunning = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match onSaveInstanceState exactly, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a fetch was running when the old instance went away.
			isTrackInfoTaskRunning = (pendingInfoItem != null);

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

			refreshSpinnerOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Read only on a fresh launch, so a rotation does not start the requested track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		reloadPending = false;

		// Avoids starting a second load or expansion over one already running; that one's
		// broadcast will deliver the list.
		if (!Audio602726_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio602726_track_types, R.array.Audio602726_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				loadPlaylist(showingTrackInfo || isTrackInfoTaskRunning ? 0 : 86400000L);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.directoryName = "Audio602726/playlist_12";
				builder = builder.addTracks(this,
						R.array.Audio602726_track_files, R.array.Audio602726_track_titles,
						R.array.Audio602726_track_descriptions, R.array.Audio602726_track_types);
				builder.expandPolicy = ExpandPolicy.AUTOMATIC;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = currentRepeatMode();
				builder.tag = getClass().getName();
				// Built synchronously, so the list shows at once without waiting for any
				// broadcast.
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// A restored instance keeps the saved flag; a fresh one recomputes it.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio602726_track_types, R.array.Audio602726_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio602726_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no body color yet, so the colors come from the toolbar theme;
		// onToolbarSwatchReady calls again with a real color.
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio602726_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * -1 means no swatch color, which leaves the control bar background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int tvSwatchColor, int bodyTextColor) {
		if (tvSwatchColor != -1) {
			toolbarColor = tvSwatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(bodyTextColor);
	}

	/**
	 * Colors the control bar: accentColor goes to play, pause, prev, next, title and both times,
	 * inactiveColor to shuffle and repeat until their update methods recolor them. With
	 * bodyTextColor -1 and no toolbar theme, accentColor keeps its previous value.
	 */
	private void applyThemeColors(int bodyTextColor) {
		if (bodyTextColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				bodyTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				accentColor = bodyTextColor;
			}
		} else {
			accentColor = bodyTextColor;
		}
		// Stays equal to the accent color when there is no toolbar theme to derive a secondary
		// color from.
		inactiveColor = accentColor;

		int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(accentColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		timeTextView = (TextView) findViewById(R.id.time_total);
		if (timeTextView != null) {
			timeTextView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control-bar buttons. Play hands this list to the service and starts its
	 * current index; prev and next go through the service when it plays this list, otherwise they
	 * only move the local cursor so a later play starts there. Shuffle toggles, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null && playlist != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					// The index sent is the playlist's current position.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.galderia.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
					// Sent through startService rather than only the binding, so playback can
					// continue after onStop unbinds.
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Nothing is playing from this list, so only the highlighted row changes.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = currentRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Binds the audio service with a START intent and the cache service, registers the three local
	 * receivers, then refreshes the control bar from whatever service reference is held;
	 * onServiceConnected refreshes again once the binding completes. BIND_AUTO_CREATE creates a
	 * service that is not yet running.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.galderia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBinding) {
			cacheServiceBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Null checks keep a receiver from being registered twice; onStop unregisters each and
		// sets it back to null.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galderia.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galderia.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galderia.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galderia.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galderia.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galderia.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
			intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			intentFilter.addAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Returning to an expandable list resyncs it with the manager: an EXPANDED status expands
	 * again and SAVED reloads with a one-day max age; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio602726_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The scroll position and player state are saved every time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Saves the dialog, title and spinner state that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is written only while the info dialog is shown; otherwise onCreate
		// reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerOn);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops cached views so later
	 * lookups find fresh ones, then collapses the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio602726_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds even when only a bind request was made, matching every bindService call.
		if (cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The next lookup finds these views again.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, adLayout);
	}

	/**
	 * Cancels a running info fetch and stops the blink; the service reference is dropped so code
	 * running after this sees no service.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		blinkHelper.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Each managed dialog is created once per id; onPrepareDialog refills it every time it is
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cleared on OK or cancel so a later recreation does not reopen the
							// dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			}
			case DIALOG_PROGRESS: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next request creates a new one.
						if (infoTask != null) {
							TrackInfoTask thisTask = (TrackInfoTask) infoTask;
							thisTask.cancel(true);
							infoTask = null;

							pendingInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * For the info dialog, fills each of the five sections from the trackInfo fields, hiding the
	 * heading, divider and text of any empty one. For the progress dialog, starts the fetch for
	 * pendingInfoItem; restored managed dialogs also pass through here, so a fetch cut off by
	 * recreation starts again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				final View view = trackInfoView;
				if (view != null) {
					// title
					TextView textView = (TextView) view.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title shows the track_has_no_title text instead of a blank
						// heading.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// artist
					View headingView = view.findViewById(R.id.artist_heading);
					View lineView = view.findViewById(R.id.artist_line);
					textView = (TextView) view.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// album
					headingView = view.findViewById(R.id.album_heading);
					lineView = view.findViewById(R.id.album_line);
					textView = (TextView) view.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// year
					headingView = view.findViewById(R.id.year_heading);
					lineView = view.findViewById(R.id.year_line);
					textView = (TextView) view.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// shoutcast
					headingView = view.findViewById(R.id.shoutcast_heading);
					lineView = view.findViewById(R.id.shoutcast_line);
					textView = (TextView) view.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// description
					headingView = view.findViewById(R.id.description_heading);
					lineView = view.findViewById(R.id.description_line);
					textView = (TextView) view.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved offset is applied after the new text has
								// been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// Live streams are queried over the network unless this location is the recorded
				// one, which shows the item's own fields at once.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.location)) {
						pendingInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onError(String uri, int responseCode) {
								// A stream that gave no answer is not queried again.
								lastBadHtml = item.location;
								showTrackInfo(item, AudioResult.empty());
							}

							@Override
							public void onTrackInfo(AudioResult response) {
								String uri = item.location;
								// A real response with a stream title clears the recorded location
								// when it is a different stream and keeps it when it is this one.
								if (response != AudioResult.empty() && response.getStreamTitle() != null) {
									if (isNewBadHtml(uri)) {
										lastBadHtml = null;
									} else {
										lastBadHtml = uri;
									}
								}
								showTrackInfo(item, response);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						infoTask = streamInfoTask;
						streamInfoTask.execute(item.location);
					} else {
						showTrackInfo(item, AudioResult.empty());
					}
				} else {
					pendingInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(AudioResult response) {
							showTrackInfo(item, response);
						}
					};
					// Asset files are opened from the app's assets, prefixed with the playlist's
					// folder: folder "music" and location "a.mp3" give "music/a.mp3". Other items
					// go to FileInfoTask by location.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						infoTask = assetInfoTask;
						try {
							String assetFile = item.location;
							String folderName = playlist != null ? playlist.audioFolder : null;
							if (folderName != null && !"".equals(folderName)) {
								assetFile = folderName + "/" + assetFile;
							}
							assetInfoTask.execute(getAssets().openFd(assetFile));
						} catch (IOException e) {
							// A missing asset still ends in the info dialog, showing only the
							// item's own fields.
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, AudioResult.empty());
									}
								});
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						infoTask = fileInfoTask;
						fileInfoTask.execute(item.location);
					}
				}
			} else {
				// Without an item there is nothing to fetch, so the progress dialog is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * Back from the system write-settings screen: if writing is now allowed the stored request is
	 * resumed, which may still ask for storage permission; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows share as an always-visible action with its icon, or removes it. The refresh item is
	 * kept only when needsRefresh is set, and a spinner requested before this point starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshMenuItem != null) {
				if (refreshSpinnerOn) {
					startRefreshSpinner();
				}
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int shuffleId = currentShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleMenuItem = subMenu.findItem(shuffleId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int repeatId = R.id.repeat_mode_off;
				RepeatMode repeatMode = currentRepeatMode();
				switch (repeatMode) {
					case OFF: {
						repeatId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						repeatId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem repeatMenuItem = subMenu.findItem(repeatId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share text is the now-playing text wrapped in listening_to, plus the item's web location,
	 * when the service has a track; else the label of this list's current item; else listening_to
	 * with the app name. Example: now playing "Song" with a web location gives
	 * listening_to("Song"), a space, then that location.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.share: {
				String trackText = "";
				// The service is checked without comparing playlists, so a track playing from
				// another list is the one shared.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebLocation()) {
						if (trackText.length() > 0) {
							trackText += " ";
						}
						trackText += currentItem.location;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackText = buildTrackLabel(playlist.getCurrentItem());
				}
				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Saves the scroll position before the expansion rebuilds the list.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				// Scrolls only when the service is on this list and not stopped; otherwise a toast
				// says there is no current track.
				if (isPlayingThisPlaylist() && !audioService.isStopped()) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The item id carries the list index and the group id the action, as set in
	 * onContextMenuCreate and AudioCacheHelper. Known groups return true even when nothing could
	 * be done; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int listIndex = item.getItemId();
		if (listIndex != -1) {
			boolean logEvent = false;
			switch (item.getGroupId()) {
				case 1: {
					if (showRingtoneOption) {
						// On API 23 and later changing system sounds needs the write-settings
						// grant first; requestWriteSettings sends the user to it and
						// onActivityResult resumes the request.
						if (canWriteSettings()) {
							setSoundWithPermission(1, listIndex);
						} else {
							requestWriteSettings(1, listIndex);
						}
					}
					break;
				}
				case 2: {
					if (showNotificationOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, listIndex);
						} else {
							requestWriteSettings(2, listIndex);
						}
					}
					break;
				}
				case 3: {
					if (showAlarmOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, listIndex);
						} else {
							requestWriteSettings(3, listIndex);
						}
					}
					break;
				}
				case 4: {
					if (showShareOption) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listIndex);
							if (audioItem != null) {
								String shareText;
								shareText = buildTrackLabel(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6: { // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							// The fetch itself starts in onPrepareDialog, which reads this field.
							pendingInfoItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				}
				case 11: { // cache and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							// Only downloadable, non-live items are cached. A play intent for the
							// service is wrapped in a PendingIntent, together with a PendingIntent
							// that reloads the saved list, and handed to the cache service with
							// the download; without a bound cache service the same goes out in a
							// DOWNLOAD intent.
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								@SuppressWarnings("UnnecessaryLocalVariable") Playlist playList = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.galderia.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.galderia.extra.TRACK_INDEX", listIndex);
								playIntent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
								if (playList != null) {
									playIntent.putExtra("com.galderia.extra.PLAYLIST_ID", playList.id);
								}
								playIntent.putExtra("com.galderia.extra.PLAYLIST_MANAGER_PREFIX", Audio602726_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.galderia.extra.TITLE", title);
								}
								Intent loadIntent = Audio602726_PlaylistManager.newLoadIntent(this, "Audio602726_playlist.json");
								PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
								playIntent.putExtra("com.galderia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.location, false, true, playPendingIntent);
									} else {
										Intent cacheIntent = new Intent("com.galderia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.galderia.extra.FROM_URI", audioItem.location);
										cacheIntent.putExtra("com.galderia.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.galderia.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(cacheIntent);
									}
									logEvent = true;
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
											.show();
								}
							}
						}
					}
					break;
				}
				case 12: { // cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								Intent cacheIntent;
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.location);
								} else {
									cacheIntent = new Intent("com.galderia.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.galderia.extra.FROM_URI", audioItem.location);
									cacheIntent.putExtra("com.galderia.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				}
				case 13: { // cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.location);
						}
					}
					break;
				}
				case 14: // play
				case 15: {
					playTrack(listIndex);
					logEvent = true;
					break;
				}
				case 16: { // pause
					// Pause and stop act only on the row that is the current track of the list the
					// service is playing.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(listIndex)) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(actionIntent);
						}
					}
					break;
				}
				case 17: { // stop
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(listIndex)) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(actionIntent);
						}
					}
					break;
				}
				case 18: { // reset
					// Reset seeks to the start when the row is the service's current track of this
					// list, and sets the cached item size to 0 through setItemSize; the rows
					// redraw when either happened.
					if (audioService != null && playlist != null) {
						boolean changeList = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getLocation(listIndex), 0);
							}
							changeList = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getLocation(listIndex), 0);
							changeList = true;
						}
						if (changeList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached copy directly, or through a DELETE intent when the cache
				// service is not bound.
				case 19: { // clear cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							Intent clearIntent;
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.location);
							} else {
								clearIntent = new Intent("com.galderia.AudioCache.action.DELETE", null, getApplicationContext(),
										AudioCacheService.class);
								clearIntent.putExtra("com.galderia.extra.FROM_URI", audioItem.location);
								startService(clearIntent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			if (logEvent) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds a row's menu; an invalid index gives no entries. Group ids 1 to 4 and 6 must match
	 * onContextItemSelected, and the ringtone entry is offered only on devices with a phone radio.
	 */
	@Override
	public void onContextMenuCreate(ContextMenu contextMenu, int listIndex) {
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && this.hasPhoneService()) {
				contextMenu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				contextMenu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				contextMenu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				contextMenu.add(4, listIndex, 0, R.string.audio_context_menu_share);
			}

			// Offline-cache entries, handled in onContextItemSelected as groups 11 to 19.
			if (cacheServiceBound) {
				// The last argument is true only when this row is the current track of the list
				// the service plays and playback is not stopped.
				AudioCacheHelper.addOfflineEntries(contextMenu, listIndex, item, audioCacheService,
						isPlayingThisPlaylist() && playlist.isCurrentIndex(listIndex) && !audioService.isStopped());
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int listIndex) {
		if (listIndex < 0) {
			return;
		}

		playTrack(listIndex);
		getEventName();
		String activityName = getActivityTitleForAnalytics();
	}

	/**
	 * Modes live in a named preferences file, while the list position uses the activity's own
	 * getPreferences file.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.galderia.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is saved; a stored name that is not a RepeatMode constant makes
	 * valueOf throw. It returns null only if no preferences object is available.
	 */
	private RepeatMode loadSavedRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String savedMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(savedMode);
		}
		return mode;
	}

	private ShuffleMode loadSavedShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String savedMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(savedMode);
		}
		return mode;
	}

	/**
	 * The saved preference wins; the playlist, then the service, then OFF are used only when
	 * loadSavedRepeatMode returns null.
	 */
	private RepeatMode currentRepeatMode() {
		RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order for shuffle, ending at SEQUENTIAL.
	 */
	private ShuffleMode currentShuffleMode() {
		ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and this list, updates the icon, saves it and shows the
	 * message; a null or empty message, as the menu path passes, shows nothing.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Switching to SHUFFLE reshuffles this list, and the service's list only when there is no list
	 * here or hasSameOrder reports a different order; switching to SEQUENTIAL only changes the
	 * flags.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if ((mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Hands newList to the service while keeping the track the service is on; at both callers the
	 * playlist field already holds newList. If the service's list matches it nothing is remapped;
	 * if it is a different list altogether the service keeps its own and nothing is handed over.
	 * Otherwise the old index is reused when it still holds the service's item, else that item is
	 * searched in newList by item, then by location. Example: old index 3 holds another item, the
	 * service's item is at 5 in newList, so 5 becomes current.
	 */
	private void updateServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.prepare();

				if (!oldList.matches(playlist)) {
					if (!oldList.isSameAs(newList)) {
						return;
					}
					int index = oldList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
						AudioItem newItem = audioService.getCurrentItem();
						if (newItem != null) {
							index = newList.indexOf(newItem);
							if (index == -1) {
								index = newList.indexOf(newItem.location);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}

				// The new list records the service's current state, which saveListPosition later
				// stores.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 0;
		}
	}

	/**
	 * Stores the request, then asks through showChoiceDialog; yes opens the system write-settings
	 * screen for this package under REQUEST_WRITE_SETTINGS, while no or cancel clear the request.
	 */
	private void requestWriteSettings(final int requestCode, final int position) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = position;

		DialogInterface.OnClickListener permissionAction = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galderia"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showChoiceDialog(getString(R.string.write_settings_permission_request), permissionAction, cancelAction);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener userAction, DialogInterface.OnCancelListener cancelAction) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, userAction)
			.setNegativeButton(android.R.string.no, userAction)
			.setOnCancelListener(cancelAction)
			.create()
			.show();
	}

	/**
	 * Before API 23 there is no write-settings grant to check, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * True unless the telephony service reports no phone type; a missing TelephonyManager also
	 * counts as true.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int deviceType = telephonyManager.getPhoneType();
			return (deviceType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}

	/**
	 * Codes 1 to 3 come from setSoundWithPermission and finish with the stored index when the
	 * first grant is positive; the pending request is cleared in every case, other codes included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays and save it afterwards. A
	 * playlist with the onCreate settings but no tracks is set as the manager's current playlist
	 * first, and the array ids travel in the intent; the spinner runs until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(ACTION_AUDIO_LIST_EXPAND, null, getApplicationContext(), Audio602726_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.directoryName = "Audio602726/playlist_12";
		builder.expandPolicy = ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.tag = getClass().getName();
		Audio602726_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.galderia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602726_track_files);
		expandIntent.putExtra("com.galderia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602726_track_titles);
		expandIntent.putExtra("com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602726_track_descriptions);
		expandIntent.putExtra("com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602726_track_types);
		expandIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio602726_playlist.json");
		expandIntent.putExtra("com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshSpinner();
	}

	/**
	 * The list is handed to the manager through setCurrentPlaylist before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(ACTION_AUDIO_LIST_SAVE, null, this, Audio602726_PlaylistManager.class);
		saveIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio602726_playlist.json");
		Audio602726_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Gives the adapter the current list, creating the adapter the first time, restores the scroll
	 * and plays any pending track. Playback starts only when the service is stopped, or paused on
	 * another list. Without a service nothing is consumed, so onServiceConnected handles the
	 * pending track later.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter listAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602726);
			recyclerView.setAdapter(listAdapter);
		} else {
			AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				// Consumed even when the service was busy, so the launch request plays at most
				// once.
				autoPlayTrack = -1;
			} else if (reloadPending) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			} else {
				return;
			}
			reloadPending = false;
		}
	}

	/**
	 * Checks external storage, the item, that it is not a live stream and, for ringtones, that the
	 * device has a phone; then sends the item, the playlist's folder and the sound type to
	 * SetRingtoneService. Each failed check shows a toast instead.
	 */
	private void setSoundForItem(int listIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(listIndex)) {
					item = playlist.getItem(listIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.galderia.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.galderia.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						setIntent.putExtra("com.galderia.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(setIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * This class passes only the ringtone, notification and alarm types; any other value throws.
	 */
	private String getSoundTypeName(int soundType) {
		int resourceId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resourceId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return getString(resourceId);
	}

	/**
	 * Moves this list to the index, hands it to the service and starts that track through a play
	 * intent; the item comes from the adapter, which holds the same list. titleView is dropped so
	 * the next title update looks it up again. When the service object exists but is not bound, as
	 * after a disconnect, it binds again with the same intent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.galderia.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				titleView = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * On connect, takes the service from the binder, refreshes the controls and resumes the blink
	 * if paused. A service without a list, or with an empty one, gets this list; one holding the
	 * same list is adopted, so activity and service share one instance and its current index. Then
	 * any pending auto-play runs and the mode icons are set.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPending = false;
				} else if (reloadPending) {
					playTrack(0);
					reloadPending = false;
				}
			}

			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// serviceBinding stays true, so onStart does not bind again and onStop still unbinds.
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at its data files, then runs CacheSyncTask in the
	 * background to reconcile each item's cache state; onStop cancels the task.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) b.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMergeDelete("Audio602726_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio602726.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			adHolder = null;
		}
	};

	/**
	 * Example: title "Song", album "A", artist "B" gives "Song (A, B)", and a shareable item adds
	 * a space and its uri. With no title the uri alone is used. A non-empty result is wrapped in
	 * the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song" with only artist "B" gives "Song (B)"; with album "A" and
				// year "Y" but no artist, "Song (A, Y)".
				if (hasAlbum || hasArtist || hasYear) {
					trackText = title + " (";
					if (hasAlbum) {
						trackText += album;
						if (hasArtist) {
							trackText += ", " + artist;
						}
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasArtist) {
						trackText += artist;
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasYear) {
						trackText += year;
					}
					trackText += ")";
				} else {
					trackText = title;
				}
				if (item.hasWebLocation()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.location;
				}
			} else {
				String uri = item.location;
				if (uri != null && uri.length() > 0) {
					trackText = item.location;
				}
			}
		}
		// An empty result is returned as is, so callers can test its length and fall back to the
		// app name.
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable; ALL_TRACKS and OFF share the repeat drawable and
	 * differ only in tint, accent versus inactive. The last setColorFilter sets the final tint.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			Drawable drawable;
			int color;
			switch (mode) {
				case ONE_TRACK:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					color = accentColor;
					break;
				case ALL_TRACKS:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					icon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				case OFF:
				default:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					color = inactiveColor;
					break;
			}
			icon.setImageDrawable(drawable);
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffle on only recolors the current drawable; off also resets the drawable.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			if (mode == ShuffleMode.SHUFFLE) {
				icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			} else {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Shows pause only when playing and the service plays this list; otherwise play is shown, as
	 * while another list plays.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean buttonsHidden = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (buttonsHidden) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (buttonsHidden) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null never counts as new; the recorded location is the only one reported as not new.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Background pass over every list item, reconciling cache-service entries with files and
	 * playback: preloaded entries get setItemFlag false when caching is off or the file is gone,
	 * downloaded entries get setItemFlag true when both hold or fall back to NONE, queued entries
	 * download when auto-download is on, and PLAYING or STREAMING marks on non-current items
	 * become STOPPED. The current item then gets STREAMING, PLAYING or PAUSED from the service.
	 * The result tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio602726 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean changedCacheItem = false;
			// The playlist and service are read into locals once at the start; the cache service
			// is read from the activity at each use.
			Playlist thisPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (thisPlaylist != null && activity.audioCacheService != null) {
				boolean allowCaching = CacheSettings.isCacheEnabled();
				boolean allowQueues = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean isPlaying = thisPlaylist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem;
					if (isPlaying) {
						currentItem = audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = thisPlaylist.size();
					// isCancelled is checked on every step, so the cancel in onStop ends the pass
					// early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = thisPlaylist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.location;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.preloaded) {
									// A file counts only with a non-empty stored name and an
									// existing file at the cache service's path for the uri.
									boolean fileExists = activity.audioCacheService != null
											&& (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& new File(activity.audioCacheService.getItemPath(uri)).exists();
									if (!allowCaching || !fileExists) {
										activity.audioCacheService.setItemFlag(uri, false);
										changedCacheItem = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = activity.audioCacheService != null
											&& (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& new File(activity.audioCacheService.getItemPath(uri)).exists();
									if (allowCaching && fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changedCacheItem = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (allowQueues && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.location);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isPlaying || !isCurrent) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changedCacheItem = true;
									}
								}
							}
							if (isPlaying && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changedCacheItem = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changedCacheItem = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; play states are left alone.
					int count = thisPlaylist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = thisPlaylist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.location;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.preloaded) {
									boolean fileExists = activity.audioCacheService != null
											&& (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& new File(activity.audioCacheService.getItemPath(uri)).exists();
									if (!allowCaching || !fileExists) {
										activity.audioCacheService.setItemFlag(uri, false);
										changedCacheItem = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = activity.audioCacheService != null
											&& (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& new File(activity.audioCacheService.getItemPath(uri)).exists();
									if (allowCaching && fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changedCacheItem = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changedCacheItem;
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changedCacheItem = (Boolean) result;
			// The list redraws only if the pass finished uncancelled and changed something.
			if (!isCancelled() && changedCacheItem) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
