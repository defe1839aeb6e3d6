package com.galderia;

/**
 * What a track-info task found: the stream server's status for a live stream, or a track's tags.
 */
public class AudioResult
{
  private static final AudioResult EMPTY = new AudioResult();

  /** Not 0 while the stream is online. */
  public int streamStatus;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  String streamTitle = "";
  public String artist;
  public String album;
  public String year;

  /** The one result that holds nothing. */
  public static AudioResult empty()
  {
    return EMPTY;
  }

  public String getStreamTitle()
  {
    return streamTitle;
  }
}
