/*
 * Shared setup and helpers for tests that run once per screen class, named by the screen string
 * and loaded by reflection from com.galderia. Before each test the local HTTP server is started,
 * the cache file registered, AudioService and AudioCacheService hosted through Services, and the
 * screen launched. settle then runs the started services and main-looper work, so assertions see
 * finished state. The helpers reach views, menus, context-menu groups, the saved playlist status
 * and the track-info dialog. The tests here cover what every screen shares: loading the playlist,
 * track info, releasing services and refreshing.
 */
package com.galderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs every audio screen has, through the screen as its launcher starts it, with the services hosted as
 * Android would and the stand-in server for the network.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenTestBase
{
  /**
   * Simple class name of the screen under test; the parameterized runner passes it through the
   * subclass constructor, and it also prefixes the playlist file and preference names.
   */
  protected final String screen;
  protected final Context context = RuntimeEnvironment.getApplication();
  protected Services services;
  /**
   * Kept so tests can query the hosted services directly; they are created before launch so the
   * screen's binds reach these instances.
   */
  protected AudioService audioService;
  protected AudioCacheService cacheService;
  /**
   * launch replaces controller and activity; a test that builds its own screen must set both
   * itself.
   */
  protected ActivityController<? extends Activity> controller;
  protected Activity activity;

  protected ScreenTestBase(String screen)
  {
    this.screen = screen;
  }

  @Before
  public void setUp() throws Exception
  {
    // StandInServer.start returns the running server if one is up, so calling this before every
    // test keeps one server for the whole run.
    TestServer.start();
    AudioCacheService.registerCache("audio_cache.dat", null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every MediaPlayer source reports a duration of 2000 ms, which is why tests expect a seek bar
    // max of 2000 and a total time of 0:02.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
    // A new Services per test resets LocalBroadcastManager, and the services are hosted before
    // launch so the screen's bindService calls find them.
    services = new Services();
    audioService = services.host(AudioService.class, "com.galderia.audio.action.START");
    // (String) null passes one null action, so the cache service is bound by an intent that names
    // only its class.
    cacheService = services.host(AudioCacheService.class, (String) null);
    launch();
  }

  protected void launch() throws Exception
  {
    // setup() drives the screen through create, start and resume; loading the class by name lets
    // one base class serve every screen.
    controller = Robolectric.buildActivity(Class.forName("com.galderia." + screen).asSubclass(Activity.class)).setup();
    activity = controller.get();
    settle();
  }

  /** Lets the services, the stand-in server and the screen finish what they were asked. */
  protected void settle()
  {
    // runAll goes first so intents started in the last step reach their services and their
    // broadcasts are delivered; the 50 ms idle then runs main-thread posts due within that window.
    services.runAll();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  protected RecyclerView list()
  {
    return (RecyclerView) activity.findViewById(R.id.recycler);
  }

  protected View row(int position)
  {
    // findViewHolderForAdapterPosition returns null for a position that is not laid out, so asking
    // for a row off screen throws NullPointerException.
    return list().findViewHolderForAdapterPosition(position).itemView;
  }

  protected void click(int id)
  {
    activity.findViewById(id).performClick();
    settle();
  }

  protected String text(int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  protected MenuItem optionsItem(int id)
  {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
  }

  protected void chooseOption(int id)
  {
    // Calls the activity's handler directly, as tapping the item would, then settles so any
    // service work the item started is done.
    activity.onOptionsItemSelected(optionsItem(id));
    settle();
  }

  /** The row's context menu as a long press opens it. */
  protected ContextMenuBuilder contextMenu(int position)
  {
    // The row creates the menu through its own listener, so the builder ends up with the same
    // items a long press would show.
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    row(position).createContextMenu(menu);
    return menu;
  }

  protected boolean hasEntry(ContextMenuBuilder menu, int group)
  {
    // Entries are told apart by group id, not item id; true when any item has the group.
    for (int i = 0; i < menu.size(); i++)
    {
      if (menu.getItem(i).getGroupId() == group)
      {
        return true;
      }
    }
    return false;
  }

  protected void chooseEntry(int position, int group)
  {
    ContextMenuBuilder menu = contextMenu(position);
    for (int i = 0; i < menu.size(); i++)
    {
      if (menu.getItem(i).getGroupId() == group)
      {
        activity.onContextItemSelected(menu.getItem(i));
        settle();
        return;
      }
    }
    // A missing entry fails the test instead of passing as a no-op.
    throw new AssertionError("no entry of group " + group);
  }

  protected String status()
  {
    // Each screen has its own PlaylistManager preferences, so this reads the status this screen
    // wrote; null when nothing was saved.
    return context.getSharedPreferences("com.galderia." + screen + ".PlaylistManager", Context.MODE_PRIVATE)
        .getString("STATUS", null);
  }

  /** The track-info dialog's title and stream lines, once it shows this title. */
  protected String trackInfo(int position, String title) throws Exception
  {
    chooseEntry(position, 6);
    // The dialog's text may come after a network lookup, so waitFor polls until it shows the
    // expected title, not one left from an earlier request.
    Services.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
        && ShadowDialog.getLatestDialog().isShowing() && infoText(R.id.title_text).equals(title));
    // The two lines are joined by "|", so an empty stream line gives "First track|".
    String info = infoText(R.id.title_text) + "|" + infoText(R.id.shoutcast_text);
    ShadowDialog.getLatestDialog().dismiss();
    // Robolectric prepares a managed dialog only when it creates it, where Android prepares it at each
    // showDialog: removing it lets the next request prepare it again.
    activity.removeDialog(2);
    return info;
  }

  protected String infoText(int id)
  {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  @Test
  public void thePlaylistShowsExpandedAndIsLoadedAgainOnTheNextStart() throws Exception
  {
    // Five rows after the feed is expanded, row 3 being its first episode; the playlist file and
    // the SAVED status show the expanded list was written.
    assertEquals(5, list().getAdapter().getItemCount());
    assertEquals("Episode one", ((TextView) row(3).findViewById(R.id.audio_title)).getText().toString());
    assertTrue(context.getFileStreamPath(screen + "_playlist.json").isFile());
    assertEquals("SAVED", status());

    // Destroying the screen and launching again must reuse the saved file: only intents started
    // after before are read, and they must hold a LOAD action and no EXPAND.
    controller.pause().stop().destroy();
    int before = services.started.size();
    launch();
    assertEquals(5, list().getAdapter().getItemCount());
    String actions = "";
    for (Intent started : services.started.subList(before, services.started.size()))
    {
      actions += started.getAction() + " ";
    }
    assertTrue(actions, actions.contains("PlaylistManager.action.LOAD"));
    assertFalse(actions, actions.contains("PlaylistManager.action.EXPAND"));
  }

  @Test
  public void trackInfoForAnAssetAndForTheLiveStreamOrItsFailure() throws Exception
  {
    // An asset has no stream line; for the live stream in row 2 the title includes the song title
    // from the status page, and the stream lines show the server's constants.
    assertEquals("First track|", trackInfo(0, "First track"));
    String stream = trackInfo(2, "Live stream\n\nStand-in live stream");
    assertTrue(stream, stream.contains("Stream is online"));
    assertTrue(stream, stream.contains("Maximum listeners: " + StandInServer.MAX_LISTENERS));
    assertTrue(stream, stream.contains("Bitrate: " + StandInServer.BITRATE));

    // Without an answer from the stream server the track's own info shows.
    TestServer.start().stop();
    assertEquals("Live stream|", trackInfo(2, "Live stream"));
    // Nor is the stream asked again once it failed.
    TestServer.start();
    assertEquals("Live stream|", trackInfo(2, "Live stream"));
  }

  @Test
  public void theScreenReleasesItsServicesOnStopAfterTheyDisconnected()
  {
    // Every bound connection is told of a disconnect before the stop; afterwards none may stay
    // registered with the application.
    for (android.content.ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections())
    {
      connection.onServiceDisconnected(null);
    }
    controller.pause().stop();
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
  }

  /** The row's play/pause mark, 0 for none. */
  protected int mark(int position)
  {
    // getCreatedFromResId gives the drawable resource the row's state view was set from, or 0 when
    // none was set from a resource.
    return shadowOf(((android.widget.ImageView) row(position).findViewById(R.id.audio_state)).getDrawable())
        .getCreatedFromResId();
  }

  @Test
  public void refreshWhileAnEpisodePlaysHandsTheServiceTheExpandedList()
  {
    // Episode one plays before the refresh, so the service must receive the five-row list for its
    // next track to be Episode two.
    row(3).performClick();
    settle();
    chooseOption(R.id.refresh);
    assertEquals(5, audioService.getPlaylist().size());
    context.startService(new Intent(audioService.getNextAction(), null, context, AudioService.class));
    settle();
    assertEquals("Episode two", audioService.getNowPlayingText());
  }


  @Test
  public void refreshFromTheMenuShowsItsProgressUntilTheListIsExpanded()
  {
    MenuItem refresh = optionsItem(R.id.refresh);
    // Selecting without settling shows the action view expanded while the refresh work still
    // waits; settle finishes it, collapses the view and leaves SAVED.
    activity.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    settle();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals("SAVED", status());
  }

}
