/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome as a local broadcast and keeps a status string in private shared preferences so other
 * components can poll it. The static currentPlaylist links the intents: LOAD sets it, EXPAND reads
 * and replaces it, and SAVE writes it out. EXPAND and SAVE therefore depend on an earlier LOAD or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, and the volatile
 * fields carry that cancellation to the worker thread.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio465810_PlaylistManager
  extends IntentService
{
  /**
   * Created in onCreate; every broadcast goes through it, so they stay inside the app's process.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy, on the main thread, change the states of these
   * objects while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the persisted status; broadcastError reads it for the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by CANCEL, and nothing in this class clears it, so later LOAD and EXPAND intents
   * handled by the same instance also report cancellation.
   */
  private volatile boolean cancelled;
  private static Playlist currentPlaylist;

  /**
   * The maximum age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
   * without this extra gets a one-day limit.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent loadIntent = new Intent("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.action.LOAD", null, context, Audio465810_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.FILENAME", fileName);
    loadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  /**
   * Returns a playlist only when the read neither failed nor was cancelled and passed the age
   * check. Every other path returns null, and only a cancelled read leaves the status untouched.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before the read, so time spent reading is not counted in the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.loader.readFromFile(this, fileName);
        // A cancelled read returns null without setting a status here; a failed one sets ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (this.loader.state != Playlist.PlaylistLoader.LoaderState.FAILED))
        {
          // For example, with the one-day default of 86,400,000 ms, a timestamp two days old gives
          // an age of 172,800,000, which is STALE.
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = new Playlist(this.loader, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (this.loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so this catch has to come first; a
        // missing file reports NOT_FOUND instead of ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Lets any component with a ContextWrapper read the last status written by setStatus, or UNKNOWN
   * if none was stored. A stored name that matches no constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.sampleuser.app893464.Audio465810.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  /**
   * The action and broadcast strings in this class begin with this prefix; the extra keys do not.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.";
  }

  /**
   * A null playlist or a null or empty file name skips the write and ends in ERROR_SAVING, as does
   * any IOException.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        Playlist.PlaylistLoader playlistWriter = this.loader;
        playlistWriter.state = Playlist.PlaylistLoader.LoaderState.SAVING;
        DataOutputStream outputStream = null;
        try
        {
          // MODE_PRIVATE replaces any existing app-private file of that name.
          outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
          playlistWriter.writeTo(outputStream);
          playlistWriter.state = Playlist.PlaylistLoader.LoaderState.DONE;
        }
        catch (IOException e)
        {
          // FAILED is recorded before the exception goes to the outer catch, which leads to
          // ERROR_SAVING.
          playlistWriter.state = Playlist.PlaylistLoader.LoaderState.FAILED;
          throw e;
        }
        finally
        {
          if (outputStream != null)
          {
            // The nested finally closes the stream even if flushing throws, and an IOException
            // from either one also reaches the outer catch.
            try
            {
              outputStream.flush();
            }
            finally
            {
              outputStream.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so getStatus in another component sees the new value as soon as
   * this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.sampleuser.app893464.Audio465810.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is the current status, so each caller sets the error status first.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  public Audio465810_PlaylistManager()
  {
    super("Audio465810_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A load or save still in progress when the service is destroyed is marked CANCELLED, except
    // while the status is SAVING.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.state == Playlist.PlaylistLoader.LoaderState.LOADING) || (this.loader.state == Playlist.PlaylistLoader.LoaderState.SAVING)))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as soon as CANCEL arrives, before the worker reaches
    // it in the queue. That lets it flag the intent being handled now. The CANCEL intent is still
    // passed on to the queue below.
    if ((intent != null) && ("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.FILENAME");
      // A missing extra gives a one-day limit; an extra of 0 or less disables the check.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Any of the three cancellation flags turns the result into CANCELLED_LOADING, even if a
      // playlist was read.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Intent resultIntent = new Intent();
      if (playlist != null)
      {
        resultIntent.setAction("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.broadcast.PLAYLIST_LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored so later EXPAND and SAVE intents work on this playlist.
        currentPlaylist = playlist;
        resultIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.FILENAME", fileName);
        resultIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(resultIntent);
        return;
      }
      resultIntent.setAction("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, tells receivers
      // why nothing was loaded.
      resultIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.STATUS", this.status.name());
      resultIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(resultIntent);
      return;
    }
    if ("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist != null)
      {
        String playlistId = sourcePlaylist.id;
        // All four ids must name string arrays; a missing extra gives 0, which names no resource.
        int filesResId = intent.getIntExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // Saving needs both the flag and a file name that is not empty. A null name passes this
        // test and then ends in ERROR_SAVING inside savePlaylist.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expandedPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          // One outcome per intent: not ERROR_EXPANDING as well
          return;
        }
        else if (sourcePlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              // The source's current track, modes and position are copied, so the expanded
              // playlist keeps the same playback state.
              playlistExpander.currentTrack = sourcePlaylist.currentTrack;
              playlistExpander.repeat = sourcePlaylist.repeatMode;
              playlistExpander.shuffle = sourcePlaylist.playlistMode;
              playlistExpander.position = sourcePlaylist.position;
              expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // A CANCEL that arrives while expanding wins over the expanded result.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist, so a player of the source plays on from it.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist, so a later SAVE writes the expanded one.
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            // The save reports its own SAVED or ERROR broadcast after PLAYLIST_EXPANDED has been
            // sent.
            savePlaylist(expandedPlaylist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      // With no current playlist there is nothing to expand, so the error carries neither a file
      // name nor a playlist id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Writes whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.FILENAME"));
      return;
    }
    // CANCEL needs no work here; onStartCommand has handled it.
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving.
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
}
