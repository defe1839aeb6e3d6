package com.galderia;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's items keyed by source URL, at most a capacity of them: adding one more evicts the least
 * recently used, deleting its file. Its methods may be called from any thread.
 */
public class AudioCacheMap
{
  /**
   * Told of each entry the map evicts, and whether its file was deleted.
   */
  public interface RemovalListener
  {
    void onRemoved(String uri, String path, boolean removed);
  }

  /** The map a service holds before it has one of its own. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  volatile RemovalListener removalListener;
  volatile AdHolder.Listener statusListener;

  private final int capacity;
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

  public AudioCacheMap(int capacity, RemovalListener removalListener)
  {
    this.capacity = capacity;
    this.removalListener = removalListener;
  }

  /**
   * The folder of the downloaded files: the app's own folder in external storage.
   */
  public String getDirectory()
  {
    return new File(Environment.getExternalStorageDirectory(), "Android/data/com.galderia/files/audio_cache")
        .getPath();
  }

  public synchronized boolean hasItem(String uri)
  {
    return items.containsKey(uri);
  }

  /** The item's record, or CacheItem.empty() when it has none. */
  public synchronized CacheItem getItem(String uri)
  {
    CacheItem item = items.get(uri);
    return item != null ? item : CacheItem.empty();
  }

  public synchronized CacheItem.CacheState getItemStatus(String uri)
  {
    return getItem(uri).state;
  }

  public synchronized boolean isDownloaded(String uri)
  {
    return getItem(uri).preloaded;
  }

  public synchronized String getItemFile(String uri)
  {
    return getItem(uri).fileName;
  }

  public synchronized String getItemPath(String uri)
  {
    String fileName = getItemFile(uri);
    return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
  }

  /**
   * A path in the cache directory for the URL's file, keeping the URL's file extension.
   */
  public String createPath(String uri)
  {
    String name = uri.substring(uri.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
    return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + extension).getPath();
  }

  public void setItemPath(String uri, String path)
  {
    synchronized (this)
    {
      item(uri).fileName = new File(path).getName();
    }
    evict();
  }

  public void setItemFlag(String uri, boolean flag)
  {
    synchronized (this)
    {
      item(uri).preloaded = flag;
    }
    evict();
  }

  /**
   * Sets the item's size in the offline library; 0 takes the item out of it: no longer downloaded, its record
   * back to NONE, so that it can be downloaded again. Its file stays until the record is evicted.
   */
  public void setItemSize(String uri, int size)
  {
    if (size == 0)
    {
      setItemFlag(uri, false);
      setItemSizeAndStatus(uri, 0, CacheItem.CacheState.NONE);
      return;
    }
    synchronized (this)
    {
      item(uri).size = size;
    }
    evict();
  }

  public void setItemStatus(String uri, CacheItem.CacheState state)
  {
    boolean changed;
    synchronized (this)
    {
      CacheItem item = item(uri);
      changed = item.state != state;
      item.state = state;
    }
    AdHolder.Listener listener = statusListener;
    if (changed && listener != null)
    {
      listener.onStatusChanged(uri, state);
    }
    evict();
  }

  public void setItemSizeAndStatus(String uri, int size, CacheItem.CacheState state)
  {
    synchronized (this)
    {
      item(uri).size = size;
    }
    setItemStatus(uri, state);
  }

  /**
   * Takes the other map's entries; where both hold a URL, the other's record wins.
   */
  public void mergeFrom(AudioCacheMap other)
  {
    Map<String, CacheItem> copy;
    synchronized (other)
    {
      copy = new LinkedHashMap<>(other.items);
    }
    synchronized (this)
    {
      items.putAll(copy);
    }
    evict();
  }

  private synchronized CacheItem item(String uri)
  {
    CacheItem item = items.get(uri);
    if (item == null)
    {
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }

  /**
   * Removes the least recently used entries over capacity, deleting their files.
   */
  private void evict()
  {
    while (true)
    {
      String uri;
      String path;
      synchronized (this)
      {
        if (items.size() <= capacity)
        {
          return;
        }
        uri = items.keySet().iterator().next();
        path = getItemPath(uri);
        items.remove(uri);
      }
      boolean removed = path.isEmpty() || !new File(path).exists() || new File(path).delete();
      RemovalListener listener = removalListener;
      if (listener != null)
      {
        listener.onRemoved(uri, path, removed);
      }
    }
  }

  /**
   * Writes the map to the app's private file.
   */
  public void save(Context context, String fileName) throws IOException
  {
    JSONObject json = new JSONObject();
    try
    {
      synchronized (this)
      {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
          CacheItem item = entry.getValue();
          json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
              .put("preloaded", item.preloaded).put("fileName", item.fileName).put("size", item.size));
        }
      }
    }
    catch (JSONException e)
    {
      throw new IOException(e);
    }
    try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
    {
      out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Reads a map from the app's private file; a missing file throws FileNotFoundException.
   */
  public static AudioCacheMap load(Context context, String fileName, int capacity) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = context.openFileInput(fileName))
    {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; )
      {
        bytes.write(buffer, 0, n);
      }
    }
    AudioCacheMap map = new AudioCacheMap(capacity, null);
    try
    {
      JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
      for (Iterator<String> keys = json.keys(); keys.hasNext(); )
      {
        String uri = keys.next();
        JSONObject record = json.getJSONObject(uri);
        CacheItem item = map.item(uri);
        item.state = CacheItem.CacheState.valueOf(record.getString("state"));
        item.preloaded = record.getBoolean("preloaded");
        item.fileName = record.getString("fileName");
        item.size = record.getInt("size");
      }
    }
    catch (JSONException | IllegalArgumentException e)
    {
      throw new IOException(e);
    }
    return map;
  }
}
