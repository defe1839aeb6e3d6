/*
 * Runs the shared screen tests and these player tests once for each listed screen class. Each test
 * drives the screen through taps and option and context-menu choices, settles, then checks
 * AudioService's state, the preferences the modes are kept in, RingtoneManager's default sounds,
 * started share intents and AudioCacheService's downloads. The write-settings answer is set
 * through AppOpsManager, so the screen's permission flow can be walked both ways.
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
 * The jobs of the screens with player controls, sounds, sharing and the offline cache.
 */
public class ScreensTest extends ScreenTestBase
{
  /**
   * Episode one's URL on the local server at port 8089; the share text ends with it and the cache
   * is queried by it.
   */
  private static final String EPISODE = "http://localhost:8089/podcast/episode1.wav";

  /**
   * name = "{0}" labels each run with its screen class name.
   */
  @Parameters(name = "{0}")
  public static Collection<Object[]> screens()
  {
    return Arrays.asList(new Object[][] {{"Audio586158"}, {"Audio586159"}, {"Audio586164"}, {"Audio586191"},
        {"Audio587371"}, {"Audio587666"}, {"Audio602726"}, {"Audio627978"}, {"Audio627986"}});
  }

  public ScreensTest(String screen)
  {
    super(screen);
  }

  /** The user's answer on the system screen that lets the app write system settings. */
  private void allowWriteSettings(boolean allowed)
  {
    // Records the answer as the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED
    // stands for refusal.
    shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  @Test
  public void theTrackALaunchNamesPlaysOnceAndNotAgainAfterARotation() throws Exception
  {
    // The screen from setUp is destroyed first so that a new one starts with the AutoPlayTrack
    // extra; index 1 is the second track.
    controller.pause().stop().destroy();
    Class<? extends Activity> type = Class.forName("com.galderia." + screen).asSubclass(Activity.class);
    controller = Robolectric.buildActivity(type, new Intent(context, type).putExtra("AutoPlayTrack", 1)).setup();
    activity = controller.get();
    settle();
    assertTrue(audioService.isPlaying());
    assertEquals("Second track", audioService.getNowPlayingText());
    // After a stop, recreate acts as a rotation with the same intent and its extra, and the
    // service must stay stopped.
    context.startService(new Intent(audioService.getStopAction(), null, context, AudioService.class));
    settle();
    controller.recreate();
    activity = controller.get();
    settle();
    assertTrue(audioService.isStopped());
  }

  @Test
  public void aTappedTrackPlaysWithItsControlsAndSeekBar()
  {
    // While playing, row 0 shows ic_media_play; after pause it shows ic_media_pause, and play
    // restores the first.
    row(0).performClick();
    settle();
    assertTrue(audioService.isPlaying());
    assertEquals("First track", text(R.id.track_title));
    // 0:02 follows from the 2000 ms duration every MediaPlayer reports in setUp.
    assertEquals("0:02", text(R.id.time_total));
    assertEquals(android.R.drawable.ic_media_play, mark(0));
    click(R.id.pause);
    assertTrue(audioService.isPaused());
    assertEquals(android.R.drawable.ic_media_pause, mark(0));
    click(R.id.play);
    assertTrue(audioService.isPlaying());
    assertEquals(android.R.drawable.ic_media_play, mark(0));
    click(R.id.next);
    assertEquals("Second track", audioService.getNowPlayingText());
    click(R.id.prev);
    assertEquals("First track", audioService.getNowPlayingText());

    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    assertEquals(2000, seekBar.getMax());
    // fromUser true, as when the user drags; idling delivers the seek, and 1000 ms reads as 0:01.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1000, audioService.getCurrentPosition());
    assertEquals("0:01", text(R.id.time_current));
  }

  @Test
  public void playOnAFreshListStartsItsFirstTrack()
  {
    // With no track chosen yet, play starts index 0.
    click(R.id.play);
    assertTrue(audioService.isPlaying());
    assertEquals("First track", audioService.getNowPlayingText());
  }

  @Test
  public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept()
  {
    // One tap on shuffle stores SHUFFLE; repeat cycles, one tap giving ONE_TRACK and a second
    // ALL_TRACKS.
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
    // With a track playing, the menu choice must reach the service's repeat mode, not only the
    // preferences.
    row(0).performClick();
    settle();
    chooseOption(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
  }

  /**
   * Every screen shares this one preferences file, named after AudioActivity rather than the
   * screen.
   */
  private android.content.SharedPreferences modes()
  {
    return context.getSharedPreferences("com.galderia.AudioActivity", Context.MODE_PRIVATE);
  }



  @Test
  public void setsATrackAsEachSoundThroughThePermissionAnswers() throws Exception
  {
    // Refused first: choosing group 2 and confirming the dialog must open
    // ACTION_MANAGE_WRITE_SETTINGS for a result.
    allowWriteSettings(false);
    chooseEntry(1, 2);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // The setting is allowed before its result comes back; then the storage permission is granted
    // and its answer delivered, after which the notification sound is set.
    allowWriteSettings(true);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    settle();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));

    // With both answers given, groups 3 and 1 set the alarm and the ringtone without more answers.
    chooseEntry(0, 3);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    chooseEntry(0, 1);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void sharesATrackAndTheCurrentTrack()
  {
    // Group 4 on row 1 sends the title alone; the options-menu share of a playing episode adds its
    // URL.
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
  public void offlineCacheEntriesReachTheCacheService() throws Exception
  {
    // Row 3 offers groups 11, 12 and 14 while row 2, the live stream, has no 12; after 12 the
    // episode is downloaded and the menu offers 15, 18 and 19, and 18 takes the download away
    // again.
    ContextMenuBuilder menu = contextMenu(3);
    assertTrue(hasEntry(menu, 11) && hasEntry(menu, 12) && hasEntry(menu, 14));
    assertFalse(hasEntry(contextMenu(2), 12));
    chooseEntry(3, 12);
    assertTrue(cacheService.isDownloaded(EPISODE));
    menu = contextMenu(3);
    assertTrue(hasEntry(menu, 15) && hasEntry(menu, 18) && hasEntry(menu, 19));
    chooseEntry(3, 18);
    assertFalse(cacheService.isDownloaded(EPISODE));
    assertTrue(hasEntry(contextMenu(3), 12));

    // A download is still there when the screen starts again.
    chooseEntry(3, 12);
    controller.pause().stop().restart().resume();
    settle();
    // The screen's cache sync, started as the cache service connects, has run.
    java.util.concurrent.CountDownLatch synced = new java.util.concurrent.CountDownLatch(1);
    android.os.AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
    synced.await();
    assertTrue(cacheService.isDownloaded(EPISODE));
    chooseEntry(3, 19);
    // waitFor polls because the removal may finish after settle returns.
    Services.waitFor(() -> !cacheService.isDownloaded(EPISODE));
    assertFalse(cacheService.isDownloaded(EPISODE));

    // Group 11 downloads and plays: the episode plays from the cache, so isStreaming is false, and
    // the menu then offers group 16.
    chooseEntry(3, 11);
    assertTrue(cacheService.isDownloaded(EPISODE));
    Services.waitFor(() -> audioService.isPlaying());
    assertEquals("Episode one", audioService.getNowPlayingText());
    assertFalse(audioService.isStreaming());
    assertTrue(hasEntry(contextMenu(3), 16));
  }

  @Test
  public void goToCurrentTrackWhilePlayingAndStopFromTheOptionsMenu()
  {
    row(3).performClick();
    settle();
    // A list as high as one row, showing the first.
    ((android.widget.LinearLayout.LayoutParams) list().getLayoutParams()).weight = 0;
    list().getLayoutParams().height = row(0).getHeight();
    list().requestLayout();
    settle();
    chooseOption(R.id.goto_current_track);
    assertEquals(3, ((android.support.v7.widget.LinearLayoutManager) list().getLayoutManager())
        .findFirstVisibleItemPosition());
    // After stop there is no current track, so the same option shows a toast instead of scrolling.
    chooseOption(R.id.stop);
    assertTrue(audioService.isStopped());
    chooseOption(R.id.goto_current_track);
    assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
  }

}
