package com.galderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.Collection;

/**
 * The screens whose own class was missing: their playlist, a tapped track and track info (in ScreenTestBase),
 * and playing a tapped track.
 */
public class NewScreensTest extends ScreenTestBase
{
  @Parameters(name = "{0}")
  public static Collection<Object[]> screens()
  {
    return Arrays.asList(new Object[][] {{"Audio586160"}, {"Audioplayer_1592757623_94e2a42656"},
        {"Audioplayer_1621260174_671788872f"}});
  }

  public NewScreensTest(String screen)
  {
    super(screen);
  }

  @Test
  public void aTappedTrackPlays()
  {
    row(3).performClick();
    settle();
    assertTrue(audioService.isPlaying());
    assertEquals("Episode one", audioService.getNowPlayingText());
  }
}
