/*
 * Runs a playlist screen for audio tracks. It builds or loads a playlist and shows it in a
 * RecyclerView. It sends play, pause, stop, seek, previous and next to a bound AudioService, while
 * a bound AudioCacheService tracks offline copies. Playlists come from resource arrays in
 * onCreate, or, for expandable lists, from Audio627986_PlaylistManager broadcasts after LOAD or
 * EXPAND requests; each arrival replaces the playlist field, is synced into the player service and
 * refreshes the adapter. Player state comes back as local broadcasts that update the seek bar,
 * title, buttons and blinking time label, but only while the service plays this same list.
 * Services are bound and receivers registered in onStart and released in onStop, so service fields
 * may be null in between and most uses check for that.
 */
package com.galderia;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Implements the adapter's item-click and context-menu callbacks itself, so refreshList builds the
 * adapter with this activity as both listeners.
 */
public class Audio627986 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	/**
	 * Looked up once in onCreate while still -1, then passed to AppUtils.getAppName for the
	 * share-text fallback.
	 */
	int themeId = -1;
	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable is its only use here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text passed to setTitleText, saved across recreation; compared with the no_track string
	 * to decide whether the title may be refreshed or cleared.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it is null until the
	 * first bind completes, so callers test it or rely on isPlayingThisPlaylist.
	 */
	private AudioService playerService;
	private Audio627986.AudioServiceReceiver audioReceiver;
	/**
	 * cacheBinding is set as soon as bindService is called and stops a second bind; cacheBound
	 * becomes true only in onServiceConnected and gates the offline entries of the context menu.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService cacheService;
	private Audio627986.SetRingtoneReceiver ringtoneReceiver;
	private Audio627986.PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task starts on every cache-service connect; onStop cancels it.
	 */
	private Audio627986.CacheSyncTask cacheSyncTask;
	/**
	 * Inflated for dialog 2 and read again by onPrepareDialog and onSaveInstanceState, which take
	 * the scroll offset from its scroll view.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The info fields hold the dialog's texts. They are filled by fillTrackInfo or the tag
	 * listener, saved in onSaveInstanceState and restored in onCreate; any that is null or empty
	 * hides its heading, rule and text view.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info dialog 3 is fetching. It is set before showDialog(3), read in
	 * onPrepareDialog, and cleared when a result arrives or the progress dialog is cancelled. It
	 * is saved so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Location of the last live stream whose lookup gave a null or empty result; a new request for
	 * the same url shows the dialog at once without fetching again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the list comes from the playlist manager rather than being built in onCreate;
	 * decides whether onStop saves it and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connect with both list and service present starts
	 * track 0; onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, expanded and collapsed as a spinner; null before the menu exists or
	 * when the menu drops the refresh item.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made while refreshItem was still null, so onCreateOptionsMenu can
	 * replay it.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps its refresh item; true only for expandable lists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AdHolder cacheCallback;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Context-menu sound type (1 ringtone, 2 notification, 3 alarm) and row index. They are kept
	 * across the write-settings and storage-permission round trips, and -1 means nothing is
	 * pending.
	 */
	private int pendingRequestType;
	private int pendingRequestPosition;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType;
	/**
	 * One Toast reused by showToast, so quick mode toggles replace its text instead of queuing new
	 * toasts.
	 */
	private Toast toast;
	/**
	 * Default until applyThemeColors runs. Accent paints play, pause, prev, next, the title and
	 * both times; tint paints the shuffle and repeat indicators when they are off.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	private boolean playerBound;
	private boolean playerBinding;
	/**
	 * The menu flags are set true in the constructor and never changed in this class; each gates
	 * its context-menu entry and the handler for it.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareActionEnabled;
	/**
	 * Phase of the time-label blink; flipped on every BlinkHelper tick.
	 */
	private boolean titleBlinkOn;
	/**
	 * Built in the constructor on the thread that creates the activity. Task listeners post their
	 * dialog changes through it.
	 */
	private final Handler handler;
	private int displayRotation;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
	 * onServiceConnected or refreshList first has both list and service uses it and resets it to
	 * -1, so the track starts once.
	 */
	private int autoPlayTrack;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private BlinkHelper blinkController;
	private Runnable progressRunnable;

	/**
	 * Sets defaults and builds the two service connections and two runnables. The fields they
	 * touch are filled later in the lifecycle, so each body checks for null.
	 */
	public Audio627986() {
		this.pendingRequestType = -1;
		this.pendingRequestPosition = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.playerBound = false;
		this.playerBinding = false;
		this.ringtoneMenuEnabled = true;
		this.notificationMenuEnabled = true;
		this.alarmMenuEnabled = true;
		this.shareMenuEnabled = true;
		this.shareActionEnabled = true;
		this.titleBlinkOn = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		this.playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// The service comes from the binder's serviceReference, which may yield null; the
				// checks below allow for that.
				Audio627986.this.playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				Audio627986.this.playerBound = true;
				// Runs before the playlist sync below, so the UI shows the service's state even
				// when no local list exists yet.
				Audio627986.this.updatePlayerUi();
				if (Audio627986.this.playerService != null && Audio627986.this.isPlayingThisPlaylist()
						&& Audio627986.this.playerService.getState() == AudioService.PlaybackState.Paused) {
					Audio627986.this.showPausedBlink();
				}

				// Reconciles the two lists. If the service holds a matching non-empty list, the
				// activity adopts that instance, so both share one current index. If the service
				// list is null or empty, the service gets this activity's list instead.
				if (Audio627986.this.playlist != null && Audio627986.this.playerService != null) {
					Playlist serviceList = Audio627986.this.playerService.getPlaylist();
					if (serviceList != null && serviceList.size() != 0) {
						if (Audio627986.this.playlist.matches(serviceList)) {
							Audio627986.this.playlist = serviceList;
							Audio627986.this.playerService.playerType = 0;
							Audio627986.this.playerService.setAutoPlay(false);
							AudioListAdapter adapter = (AudioListAdapter) Audio627986.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(serviceList);
							}
						}
					} else {
						Audio627986.this.playerService.setPlaylist(Audio627986.this.playlist);
						Audio627986.this.playerService.playerType = 0;
						Audio627986.this.playerService.setAutoPlay(false);
					}

					// A pending auto-play index wins over refreshPending. Both are cleared here so
					// refreshList won't start the track a second time.
					if (Audio627986.this.autoPlayTrack >= 0) {
						Audio627986.this.playTrackAt(Audio627986.this.autoPlayTrack);
						Audio627986.this.autoPlayTrack = -1;
						Audio627986.this.refreshPending = false;
					} else if (Audio627986.this.refreshPending) {
						Audio627986.this.playTrackAt(0);
						Audio627986.this.refreshPending = false;
					}
				}

				Audio627986.this.updateModeIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				// Only the flag is cleared; playerService keeps its last value until onDestroy.
				Audio627986.this.playerBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				Audio627986.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				Audio627986.this.cacheBound = true;
				// Sets the shared cache file first, then calls loadAndMergeDelete on this screen's
				// own file, in that order.
				Audio627986.this.cacheService.setCurrentFile("audio_cache.dat");
				Audio627986.this.cacheService.loadAndMergeDelete("Audio627986_cache.dat");
				Audio627986.this.cacheSyncTask = new CacheSyncTask();
				// owner must be set before execute, because doInBackground reads every field
				// through it.
				Audio627986.this.cacheSyncTask.owner = Audio627986.this;
				Audio627986.this.cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				Audio627986.this.cacheBound = false;
				// On disconnect cacheService keeps its last value; only the bound flag and
				// callback are cleared.
				Audio627986.this.cacheCallback = null;
			}
		};
		this.blinkController = new BlinkHelper(new Runnable() {
			@Override
			public final void run() {
				// Each tick toggles the time label between VISIBLE and INVISIBLE.
				// stopBlinking puts it back to VISIBLE.
				if (Audio627986.this.currentTimeView != null) {
					if (Audio627986.this.titleBlinkOn) {
						Audio627986.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio627986.this.currentTimeView.setVisibility(View.INVISIBLE);
					}

					Audio627986.this.titleBlinkOn = !Audio627986.this.titleBlinkOn;
				}

			}
		});
		// Sets the seek bar and current time once, then reposts itself after 1000 ms while the
		// service reports playing. When playback stops the chain ends, and updatePlayerUi starts
		// it again. A position of -1 shows as 0:00.
		this.progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (Audio627986.this.playerService != null) {
					if (Audio627986.this.seekBar != null) {
						int newPosition = Audio627986.this.playerService.getCurrentPosition();
						if (newPosition != -1) {
							Audio627986.this.seekBar.setProgress(newPosition);
							Audio627986.this.setCurrentTimeText(TimeFormat.format(newPosition));
						} else {
							Audio627986.this.seekBar.setProgress(newPosition);
							Audio627986.this.setCurrentTimeText("0:00");
						}

						if (Audio627986.this.playerService.isPlaying()) {
							// Posted on the seek bar, so each tick runs on the UI thread.
							Audio627986.this.seekBar.postDelayed(this, 1000L);
						}

					}
				}
			}
		};
	}

	/**
	 * Builds the share text for one item, formatted with listening_to. For title "T": artist "A",
	 * album "B" and year "Y" give "T (A, B, Y)"; album and year alone give "T (B, Y)"; year alone
	 * gives "T (Y)"; none gives "T". A stream then gets a space and its url appended. With no
	 * title the url alone is used, and with neither the result stays empty.
	 */
	private String buildTrackDescription(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.hasWebLocation() ? (title.length() > 0 ? title + " " : title) + item.location : title;
			} else {
				String url = item.location;
				if (url != null && url.length() > 0) {
					text = item.location;
				}
			}
		}
		// The listening_to wrapper is applied only to non-empty text; callers test the length to
		// fall back to the app name.
		return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
	}

	/**
	 * Fills the dialog fields for a live stream. With a real result, the stream title follows the
	 * item title after a blank line, and the stats text gives online status, current/unique
	 * listeners, peak, max and bitrate, one per line. Otherwise only the item title remains.
	 * Artist, album and year are blanked, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, AudioResult result) {
		String msg;
		// Compared with !=, so only the instance returned by AudioResult.empty() counts as empty.
		if (result != null && result != AudioResult.empty()) {
			String lineBreak = System.getProperty("line.separator");
			this.infoTitle = result.getStreamTitle().length() > 0 ? item.title + lineBreak + lineBreak + result.getStreamTitle() : item.title;
			// A non-zero streamStatus reads as online, zero as offline.
			msg = (result.streamStatus != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + lineBreak
					+ this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineBreak
					+ this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineBreak
					+ this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineBreak
					+ this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		} else {
			this.infoTitle = item.title;
			msg = "";
		}

		this.infoShoutcast = msg;
		this.infoArtist = "";
		this.infoAlbum = "";
		this.infoYear = "";
		this.infoDescription = item.description;
	}

	/**
	 * Clears the task and pending item at once, so a later cancel of dialog 3 finds nothing to
	 * cancel. It then posts the swap from progress dialog 3 to info dialog 2 through the handler.
	 * An empty result also records the url in lastBadHtml, so the next request skips the lookup.
	 */
	void showTrackInfoDialog(final AudioItem item, final AudioResult result) {
		this.trackInfoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio627986.this.removeDialog(3);
					Audio627986.this.fillTrackInfo(item, result);
					Audio627986.this.trackInfoScrollY = 0;
					Audio627986.this.showingTrackInfo = true;
					Audio627986.this.showDialog(2);
					if (result == null || result == AudioResult.empty()) {
						Audio627986.this.lastBadHtml = item.location;
					}
				}
			});
		}

	}

	// True when the url is not the one that last returned unusable stream info.
	private boolean differsFromLastBad(String url) {
		// A null url returns false, so onPrepareDialog shows the dialog with an empty result
		// instead of fetching.
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Called from CacheSyncTask's background thread. It is false when the cache service is null or
	 * the name is null or empty; otherwise it checks for the file under the cache directory.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.cacheService.getCacheDirectory(), fileName).exists();
	}

	// Hands the given playlist to the player service, keeping the playing track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.playerService != null && newPlaylist != null) {
			Playlist current = this.playerService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service list is a different instance from this.playlist, the new list
				// must still match it; if not, the method returns and the service keeps its list.
				if (!current.isSameAs(this.playlist)) {
					if (!current.matches(newPlaylist)) {
						return;
					}

					// Keeps the service list's own index only if that slot still holds the
					// service's current item. Otherwise the item is looked up in the new list,
					// first by item and then by location. Example: the service is at index 2
					// playing X, and the new list has X at 5, so the new list's index becomes 5.
					int savedIndex = current.getCurrentIndex();
					if (savedIndex == -1 || !AudioItem.areSame(current.getItem(savedIndex), this.playerService.getCurrentItem())) {
						AudioItem currentPlayerItem = this.playerService.getCurrentItem();
						if (currentPlayerItem != null) {
							savedIndex = newPlaylist.indexOf(currentPlayerItem);
							if (savedIndex == -1) {
								savedIndex = newPlaylist.indexOf(currentPlayerItem.location);
							}
						} else {
							savedIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(savedIndex)) {
						newPlaylist.setCurrentIndex(savedIndex);
					}
				}

				// The new list takes the service's playback state, so rows drawn from it show what
				// is really playing.
				newPlaylist.playerState = this.playerService.getState();
			}

			// Reached when the service list is null, is this.playlist itself, or matches; in each
			// case the service gets newPlaylist.
			this.playerService.setPlaylist(newPlaylist);
			this.playerService.playerType = 0;
		}
	}

	private void resetProgress() {
		// onStop nulls seekBar, so it is looked up again here.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	private void showPausedBlink() {
		if (this.blinkController != null) {
			this.blinkController.start();
		}
	}

	/**
	 * Both indicators take their modes from the getters, which read saved preferences first.
	 */
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getPlaylistMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged. A body color of -1 is passed on,
	 * and applyThemeColors then takes the color from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor) {
		if (swatchRgb != -1) {
			this.toolbarColor = swatchRgb;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(bodyTextColor);
	}

	/**
	 * Accent comes from the argument, or when that is -1, from the toolbar theme's primary color;
	 * with no toolbar theme it keeps its previous value. Tint is the theme's secondary color with
	 * accent as its fallback, or accent itself when there is no theme.
	 */
	private void applyThemeColors(int bodyTextColor) {
		if (bodyTextColor == -1) {
			int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				bodyTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeRes));
				this.accentColor = bodyTextColor;
			}
		} else {
			this.accentColor = bodyTextColor;
		}

		this.tintColor = this.accentColor;
		int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeRes), this.accentColor);
		}

		ImageView icon = (ImageView) this.findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) this.findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView label = (TextView) this.findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(this.accentColor);
		}

		label = (TextView) this.findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(this.accentColor);
		}

		icon = (ImageView) this.findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) this.findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		label = (TextView) this.findViewById(R.id.time_total);
		if (label != null) {
			label.setTextColor(this.accentColor);
		}

	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.saveScrollPosition();
		this.retainingConfig = false;
	}

	/**
	 * Undoes onStart. It saves an expandable list unless the manager is busy saving or expanding,
	 * cancels the cache sync, unbinds both services and unregisters the three receivers, so no
	 * broadcast reaches a stopped activity.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio627986_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Keyed on cacheBinding, which is set when the bind starts, so a bind that has not
		// connected yet is also released.
		if (this.cacheBinding) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBinding = false;
		}

		if (this.playerBound || this.playerBinding) {
			this.unbindService(this.playerConnection);
			this.playerBound = false;
			this.playerBinding = false;
		}

		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Dropping these references makes the lazy setters and resetProgress look the views up
		// again after a restart.
		this.titleView = null;
		this.seekBar = null;
		// Also clears startProgressPending, so a stale spinner request isn't replayed.
		this.hideRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// Cancels any running info fetch so its listener doesn't post a dialog onto a destroyed
		// activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		if (this.blinkController != null) {
			this.blinkController.stop();
		}

		this.pendingItem = null;
		this.playerService = null;
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// playerBinding marks a bind in flight, so a second onStart before onServiceConnected
		// doesn't bind twice.
		if (!this.playerBound && !this.playerBinding) {
			this.playerBinding = true;
			Intent intent = new Intent("com.galderia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter intentFilter;
		// Receivers are registered with the local broadcast manager only while their field is
		// null; onStop nulls them, so each is registered once per start.
		if (!this.cacheBinding) {
			this.cacheBinding = true;
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			intentFilter = new IntentFilter("com.galderia.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galderia.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galderia.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galderia.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new Audio627986.AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			intentFilter = new IntentFilter("com.galderia.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galderia.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new Audio627986.SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}

		if (this.playlistReceiver == null) {
			intentFilter = new IntentFilter("com.galderia.Audio627986.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.galderia.Audio627986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.galderia.Audio627986.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.galderia.Audio627986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.galderia.Audio627986.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new Audio627986.PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}

		// On a first start playerService is still null, so this shows the idle state until
		// onServiceConnected calls it again.
		this.updatePlayerUi();
	}

	/**
	 * The keys written here must match the reads in onCreate. The scroll offset is written only
	 * while the info dialog shows; otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.infoTitle);
		outState.putString("TrackInfoAlbum", this.infoAlbum);
		outState.putString("TrackInfoArtist", this.infoArtist);
		outState.putString("TrackInfoYear", this.infoYear);
		outState.putString("TrackInfoShoutcast", this.infoShoutcast);
		outState.putString("TrackInfoDescription", this.infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Request codes are the context-menu types 1 to 3 that checkPermissionAndSet passed on; type 3
	 * (alarm) maps to sound type 4. A first result of 0 is PERMISSION_GRANTED. The pending fields
	 * are cleared afterwards for every code, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsSound(this.pendingRequestPosition, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsSound(this.pendingRequestPosition, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsSound(this.pendingRequestPosition, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequestType = -1;
		this.pendingRequestPosition = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
		// writing is now allowed, the flow goes on to the storage-permission step; otherwise the
		// pending request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestType != -1 && this.pendingRequestPosition != -1) {
					this.checkPermissionAndSet(this.pendingRequestType, this.pendingRequestPosition);
				}
			} else {
				this.pendingRequestType = -1;
				this.pendingRequestPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list, the manager's status decides: EXPANDED re-runs the expansion,
		// and SAVED reloads the file with a one-day age limit (86,400,000 ms = 24 × 60 × 60 ×
		// 1000).
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio627986_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info
		// loads. Both ways of closing dialog 2 clear showingTrackInfo.
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio627986.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio627986.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog also cancels the fetch and removes the
						// dialog, so the next showDialog(3) builds a new one.
						if (Audio627986.this.trackInfoTask != null) {
							Audio627986.this.trackInfoTask.cancel(true);
							Audio627986.this.trackInfoTask = null;
							Audio627986.this.pendingItem = null;
							Audio627986.this.removeDialog(3);
						}

					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the track_has_no_title string.
					titleText.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.infoArtist != null && this.infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.infoYear != null && this.infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.infoDescription != null && this.infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved offset is applied in a post, after the dialog has laid out. It
						// is restored only when a description is shown, since the other path
						// returns without scrolling.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio627986.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Streams the last lookup failed on skip the fetch and show the item's own
					// title and description at once.
					if (this.differsFromLastBad(item.location)) {
						this.pendingItem = item;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(AudioResult result) {
								Audio627986.this.showTrackInfoDialog(item, result);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.location});
						return;
					}

					this.showTrackInfoDialog(item, AudioResult.empty());
					return;
				}

				this.pendingItem = item;
				// Tag fields are copied before the post, and all are null when the result is null.
				// The tag title replaces the item title only when it is non-empty. The stats text
				// is blanked so its section stays hidden.
				TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(final AudioResult result) {
						final String title = result != null ? result.getStreamTitle() : null;
						final String album = result != null ? result.album : null;
						final String artist = result != null ? result.artist : null;
						final String year = result != null ? result.year : null;
						Audio627986.this.trackInfoTask = null;
						Audio627986.this.pendingItem = null;
						if (Audio627986.this.handler != null) {
							Audio627986.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio627986.this.removeDialog(3);
									Audio627986.this.infoTitle = title != null && title.length() > 0 ? title : item.title;
									Audio627986.this.infoAlbum = album;
									Audio627986.this.infoArtist = artist;
									Audio627986.this.infoYear = year;
									Audio627986.this.infoShoutcast = "";
									Audio627986.this.infoDescription = item.description;
									Audio627986.this.trackInfoScrollY = 0;
									Audio627986.this.showingTrackInfo = true;
									Audio627986.this.showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					this.trackInfoTask = assetTask;
					try {
						String fileName = item.location;
						String folder = this.playlist != null ? this.playlist.audioFolder : null;
						// A null or empty audio folder opens the file name alone. Folder "music"
						// and file "a.mp3" open "music/a.mp3" from the assets.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio627986.this.removeDialog(3);
									Audio627986.this.fillTrackInfo(item, null);
									Audio627986.this.trackInfoScrollY = 0;
									Audio627986.this.showingTrackInfo = true;
									Audio627986.this.showDialog(2);
								}
							});
						}
						return;
					}
				}

				FileInfoTask fileTask = new FileInfoTask(tagListener);
				this.trackInfoTask = fileTask;
				fileTask.execute(new String[]{item.location});
				return;
			}

			// Dialog 3 with no pending item has nothing to fetch, so it is removed on the next
			// handler turn.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio627986.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays in the toolbar with its icon.
		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists. A spinner requested before the menu
		// existed is shown now.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressPending) {
				this.showRefreshSpinner();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Shuffle's submenu checks "off" only for SEQUENTIAL; any other mode checks "on".
				MenuItem checkedItem = subMenu.findItem(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				// Repeat off is checked unless the mode is ONE_TRACK or ALL_TRACKS.
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// When isPlayingThisPlaylist is true, playerService is non-null, so isStopped is
				// called on a live reference.
				if (this.isPlayingThisPlaylist() && !this.playerService.isStopped()) {
					this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			case R.id.refresh:
				// Refresh saves the scroll position, then rebuilds the list from the resource
				// arrays through the manager.
				this.saveScrollPosition();
				this.expandPlaylist();
				Audio627986.getEventKey();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share:
				// Text comes from the first source that gives any: the service's now-playing text
				// (unless it equals no_track) plus a web location, then the list's selected item
				// through buildTrackDescription, and last "listening to" plus the app name.
				String description = "";
				if (this.playerService != null && this.playerService.hasTrack()) {
					String title = this.playerService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						description = this.getString(R.string.listening_to, title);
					}

					AudioItem currentItem = this.playerService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebLocation()) {
						if (description.length() > 0) {
							description = description + " ";
						}

						description = description + currentItem.location;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					description = this.buildTrackDescription(this.playlist.getCurrentItem());
				}

				String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId)) : description;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (this.playerService != null) {
					this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// In every context entry, the item id carries the row position and the group carries the
		// action. Group 6 is info, 1 to 3 set a sound, 4 shares, and 11 to 19 are offline-cache
		// actions.
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		if (group == 6) {
			if (this.playlist != null) {
				AudioItem infoItem = this.playlist.getItem(id);
				if (infoItem != null) {
					this.pendingItem = infoItem;
					this.showDialog(3);
				}
			}
			return true;
		}

		switch (group) {
			case 1:
				if (this.ringtoneMenuEnabled) {
					// Permission to write system settings is checked first; the storage permission
					// is checked after it, in checkPermissionAndSet.
					if (this.canWriteSettings()) {
						this.checkPermissionAndSet(1, id);
					} else {
						this.requestWriteSettingsPermission(1, id);
					}
				}
				break;

			case 2:
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.checkPermissionAndSet(2, id);
					} else {
						this.requestWriteSettingsPermission(2, id);
					}
				}
				break;

			case 3:
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.checkPermissionAndSet(3, id);
					} else {
						this.requestWriteSettingsPermission(3, id);
					}
				}
				break;

			case 4:
				if (this.shareMenuEnabled) {
					Intent sendIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							String description = this.buildTrackDescription(audioItem);
							String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId)) : description;
							sendIntent = new Intent("android.intent.action.SEND");
							sendIntent.setType("text/plain");
							sendIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						this.startActivity(sendIntent);
					}
				}
				break;

			case 11:
				// Group 11 downloads and then plays. It builds a PLAY intent for the service and a
				// service intent that reloads the saved playlist file, wraps each in a
				// PendingIntent with its own request code, and starts a download with autoplay
				// through the bound cache service or a DOWNLOAD start intent.
				if (this.playlist != null) {
					AudioItem downloadItem = this.playlist.getItem(id);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						int playRequestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = downloadItem.title;
						Intent playIntent = new Intent("com.galderia.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.galderia.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.galderia.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.galderia.extra.PLAYLIST_MANAGER_PREFIX", Audio627986_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.galderia.extra.TITLE", title);
						}

						Intent playlistLoadIntent = Audio627986_PlaylistManager.buildLoadIntent(this, "Audio627986_playlist.json");
						playIntent.putExtra("com.galderia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if (pendingPlay != null) {
							if (this.cacheService != null) {
								this.cacheService.download(downloadItem.location, false, true, pendingPlay);
							} else {
								Intent downloadIntent = new Intent("com.galderia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galderia.extra.FROM_URI", downloadItem.location);
								downloadIntent.putExtra("com.galderia.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.galderia.extra.AUTOPLAY_INTENT", pendingPlay);
								this.startService(downloadIntent);
							}
							Audio627986.getEventKey();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Group 12 only downloads. Live streams and items that are not downloadable are
				// ignored.
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.cacheService == null) {
							Intent downloadIntent = new Intent("com.galderia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.galderia.extra.FROM_URI", audioItem.location);
							downloadIntent.putExtra("com.galderia.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						} else {
							this.cacheService.downloadFile(audioItem.location);
						}
					}
				}
				break;

			case 13:
				if (this.playlist != null && this.cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.location);
					}
				}
				break;

			case 14:
			case 15:
				this.playTrackAt(id);
				Audio627986.getEventKey();
				this.getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop act only when this row is the current index of a list matching
				// the service's; otherwise they do nothing.
				if (this.playerService != null && this.playlist != null
						&& this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
					this.playerService.playerType = 0;
					this.playerService.setAutoPlay(false);
					this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
				}
				break;

			case 17:
				if (this.playerService != null && this.playlist != null
						&& this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
					this.playerService.playerType = 0;
					this.playerService.setAutoPlay(false);
					this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
				}
				break;

			case 18:
				// Group 18 rewinds. For the row playing in the service, it seeks to 0 and zeroes
				// the cached size; for any other row it only zeroes the size, which needs the
				// cache service. The list redraws only if something changed.
				if (this.playerService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
						this.playerService.playerType = 0;
						this.playerService.setAutoPlay(false);
						this.playerService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setItemSize(this.playlist.getLocation(id), 0);
						}
						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setItemSize(this.playlist.getLocation(id), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Group 19 deletes the cached copy, through the bound service when there is one,
				// else through a DELETE start intent.
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						if (this.cacheService == null) {
							Intent deleteIntent = new Intent("com.galderia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.galderia.extra.FROM_URI", audioItem.location);
							this.startService(deleteIntent);
						} else {
							this.cacheService.deleteCached(audioItem.location);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.playerService != null && this.playlist != null) {
					// Play always hands this playlist to the service first and starts at its
					// selected index.
					this.playerService.setPlaylist(this.playlist);
					this.playerService.playerType = 0;
					Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
					intent.putExtra("com.galderia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio627986.getEventKey();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.playerService != null) {
					Intent i = new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass());
					this.startService(i);
				}
			} else if (id == R.id.stop) {
				if (this.playerService != null) {
					Intent i = new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass());
					this.startService(i);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, prev and next go to it. Otherwise only the
				// local selection moves and the rows redraw to show it.
				if (this.isPlayingThisPlaylist()) {
					Intent i = new Intent(this.playerService.getPreviousAction(), null, this, this.playerService.getClass());
					this.startService(i);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					Intent i = new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass());
					this.startService(i);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
				Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}

	}

	private static String getEventKey() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void setTotalTimeText(String time) {
		// The three text setters look their view up lazily, because onStop and playTrackAt drop
		// view references.
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}

	}

	private void setCurrentTimeText(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	private void setTitleText(String text) {
		// statusText is recorded even when the view is missing, so saved state and later
		// comparisons still see the text.
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(text);
		}

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	 * Asks the manager to load the saved JSON playlist, with maxAge in milliseconds. The reply
	 * comes to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.galderia.Audio627986.PlaylistManager.action.LOAD", null, this, Audio627986_PlaylistManager.class);
		loadIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio627986_playlist.json");
		loadIntent.putExtra("com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.galderia.Audio627986.PlaylistManager.action.SAVE", null, this, Audio627986_PlaylistManager.class);
		saveIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio627986_playlist.json");
		// The list is staged in the manager's static slot before the service starts, because the
		// SAVE intent carries only the file name.
		Audio627986_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	/**
	 * Stages an empty playlist with the current modes and directory, and passes the resource-array
	 * ids for files, titles, descriptions and types. The manager fills the list, saves it, and
	 * replies with PLAYLIST_EXPANDED or ERROR; the spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.galderia.Audio627986.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio627986_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.directoryName = "Audio627986/playlist_2";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = this.getPlaylistMode();
		builder.repeatMode = this.getRepeatMode();
		builder.tag = this.getClass().getName();
		Audio627986_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.galderia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627986_track_files);
		expandIntent.putExtra("com.galderia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627986_track_titles);
		expandIntent.putExtra("com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627986_track_descriptions);
		expandIntent.putExtra("com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627986_track_types);
		expandIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio627986_playlist.json");
		expandIntent.putExtra("com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.showRefreshSpinner();
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator, and saves the
	 * name with commit so the next getRepeatMode reads it. Menu calls pass a null message and get
	 * no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.playerService != null) {
			this.playerService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The local list is reshuffled when shuffle turns on. The service's list is reshuffled
		// only when its order differs from the local list or there is no local list, so a list
		// already in the local order is not shuffled again.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist p = null;
		if (this.playerService != null) {
			p = this.playerService.getPlaylist();
		}

		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean doUpdate = false;
				if (this.playlist != null) {
					if (!p.hasSameOrder(this.playlist)) {
						doUpdate = true;
					}
				} else {
					doUpdate = true;
				}

				if (doUpdate) {
					p.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	private Playlist.ShuffleMode loadSavedPlaylistMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			// The stored name must be a ShuffleMode constant, since Enum.valueOf throws for any
			// other; with nothing stored, SEQUENTIAL is used.
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return result;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			// With no stored name, OFF is used; as above, a stored name must be a RepeatMode
			// constant.
			String pm = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(pm);
		}

		return result;
	}

	Playlist.RepeatMode getRepeatMode() {
		// The saved preference wins. The list, service and OFF fallbacks are used only when
		// loadSavedRepeatMode returns null, which happens only when getPrefs gives null.
		Playlist.RepeatMode mode = this.loadSavedRepeatMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.playerService != null) {
				mode = this.playerService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	Playlist.ShuffleMode getPlaylistMode() {
		// Same order as getRepeatMode, ending with SEQUENTIAL.
		Playlist.ShuffleMode mode = this.loadSavedPlaylistMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.playerService != null) {
				mode = this.playerService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void saveScrollPosition() {
		if (this.layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible, in the
			// activity's own preferences. The list's player state and current index are stored as
			// well when a list exists.
			int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == -1) {
				firstPosition = 0;
			}

			SharedPreferences prefs = this.getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = this.getPreferences(0);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}

	}

	/**
	 * Builds the adapter the first time and otherwise swaps its list, then restores the scroll. A
	 * pending auto-play index or refresh then starts a track only if the service is stopped, or
	 * paused on a different list. Precedence makes it isStopped() || (isPaused() && !matching), so
	 * a matching paused list is left alone.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio627986);

				this.recyclerView.setAdapter(adapter);
			} else {
				AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			this.restoreScrollPosition();
			if (this.playlist == null || this.playerService == null) {
				// Returns before clearing refreshPending or autoPlayTrack, so onServiceConnected
				// can use them once the service arrives.
				return;
			}

			if (this.autoPlayTrack >= 0) {
				boolean matchingPlaylist = this.playlist.matches(this.playerService.getPlaylist());
				if (this.playerService.isStopped() || this.playerService.isPaused() && !matchingPlaylist) {
					this.playTrackAt(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				if (!this.refreshPending) {
					return;
				}

				boolean matchingPlaylist = this.playlist.matches(this.playerService.getPlaylist());
				if (this.playerService.isStopped() || this.playerService.isPaused() && !matchingPlaylist) {
					this.playTrackAt(0);
				}
			}

			this.refreshPending = false;
		}

	}

	/**
	 * Selects the index locally. If the adapter has an item there and the service exists, the
	 * service gets this list and a PLAY intent with the index. When the service isn't bound, the
	 * same intent is also bound, and the connection callback refreshes the UI.
	 */
	void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && this.playerService != null) {
			this.playerService.setPlaylist(this.playlist);
			this.playerService.playerType = 0;
			this.playerService.setAutoPlay(false);
			Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
			intent.putExtra("com.galderia.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Nulling titleView makes updatePlayerUi replace the title with the new track's
			// now-playing text.
			this.titleView = null;
			if (!this.playerBound) {
				this.playerBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlayerUi();
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			this.playTrackAt(index);
			Audio627986.getEventKey();
			this.getActivityTitleForAnalytics();
		}

	}

	void updatePlayPauseButtons(boolean isNewTrack) {
		// The argument alone doesn't show pause; it must be true and the service must play this
		// list. 8 is View.GONE and 0 is View.VISIBLE, so exactly one of the two buttons shows.
		boolean isPlaying = false;
		if (isNewTrack && this.isPlayingThisPlaylist()) {
			isPlaying = true;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setVisibility(isPlaying ? 8 : 0);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlaying ? 0 : 8);
		}

	}

	/**
	 * Looks up the seek bar again on each call. While the service plays this list, seeking is
	 * enabled, max is the duration, the title is refreshed only when unset or showing no_track,
	 * the times are set, and the progress loop starts if playing. Otherwise the bar, times and
	 * title go back to the idle state.
	 */
	private void updatePlayerUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.playerService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.playerService.hasTrack()) {
					this.seekBar.setMax(this.playerService.getDuration());
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTitleText(this.playerService.getNowPlayingText());
					}

					int position = this.playerService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						this.seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else {
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}

					this.setCurrentTimeText(positionText);
					int duration = this.playerService.getDuration();
					this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (this.playerService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this list. Progress set by code or by
						// broadcasts just updates the time text.
						if (fromUser && Audio627986.this.playerService != null) {
							if (Audio627986.this.isPlayingThisPlaylist()) {
								Audio627986.this.playerService.seekTo(progress);
							}

							Audio627986.this.setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.playerService.isPlaying());
				return;
			}

			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTitleText(this.getString(R.string.no_track));
			this.stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Mode 0 is MODE_PRIVATE. This file holds the shuffle and repeat modes; scroll data goes
		// to getPreferences(0) instead.
		SharedPreferences prefs = this.getSharedPreferences("com.galderia.AudioActivity", 0);

		return prefs;
	}

	String getSoundTypeName(int type) {
		// Accepts only 1, 2 and 4, and any other value throws. Callers therefore turn menu type 3
		// (alarm) into 4 first.
		int resid = 0;
		switch (type) {
			case 1:
				resid = R.string.ringtone;
				break;
			case 2:
				resid = R.string.notification_sound;
				break;
			case 4:
				resid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return this.getString(resid);
	}

	void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			// SEQUENTIAL resets the icon and tints it; SHUFFLE keeps the current drawable and
			// paints it in accent.
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.tintColor;
					break;
				case SHUFFLE:
					color = this.accentColor;
					break;
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			// ONE_TRACK gets its own icon. Both active modes paint in accent, and OFF uses tint.
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.tintColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.accentColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = this.accentColor;
					break;
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a list exists, that the index is
	 * valid, that the item isn't a live stream, and that a ringtone has a phone radio. Only then
	 * does it start SetRingtoneService with the item, folder and type; that service replies by
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
					} else if (!this.hasPhoneRadio() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent((Context) this, SetRingtoneService.class);
						intent.putExtra("com.galderia.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galderia.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
						intent.putExtra("com.galderia.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters. The controls stub is inflated before the buttons are looked up, the
		// recycler and layout manager exist before any refreshList, and saved state is read before
		// loading so the info flags can pick the load age.
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio627986_activity_title);
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);
			View controlsInflated = controlsStub.inflate();
			if (controlsInflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		indicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeId == -1) {
			this.themeId = AppUtils.getThemeId(this);
		}

		boolean showInfo;
		if (savedInstanceState != null) {
			showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				// A fetch still pending counts as showing info for the load-age choice below.
				showInfo = true;
			}

			this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.infoYear = savedInstanceState.getString("TrackInfoYear");
			this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTitleText(this.statusText);
			}

			this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showInfo = false;
		}

		Intent intent = this.getIntent();
		if (intent != null && savedInstanceState == null) {
			// The auto-play index is read only on a fresh launch, so recreating the activity
			// doesn't restart the track.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.refreshPending = false;
		// While the manager is already loading or expanding, no new request is sent. Only the
		// flags and spinner are restored, and the activity waits for the manager's broadcast.
		if (!Audio627986_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio627986_track_types, R.array.Audio627986_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Skip the cache age check while track info is showing or being fetched.
				this.loadPlaylist(!this.showingTrackInfo && !showInfo ? 86400000L : 0L);
			} else {
				// A list that cannot be expanded is built straight from the resource arrays, with
				// the saved modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.directoryName = "Audio627986/playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio627986_track_files, R.array.Audio627986_track_titles, R.array.Audio627986_track_descriptions, R.array.Audio627986_track_types);
				resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getPlaylistMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.tag = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio627986_track_types, R.array.Audio627986_track_files);
			}

			if (Audio627986_PlaylistManager.isExpanding(this)) {
				this.showRefreshSpinner();
			}
		}

		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys set media volume on this
		// screen.
		this.setVolumeControlStream(3);
		AdManager.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colors from the toolbar theme until a swatch arrives.
		this.applyThemeColors(-1);
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	void stopBlinking() {
		// Leaves the label VISIBLE whatever the blink phase was.
		if (this.blinkController != null && this.currentTimeView != null) {
			this.blinkController.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public final void onContextMenuCreate(ContextMenu menu, int position) {
		// Entries are added only for a valid row. The info entry needs a non-null item, the
		// ringtone entry needs a phone radio, and cache entries need a connected cache service.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem listeningToItem = this.playlist.getItem(position);
			if (listeningToItem != null) {
				menu.setHeaderTitle(listeningToItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneMenuEnabled && this.hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// Offline-cache entries, handled in onContextItemSelected as groups 11 to 19.
			if (this.cacheBound) {
				// The last argument is true only when this row is the current track of the
				// service's list and the service isn't stopped.
				AudioCacheHelper.addOfflineEntries(menu, position, listeningToItem, this.cacheService,
						this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position) && !this.playerService.isStopped());
			}
		}
	}

	/**
	 * Records the pending request, then asks the user. Yes opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles; no or cancel drops
	 * the request.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		this.pendingRequestType = type;
		this.pendingRequestPosition = position;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.galderia"));
						Audio627986.this.startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						Audio627986.this.pendingRequestType = -1;
						Audio627986.this.pendingRequestPosition = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio627986.this.pendingRequestType = -1;
				Audio627986.this.pendingRequestPosition = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Before API 23 writing settings needs no runtime grant, so it counts as allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Records the request and checks the storage permission. Without it, a rationale dialog shows
	 * when the platform advises one; otherwise the permission is requested directly, with the type
	 * as request code. With it, type 3 maps to sound type 4 and setAsSound runs; on this path the
	 * pending fields clear at once.
	 */
	private void checkPermissionAndSet(final int type, final int position) {
		this.pendingRequestType = type;
		this.pendingRequestPosition = position;
		if (ContextCompat.checkSelfPermission((Context) this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// pendingRequestType holds the type set at the top of the method,
								// so onRequestPermissionsResult receives 1 to 3.
								ActivityCompat.requestPermissions(Audio627986.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio627986.this.pendingRequestType);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								Audio627986.this.pendingRequestType = -1;

								Audio627986.this.pendingRequestPosition = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio627986.this.pendingRequestType = -1;

						Audio627986.this.pendingRequestPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			int settingType;
			switch (type) {
				case 1:
					this.setAsSound(position, 1);
					break;
				case 2:
					settingType = 2;
					this.setAsSound(position, settingType);
					break;
				case 3:
					settingType = 4;
					this.setAsSound(position, settingType);
					break;
				default:
			}

			this.pendingRequestType = -1;

			this.pendingRequestPosition = -1;
		}

	}

	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		// Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having a radio.
		return telephonyManager == null ? true : telephonyManager.getPhoneType() != 0;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio627986_activity_title);
	}

	private void showRefreshSpinner() {
		// Before the menu exists the request is only recorded; onCreateOptionsMenu replays it.
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressPending = false;
		} else {
			this.startProgressPending = true;
		}

	}

	private void hideRefreshSpinner() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.startProgressPending = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause clears this flag again.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	boolean isPlayingThisPlaylist() {
		// True only with a service, a local list and a match. Callers use it to guard
		// playerService before using it.
		boolean playing = false;
		if (this.playerService != null && this.playlist != null && this.playlist.matches(this.playerService.getPlaylist())) {
			playing = true;
		}

		return playing;
	}

	private void showConfirmDialog(String question, DialogInterface.OnClickListener onYesNo, DialogInterface.OnCancelListener onCancel) {
		// The same listener handles yes and no, and tells them apart by the button in which.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.yes, onYesNo).setNegativeButton(android.R.string.no, onYesNo).setOnCancelListener(onCancel).create().show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs after each cache-service connect. On a background thread it brings cache records into
	 * line with the files on disk and with playback, then refreshes the list once on the UI thread
	 * if any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio627986 owner;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean didChange = (Boolean) result;
			// A cancelled task never touches the UI.
			if (!this.isCancelled() && didChange && this.owner.recyclerView != null) {
				RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean didChange = false;
			// The fields are read once, since the main thread may replace or clear them meanwhile.
			final Playlist playlist = this.owner.playlist;
			final AudioService playerService = this.owner.playerService;
			if (playlist != null && this.owner.cacheService != null) {
				boolean willKeepCached = CacheSettings.isCacheEnabled();
				boolean useAutoDownload = CacheSettings.isAutoDownloadEnabled();
				if (playerService != null) {
					boolean matchingPlaylist = playlist.matches(playerService.getPlaylist());
					// The current item is compared only when the service holds this list;
					// otherwise AudioItem.empty() is used, and the status update below also
					// requires matchingPlaylist.
					AudioItem currentlyPlaying = matchingPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int index = 0; index < size && !this.isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String url = item.location;
							boolean isCurrentItem = item.isSameTrack(currentlyPlaying);
							if (this.owner.cacheService.hasItem(url)) {
								CacheItem cached = this.owner.cacheService.getCacheItem(url);
								// A preloaded entry keeps its flag only while caching is on and
								// its file exists; otherwise the flag is cleared.
								if (cached.preloaded) {
									if (!(willKeepCached && this.owner.cachedFileExists(cached.fileName))) {
										this.owner.cacheService.setItemFlag(url, false);
										didChange = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (willKeepCached && this.owner.cachedFileExists(cached.fileName)) {
										this.owner.cacheService.setItemFlag(url, true);
									} else {
										this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									didChange = true;
								}

								CacheItem.CacheState state = cached.state;
								// With auto-download on, queued downloadable non-stream items
								// start downloading. Rows marked playing or streaming that aren't
								// the service's current track become STOPPED.
								if (useAutoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.owner.cacheService.downloadFile(item.location);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchingPlaylist || !isCurrentItem)) {
									this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									didChange = true;
								}
							}

							// The current row takes STREAMING, PLAYING or PAUSED from the service.
							// In any other service state, continue leaves it untouched.
							if (matchingPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (playerService.isPlaying()) {
									if (playerService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!playerService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}

								this.owner.cacheService.setItemStatus(url, newState);
								didChange = true;
							}
						}
					}
				} else {
					// Without a player service only the file checks run; no playback state is
					// written.
					int size = playlist.size();
					for (int index = 0; index < size && !this.isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String url = item.location;
							if (this.owner.cacheService.hasItem(url)) {
								CacheItem cached = this.owner.cacheService.getCacheItem(url);
								if (cached.preloaded) {
									if (willKeepCached && this.owner.cachedFileExists(cached.fileName)) {
										continue;
									}
									this.owner.cacheService.setItemFlag(url, false);
								} else {
									if (cached.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (willKeepCached && this.owner.cachedFileExists(cached.fileName)) {
										this.owner.cacheService.setItemFlag(url, true);
									} else {
										this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}

								didChange = true;
							}
						}
					}
				}
			} else if (this.owner.playlist != null) {
				AudioCacheService cacheService = this.owner.cacheService;
			}

			return didChange;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.galderia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galderia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's list, apply the saved modes, sync it into the
	 * service, and refresh the list and indicators. LOADED also saves again and updates the player
	 * UI. NOT_LOADED falls back to expanding, and ERROR hides the spinner only for a failed
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galderia.Audio627986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced. It stays true when the service exists
				// and either has no list or has one matching the old local list.
				boolean restarting = true;
				if (Audio627986.this.playerService == null || Audio627986.this.playerService.getPlaylist() != null && !Audio627986.this.playerService.getPlaylist().matches(Audio627986.this.playlist)) {
					restarting = false;
				}

				// Read before the swap, so modes from preferences override any stored with the
				// loaded list.
				Playlist.RepeatMode repeatMode = Audio627986.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio627986.this.getPlaylistMode();
				Playlist loadedPlaylist = Audio627986_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio627986.this.playlist = loadedPlaylist;
					Audio627986.this.playlist.repeatMode = repeatMode;
					Audio627986.this.playlist.shuffleMode = shuffleMode;
					Audio627986.this.syncServicePlaylist(Audio627986.this.playlist);
					Audio627986.this.refreshList();
					Audio627986.this.updateModeIndicators();
					Audio627986.this.savePlaylist();
					if (restarting) {
						Audio627986.this.playerService.setPlaylist(Audio627986.this.playlist);
						Audio627986.this.playerService.playerType = 0;
					}

					Audio627986.this.updatePlayerUi();
					if (Audio627986.this.playerService != null && Audio627986.this.isPlayingThisPlaylist()
							&& Audio627986.this.playerService.getState() == AudioService.PlaybackState.Paused) {
						Audio627986.this.showPausedBlink();
					}
				}
			} else if ("com.galderia.Audio627986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, it is rebuilt from the resource arrays.
				Audio627986.this.expandPlaylist();
			} else if ("com.galderia.Audio627986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restarting = true;
				if (Audio627986.this.playerService == null || Audio627986.this.playerService.getPlaylist() != null && !Audio627986.this.playerService.getPlaylist().matches(Audio627986.this.playlist)) {
					restarting = false;
				}

				Playlist.RepeatMode repeatMode = Audio627986.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio627986.this.getPlaylistMode();
				Playlist loadedPlaylist = Audio627986_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio627986.this.playlist = loadedPlaylist;
					Audio627986.this.playlist.repeatMode = repeatMode;
					Audio627986.this.playlist.shuffleMode = shuffleMode;
					Audio627986.this.syncServicePlaylist(Audio627986.this.playlist);
					Audio627986.this.refreshList();
					Audio627986.this.updateModeIndicators();
					if (restarting) {
						Audio627986.this.playerService.setPlaylist(Audio627986.this.playlist);
						Audio627986.this.playerService.playerType = 0;
					}
				}

				// The spinner is hidden even when the manager returned no list.
				Audio627986.this.hideRefreshSpinner();
			} else if ("com.galderia.Audio627986.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.galderia.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant, since Enum.valueOf
					// throws otherwise.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							Audio627986.this.hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this list, so playback started from
			// another screen leaves this UI alone.
			if (!Audio627986.this.isPlayingThisPlaylist()) {
				return;
			}

			if ("com.galderia.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.galderia.extra.STATE");
				intent.getIntExtra("com.galderia.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the new title and the pause button and resets the progress
					// to 0:00.
					case Preparing:
						if (Audio627986.this.playerService != null) {
							Audio627986.this.setTitleText(Audio627986.this.playerService.getNowPlayingText());
						}

						Audio627986.this.updatePlayPauseButtons(true);
						Audio627986.this.stopBlinking();
						if (Audio627986.this.seekBar != null) {
							Audio627986.this.seekBar.setProgress(0);
						}

						Audio627986.this.setCurrentTimeText("0:00");
						break;

					// Stopped resets the progress and blanks the title unless it already shows
					// no_track.
					case Stopped:
						Audio627986.this.resetProgress();
						Audio627986.this.updatePlayPauseButtons(false);
						Audio627986.this.stopBlinking();
						if (Audio627986.this.statusText != null && !Audio627986.this.statusText.equals(Audio627986.this.getString(R.string.no_track))) {
							Audio627986.this.setTitleText("");
						}
						break;

					case Playing:
						// Playing re-runs updatePlayerUi, which also restarts the progress loop.
						Audio627986.this.updatePlayerUi();
						Audio627986.this.updatePlayPauseButtons(true);
						Audio627986.this.stopBlinking();
						break;

					case Paused:
						Audio627986.this.updatePlayPauseButtons(false);
						Audio627986.this.showPausedBlink();
						break;

					default:
						break;
				}

				// Rows redraw after every state broadcast so their play state matches.
				RecyclerView.Adapter adapter = Audio627986.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galderia.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio627986.this.seekBar != null) {
					int position = intent.getIntExtra("com.galderia.extra.SEEK_POSITION", 0);
					Audio627986.this.seekBar.setProgress(position);
					Audio627986.this.setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.galderia.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (Audio627986.this.playerService != null && Audio627986.this.playerService.getState() == AudioService.PlaybackState.Stopped && Audio627986.this.statusText != null && !Audio627986.this.statusText.equals(Audio627986.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = Audio627986.this.getString(R.string.no_track);
				}
				Audio627986.this.setTitleText(nowPlaying);
			} else if (!"com.galderia.broadcast.TRACK_CHANGED".equals(action)
					&& "com.galderia.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.galderia.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					Audio627986.this.setTitleText(errorMsg);
				}
			}
		}
	}
}
