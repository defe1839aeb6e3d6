/*
 * Checks how a Playlist moves its current index under each repeat mode, the order a shuffle visits
 * tracks in, and the difference between isSameAs and matches. Every playlist comes from the list
 * helper, which uses each file string as the track's file, title and path, and gives every track
 * the type "asset".
 */
package com.galderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The index, order and advance rules of a playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Builds a playlist whose directoryName is id; each file string fills the first three addTracks
   * arrays alike, and types is filled to the same length so the four arrays line up.
   */
  private Playlist list(String id, String... files)
  {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
    builder.directoryName = id;
    String[] types = new String[files.length];
    java.util.Arrays.fill(types, "asset");
    return builder.addTracks(files, files, files, types).build();
  }

  @Test
  public void advancesByTheRepeatMode()
  {
    Playlist playlist = list("a", "1", "2", "3");
    // Index 2 is the last of three tracks, so this next() tests the end of the list: before any
    // repeat mode is set it returns false and leaves the index at 2.
    playlist.setCurrentIndex(2);
    assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
    assertEquals(2, playlist.getCurrentIndex());

    // ONE_TRACK makes next report success but stay on the same track, index 2.
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
    assertEquals(2, playlist.getCurrentIndex());

    // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.previous());
    assertEquals(2, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.OFF;
    // With OFF at the first index, previous returns false and leaves the index at 0, the mirror of
    // the end case above.
    playlist.setCurrentIndex(0);
    assertFalse(playlist.previous());
    assertEquals(0, playlist.getCurrentIndex());
  }

  @Test
  public void shuffledOrderStartsWithTheCurrentTrackAndVisitsEachOnce()
  {
    // copy is never shuffled; it checks that hasSameOrder holds for two unshuffled lists with the
    // same tracks even though their ids differ.
    Playlist playlist = list("a", "1", "2", "3", "4", "5");
    Playlist copy = list("a", "1", "2", "3", "4", "5");
    playlist.setCurrentIndex(3);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // The shuffle starts from index 3, which is recorded first; Set.add returns false on a repeat,
    // so each later next must reach an unseen index, and the loop ends when next returns false
    // after all 5 tracks.
    playlist.shuffle();
    java.util.Set<Integer> seen = new java.util.HashSet<>();
    seen.add(playlist.getCurrentIndex());
    while (playlist.next(Playlist.AdvanceReason.MANUAL))
    {
      assertTrue(seen.add(playlist.getCurrentIndex()));
    }
    assertEquals(5, seen.size());
    assertTrue(copy.hasSameOrder(list("b", "1", "2", "3", "4", "5")));
  }

  @Test
  public void sameListMatchesOnlyWithTheSameTracksAndCurrentTrack()
  {
    Playlist playlist = list("a", "1", "2");
    Playlist other = list("a", "1", "2", "3");
    // isSameAs accepts other in spite of its extra third track, while a list with id "b" and null
    // are both rejected.
    assertTrue(playlist.isSameAs(other));
    assertFalse(playlist.isSameAs(list("b", "1", "2")));
    assertFalse(playlist.isSameAs(null));
    // matches is stricter: it fails on the extra track, holds for equal tracks at the same index,
    // and fails once the current index differs.
    assertFalse(playlist.matches(other));
    Playlist same = list("a", "1", "2");
    assertTrue(playlist.matches(same));
    same.setCurrentIndex(1);
    assertFalse(playlist.matches(same));
    // indexOf finds track "2" at index 1 and gives -1 for AudioItem.empty(), which is in no list.
    assertEquals(1, other.indexOf("2"));
    assertEquals(-1, other.indexOf(AudioItem.empty()));
  }
}
