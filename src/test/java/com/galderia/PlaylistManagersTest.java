/*
 * Runs the same checks against each screen's playlist manager, loaded by name as
 * com.galderia.<screen>_PlaylistManager under Robolectric's parameterized runner. Intents use the
 * screen's own action prefix and go straight to onHandleIntent by reflection, so each has finished
 * on the test thread before the main looper is idled to deliver its broadcasts. The manager's
 * static status method and its setter and getter for the loaded playlist are found by signature
 * alone.
 */
package com.galderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Every playlist manager's jobs, through the intents a screen sends and the broadcasts it reads.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest
{
  /**
   * Extra keys share one prefix across all managers; actions and broadcasts use the screen's
   * prefix instead.
   */
  private static final String EXTRA = "com.galderia.PlaylistManager.extra.";
  private static final String FILE = "test_playlist.json";

  @Parameters(name = "{0}")
  public static Collection<Object[]> managers()
  {
    return Arrays.asList(new Object[][] {{"Audio586158"}, {"Audio586159"}, {"Audio586160"}, {"Audio586164"},
        {"Audio586191"}, {"Audio587371"}, {"Audio587666"}, {"Audio602726"}, {"Audio627978"}, {"Audio627986"},
        {"Audioplayer_1584530627_6022ee0122"}, {"Audioplayer_1592757623_94e2a42656"},
        {"Audioplayer_1621260174_671788872f"}});
  }

  private final String screen;
  private final String prefix;
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  private Class<?> managerClass;
  private IntentService manager;

  public PlaylistManagersTest(String screen)
  {
    this.screen = screen;
    // For Audio586158 this gives actions such as
    // com.galderia.Audio586158.PlaylistManager.action.LOAD.
    prefix = "com.galderia." + screen + ".PlaylistManager.";
  }

  @Before
  public void setUp() throws Exception
  {
    TestServer.start();
    managerClass = Class.forName("com.galderia." + screen + "_PlaylistManager");
    // Built and created through Robolectric, so onCreate has run before any intent is handled.
    manager = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class)).create().get();
    IntentFilter filter = new IntentFilter();
    for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
        "PLAYLIST_SAVED", "ERROR"})
    {
      filter.addAction(prefix + "broadcast." + broadcast);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context c, Intent intent)
      {
        broadcasts.add(intent);
      }
    }, filter);
  }

  /**
   * A missing file gives NOT_FOUND and a NOT_LOADED broadcast carrying that status. A saved
   * two-track list loaded with a one-day limit is FRESH. After 5 ms a 1 ms limit makes it STALE.
   * Then two broken files each end in ERROR_LOADING.
   */
  @Test
  public void loadsASavedListFreshStaleOrNotFound() throws Exception
  {
    handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
    assertEquals(PlaylistStatus.NOT_FOUND, status());
    assertEquals(PlaylistStatus.NOT_FOUND.name(), lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    setLoaded(fixedList());
    handle(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
    setLoaded(null);
    handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
    assertEquals(PlaylistStatus.FRESH, status());
    assertEquals("Audio586158/playlist_5", lastBroadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals("track2.wav", getLoaded().getLocation(1));

    // Makes sure the file is older than the 1 ms limit used next.
    Thread.sleep(5);
    handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
    assertEquals(PlaylistStatus.STALE, status());

    // A file that is not a playlist fails to load.
    try (java.io.OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE))
    {
      // Valid JSON with the current timestamp and one empty track object, so the file is not stale
      // and the empty track must make the load fail.
      out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"tracks\":[{}]}").getBytes());
    }
    handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
    assertEquals(PlaylistStatus.ERROR_LOADING, status());
    // Nor is a file that is not JSON, and the load does not stay LOADING.
    try (java.io.OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE))
    {
      out.write("not a playlist".getBytes());
    }
    handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
    assertEquals(PlaylistStatus.ERROR_LOADING, status());
  }

  /**
   * An empty list with only its folder is set as loaded and also given to an AudioService. EXPAND
   * then adds the screen's four arrays and saves. The list must have five tracks: index 3 REMOTE,
   * index 2 a live stream, index 4 the episode2 URL.
   */
  @Test
  public void expandsTheScreensArraysWithTheFeedItemsAndSaves() throws Exception
  {
    Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
    seed.directoryName = "Audio586158/playlist_5";
    Playlist template = seed.build();
    setLoaded(template);
    // The running service plays the list being expanded.
    AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    audioService.setPlaylist(template);
    // This screen has no arrays of its own and uses the Audio586158 ones.
    String arrays = screen.equals("Audioplayer_1584530627_6022ee0122") ? "Audio586158" : screen;
    handle(intent("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", array(arrays + "_track_files"))
        .putExtra(EXTRA + "TITLES_RES_ID", array(arrays + "_track_titles"))
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(arrays + "_track_descriptions"))
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(arrays + "_track_types"))
        .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    assertNotNull(lastBroadcast("PLAYLIST_EXPANDED"));
    assertNotNull(lastBroadcast("PLAYLIST_SAVED"));
    assertEquals(PlaylistStatus.SAVED, status());
    Playlist expanded = getLoaded();
    assertEquals(5, expanded.size());
    // The service's list shows five tracks too, so the expansion reached the list the service
    // plays.
    assertEquals(5, audioService.getPlaylist().size());
    assertEquals("Audio586158/playlist_5", expanded.audioFolder);
    assertEquals("http://localhost:8089/podcast/episode2.wav", expanded.getLocation(4));
    assertEquals(AudioItem.Type.REMOTE, expanded.getItem(3).type);
    assertTrue(expanded.getItem(2).type.isLiveStream());
    assertTrue(context.getFileStreamPath(FILE).isFile());
  }

  /**
   * With nothing loaded, SAVE ends in ERROR_SAVING plus an ERROR broadcast; with the two-track
   * list it ends in SAVED, naming the file.
   */
  @Test
  public void savesTheListItHoldsOrReportsAnError() throws Exception
  {
    setLoaded(null);
    handle(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
    assertEquals(PlaylistStatus.ERROR_SAVING, status());
    assertNotNull(lastBroadcast("ERROR"));

    setLoaded(fixedList());
    handle(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
    assertEquals(PlaylistStatus.SAVED, status());
    assertEquals(FILE, lastBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
  }

  @Test
  public void cancelStopsTheNextExpand() throws Exception
  {
    Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
    seed.directoryName = "Audio586158/playlist_5";
    setLoaded(seed.build());
    Intent cancel = intent("CANCEL");
    // Unlike the other intents, CANCEL goes through onStartCommand, as the system delivers it. The
    // EXPAND handled after it must then send just one broadcast, with CANCELLED_EXPANDING, and
    // write no file.
    manager.onStartCommand(cancel, 0, 1);
    handle(intent("EXPAND").putExtra(EXTRA + "FILENAME", FILE));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    assertEquals(1, broadcasts.size());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    assertNull(lastBroadcast("PLAYLIST_EXPANDED"));
    assertFalse(context.getFileStreamPath(FILE).exists());
  }

  /**
   * Two asset tracks titled One and Two with empty descriptions; LOAD checks read back track2.wav
   * at index 1.
   */
  private Playlist fixedList()
  {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
    builder.directoryName = "Audio586158/playlist_5";
    return builder.addTracks(new String[] {"track1.wav", "track2.wav"}, new String[] {"One", "Two"},
        new String[] {"", ""}, new String[] {"asset", "asset"}).build();
  }

  private Intent intent(String action)
  {
    return new Intent(prefix + "action." + action, null, context, managerClass);
  }

  /**
   * getIdentifier returns 0 when the screen has no array of that name.
   */
  private int array(String name)
  {
    return context.getResources().getIdentifier(name, "array", context.getPackageName());
  }

  /**
   * onHandleIntent is protected, hence setAccessible. LocalBroadcastManager delivers on the main
   * looper, so idling it is what fills broadcasts.
   */
  private void handle(Intent intent) throws Exception
  {
    Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    handle.invoke(manager, intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent lastBroadcast(String name)
  {
    for (int i = broadcasts.size() - 1; i >= 0; i--)
    {
      if (broadcasts.get(i).getAction().equals(prefix + "broadcast." + name))
      {
        return broadcasts.get(i);
      }
    }
    return null;
  }

  /**
   * Picks a static declared method by exact return type and parameter list, and fails the test
   * with an AssertionError when the class has none.
   */
  private Method staticMethod(Class<?> returns, Class<?>... parameters)
  {
    for (Method method : managerClass.getDeclaredMethods())
    {
      if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
          && Arrays.equals(method.getParameterTypes(), parameters))
      {
        method.setAccessible(true);
        return method;
      }
    }
    throw new AssertionError("no such method in " + managerClass);
  }

  private PlaylistStatus status() throws Exception
  {
    // The status method must take a ContextWrapper exactly, since Arrays.equals compares the
    // declared types; the application passes as one.
    return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, context);
  }

  /**
   * The static method that returns void and takes only a Playlist.
   */
  private void setLoaded(Playlist playlist) throws Exception
  {
    staticMethod(void.class, Playlist.class).invoke(null, playlist);
  }

  private Playlist getLoaded() throws Exception
  {
    // The static method that takes no arguments and returns a Playlist.
    return (Playlist) staticMethod(Playlist.class).invoke(null);
  }
}
