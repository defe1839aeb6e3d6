package com.galderia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what kind of source it is and what it is called.
 */
public class AudioItem implements Parcelable
{
  /**
   * The kinds of track; each word stands in the screens' track_types arrays.
   */
  public enum Type
  {
    ASSET("asset"), FILE("file"), REMOTE("remote"), LIVE_STREAM("stream"), PODCAST_FEED("podcast");

    public final String word;

    Type(String word)
    {
      this.word = word;
    }

    public boolean isLiveStream()
    {
      return this == LIVE_STREAM;
    }

    /**
     * The type a track_types word names; an unknown word is a bundled asset.
     */
    public static Type fromWord(String word)
    {
      for (Type type : values())
      {
        if (type.word.equalsIgnoreCase(word))
        {
          return type;
        }
      }
      return ASSET;
    }
  }

  private static final AudioItem EMPTY = new AudioItem("", null, null, Type.ASSET);

  public String location;
  public String title;
  public String artist;
  public String album;
  public String year;
  public String description;
  public Type type;

  public AudioItem(String location, String title, String description, Type type)
  {
    this.location = location;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  public static AudioItem empty()
  {
    return EMPTY;
  }

  public static boolean areSame(AudioItem first, AudioItem second)
  {
    return first == null ? second == null : first.isSameTrack(second);
  }

  public boolean isSameTrack(AudioItem other)
  {
    return other != null && location != null && location.equals(other.location);
  }

  public boolean isAsset()
  {
    return type == Type.ASSET;
  }

  public boolean hasWebLocation()
  {
    return location != null && (location.startsWith("http://") || location.startsWith("https://"));
  }

  /**
   * Only a track on the web that is not a live stream can be kept in the offline cache.
   */
  public boolean isDownloadable()
  {
    return hasWebLocation() && !type.isLiveStream();
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(location);
    out.writeString(title);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(description);
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      AudioItem item = new AudioItem(in.readString(), in.readString(), null, Type.ASSET);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.description = in.readString();
      item.type = Type.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
