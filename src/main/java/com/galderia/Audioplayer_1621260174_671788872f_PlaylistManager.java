package com.galderia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads the Playlist from disk, expands it or saves it
 * to disk in a background thread.
 */
public class Audioplayer_1621260174_671788872f_PlaylistManager extends IntentService
{

  /**
   * Stores the current playlist.
   */
  private static Playlist currentPlaylist;

  /**
   * Broadcast manager for broadcasting the results of operations.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Current status of this manager.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * If playlist load/save/expand was cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Used to load or save the playlist.
   */
  private volatile Playlist.PlaylistFile loader;

  /**
   * Used to expand the m3u file in the playlist.
   */
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Constructor.
   */
  public Audioplayer_1621260174_671788872f_PlaylistManager()
  {
    // The simple class name is handed to IntentService as the name of its worker thread.
    super(Audioplayer_1621260174_671788872f_PlaylistManager.class.getSimpleName());
  }

  /**
   * Returns an intent to load an existing playlist.
   * 
   * @param context the current context.
   * @param filename the filename to load.
   * @return intent to load an existing playlist.
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    String action = getActionPrefix() + "action.LOAD";
    Intent intent = new Intent(action, null, context, Audioplayer_1621260174_671788872f_PlaylistManager.class);
    intent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", filename);
    // An age limit of 0 means no limit, so a playlist loaded through this intent is never treated
    // as stale. The 24 hour default in onHandleIntent applies only when this extra is missing.
    intent.putExtra("com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }  
  
  /**
   * Loads a Playlist from a file. If the file is older than maxAge, then
   * it is considered stale and not loaded.
   * 
   * @param filename name of file to read from.
   * @param maxAge maximum age of the file in milliseconds, or 0 for no limit.
   * @return Playlist loaded from disk, or null if not found.
   */
  private Playlist loadPlaylist(final String filename,
                                final long      maxAge)
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistFile();
    if (loader != null)
    {
      try
      {
        // The time is taken before opening, so the file age is measured from the moment the load
        // started.
        long now = System.currentTimeMillis();

        // set up file for reading
        loader.load(this, filename);

        // if loading/saving file was cancelled, just return null
        if (loader.isCancelled())
        {
          // Returning here leaves the status unchanged (LOADING when called from onHandleIntent).
          // The caller then reports the load as cancelled.
          return playlist;
        }
        if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }

        // if file age <= maxage, then read the file
        long fileAge = now - loader.timestamp;
        // A maxAge of zero or less disables the check. A negative age (file timestamp later than
        // now) counts as stale. For example, with maxAge 86,400,000 (24 h), a file written 25 h
        // ago has age 90,000,000 and is stale.
        if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge)))
        {
          playlist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }        
        // else playlist is stale
        else
        {
          setStatus(PlaylistStatus.STALE);
        }        
      }
      catch(FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so this catch must stay before the
        // general one.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads playlist status from shared preferences.
   * 
   * @param contextWrapper the application context.
   * @return PlaylistStatus read from shared preferences.
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The status is kept in shared preferences so the static checks below can read it from any
    // component without a service instance.
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "com.galderia.Audioplayer_1621260174_671788872f.PlaylistManager", Context.MODE_PRIVATE);
    if (    (prefs != null)
         && (prefs.contains("STATUS")))
    {
      String sstatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored string is not a current
      // PlaylistStatus name.
      status = PlaylistStatus.valueOf(sstatus);
    }

    return status;
  }

  /**
   * Returns prefix used for actions.
   * 
   * @return prefix used for actions.
   */
  public static String getActionPrefix()
  {
    // The trailing dot lets callers append "action.X" or "broadcast.X" directly.
    return "com.galderia.Audioplayer_1621260174_671788872f.PlaylistManager.";
  }

  /**
   * Sets the current playlist.
   * 
   * @param playlist the playlist to set as the current playlist.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1621260174_671788872f_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Saves the playlist to a file.
   * 
   * @param playlist playlist to be saved.
   * @param filename filename of file
   */
  private void savePlaylist(final Playlist playlist,
                            final String   filename)
  {
    boolean saved = false;

    // A null playlist, null filename or empty filename skips the save and ends in ERROR_SAVING
    // below.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistFile(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          saved = true;

          broadcastPlaylistSaved(filename);
        }
        catch(IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    // broadcastError sends the status field, so ERROR_SAVING must be set before the broadcast.
    if (!saved)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Sets status of manager.
   * 
   * @param status new status of manager.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // The status is written to preferences on every change so readStatus reflects it. commit
    // writes synchronously, which runs on the worker thread when called from onHandleIntent.
    saveStatus("STATUS", status);
  }

  /**
   * Broadcasts that playlist was saved.
   *
   * @param filename the filename of the playlist that was saved.
   */
  private void broadcastPlaylistSaved(String filename)
  {
    Intent localIntent = new Intent();
    String action = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    localIntent.setAction(action);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Saves playlist status to shared preferences.
   * 
   * @param key the preference key.
   * @param status the status to save.
   */
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(
        "com.galderia.Audioplayer_1621260174_671788872f.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an error.
   *
   * @param filename the filename of the playlist that could not be loaded or saved.
   * @param playlistId the id of the playlist concerned.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is taken from the field, so callers must set it before calling.
    localIntent.putExtra("com.galderia.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
    {
      localIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null)
    {
      localIntent.putExtra("com.galderia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Return the current playlist.
   * 
   * @return the current playlist.
   */
  static Playlist getCurrentPlaylist()
  {
    return Audioplayer_1621260174_671788872f_PlaylistManager.currentPlaylist;
  }

  /**
   * Returns if expanding is happening.
   * 
   * @return true if m3u is being expanded, false otherwise.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper)
  {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns if loading or expanding is happening.
   * 
   * @return true if files are being loaded or expanded, false otherwise.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Returns if playlist is saving or expanding.
   * 
   * @param contextWrapper context wrapper to read status from shared preferences.
   * 
   * @return true if status is saving or expanding or false otherwise.
   */
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);

    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Called when the service is created.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Called when the service is destroyed.
   * Cancels a running file operation unless saving, and a running expansion.
   */
  @Override
  public void onDestroy()
  {
    // While saving, the loader is never marked cancelled, so a save in progress is not flagged by
    // destroy.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null)
      {
        if ((loader.isReading()) || (loader.isWriting()))
        {
          loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
      }
    }
    if (expander != null)
    {
      if ((expander.isRunning()) || (expander.isStarted()))
      {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  /**
   * Called when service is started.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra("com.galderia.PlaylistManager.extra.FILENAME");

        // 24 * 60 * 60 * 1000 = 86,400,000 ms. This default is used only when the intent carries
        // no max-age extra.
        long maxAge = intent.getLongExtra("com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));

        if ((filename != null) && (!"".equals(filename)))
        {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // Any cancel signal from onStartCommand wins, even when a playlist was already read.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              // save off the audio uris to be played later
              AudioService.onPlaylistLoaded(playlist);
              if (playlist != null)
              {
                {
                  Intent localIntent = new Intent();
                  localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                  localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
                  // The playlist is published before the broadcast so receivers calling
                  // getCurrentPlaylist see the new one.
                  Audioplayer_1621260174_671788872f_PlaylistManager.currentPlaylist = playlist;

                  localIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", filename);
                  localIntent.putExtra("com.galderia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    
                  broadcastManager.sendBroadcast(localIntent);
                }
              }
            }
            else
            {
              Intent localIntent = new Intent();
              localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
              // The status here is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
              localIntent.putExtra("com.galderia.PlaylistManager.extra.STATUS", status.name());
              localIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", filename);

              broadcastManager.sendBroadcast(localIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist playlist = null;
        String oldPlaylistId = null;

        int filesResId = 0;
        int titlesResId = 0;
        int descResId = 0;
        int trackTypeResId = 0; 
        String filename = "";
        boolean saveFile = false;

        // Expanding needs a current playlist. Without one, playlist stays null and the result is
        // ERROR_EXPANDING.
        Playlist oldPlaylist = Audioplayer_1621260174_671788872f_PlaylistManager.currentPlaylist;
        if (oldPlaylist != null)
        {
          oldPlaylistId = oldPlaylist.id;
          // Resource ids default to 0. Resources.getStringArray throws NotFoundException for an id
          // that does not exist.
          filesResId = intent.getIntExtra("com.galderia.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResId = intent.getIntExtra("com.galderia.PlaylistManager.extra.TITLES_RES_ID", 0);
          descResId = intent.getIntExtra("com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          trackTypeResId = intent.getIntExtra("com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);  
          filename = intent.getStringExtra("com.galderia.PlaylistManager.extra.FILENAME");
          // A null filename is not "", so saveFile can be true here. savePlaylist then rejects it
          // and reports ERROR_SAVING.
          saveFile = (    (!"".equals(filename))
                       && (intent.getBooleanExtra("com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          }
          else if (oldPlaylist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // Kept in a field so onStartCommand and onDestroy can cancel it from another thread.
              expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
              if (expander != null)
              {
                String[] oldFiles = res.getStringArray(filesResId);
                String[] oldTitles = res.getStringArray(titlesResId);
                String[] oldDescs = res.getStringArray(descResId);
                String[] oldTypes = res.getStringArray(trackTypeResId);

                // set categories and grouping
                expander.description = oldPlaylist.description;
                // Categories, groups and their titles carry over unchanged from the old playlist.
                expander.imageUrl = oldPlaylist.imageUrl;
                expander.category = oldPlaylist.category;
                expander.version = oldPlaylist.version;

                playlist = expander.addTracks(oldFiles, oldTitles, oldDescs, oldTypes).build();
              }
            }
          }
        }

        if (    (oldPlaylist != null)
             && (expander != null)
             && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylistId);
        }
        else if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService receives the new playlist, before currentPlaylist is replaced below.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is replaced before the broadcast so receivers read the expanded
            // playlist.
            Audioplayer_1621260174_671788872f_PlaylistManager.currentPlaylist = playlist;
            localIntent.putExtra("com.galderia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(localIntent);
          }

          if (saveFile)
          {
            // The save runs after the EXPANDED broadcast. A failed save changes the status to
            // ERROR_SAVING but does not undo that broadcast.
            savePlaylist(playlist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, oldPlaylistId);
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.galderia.PlaylistManager.extra.FILENAME");
        savePlaylist(Audioplayer_1621260174_671788872f_PlaylistManager.currentPlaylist, filename);
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Called when a new command comes in.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so CANCEL takes effect while
    // onHandleIntent is still busy. This is why the shared fields are volatile.
    if (intent != null)
    {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action))
      {
        // Nothing here resets this flag, so later intents to this same instance also see it as
        // cancelled.
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if (expander != null)
        {
          expander.cancel();
        }

        // Stopping the service runs onDestroy, which cancels any remaining loader or expander
        // work.
        stopSelf();
      }
    }

    // The CANCEL intent is still queued for onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
