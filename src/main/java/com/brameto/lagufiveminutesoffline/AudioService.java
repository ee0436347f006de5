package com.brameto.lagufiveminutesoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of its playlist with a MediaPlayer. Clients start it with its actions, bind it
 * for the rest, and follow it through its local broadcasts.
 */
public class AudioService extends Service
  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String PREFIX = "com.brameto.lagufiveminutesoffline.";
  private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
  private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
  private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

  /** The running service, for the playlist managers' static calls; used on the main thread only. */
  private static AudioService instance;

  // Both reset by the clients whenever the user acts; the service makes no retries and no
  // automatic resumes of its own.
  int retryCount;
  private boolean autoResume;
  private Playlist playlist;
  private AudioItem currentItem;
  private AudioCacheService cacheService;
  private boolean fromCache;
  private MediaPlayer player;
  private boolean prepared;
  private PlaybackState state = PlaybackState.Stopped;
  private int playerType;
  private String pendingPlaylistId;
  private int pendingTrack;
  private LocalBroadcastManager broadcaster;

  /** A playlist manager read a playlist (worker thread). */
  static void onPlaylistLoaded(Playlist loaded)
  {
    handOver(loaded);
  }

  /** A playlist manager expanded a playlist (worker thread). */
  static void onPlaylistExpanded(Playlist expanded)
  {
    handOver(expanded);
  }

  private static void handOver(final Playlist newer)
  {
    // Runs takePlaylist on the main thread, where instance is used. A playlist arriving after
    // onDestroy is dropped.
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public final void run()
      {
        if ((instance != null) && (newer != null)) {
          instance.takePlaylist(newer);
        }
      }
    });
  }

  // A newer copy replaces the playlist with the same id; the one a PLAY intent waits for is played.
  private void takePlaylist(Playlist newer)
  {
    boolean awaited = (pendingPlaylistId != null) && (pendingPlaylistId.equals(newer.id));
    // A playlist with another id that nobody waits for is ignored.
    if ((awaited) || (newer.hasSameId(playlist)))
    {
      playlist = newer;
      if (awaited)
      {
        pendingPlaylistId = null;
        // A pending index of -1 makes play start from the first track in play order.
        play(pendingTrack);
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    instance = this;
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    releasePlayer();
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new LocalBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A null intent or unknown action does nothing.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action))
    {
      // Without the extra, the player type stays as before.
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      // Sent after a download: a playlist the service does not hold is loaded first, and
      // takePlaylist plays the track once it arrives.
      if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || (!playlistId.equals(playlist.id))))
      {
        pendingPlaylistId = playlistId;
        pendingTrack = index;
        try
        {
          loadIntent.send();
        }
        catch (PendingIntent.CanceledException exception)
        {
          // With the load intent cancelled, nothing plays and no track waits.
          pendingPlaylistId = null;
        }
      }
      else
      {
        play(index);
      }
    }
    else if (ACTION_PAUSE.equals(action))
    {
      // Only a playing track pauses. A track still preparing is unaffected.
      if (state == PlaybackState.Playing)
      {
        player.pause();
        setState(PlaybackState.Paused);
      }
    }
    else if (ACTION_STOP.equals(action))
    {
      stop();
    }
    else if (ACTION_PREVIOUS.equals(action))
    {
      if ((playlist != null) && (playlist.previous())) {
        startTrack();
      }
    }
    else if ((ACTION_NEXT.equals(action)) && (playlist != null) && (playlist.next(Playlist.AdvanceReason.MANUAL)))
    {
      startTrack();
    }
    // Not restarted after the process is killed.
    return START_NOT_STICKY;
  }

  private void play(int index)
  {
    if (playlist == null) {
      return;
    }
    // The play button sends the current position, so a paused track resumes where it was.
    if ((state == PlaybackState.Paused) && (index == playlist.getPosition()))
    {
      player.start();
      setState(PlaybackState.Playing);
      return;
    }
    // An invalid index such as -1 starts from the first track in play order. An empty playlist
    // plays nothing.
    if (playlist.isValidIndex(index)) {
      playlist.setPosition(index);
    } else if (!rewind(Playlist.AdvanceReason.MANUAL)) {
      return;
    }
    startTrack();
  }

  // Moves to the first track in play order.
  private boolean rewind(Playlist.AdvanceReason reason)
  {
    playlist.setPosition(-1);
    return playlist.next(reason);
  }

  private void startTrack()
  {
    // The previous player is released before a new one is built. Each track gets its own.
    releasePlayer();
    currentItem = playlist.getCurrentItem();
    // A newer copy handed over meanwhile may lack the track (e.g. a playlist still to expand).
    if (currentItem == null)
    {
      stop();
      return;
    }
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    // The state is Preparing before the change broadcasts go out, so their receivers read it.
    setState(PlaybackState.Preparing);
    broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
    broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    try
    {
      if (currentItem.isAsset())
      {
        // Bundled tracks lie in the playlist's folder of the assets.
        String folder = playlist.folder;
        // E.g. folder "pop" and uri "a.mp3" open "pop/a.mp3". A null or empty folder opens the uri
        // at the assets' root.
        String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + currentItem.uri : currentItem.uri;
        AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
        try
        {
          player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
        finally
        {
          // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
          descriptor.close();
        }
      }
      else
      {
        // A web track that the offline cache holds as downloaded plays from its file.
        String cachedPath = (cacheService != null) && (cacheService.isItemCached(currentItem.uri)) ? cacheService.getItemFilePath(currentItem.uri) : null;
        // The file must still exist. Otherwise the uri streams and fromCache stays false.
        fromCache = (cachedPath != null) && (new File(cachedPath).exists());
        player.setDataSource(fromCache ? cachedPath : currentItem.uri);
      }
      // Returns at once; onPrepared starts playback.
      player.prepareAsync();
    }
    catch (IOException exception)
    {
      // A null message becomes "null".
      fail(String.valueOf(exception.getMessage()));
    }
  }

  @Override
  public final void onPrepared(MediaPlayer mediaPlayer)
  {
    // prepared gates position, duration and seeking.
    prepared = true;
    mediaPlayer.start();
    setState(PlaybackState.Playing);
  }

  @Override
  public final void onCompletion(MediaPlayer mediaPlayer)
  {
    // ONE_TRACK restarts the same track. ALL_TRACKS wraps from the last track to the first.
    // Otherwise playback stops after the last track.
    switch (getRepeatMode())
    {
    case ONE_TRACK:
      startTrack();
      break;
    case ALL_TRACKS:
      if (!playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
        rewind(Playlist.AdvanceReason.TRACK_ENDED);
      }
      startTrack();
      break;
    default:
      if ((playlist != null) && (playlist.next(Playlist.AdvanceReason.TRACK_ENDED))) {
        startTrack();
      } else {
        stop();
      }
      break;
    }
  }

  @Override
  public final boolean onError(MediaPlayer mediaPlayer, int what, int extra)
  {
    fail("MediaPlayer error " + what + " (" + extra + ")");
    // Returning true keeps MediaPlayer from also calling onCompletion after the error.
    return true;
  }

  // Playback stops, then the clients get the reason, so the Stopped state does not clear it.
  private void fail(String message)
  {
    stop();
    broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
  }

  private void stop()
  {
    releasePlayer();
    setState(PlaybackState.Stopped);
    // A service still bound by clients keeps running until they unbind.
    stopSelf();
  }

  private void releasePlayer()
  {
    if (player != null)
    {
      player.release();
      player = null;
    }
    // Cleared whenever the player goes, so getters return -1 between tracks.
    prepared = false;
  }

  private void setState(PlaybackState newState)
  {
    state = newState;
    if (playlist != null) {
      // Mirrors the state into the playlist for whoever holds it.
      playlist.state = newState;
    }
    broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
        .putExtra(EXTRA_PLAYER_TYPE, playerType));
  }

  private void broadcast(Intent intent)
  {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcaster.sendBroadcast(intent);
  }

  final PlaybackState getState()
  {
    return state;
  }

  /** The offline cache that the screen binds, or null. */
  final void setCacheService(AudioCacheService cacheService)
  {
    this.cacheService = cacheService;
  }

  final Playlist getPlaylist()
  {
    return playlist;
  }

  final void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
  }

  final void setAutoResume(boolean autoResume)
  {
    this.autoResume = autoResume;
  }

  final Playlist.ShuffleMode getShuffleMode()
  {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  final Playlist.RepeatMode getRepeatMode()
  {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  final void setRepeatMode(Playlist.RepeatMode mode)
  {
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  /** In ms, -1 when no track is prepared. */
  final int getCurrentPosition()
  {
    // E.g. 83500 after 1 min 23.5 s of playback.
    return prepared ? player.getCurrentPosition() : -1;
  }

  /** In ms, -1 when no track is prepared. */
  final int getDuration()
  {
    return prepared ? player.getDuration() : -1;
  }

  final boolean isPlaying()
  {
    return state == PlaybackState.Playing;
  }

  final boolean isPaused()
  {
    return state == PlaybackState.Paused;
  }

  final boolean isStopped()
  {
    return state == PlaybackState.Stopped;
  }

  final boolean isPrepared()
  {
    return prepared;
  }

  /** True while the current track comes over the network. */
  final boolean isStreaming()
  {
    return (currentItem != null) && (currentItem.hasWebUri()) && (!fromCache);
  }

  final void seekTo(int position)
  {
    if (prepared)
    {
      // The position broadcast goes out only when a seek really happens.
      player.seekTo(position);
      broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
    }
  }

  final AudioItem getCurrentItem()
  {
    return currentItem;
  }

  /** E.g. "Song (Artist, Album, 1999)", the uri for an untitled track, or the no-track text. */
  final String getNowPlayingText()
  {
    if (currentItem == null) {
      return getString(R.string.no_track);
    }
    String title = currentItem.title;
    if ((title == null) || (title.length() == 0)) {
      return currentItem.uri != null ? currentItem.uri : "";
    }
    StringBuilder details = new StringBuilder();
    for (String detail : new String[] { currentItem.artist, currentItem.album, currentItem.year })
    {
      if ((detail != null) && (detail.length() > 0)) {
        details.append(details.length() > 0 ? ", " : "").append(detail);
      }
    }
    // Empty details are skipped: no album gives "Song (Artist, 1999)".
    return details.length() > 0 ? title + " (" + details + ")" : title;
  }

  final String getPlayAction()
  {
    return ACTION_PLAY;
  }

  final String getPauseAction()
  {
    return ACTION_PAUSE;
  }

  final String getStopAction()
  {
    return ACTION_STOP;
  }

  final String getPreviousAction()
  {
    return ACTION_PREVIOUS;
  }

  final String getNextAction()
  {
    return ACTION_NEXT;
  }
}
