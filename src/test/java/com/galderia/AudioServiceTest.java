/*
 * Exercises AudioService through the intents a screen sends and through the instance taken from
 * its binder, with Robolectric's ShadowMediaPlayer standing in for playback. setUp makes every
 * media source report a 2000 ms duration and records each source opened. It also collects the
 * service's broadcasts and each STATE extra in order, and builds a playlist from the Audio586158
 * resource arrays. command sends one intent, lets services start it and advances the main looper
 * 20 ms, so the 10 ms preparation finishes before any assertion.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService's jobs through the intents and the binder as a screen uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
  private final Context context = RuntimeEnvironment.getApplication();
  private final Services services = new Services();
  /**
   * The STATE extras in broadcast order, such as Preparing, Playing.
   */
  private final List<String> states = new ArrayList<>();
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * One entry per media source opened; a resume that reuses the prepared player adds none.
   */
  private final List<DataSource> dataSources = new ArrayList<>();
  private AudioService audioService;
  private Playlist playlist;

  @Before
  public void setUp()
  {
    TestServer.start();
    // Each source reports a 2000 ms duration and a 10 ms preparation delay, so idling 2100 ms lets
    // a track reach its end.
    ShadowMediaPlayer.setMediaInfoProvider(source ->
    {
      dataSources.add(source);
      return new ShadowMediaPlayer.MediaInfo(2000, 10);
    });
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
        "ERROR"})
    {
      filter.addAction("com.galderia.broadcast." + name);
    }
    // The ringtone broadcast goes into the same list, where setsATrackAsEachSoundType reads it.
    filter.addAction("com.galderia.SetRingtoneService.RINGTONE_SET");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context c, Intent intent)
      {
        broadcasts.add(intent);
        if (intent.hasExtra("com.galderia.extra.STATE"))
        {
          states.add(intent.getStringExtra("com.galderia.extra.STATE"));
        }
      }
    }, filter);
    // Binds with the START action and takes the instance from the returned ServiceBinder's
    // serviceReference; tests call this instance directly.
    audioService = (AudioService) ((ServiceBinder<?>) Robolectric.buildService(AudioService.class).create().get()
        .onBind(new Intent("com.galderia.audio.action.START"))).serviceReference.get();
    services.use(audioService);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
    builder.directoryName = "Audio586158/playlist_5";
    playlist = builder.addTracks(context, R.array.Audio586158_track_files, R.array.Audio586158_track_titles,
        R.array.Audio586158_track_descriptions, R.array.Audio586158_track_types).build();
  }

  /**
   * A negative trackIndex leaves out TRACK_INDEX, as for PAUSE, STOP, NEXT and PREVIOUS.
   */
  private void command(String action, int trackIndex)
  {
    Intent intent = new Intent("com.galderia.audio.action." + action, null, context, AudioService.class);
    if (trackIndex >= 0)
    {
      intent.putExtra("com.galderia.extra.TRACK_INDEX", trackIndex);
    }
    context.startService(intent);
    services.start();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }

  /**
   * Resuming after PAUSE reuses the opened source, so dataSources stays at 1. After STOP the
   * position reads -1, and the states run Preparing, Playing, Paused, Playing, Stopped.
   */
  @Test
  public void playsATrackOfTheListAndPausesResumesAndStops()
  {
    audioService.setPlaylist(playlist);
    command("PLAY", 1);
    assertEquals("[Preparing, Playing]", states.toString());
    assertTrue(audioService.isPlaying());
    assertEquals("Second track", audioService.getNowPlayingText());
    assertEquals(2000, audioService.getDuration());
    assertFalse(audioService.isStreaming());
    command("PAUSE", -1);
    assertTrue(audioService.isPaused());
    command("PLAY", 1);
    assertTrue(audioService.isPlaying());
    assertEquals(1, dataSources.size());
    command("STOP", -1);
    assertTrue(audioService.isStopped());
    // -1 is the position reported once stopped.
    assertEquals(-1, audioService.getCurrentPosition());
    assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
  }

  @Test
  public void nextAndPreviousMoveThroughTheList()
  {
    audioService.setPlaylist(playlist);
    command("PLAY", 0);
    command("NEXT", -1);
    assertEquals("Second track", audioService.getCurrentItem().title);
    assertTrue(audioService.isPlaying());
    command("PREVIOUS", -1);
    assertEquals("First track", audioService.getCurrentItem().title);
    assertEquals(0, playlist.getCurrentIndex());
  }

  /**
   * Traced with 2000 ms tracks: ONE_TRACK replays index 1 after 2100 ms. OFF moves on to index 2,
   * the stream at localhost:8089/stream. With OFF, the end of index 4 stops playback. ALL_TRACKS
   * wraps from 4 back to 0.
   */
  @Test
  public void advancesAtTheEndOfATrackByTheRepeatMode()
  {
    audioService.setPlaylist(playlist);
    audioService.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    command("PLAY", 1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals(1, playlist.getCurrentIndex());
    assertTrue(audioService.isPlaying());

    // The mode is changed while index 1 plays, so the new mode decides what follows this track.
    audioService.setRepeatMode(Playlist.RepeatMode.OFF);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(audioService.isStreaming());
    assertEquals(DataSource.toDataSource("http://localhost:8089/stream"), dataSources.get(dataSources.size() - 1));

    command("PLAY", 4);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertTrue(audioService.isStopped());

    audioService.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    command("PLAY", 4);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(audioService.isPlaying());
  }

  /**
   * idle runs the work the seek posted; the last broadcast must then be POSITION_CHANGED carrying
   * 1500.
   */
  @Test
  public void seekMovesThePositionAndTellsTheScreen()
  {
    audioService.setPlaylist(playlist);
    command("PLAY", 0);
    audioService.seekTo(1500);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1500, audioService.getCurrentPosition());
    Intent moved = broadcasts.get(broadcasts.size() - 1);
    assertEquals("com.galderia.broadcast.POSITION_CHANGED", moved.getAction());
    assertEquals(1500, moved.getIntExtra("com.galderia.extra.SEEK_POSITION", 0));
  }

  /**
   * The Audio586158 manager saves the list to a file, then its loaded list is cleared. The PLAY
   * intent carries the playlist id and a PendingIntent for the manager's load intent. The service
   * has no playlist set here, so it must load the list through that intent and then play index 1.
   */
  @Test
  public void aPlayForAListNotLoadedYetLoadsItThenPlays() throws Exception
  {
    Playlist saved = playlist;
    Audio586158_PlaylistManager.setLoadedPlaylist(saved);
    context.startService(new Intent("com.galderia.Audio586158.PlaylistManager.action.SAVE", null, context,
        Audio586158_PlaylistManager.class).putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio586158_playlist.json"));
    services.runAll();
    // Cleared so that the list can only come back by loading the saved file.
    Audio586158_PlaylistManager.setLoadedPlaylist(null);

    Intent play = new Intent("com.galderia.audio.action.PLAY", null, context, AudioService.class);
    play.putExtra("com.galderia.extra.TRACK_INDEX", 1);
    play.putExtra("com.galderia.extra.PLAYLIST_ID", saved.id);
    play.putExtra("com.galderia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 2,
        Audio586158_PlaylistManager.createLoadIntent(context, "Audio586158_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
    context.startService(play);
    services.runAll();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    assertNotNull(audioService.getPlaylist());
    assertTrue(audioService.getPlaylist().isSameAs(saved));
    assertTrue(audioService.isPlaying());
    assertEquals("Second track", audioService.getNowPlayingText());
  }

  /**
   * For each of the three sound types, SetRingtoneService is started with the first track, its
   * folder and the type. The system default for that type must then be set, and the last broadcast
   * must be RINGTONE_SET.
   */
  @Test
  public void setsATrackAsEachSoundType() throws Exception
  {
    for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
    {
      Intent intent = new Intent(context, SetRingtoneService.class);
      intent.putExtra("com.galderia.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
      intent.putExtra("com.galderia.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
      intent.putExtra("com.galderia.SetRingtoneService.RINGTONE_TYPE", type);
      context.startService(intent);
      services.runAll();
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
      assertNotNull(uri);
      assertEquals("com.galderia.SetRingtoneService.RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
    }
  }
}
