/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app receivers through LocalBroadcastManager broadcasts. Each
 * step's status is kept in a volatile field and also written to private SharedPreferences, so the
 * static readStatus helpers can report progress from any ContextWrapper without binding to the
 * service. A load reads a file through Playlist.PlaylistLoader and checks its age, an expand
 * rebuilds the static current playlist from four string-array resources, and a save writes the
 * current playlist back out. Cancel intents are acted on in onStartCommand on the main thread,
 * which sets flags and loader states that the worker checks after its long steps.
 */
package com.brameto.lagufiveminutesoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1593626664_ac3e8d5e29_PlaylistManager extends IntentService {
  private final static String ACTION_PREFIX =
      "com.brameto.lagufiveminutesoffline.Audioplayer_1593626664_ac3e8d5e29.PlaylistManager.";
  /**
   * Private preferences file where setStatus persists the status under STATUS_KEY and readStatus
   * reads it back.
   */
  private final static String PREFS_NAME =
      "com.brameto.lagufiveminutesoffline.Audioplayer_1593626664_ac3e8d5e29.PlaylistManager";
  private final static String STATUS_KEY = "STATUS";
  private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  /**
   * Public broadcast actions that receivers register for, while the private actions above are
   * requests addressed to this service.
   */
  public  final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public  final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  // extras use a shorter prefix than the actions
  private final static String EXTRA_PREFIX = "com.brameto.lagufiveminutesoffline.PlaylistManager.";
  public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  public final static String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

  static Intent newLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1593626664_ac3e8d5e29_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist (it needs max_age > 0), so the
    // stored playlist is used however old it is; the one-day default in onHandleIntent applies
    // only when this extra is absent.
    intent.putExtra(EXTRA_MAX_AGE, 0l);
    return intent;
  }
  /**
   * Assigned by both loadPlaylist (reader) and savePlaylist (writer), so onDestroy and
   * onStartCommand act on the latest one; volatile because they run on the main thread while the
   * worker assigns it.
   */
  private volatile Playlist.PlaylistLoader store = null;
  private volatile Playlist.Builder expander = null;
  /**
   * Static so it outlives each service instance; expand and save read it, and the loaded and
   * expanded broadcasts replace it.
   */
  private static Playlist currentPlaylist = null;
  private volatile boolean cancelled = false;
  /**
   * In-memory copy of the persisted status, read for EXTRA_STATUS and for onDestroy's SAVING
   * check.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public  Audioplayer_1593626664_ac3e8d5e29_PlaylistManager() {
    super("Audioplayer_1593626664_ac3e8d5e29_PlaylistManager");
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Returns UNKNOWN when no status was ever written; Enum.valueOf throws IllegalArgumentException
   * if the stored string is not a constant name.
   */
  static PlaylistManagerStatus readStatus(ContextWrapper context) {
    PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      status = PlaylistManagerStatus.valueOf(prefs.getString(STATUS_KEY,
          PlaylistManagerStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * These checks read the persisted value, so they work from any component whether or not the
   * service is running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistManagerStatus status = readStatus(context);
    return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistManagerStatus status = readStatus(context);
    return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistManagerStatus status = readStatus(context);
    return status == PlaylistManagerStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // stop the logic running in the background
    if (status != PlaylistManagerStatus.SAVING && store != null &&
        (store.isPending() || store.isRunning())) {
      store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isPending() ||
        expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is acted on here because the worker thread takes intents one at a time, so a queued
    // cancel would only reach onHandleIntent after the task it is meant to stop.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (store != null) {
        store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued through super, and onHandleIntent simply returns for it.
    return super.onStartCommand(intent, flags, startId);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audioplayer_1593626664_ac3e8d5e29_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * The IntentService calls this method from the default worker thread with
   * the intent that started the service. When this method returns, IntentService
   * stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistManagerStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With the one-day default, a stored timestamp 25 hours old makes loadPlaylist set STALE
        // and return null, which ends in the PLAYLIST_NOT_LOADED broadcast below.
        final long max_age = intent.getLongExtra(EXTRA_MAX_AGE,
            DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, max_age);
          // Cancellation is checked before the result, so even a playlist that was read
          // successfully is discarded and reported as CANCELLED_LOADING; the expander test also
          // covers an expander left over from an earlier expand on this instance.
          if (cancelled || (store != null && store.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null){
            broadcastPlaylistLoaded(filename, playlist);
          } else {
            // The status sent here is whatever loadPlaylist last set, such as STALE, NOT_FOUND or
            // ERROR_LOADING, so receivers tell the causes apart through EXTRA_STATUS.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistManagerStatus.EXPANDING);
        Playlist playlist = null;
        // Taking a local copy of the static field keeps a concurrent setCurrentPlaylist from
        // changing the playlist mid-expand; previousId is what the error broadcasts report.
        final Playlist toBeExpanded = currentPlaylist;
        if (toBeExpanded == null) {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String previousId = toBeExpanded.id;
        // Callers must supply all four array ids: 0 is not a valid resource id, so getStringArray
        // would throw Resources.NotFoundException.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename still gives save == true when the flag is set, because "".equals(null)
        // is false; savePlaylist then rejects it with ERROR_SAVING.
        final boolean save = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, toBeExpanded.id);
        } else if (toBeExpanded != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The builder starts from the old id and name, and the metadata copied below carries
            // over, while the tracks come from the four arrays.
            expander = new Playlist.Builder(toBeExpanded.id, toBeExpanded.name);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.description = toBeExpanded.description;
              expander.version = toBeExpanded.version;
              expander.author = toBeExpanded.author;
              expander.language = toBeExpanded.language;
              playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel that reached the builder takes precedence over a playlist it may already have
        // built.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, previousId);
        } else if (playlist != null) {
          setStatus(PlaylistManagerStatus.EXPANDED);
          // The service is told about the expanded playlist, and the broadcast that follows
          // replaces the current playlist with it.
          AudioService.onPlaylistExpanded(playlist);
          broadcastPlaylistExpanded(playlist);
          // Saving runs after the expanded broadcast, so receivers see EXPANDED before the status
          // moves on to SAVING and then SAVED or ERROR_SAVING.
          if (save) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, previousId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistManagerStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the static playlist holds right now; a null playlist ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
        return;
      }
    }
  }

  /**
   * Returns a playlist only when the read succeeds and passes the age check, setting a status for
   * each outcome; a cancelled read returns null and leaves the status at LOADING for the caller's
   * cancel check.
   */
  private Playlist loadPlaylist(String filename, long max_age) {
    Playlist playlist = null;
    store = new Playlist.PlaylistLoader();
    if (store != null) {
      try {
        // The time is taken before the read, so the time spent reading is not counted toward the
        // playlist's age.
        final long currentTimeMillis = System.currentTimeMillis();
        store.read(this, filename);
        if (!store.isCancelled() && !store.hasFailed()) {
          long age = currentTimeMillis - store.timestamp;
          // Example: max_age 86,400,000 ms and a timestamp saved 90,000,000 ms ago gives age >
          // max_age and STALE; a timestamp in the future (negative age) is also treated as stale.
          if (max_age > 0 && (age < 0 || age > max_age)) {
            // the stored playlist is too old, so it is not used
            setStatus(PlaylistManagerStatus.STALE);
          } else {
            playlist = store.toPlaylist(this);
            setStatus(PlaylistManagerStatus.FRESH);
            // AudioService is notified here, before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (store.hasFailed()) {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistManagerStatus.NOT_FOUND);
      }catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Replaces store with a writer wrapping the playlist; because the status is SAVING, onDestroy
   * leaves that writer alone.
   */
  private void savePlaylist(Playlist toStore, String filename) {
    if (toStore == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistManagerStatus.SAVING);
    store = new Playlist.PlaylistLoader(toStore);
    if (store == null) {
      return;
    }
    try {
      store.write(this, filename);
      setStatus(PlaylistManagerStatus.SAVED);
      broadcastSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field is set before persisting, so broadcasts built right afterward carry the new status;
   * commit writes synchronously, so readStatus sees the value once this returns.
   */
  private void setStatus(PlaylistManagerStatus status) {
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  private void saveStatus(String preference, PlaylistManagerStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(preference, value.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String previousId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Takes the status from the field, so the broadcast carries the specific error or cancel
    // status set just before; the filename and id extras are added only when non-null.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (previousId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, previousId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist == null) {
      return;
    }
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sets the shared playlist before sending, so receivers calling getCurrentPlaylist already get
    // the new one.
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist == null) {
      return;
    }
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // As with loading, the expanded playlist becomes current before receivers are told.
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }


}
