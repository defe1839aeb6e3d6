package com.galderia;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, play order and shuffle and repeat modes.
 */
public class Playlist
{
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** Why the list moves on: a user's skip, or the end of a track. */
  public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

  /** Whether building a list fetches its podcast feeds and adds their items. */
  public enum ExpandPolicy { AUTOMATIC, NEVER }

  private static Random random = new Random();

  public String id;
  public String name;
  public String description;
  public String imageUrl;
  public String category;
  public int version;
  /** The folder under the assets that holds the list's bundled tracks. */
  public String audioFolder;
  public String tag;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

  private final List<AudioItem> items;
  /** The play order while shuffled: positions in play order map to item indexes. */
  private int[] order;
  private int currentIndex = -1;

  Playlist(String id, List<AudioItem> items)
  {
    this.id = id;
    this.items = items;
    order = new int[items.size()];
    for (int i = 0; i < order.length; i++)
    {
      order[i] = i;
    }
  }

  /**
   * Starts a new sequence of random shuffles.
   */
  public static void prepare()
  {
    random = new Random();
  }

  /**
   * Whether a screen's track arrays hold a podcast feed, which the playlist manager expands.
   */
  public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId)
  {
    String[] types = context.getResources().getStringArray(trackTypesArrayId);
    String[] files = context.getResources().getStringArray(trackFilesArrayId);
    for (int i = 0; i < types.length && i < files.length; i++)
    {
      if (AudioItem.Type.fromWord(types[i]) == AudioItem.Type.PODCAST_FEED)
      {
        return true;
      }
    }
    return false;
  }

  public int size()
  {
    return items.size();
  }

  public boolean isValidIndex(int index)
  {
    return index >= 0 && index < items.size();
  }

  public AudioItem getItem(int index)
  {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getLocation(int index)
  {
    AudioItem item = getItem(index);
    return item == null ? null : item.location;
  }

  public int getCurrentIndex()
  {
    return currentIndex;
  }

  public void setCurrentIndex(int index)
  {
    currentIndex = isValidIndex(index) ? index : -1;
  }

  public boolean isCurrentIndex(int index)
  {
    return index != -1 && index == currentIndex;
  }

  public AudioItem getCurrentItem()
  {
    return getItem(currentIndex);
  }

  public int indexOf(AudioItem item)
  {
    for (int i = 0; i < items.size(); i++)
    {
      if (items.get(i).isSameTrack(item))
      {
        return i;
      }
    }
    return -1;
  }

  public int indexOf(String location)
  {
    return indexOf(new AudioItem(location, null, null, AudioItem.Type.ASSET));
  }

  /**
   * The same list: the same id, whatever its tracks.
   */
  public boolean isSameAs(Playlist other)
  {
    return other != null && id != null && id.equals(other.id);
  }

  /**
   * The same list with the same tracks and the same current track.
   */
  public boolean matches(Playlist other)
  {
    return isSameAs(other) && locations(false).equals(other.locations(false)) && currentIndex == other.currentIndex;
  }

  /**
   * The same tracks in the same play order.
   */
  public boolean hasSameOrder(Playlist other)
  {
    return other != null && locations(true).equals(other.locations(true));
  }

  private List<String> locations(boolean inPlayOrder)
  {
    List<String> locations = new ArrayList<>();
    for (int position = 0; position < items.size(); position++)
    {
      locations.add(items.get(inPlayOrder ? indexAt(position) : position).location);
    }
    return locations;
  }

  /**
   * A new random play order that starts with the current track.
   */
  public void shuffle()
  {
    List<Integer> indexes = new ArrayList<>();
    for (int i = 0; i < items.size(); i++)
    {
      if (i != currentIndex)
      {
        indexes.add(i);
      }
    }
    Collections.shuffle(indexes, random);
    if (isValidIndex(currentIndex))
    {
      indexes.add(0, currentIndex);
    }
    for (int i = 0; i < order.length; i++)
    {
      order[i] = indexes.get(i);
    }
  }

  private int indexAt(int position)
  {
    return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
  }

  private int positionOf(int index)
  {
    for (int position = 0; position < items.size(); position++)
    {
      if (indexAt(position) == index)
      {
        return position;
      }
    }
    return -1;
  }

  /**
   * Moves to the next track in play order. At the end of a track, repeating one track keeps it;
   * past the last track only repeating all tracks starts again.
   *
   * @return whether there is a track to play.
   */
  public boolean next(AdvanceReason reason)
  {
    if (items.isEmpty())
    {
      return false;
    }
    if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
    {
      return true;
    }
    int position = positionOf(currentIndex) + 1;
    if (position >= items.size())
    {
      if (repeatMode != RepeatMode.ALL_TRACKS)
      {
        return false;
      }
      position = 0;
    }
    currentIndex = indexAt(position);
    return true;
  }

  /**
   * Moves to the previous track in play order; before the first only repeating all tracks goes
   * round to the last.
   *
   * @return whether it moved.
   */
  public boolean previous()
  {
    int position = positionOf(currentIndex) - 1;
    if (position < 0)
    {
      if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty())
      {
        return false;
      }
      position = items.size() - 1;
    }
    currentIndex = indexAt(position);
    return true;
  }

  /**
   * Builds a playlist from a screen's track arrays, expanding podcast feeds.
   * The build runs on the caller's thread; cancel() may come from another.
   */
  public static class PlaylistBuilder
  {
    public String directoryName;
    public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String tag;
    public String description;
    public String imageUrl;
    public String category;
    public int version;

    private final String id;
    private final String name;
    private final List<AudioItem> tracks = new ArrayList<>();
    private volatile boolean started;
    private volatile boolean running;
    private volatile boolean cancelled;

    /**
     * A new list; its id is the folder of its bundled tracks, which is unique to its screen.
     */
    public PlaylistBuilder(Context context)
    {
      this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
    }

    /**
     * A new version of the list with this id and name.
     */
    public PlaylistBuilder(String id, String name)
    {
      this.id = id;
      this.name = name;
      directoryName = id;
    }

    public PlaylistBuilder addTracks(Context context, int filesArray, int titlesArray, int descriptionsArray,
                                     int typesArray)
    {
      return addTracks(context.getResources().getStringArray(filesArray),
          context.getResources().getStringArray(titlesArray),
          context.getResources().getStringArray(descriptionsArray),
          context.getResources().getStringArray(typesArray));
    }

    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      started = true;
      for (int i = 0; i < files.length; i++)
      {
        tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
            AudioItem.Type.fromWord(entry(trackTypes, i))));
      }
      return this;
    }

    private static String entry(String[] array, int index)
    {
      return index < array.length ? array[index] : null;
    }

    /**
     * @return the list, or null when it was cancelled or a feed could not be read.
     */
    public Playlist build()
    {
      running = true;
      started = false;
      try
      {
        List<AudioItem> items = new ArrayList<>();
        for (AudioItem track : tracks)
        {
          if (cancelled)
          {
            return null;
          }
          if (track.type == AudioItem.Type.PODCAST_FEED && expandPolicy == ExpandPolicy.AUTOMATIC)
          {
            items.addAll(readFeed(track.location));
          }
          else
          {
            items.add(track);
          }
        }
        if (cancelled)
        {
          return null;
        }
        Playlist playlist = new Playlist(id != null ? id : directoryName, items);
        playlist.name = name;
        playlist.description = description;
        playlist.imageUrl = imageUrl;
        playlist.category = category;
        playlist.version = version;
        playlist.audioFolder = directoryName;
        playlist.tag = tag;
        playlist.shuffleMode = shuffleMode;
        playlist.repeatMode = repeatMode;
        return playlist;
      }
      catch (IOException | XmlPullParserException e)
      {
        e.printStackTrace();
        return null;
      }
      finally
      {
        running = false;
      }
    }

    /**
     * The items of an RSS podcast feed: each item's enclosure is a remote track.
     */
    private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
      List<AudioItem> items = new ArrayList<>();
      try (InputStream in = connection.getInputStream())
      {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        AudioItem item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
             event = parser.next())
        {
          if (event != XmlPullParser.START_TAG)
          {
            continue;
          }
          String tag = parser.getName();
          if ("item".equals(tag))
          {
            item = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
          }
          else if (item != null && "title".equals(tag))
          {
            item.title = parser.nextText();
          }
          else if (item != null && "description".equals(tag))
          {
            item.description = parser.nextText();
          }
          else if (item != null && "enclosure".equals(tag))
          {
            String url = parser.getAttributeValue(null, "url");
            if (url != null)
            {
              if (item.location == null)
              {
                items.add(item);
              }
              item.location = url;
            }
          }
        }
      }
      finally
      {
        connection.disconnect();
      }
      return items;
    }

    public boolean isStarted()
    {
      return started;
    }

    public boolean isRunning()
    {
      return running;
    }

    public boolean isCancelled()
    {
      return cancelled;
    }

    public void cancel()
    {
      cancelled = true;
    }
  }

  /**
   * A playlist saved as JSON in the app's private files, with the time it was saved.
   */
  public static class PlaylistFile
  {
    public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

    public volatile State state = State.IDLE;
    /** When the file was saved, in milliseconds since the epoch. */
    public long timestamp;

    private JSONObject json;

    public PlaylistFile()
    {
    }

    public PlaylistFile(Playlist playlist)
    {
      try
      {
        json = new JSONObject();
        json.put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
            .put("imageUrl", playlist.imageUrl).put("category", playlist.category)
            .put("version", playlist.version).put("audioFolder", playlist.audioFolder).put("tag", playlist.tag)
            .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
            .put("currentIndex", playlist.currentIndex).put("order", new JSONArray(playlist.order));
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.items)
        {
          tracks.put(new JSONObject().put("location", item.location).put("title", item.title)
              .put("artist", item.artist).put("album", item.album).put("year", item.year)
              .put("description", item.description).put("type", item.type.name()));
        }
        json.put("tracks", tracks);
      }
      catch (JSONException e)
      {
        throw new IllegalArgumentException(e);
      }
    }

    /**
     * Reads the file; a missing file throws FileNotFoundException. A file that is not a playlist
     * leaves the state FAILED.
     */
    public void load(Context context, String filename) throws IOException
    {
      state = State.READING;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = context.openFileInput(filename))
      {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
        {
          if (state == State.CANCELLED)
          {
            return;
          }
          bytes.write(buffer, 0, n);
        }
      }
      catch (IOException e)
      {
        state = State.FAILED;
        throw e;
      }
      try
      {
        json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
        timestamp = json.getLong("timestamp");
        json.getJSONArray("tracks");
        finish(State.DONE);
      }
      catch (JSONException e)
      {
        state = State.FAILED;
      }
    }

    private void finish(State done)
    {
      if (state != State.CANCELLED)
      {
        state = done;
      }
    }

    /**
     * The list the file holds; a file that is not a playlist leaves the state FAILED and throws.
     */
    public Playlist toPlaylist(Context context) throws IOException
    {
      try
      {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++)
        {
          JSONObject track = tracks.getJSONObject(i);
          AudioItem item = new AudioItem(track.optString("location", null), track.optString("title", null),
              track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
          item.artist = track.optString("artist", null);
          item.album = track.optString("album", null);
          item.year = track.optString("year", null);
          items.add(item);
        }
        Playlist playlist = new Playlist(json.optString("id", null), items);
        playlist.name = json.optString("name", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.category = json.optString("category", null);
        playlist.version = json.optInt("version");
        playlist.audioFolder = json.optString("audioFolder", null);
        playlist.tag = json.optString("tag", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray order = json.getJSONArray("order");
        for (int i = 0; i < order.length() && i < playlist.order.length; i++)
        {
          playlist.order[i] = order.getInt(i);
        }
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
      }
      catch (JSONException | IllegalArgumentException e)
      {
        state = State.FAILED;
        throw new IOException(e);
      }
    }

    public void save(Context context, String filename) throws IOException
    {
      state = State.WRITING;
      try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
      {
        timestamp = System.currentTimeMillis();
        json.put("timestamp", timestamp);
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        finish(State.DONE);
      }
      catch (JSONException e)
      {
        state = State.FAILED;
        throw new IOException(e);
      }
      catch (IOException e)
      {
        state = State.FAILED;
        throw e;
      }
    }

    public boolean isReading()
    {
      return state == State.READING;
    }

    public boolean isWriting()
    {
      return state == State.WRITING;
    }

    public boolean isCancelled()
    {
      return state == State.CANCELLED;
    }

    public boolean hasFailed()
    {
      return state == State.FAILED;
    }
  }
}
