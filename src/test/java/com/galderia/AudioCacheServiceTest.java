/*
 * Drives AudioCacheService the way a screen does: each test sends an action intent through send,
 * lets the Services helper run what was started, then checks the broadcasts collected by the
 * receiver from setUp together with the service's own query methods. setUp registers both index
 * file names and builds a fresh service on audio_cache.dat, so every test begins from that index.
 * The restart test builds a second service from the saved index file. The last test works on an
 * AudioCacheMap alone to trace its eviction order.
 */
package com.galderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The offline cache's jobs, through AudioCacheService as a screen reaches it, with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
  /**
   * Requested from localhost:8089, where TestServer is started in setUp; the download test
   * compares the cached file's length with stubs/www/podcast/episode1.wav.
   */
  private static final String EPISODE = "http://localhost:8089/podcast/episode1.wav";
  /**
   * Each broadcast action the cache service sends is this prefix plus a name such as DOWNLOADED,
   * and last matches on the full action built the same way.
   */
  private static final String BROADCAST = "com.galderia.AudioCache.broadcast.";

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Every matching broadcast received since setUp, in arrival order; last searches it from the
   * end.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Its started list holds the intents of services started during a test, which two tests scan to
   * see what was launched.
   */
  private final Services services = new Services();
  private AudioCacheService cacheService;

  @Before
  public void setUp()
  {
    TestServer.start();
    // Both index names are registered before the service is built; the restart test registers
    // audio_cache.dat again before building a second service.
    AudioCacheService.registerCache("audio_cache.dat", null);
    AudioCacheService.registerCache("Audio586158_cache.dat", null);
    IntentFilter filter = new IntentFilter();
    // Only these eight actions reach the list, so last returns null for any other name.
    for (String name : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED",
        "LOADED", "STATUS_CHANGE"})
    {
      filter.addAction(BROADCAST + name);
    }
    // An intent that carries the default category can only match a filter that lists that category
    // too.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context c, Intent intent)
      {
        broadcasts.add(intent);
      }
    }, filter);
    // A new service per test, already set to audio_cache.dat by newCacheService.
    cacheService = newCacheService();
  }

  /**
   * Builds and creates the service through Robolectric and hands it to services with use. It then
   * selects audio_cache.dat as the current index and runs whatever that started, all before any
   * request is sent.
   */
  private AudioCacheService newCacheService()
  {
    AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
    services.use(service);
    service.setCurrentFile("audio_cache.dat");
    services.runAll();
    return service;
  }

  /**
   * The AUTOPLAY flag is true exactly when a PendingIntent is given, so passing null asks for a
   * plain download. All started services are run before returning, and every caller asserts
   * straight after.
   */
  private void send(String action, String uri, PendingIntent autoplay)
  {
    Intent intent = new Intent("com.galderia.AudioCache.action." + action, null, context, AudioCacheService.class);
    intent.putExtra("com.galderia.extra.FROM_URI", uri);
    intent.putExtra("com.galderia.extra.AUTOPLAY", autoplay != null);
    intent.putExtra("com.galderia.extra.AUTOPLAY_INTENT", autoplay);
    context.startService(intent);
    services.runAll();
  }

  /**
   * Returns the newest broadcast with that name, or null when none arrived. Searching from the end
   * matters once a name repeats, as in the error test, where the second ERROR must be the one
   * read.
   */
  private Intent last(String name)
  {
    for (int i = broadcasts.size() - 1; i >= 0; i--)
    {
      if (broadcasts.get(i).getAction().equals(BROADCAST + name))
      {
        return broadcasts.get(i);
      }
    }
    return null;
  }

  /**
   * Checks the DOWNLOADED broadcast and state, that the file's length equals the served file's,
   * and that its path lies inside the cache directory.
   */
  @Test
  public void downloadsATrackIntoTheCacheAndFindsItThere()
  {
    send("DOWNLOAD", EPISODE, null);
    assertNotNull(last("DOWNLOADED"));
    assertTrue(cacheService.isDownloaded(EPISODE));
    assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getCacheItem(EPISODE).state);
    File file = new File(cacheService.getItemPath(EPISODE));
    assertEquals(new File("stubs/www/podcast/episode1.wav").length(), file.length());
    assertTrue(file.getPath().startsWith(cacheService.getCacheDirectory()));
  }

  /**
   * The PendingIntent wraps a PLAY intent for AudioService. The autoplay is detected only by that
   * action showing up among the intents services started.
   */
  @Test
  public void downloadAndPlaySendsTheAutoplayIntentOnceTheFileIsIn()
  {
    Intent play = new Intent("com.galderia.audio.action.PLAY", null, context, AudioService.class);
    send("DOWNLOAD", EPISODE, PendingIntent.getService(context, 1, play, PendingIntent.FLAG_IMMUTABLE));
    assertTrue(cacheService.isDownloaded(EPISODE));
    boolean played = false;
    for (Intent started : services.started)
    {
      played |= "com.galderia.audio.action.PLAY".equals(started.getAction());
    }
    assertTrue(played);
  }

  /**
   * The second request for the same URI answers ALREADY_IN_CACHE and leaves the item READY;
   * FileDownloader appears once in services.started across both requests.
   */
  @Test
  public void aTrackAlreadyInTheCacheIsNotFetchedAgain()
  {
    send("DOWNLOAD", EPISODE, null);
    send("DOWNLOAD", EPISODE, null);
    assertEquals(EPISODE, last("ALREADY_IN_CACHE").getStringExtra("com.galderia.extra.FROM_URI"));
    assertEquals(CacheItem.CacheState.READY, cacheService.getCacheItem(EPISODE).state);
    int fetches = 0;
    for (Intent started : services.started)
    {
      fetches += FileDownloader.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
    }
    assertEquals(1, fetches);
    // The answer ends the request: the service leaves the foreground.
    assertTrue(shadowOf(cacheService).isForegroundStopped());
  }

  /**
   * Starts the request without send and steps services with two start calls instead of runAll. It
   * then waits for DOWNLOADING, so cancelDownload is called while the item is still in that state.
   */
  @Test
  public void cancelStopsARunningDownload() throws Exception
  {
    String stream = "http://localhost:8089/stream";
    context.startService(new Intent("com.galderia.AudioCache.action.DOWNLOAD", null, context,
        AudioCacheService.class).putExtra("com.galderia.extra.FROM_URI", stream));
    services.start();
    services.start();
    Services.waitFor(() -> last("DOWNLOADING") != null);
    assertEquals(CacheItem.CacheState.DOWNLOADING, cacheService.getCacheItem(stream).state);
    cacheService.cancelDownload(stream);
    services.runAll();
    assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getCacheItem(stream).state);
    assertFalse(cacheService.isDownloaded(stream));
    // After the cancel, the cache directory must be empty, so no part-written file is left behind.
    assertFalse(new File(cacheService.getCacheDirectory()).list().length > 0);
  }

  /**
   * The path is read while the item is still cached, so the exists check after DELETE looks at the
   * file that really was there.
   */
  @Test
  public void deleteRemovesTheFileAndClearsTheFlag() throws Exception
  {
    send("DOWNLOAD", EPISODE, null);
    File file = new File(cacheService.getItemPath(EPISODE));
    send("DELETE", EPISODE, null);
    Services.waitFor(() -> last("DELETED") != null);
    assertFalse(file.exists());
    assertFalse(cacheService.isDownloaded(EPISODE));
    // A deleted item goes back to READY and stays known to the cache.
    assertEquals(CacheItem.CacheState.READY, cacheService.getCacheItem(EPISODE).state);
  }

  /**
   * An old index file holding one sized entry is merged in, and the file must then disappear.
   * After a download the current index file exists, and a service built anew must know both the
   * downloaded episode and the merged old entry.
   */
  @Test
  public void theIndexIsSavedAndLoadedAgainAndMergesAScreensOldFile() throws Exception
  {
    // The same capacity as the service and no removal listener; setItemSize alone creates the
    // entry that the restarted service is expected to have.
    AudioCacheMap old = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
    old.setItemSize("http://localhost:8089/old.wav", 42);
    old.save(context, "Audio586158_cache.dat");
    cacheService.loadAndMergeDelete("Audio586158_cache.dat");
    services.runAll();
    Services.waitFor(() -> !context.getFileStreamPath("Audio586158_cache.dat").exists());
    assertFalse(context.getFileStreamPath("Audio586158_cache.dat").exists());

    send("DOWNLOAD", EPISODE, null);
    assertTrue(context.getFileStreamPath("audio_cache.dat").isFile());

    // As after a restart: nothing is registered, and a new service reads its index from the file.
    AudioCacheService.registerCache("audio_cache.dat", null);
    AudioCacheService restarted = newCacheService();
    assertTrue(restarted.isDownloaded(EPISODE));
    assertTrue(restarted.hasItem("http://localhost:8089/old.wav"));
  }

  /**
   * A 404 answer and a text/html answer each end in ERROR, with an ERROR broadcast whose message
   * names the cause; the HTML page must not count as downloaded.
   */
  @Test
  public void aServerErrorOrAnHtmlAnswerEndsAsAnError()
  {
    send("DOWNLOAD", "http://localhost:8089/missing.wav", null);
    assertEquals(CacheItem.CacheState.ERROR, cacheService.getCacheItem("http://localhost:8089/missing.wav").state);
    assertTrue(last("ERROR").getStringExtra("com.galderia.extra.ERROR_MESSAGE").contains("404"));

    send("DOWNLOAD", "http://localhost:8089/index.html", null);
    assertEquals(CacheItem.CacheState.ERROR, cacheService.getCacheItem("http://localhost:8089/index.html").state);
    assertTrue(last("ERROR").getStringExtra("com.galderia.extra.ERROR_MESSAGE").contains("text/html"));
    assertFalse(cacheService.isDownloaded("http://localhost:8089/index.html"));
  }

  /**
   * Capacity 2, traced: 1 is added with a real file and 2 after it. getItem on 1 makes 2 the least
   * recently used, so adding 3 evicts 2. Adding 4 then evicts 1, and 1's file is gone.
   */
  @Test
  public void theMapEvictsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception
  {
    List<String> removed = new ArrayList<>();
    // The listener records "uri deleted" strings, so one toString compares both the eviction order
    // and the flag.
    AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> removed.add(uri + " " + deleted));
    // createPath gives the path the map would choose for this URI; the parent directory is made
    // first so that createNewFile can succeed.
    File file = new File(map.createPath("http://a/1.wav"));
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    map.setItemPath("http://a/1.wav", file.getPath());
    map.setItemFlag("http://a/2.wav", true);
    map.getItem("http://a/1.wav");
    map.setItemFlag("http://a/3.wav", true);
    assertEquals("[http://a/2.wav true]", removed.toString());
    map.setItemFlag("http://a/4.wav", true);
    assertEquals("[http://a/2.wav true, http://a/1.wav true]", removed.toString());
    assertFalse(file.exists());
  }
}
