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
 * Each audio screen's jobs, through the screen as its launcher starts it, with the services hosted as Android
 * would and the stand-in server for the network.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest
{
  private static final String EPISODE = "http://localhost:8089/podcast/episode1.wav";

  @Parameters(name = "{0}")
  public static Collection<Object[]> screens()
  {
    return Arrays.asList(new Object[][] {{"Audio586158"}, {"Audio586159"}, {"Audio586164"}, {"Audio586191"}, {"Audio587371"}, {"Audio587666"}, {"Audio602726"}, {"Audio627978"}, {"Audio627986"}});
  }

  private final String screen;
  private final Context context = RuntimeEnvironment.getApplication();
  private Services services;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private ActivityController<? extends Activity> controller;
  private Activity activity;

  public ScreensTest(String screen)
  {
    this.screen = screen;
  }

  @Before
  public void setUp() throws Exception
  {
    TestServer.start();
    AudioCacheService.registerCache("audio_cache.dat", null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
    services = new Services();
    audioService = services.host(AudioService.class, "com.galderia.audio.action.START");
    cacheService = services.host(AudioCacheService.class, (String) null);
    launch();
  }

  private void launch() throws Exception
  {
    controller = Robolectric.buildActivity(Class.forName("com.galderia." + screen).asSubclass(Activity.class)).setup();
    activity = controller.get();
    settle();
  }

  /** Lets the services, the stand-in server and the screen finish what they were asked. */
  private void settle()
  {
    services.runAll();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  private RecyclerView list()
  {
    return (RecyclerView) activity.findViewById(R.id.recycler);
  }

  private View row(int position)
  {
    return list().findViewHolderForAdapterPosition(position).itemView;
  }

  private void click(int id)
  {
    activity.findViewById(id).performClick();
    settle();
  }

  private String text(int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private MenuItem optionsItem(int id)
  {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
  }

  private void chooseOption(int id)
  {
    activity.onOptionsItemSelected(optionsItem(id));
    settle();
  }

  /** The row's context menu as a long press opens it. */
  private ContextMenuBuilder contextMenu(int position)
  {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    row(position).createContextMenu(menu);
    return menu;
  }

  private boolean hasEntry(ContextMenuBuilder menu, int group)
  {
    for (int i = 0; i < menu.size(); i++)
    {
      if (menu.getItem(i).getGroupId() == group)
      {
        return true;
      }
    }
    return false;
  }

  private void chooseEntry(int position, int group)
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
    throw new AssertionError("no entry of group " + group);
  }

  private String status()
  {
    return context.getSharedPreferences("com.galderia." + screen + ".PlaylistManager", Context.MODE_PRIVATE)
        .getString("STATUS", null);
  }

  @Test
  public void thePlaylistShowsExpandedAndIsLoadedAgainOnTheNextStart() throws Exception
  {
    assertEquals(5, list().getAdapter().getItemCount());
    assertEquals("Episode one", ((TextView) row(3).findViewById(R.id.audio_title)).getText().toString());
    assertTrue(context.getFileStreamPath(screen + "_playlist.json").isFile());
    assertEquals("SAVED", status());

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
  public void aTappedTrackPlaysWithItsControlsAndSeekBar()
  {
    row(0).performClick();
    settle();
    assertTrue(audioService.isPlaying());
    assertEquals("First track", text(R.id.track_title));
    assertEquals("0:02", text(R.id.time_total));
    click(R.id.pause);
    assertTrue(audioService.isPaused());
    click(R.id.play);
    assertTrue(audioService.isPlaying());
    click(R.id.next);
    assertEquals("Second track", audioService.getNowPlayingText());
    click(R.id.prev);
    assertEquals("First track", audioService.getNowPlayingText());

    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    assertEquals(2000, seekBar.getMax());
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1000, audioService.getCurrentPosition());
    assertEquals("0:01", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept()
  {
    click(R.id.indicator_shuffle);
    assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
    click(R.id.indicator_repeat);
    assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
    click(R.id.indicator_repeat);
    assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));

    chooseOption(R.id.repeat_mode_off);
    chooseOption(R.id.shuffle_mode_off);
    assertEquals("OFF", modes().getString("REPEAT_MODE", null));
    assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
    row(0).performClick();
    settle();
    chooseOption(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
  }

  private android.content.SharedPreferences modes()
  {
    return context.getSharedPreferences("com.galderia.AudioActivity", Context.MODE_PRIVATE);
  }

  /** The track-info dialog's title and stream lines, once it shows this title. */
  private String trackInfo(int position, String title) throws Exception
  {
    chooseEntry(position, 6);
    Services.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
        && ShadowDialog.getLatestDialog().isShowing() && infoText(R.id.title_text).equals(title));
    String info = infoText(R.id.title_text) + "|" + infoText(R.id.shoutcast_text);
    ShadowDialog.getLatestDialog().dismiss();
    // Robolectric prepares a managed dialog only when it creates it, where Android prepares it at each
    // showDialog: removing it lets the next request prepare it again.
    activity.removeDialog(2);
    return info;
  }

  private String infoText(int id)
  {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  @Test
  public void trackInfoForAnAssetAndForTheLiveStreamOrItsFailure() throws Exception
  {
    assertEquals("First track|", trackInfo(0, "First track"));
    String stream = trackInfo(2, "Live stream\n\nStand-in live stream");
    assertTrue(stream, stream.contains("Stream is online"));
    assertTrue(stream, stream.contains("Maximum listeners: " + StandInServer.MAX_LISTENERS));
    assertTrue(stream, stream.contains("Bitrate: " + StandInServer.BITRATE));

    // Without an answer from the stream server the stream is remembered as bad: once the user leaves the first
    // request, the next one shows the track's own info at once.
    TestServer.start().stop();
    chooseEntry(2, 6);
    Services.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 1000);
    ShadowDialog.getLatestDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    activity.removeDialog(2);
    assertEquals("Live stream|", trackInfo(2, "Live stream"));
  }

  /** The user's answer on the system screen that lets the app write system settings. */
  private void allowWriteSettings(boolean allowed)
  {
    shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  @Test
  public void setsATrackAsEachSoundThroughThePermissionAnswers() throws Exception
  {
    allowWriteSettings(false);
    chooseEntry(1, 2);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    allowWriteSettings(true);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    settle();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));

    chooseEntry(0, 3);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    chooseEntry(0, 1);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void sharesATrackAndTheCurrentTrack()
  {
    chooseEntry(1, 4);
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Second track", share.getStringExtra(Intent.EXTRA_TEXT));

    row(3).performClick();
    settle();
    chooseOption(R.id.share);
    assertEquals("Listening to Episode one " + EPISODE,
        shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshFromTheMenuShowsItsProgressUntilTheListIsExpanded()
  {
    MenuItem refresh = optionsItem(R.id.refresh);
    activity.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    settle();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals("SAVED", status());
  }

  @Test
  public void offlineCacheEntriesReachTheCacheService() throws Exception
  {
    ContextMenuBuilder menu = contextMenu(3);
    assertTrue(hasEntry(menu, 11) && hasEntry(menu, 12) && hasEntry(menu, 14));
    assertFalse(hasEntry(contextMenu(2), 12));
    chooseEntry(3, 12);
    assertTrue(cacheService.isDownloaded(EPISODE));
    menu = contextMenu(3);
    assertTrue(hasEntry(menu, 15) && hasEntry(menu, 18) && hasEntry(menu, 19));
    chooseEntry(3, 19);
    Services.waitFor(() -> !cacheService.isDownloaded(EPISODE));
    assertFalse(cacheService.isDownloaded(EPISODE));

    chooseEntry(3, 11);
    assertTrue(cacheService.isDownloaded(EPISODE));
    Services.waitFor(() -> audioService.isPlaying());
    assertEquals("Episode one", audioService.getNowPlayingText());
    assertFalse(audioService.isStreaming());
    assertTrue(hasEntry(contextMenu(3), 16));
  }

  @Test
  public void stopAndGoToCurrentTrackFromTheOptionsMenu()
  {
    row(0).performClick();
    settle();
    chooseOption(R.id.stop);
    assertTrue(audioService.isStopped());
    chooseOption(R.id.goto_current_track);
    assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
  }
}
