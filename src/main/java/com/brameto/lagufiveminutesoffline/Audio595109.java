/*
 * Runs a screen that lists an audio playlist in a RecyclerView and controls playback through a
 * bound AudioService, while a bound AudioCacheService keeps per-track download and play states.
 * Playback commands go to the service as intents, and the service's local broadcasts come back
 * through AudioServiceReceiver to update the seek bar, time labels, title and play/pause buttons.
 * A playlist is built straight from resource arrays, or is loaded, expanded and saved by a
 * separate playlist manager service whose broadcasts PlaylistManagerReceiver handles. Bindings and
 * receivers are set up in onStart and removed in onStop, so the playlist, service and cache fields
 * may be null when a method runs, and most methods check for that. Shuffle and repeat modes are
 * kept in shared preferences and copied onto both the screen's playlist and the service's
 * playlist. The row context menu adds track info dialogs, ringtone, notification and alarm sounds
 * behind permission prompts, sharing, and cache downloads.
 */
package com.brameto.lagufiveminutesoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio595109 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
  private static boolean firstLaunch = true;
  /**
   * Shared by every instance of the activity; isParentReachable asks it whether up navigation has
   * a parent screen to return to.
   */
  private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();
  /**
   * Holds the vibrant swatch colour from onToolbarSwatchReady, which is painted behind the music
   * controls.
   */
  private int toolbarColor;
  /**
   * Holds the last text given to setTrackTitle, even when the title view is missing. It is
   * compared with the no_track string to decide whether the title may be overwritten, and it
   * survives recreation through instance state.
   */
  private String statusText;
  /**
   * Set when the service connection arrives and cleared in onDestroy. Binding is asynchronous, so
   * every use checks it for null first.
   */
  private AudioService audioService;
  private Audio595109.AudioServiceReceiver audioServiceReceiver;
  /**
   * Mirrors the cache connection. onStart binds only while it is false and onStop unbinds only
   * while it is true.
   */
  private boolean cacheBound;
  /**
   * Read by the cache reconciliation task and by the download, cancel, delete and rewind menu
   * actions. When it is null, those actions fall back to sending intents to the cache service.
   */
  private AudioCacheService audioCacheService;
  private Audio595109.SetRingtoneReceiver ringtoneReceiver;
  private Audio595109.PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the most recently started reconciliation task so onStop can cancel it.
   */
  private Audio595109.TrackCacheTask cacheTask;
  /**
   * The inflated track info layout from onCreateDialog(2). onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog. It is saved and restored through instance state and
   * reset to 0 whenever showTrackInfo loads new fields.
   */
  int trackInfoScrollY;
  /**
   * Title text for the info dialog. setTrackInfoFields fills all six of these fields, and
   * onPrepareDialog hides the section of any field that is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is set before showDialog(3) and saved as a
   * parcelable, so a recreated activity starts the fetch again when the progress dialog is
   * prepared.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info fetch. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and showTrackInfo clears it once results arrive.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isNewHtml compares a uri with this value. A live stream whose uri equals it skips the metadata
   * request, and its info dialog opens with empty metadata.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources need the playlist manager to expand them. It decides whether the
   * playlist is saved in onStop and reloaded in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 starts once both a playlist and a bound service exist. Both refreshList and
   * onServiceConnected clear it after use.
   */
  private boolean autoPlayPending;
  private boolean exitingActivity;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu entry. It is null when the menu has not been built yet or when the entry was
   * removed because refreshNeeded is false.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
   * replays it, and instance state keeps it across recreation.
   */
  private boolean progressActive;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh entry. It is true for expandable
   * playlists.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is meant to be on screen. Its buttons clear it, and it is
   * saved so the dialog's contents can be refilled after recreation.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi pendingCacheDownload;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * The value -1 means the station id has not been read yet. onCreate fills it from StationInfo,
   * and the share actions use the station name as fallback text.
   */
  int stationId = -1;
  /**
   * Context-menu group (1, 2 or 3) that waits on a permission step; -1 means nothing is pending.
   * The group also serves as the runtime permission request code.
   */
  private int pendingRequestGroup = -1;
  /**
   * Playlist row that waits, together with pendingRequestGroup; -1 means none. Both must be set
   * for onActivityResult to resume the request.
   */
  private int pendingPosition = -1;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast is reused so that quick successive messages replace each other instead of queueing.
   */
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  /**
   * True between onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, before the connection arrives, so onStart and
   * playTrackAt do not bind twice. onStop unbinds whenever either flag is set.
   */
  private boolean bindRequested = false;
  /**
   * These flags decide which sound, share and toolbar-share entries appear. onContextItemSelected
   * checks them again before acting.
   */
  private boolean showRingtoneAction = true;
  private boolean showNotificationAction = true;
  private boolean showAlarmAction = true;
  private boolean showShareAction = true;
  private boolean showShareOnToolbar = true;
  /**
   * Blink phase of the current-time label. The blinker writes it, and it means the label is shown
   * on the next tick.
   */
  private boolean timeVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so posted work runs there.
   * showTrackInfo and the track info error path post dialog changes through it.
   */
  private final Handler handler = new Handler();
  private int lastOrientation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, or -1. It is used once and then
   * reset, and it takes precedence over autoPlayPending.
   */
  private int autoPlayTrack = -1;

  /**
   * Connects the screen to AudioService. On connect it shares the cache service, redraws the
   * controls, settles which playlist the service holds and runs any pending auto-play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is this app's LocalBinder, and its service reference is read here. The null
      // checks below allow for that reference being empty.
      audioService = ((AudioService)((LocalBinder)binder).service.get());
      serviceBound = true;
      if (audioService != null) {
        // Whichever service connects second makes the link, because cacheConnection does the same
        // step the other way, so the two binds may finish in any order.
        audioService.setCacheService(audioCacheService);
      }
      refreshControls();
      // A reconnect to a paused service of this playlist resumes the blinking time label.
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startTimeBlink();
      }
      if ((playlist != null) && (audioService != null))
      {
        // If the service already holds a non-empty playlist with the same id, its instance
        // replaces ours so position and state match the real playback. A playlist with a different
        // id is left alone, so another playlist keeps playing.
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.hasSameId(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // An empty or missing service playlist is given ours, with retries reset and auto-resume
          // turned off.
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        }
        // Auto-play runs only here, inside the playlist-and-service check, so a launch that
        // arrives before either is ready waits for this callback or for refreshList.
        if (autoPlayTrack >= 0)
        {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // Refreshed after binding because getShuffleMode and getRepeatMode can fall back to the
      // service's values.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared. audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connects to AudioCacheService, gives it to an already bound AudioService, and sets up its
   * cache data files.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      audioCacheService = ((AudioCacheService)((LocalBinder)binder).service.get());
      cacheBound = true;
      if (audioService != null) {
        audioService.setCacheService(audioCacheService);
      }
      // The current cache file is set before the per-screen file is merged into it, so merged
      // entries land in the right store.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio595109_cache.dat");
      // Cache states are reconciled as soon as the cache is available; the task does nothing
      // without it.
      startCacheTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      cacheBound = false;
      // The field is cleared so no stale download request survives the lost connection.
      pendingCacheDownload = null;
    }
  };

  // Blinks the current time while playback is paused.
  private RepeatingTimer timeBlinker = new RepeatingTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Does nothing until the time label has been looked up.
      if (currentTimeView != null)
      {
        int visibility;
        // Toggles between visible and invisible. Invisible keeps the layout size, so the controls
        // do not shift.
        if (timeVisible) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }
        currentTimeView.setVisibility(visibility);
        // Flipped after use, so each tick shows the opposite of the one before; the label is
        // visible about half the time.
        timeVisible = (!timeVisible);
      }
    }
  });

  /**
   * Polls the service once a second. It posts itself again only while isPlaying is true, so
   * pausing or stopping ends the loop, and refreshControls starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          // The service reports -1 when there is no position. The bar then gets -1, which
          // ProgressBar clamps to 0, and the label shows 0:00.
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds share text for an item. Title "Song" with artist "A", no album and year "1999" gives
   * "Song (A, 1999)", and a web item adds a space and its uri. With no title the uri alone is
   * used, and the text is always wrapped in the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String nowPlaying = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The brackets are added only when at least one detail exists, so a bare title stays as it
        // is.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String text = title + " (";
          if (hasArtist)
          {
            text = text + artist;
            if (hasAlbum) {
              text = text + ", " + album;
            }
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            text = text + album;
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          else if (hasYear)
          {
            text = text + year;
          }
          title = text + ")";
        }
        if (audioItem.hasWebUri()) {
          nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
        } else {
          nowPlaying = title;
        }
      }
      else
      {
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          nowPlaying = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Records the request, then either asks for storage write permission or, if it is already held,
   * sets the sound at once and clears the pending values. The request group is used as the
   * permission request code, so onRequestPermissionsResult knows which sound type to set.
   */
  private void setSoundWithPermission(int requestGroup, int position)
  {
    pendingRequestGroup = requestGroup;
    pendingPosition = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale is due, a confirm dialog explains it first. Only its
      // positive button goes on to the system prompt, using the stored group as request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            default:
              pendingRequestGroup = -1;
              pendingPosition = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              // Any answer other than the positive button clears the pending request.
              ActivityCompat.requestPermissions(Audio595109.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestGroup);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestGroup = -1;
              pendingPosition = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestGroup = -1;
            pendingPosition = -1;
          }
        });
        return;
      }
      // Goes straight to the system prompt. The pending values stay set until
      // onRequestPermissionsResult clears them.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestGroup);
      return;
    }
    // Context-menu groups 1, 2 and 3 map to the ringtone, notification and alarm types. The same
    // mapping is used in onRequestPermissionsResult.
    switch (requestGroup)
    {
    default:
      break;
    case 1:
      setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsRingtone(position, RingtoneManager.TYPE_ALARM);
    }
    // Cleared after the synchronous path so a later permission result cannot replay this request.
    pendingRequestGroup = -1;
    pendingPosition = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, limited by maxAge in
   * milliseconds. The outcome arrives as a broadcast that PlaylistManagerReceiver handles: loaded,
   * not loaded, or error.
   */
  private void refreshPlaylistFromManager(long maxAge)
  {
    Intent loadIntent = new Intent("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.action.LOAD", null, this, Audio595109_PlaylistManager.class);
    loadIntent.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.FILENAME", "Audio595109_playlist.json");
    loadIntent.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  /**
   * Fills the info dialog fields from an item and optional stream metadata. Metadata counts only
   * when it is non-null and not the TrackMetadata.empty() instance, which is compared by identity.
   * Artist, album and year are always blanked, so those dialog sections stay hidden.
   */
  private void setTrackInfoFields(AudioItem item, TrackMetadata metadata)
  {
    String shoutcastText;
    if ((metadata != null) && (metadata != TrackMetadata.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      // When the stream reports a now-playing text, the title becomes the item title, two line
      // breaks, then that text. Otherwise it is the item title alone.
      trackInfoTitle = metadata.getNowPlaying().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getNowPlaying() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called when a fetch finishes. The task and pending item are cleared first, so a late cancel of
   * the progress dialog finds nothing to cancel. The swap from the progress dialog (3) to the info
   * dialog (2) is posted to the main thread.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog drops dialog 3, so the next showDialog(3) builds a fresh progress dialog
          // and its prepare step starts a new fetch.
          removeDialog(3);
          setTrackInfoFields(item, metadata);
          // Each new set of info opens at the top. Only a recreated activity restores a saved
          // offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Sequential mode shows the shuffle icon in the accent colour and shuffle mode uses the primary
   * colour. Any other mode falls back to the accent colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      int color;
      switch (mode)
      {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = accentColor;
        break;
      case SHUFFLE:
        color = primaryColor;
        break;
      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Reads the saved mode, which defaults to SEQUENTIAL when the key is absent. valueOf throws if a
   * stored string names no constant. It returns null only when the preferences object is null.
   */
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Precedence: saved preference, then the screen's playlist, then the service, then SEQUENTIAL.
   * Because the saved read supplies a default, the later fallbacks apply only when preferences are
   * unavailable.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Applies a mode to both playlists, updates the indicator, stores the choice and shows the
   * optional message. Turning shuffle on reshuffles the screen's playlist immediately.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // The service playlist is reshuffled only if its order differs from ours or there is no
      // local playlist. When both fields hold the same instance, which onServiceConnected can
      // cause, it is shuffled only once.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so a following read of the preference sees the new mode.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Same contract as getSavedShuffleMode: OFF when absent, null only without preferences, and an
   * exception for an unknown stored name.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  /**
   * OFF shows the plain repeat icon in the accent colour. ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both ending in the primary colour through the shared filter below.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      int color;
      switch (mode)
      {
      case OFF:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = accentColor;
        break;
      case ONE_TRACK:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = primaryColor;
        break;
      case ALL_TRACKS:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = primaryColor;
        break;
      default:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service is updated first so playback follows at once. The screen's playlist, indicator and
   * stored preference follow, then the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Validates in order: external storage mounted, playlist present, item found, item not a live
   * stream, and telephony present for the ringtone type. Each failure shows its own toast. On
   * success the item, folder and type go to SetRingtoneService, which reports back by broadcast.
   */
  private void setAsRingtone(int position, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }
        if (audioItem != null)
        {
          if (audioItem.source.isLiveStream())
          {
            // getRingtoneTypeLabel accepts only the three RingtoneManager types used by the
            // callers here.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // A ringtone needs telephony. Notification and alarm sounds do not.
          if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.brameto.lagufiveminutesoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
          ringtoneIntent.putExtra("com.brameto.lagufiveminutesoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneIntent.putExtra("com.brameto.lagufiveminutesoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(ringtoneIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * One click listener serves both buttons, and its which argument tells them apart. Back or an
   * outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String label, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(label).setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when the service is playing this screen's playlist; exactly one of
   * the two buttons is visible. The views are looked up lazily because onStop and recreation clear
   * cached references.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the file exists under the
   * cache directory.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getCacheDirectory(), fileName).exists());
  }

  /**
   * A null uri is never new. Any other uri is new unless it equals lastBadHtml.
   */
  private boolean isNewHtml(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }

  /**
   * Stores the request, then offers to open the system write-settings screen for this package. The
   * screen returns to onActivityResult with request code 50, which resumes the request. Declining
   * or cancelling clears the pending values.
   */
  private void requestWriteSettingsThenSet(int requestGroup, int position)
  {
    pendingRequestGroup = requestGroup;
    pendingPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        default:
          pendingRequestGroup = -1;
          pendingPosition = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          settingsIntent.setData(Uri.parse("package:com.brameto.lagufiveminutesoffline"));
          startActivityForResult(settingsIntent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          pendingRequestGroup = -1;
          pendingPosition = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestGroup = -1;
        pendingPosition = -1;
      }
    });
  }

  // Hands a freshly loaded playlist to the service, keeping the service's current track position.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkState();
        if (!servicePlaylist.isIdentical(playlist))
        {
          // A freshly loaded playlist with a different id than the service's is not pushed, so the
          // service keeps playing its own list.
          if (!servicePlaylist.hasSameId(newPlaylist)) {
            return;
          }
          // Keeps the service's position when it still points at the current item. Otherwise the
          // current item is looked up in the new list, by item and then by uri. If the service
          // sits at index 4 but the item moved to index 2, index 2 is used.
          int position = servicePlaylist.getPosition();
          if ((position == -1) || (!AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              position = newPlaylist.indexOfItem(currentItem);
              if (position == -1) {
                position = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              position = -1;
            }
          }
          // An unresolved position (-1) leaves the new playlist's own position unchanged.
          if (newPlaylist.isValidIndex(position)) {
            newPlaylist.setPosition(position);
          }
        }
        // Copies the live playback state so the rows show the right play, pause or stop status.
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Ignores null or empty messages. The toast is created once and then its text is replaced.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A colour of -1 means the primary colour comes from the toolbar theme, and it stays unchanged
   * if no theme resolves. The accent is the theme's secondary colour, falling back to primary.
   * Transport buttons and time labels get the primary colour; the shuffle and repeat indicators
   * get the accent.
   */
  private void applyToolbarColors(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeResId));
        primaryColor = color;
      }
    }
    else
    {
      primaryColor = color;
    }
    accentColor = primaryColor;
    int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), primaryColor);
    }
    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    imageView = findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  /**
   * Looks the view up lazily, since onStop and recreation can leave the reference unset.
   */
  private void setTotalTime(String time)
  {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Moves the playlist cursor, then starts the service's play action for that index. The item is
   * checked through the adapter, so nothing plays if the row is missing or the service is not
   * bound. recyclerView is used without a null check, so this needs onCreate to have run.
   */
  private void playTrackAt(int position)
  {
    if (playlist != null) {
      playlist.setPosition(position);
    }
    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItemAt(position) : null;
    if ((audioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoResume(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.TRACK_INDEX", position);
      startService(playIntent);
      // Clearing the cached title view makes refreshControls treat the title as unknown and
      // replace it with the service's now-playing text.
      trackTitleView = null;
      // If the connection has not arrived, the play intent doubles as the bind intent.
      // refreshControls then runs from onServiceConnected instead of here.
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshControls();
    }
  }

  private void setCurrentTime(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Builds the lower-case key "audio_event".
   */
  private static String getEventKey()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its label string for the error toasts.
   */
  private String getRingtoneTypeLabel(int type)
  {
    int labelResId;
    switch (type)
    {
    default:
      // Only the ringtone, notification and alarm types have labels. Any other value throws.
      throw new IllegalArgumentException("Invalid type: " + type);
    case RingtoneManager.TYPE_RINGTONE:
      labelResId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      labelResId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      labelResId = R.string.alarm_sound;
    }
    return getString(labelResId);
  }

  /**
   * statusText is updated even when the view cannot be found, so later title checks and instance
   * state still see the latest text.
   */
  private void setTrackTitle(String label)
  {
    statusText = label;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(label);
    }
  }

  /**
   * Registers a new empty AUTOMATIC playlist with the current modes as the manager's current
   * playlist, then asks the manager to expand the resource track arrays into it and save the
   * result. The spinner shows until a PLAYLIST_EXPANDED or ERROR broadcast hides it.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio595109_PlaylistManager.class);

    Playlist.Builder builder = new Playlist.Builder(this);
    builder.name = "Audio595109/playlist_0";
    builder.type = Playlist.PlaylistType.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();
    // The manager reads the target playlist from this static slot, so it is set before the service
    // is started.
    Audio595109_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio595109_track_files);
    expandIntent.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio595109_track_titles);
    expandIntent.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio595109_track_descriptions);
    expandIntent.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio595109_track_types);
    expandIntent.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.FILENAME", "Audio595109_playlist.json");
    expandIntent.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshSpinner();
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
   * the saved scroll row. Pending auto-play starts only when the service is stopped, or paused on
   * a different playlist, so a track already playing or paused here is not restarted.
   */
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio595109));
    }
    else
    {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean sameAsService = playlist.hasSameId(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameAsService))) {
          playTrackAt(autoPlayTrack);
        }
        // The launch track is used up even when playback was not started, so a later refresh does
        // not replay it.
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending) {
          return;
        }
        boolean sameAsService = playlist.hasSameId(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameAsService))) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Named file for shuffle and repeat modes. Scroll position and player state go to the activity's
   * own getPreferences file instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.brameto.lagufiveminutesoffline.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Same precedence as getShuffleMode: saved preference, playlist, service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Scrolls to the stored first visible row, or row 0 when none was stored.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Records the first fully visible row, plus the playlist's state name and position when a
   * playlist exists. It runs on pause and before a refresh, so restoreScrollPosition can return to
   * the same row.
   */
  private void saveScrollPosition()
  {
    if (layoutManager != null)
    {
      // With no row fully visible, 0 is stored instead.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getPosition());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Resets the seek bar and the current time to 0:00; the total time label is not touched.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Compares playlist ids, not instances, so a reloaded copy of the same playlist still counts as
   * current.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.hasSameId(audioService.getPlaylist()));
  }

  /**
   * Before Android 6.0 writing system settings needs only the install-time permission, so the
   * check passes.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present. Phone type none marks a device
    // without calling, where ringtones are refused.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Starts the repeating blink of the current-time label. stopTimeBlink ends it and leaves the
   * label visible.
   */
  private void startTimeBlink()
  {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }

  /**
   * True only when the external storage state is exactly MEDIA_MOUNTED. A read-only mount fails.
   */
  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view as a spinner when the menu exists. Otherwise
   * progressActive stays true so onCreateOptionsMenu can show it later.
   */
  private void showRefreshSpinner()
  {
    boolean pending;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    progressActive = pending;
  }

  /**
   * Also clears the deferred request, so a later menu build shows no spinner.
   */
  private void hideRefreshSpinner()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressActive = false;
  }

  /**
   * Redraws the transport area from the service. When the service plays this playlist, the bar is
   * enabled and gets duration, position and a drag listener, and one-second polling resumes if
   * playing. Otherwise everything resets to 0:00, no track and stopped blinking, and the list is
   * redrawn.
   */
  private void refreshControls()
  {
    // Looked up again on every call because onStop clears the reference.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingCurrentPlaylist()))
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when it is unknown or shows no_track, so text set by the
          // service's broadcasts is kept.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String time;
          if (position != -1)
          {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // A drag seeks only while this playlist is the service's current one, but the time label
        // follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      // recyclerView is used without a null check, so this path also needs onCreate to have run.
      RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
      if (listAdapter != null) {
        listAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Sends the current playlist to the manager to be written as the JSON file. The static
   * setCurrentPlaylist slot is how the playlist reaches the manager.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.action.SAVE", null, this, Audio595109_PlaylistManager.class);
    saveIntent.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.FILENAME", "Audio595109_playlist.json");
    Audio595109_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Redraws both indicators from the resolved modes after a playlist swap.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  // Brings the cached item states in line with the files on disk and the audio service's state.
  private void startCacheTask()
  {
    cacheTask = new TrackCacheTask();
    cacheTask.activity = this;
    // execute() runs on AsyncTask's serial executor, so repeated calls queue up and do not
    // overlap.
    cacheTask.execute();
  }

  /**
   * Stops the blinker and forces the label visible, so a stop mid-cycle cannot leave the time
   * hidden. It does nothing if the label has not been looked up.
   */
  private void stopTimeBlink()
  {
    if ((timeBlinker != null) && (currentTimeView != null))
    {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Negative positions, such as RecyclerView's NO_POSITION, are ignored. Otherwise the tapped row
   * plays and a Play analytics event is logged.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventKey();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio595109");
  }

  /**
   * Builds the row menu. Each entry's item id is the row position and its group id names the
   * action, which onContextItemSelected decodes. Cache entries depend on the item's cache state,
   * playback entries on whether this row is the service's current track, and the sound and share
   * entries on the show flags.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        // Cache actions (groups 11 to 13, 19) for a downloadable track, playback (14 to 18) by the
        // service's state; 15 streams a track not downloaded yet.
        CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
        // A row offers downloading only when the item allows it, is not a live stream and is not
        // already downloaded.
        boolean canDownload = (audioItem.isDownloadable()) && (!audioItem.source.isLiveStream()) && (!cacheItem.downloaded);
        // current means the row is the current track of the playlist the service is playing.
        boolean current = (audioService != null) && (playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrent(position));
        // A queued or running download offers only cancel. An idle downloadable row offers
        // download-and-play and download.
        if ((canDownload) && ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))) {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (canDownload) {
          menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if ((current) && (audioService.isPlaying())) {
          menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else {
          // An idle row offers stream when it is downloadable but not cached yet, and plain play
          // otherwise.
          menu.add(canDownload ? 15 : 14, position, 0, canDownload ? R.string.audio_context_menu_stream : R.string.audio_context_menu_play);
        }
        if ((current) && (!audioService.isStopped())) {
          menu.add(17, position, 0, R.string.audio_context_menu_stop);
          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cacheItem.downloaded) {
          menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((showRingtoneAction) && (hasTelephony())) {
        // The ringtone entry needs telephony as well as its flag; notification and alarm need only
        // their flags.
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationAction) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmAction) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareAction) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Activity title reported to analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio595109_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Class names that the base activity treats as possible parents for up navigation.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // The "material" argument is passed to the shared navigator unchanged.
    return parentNavigator.canNavigateUp(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 comes from requestWriteSettingsThenSet. If writing settings is now allowed,
   * the stored group and row go on to the storage permission step; otherwise the pending request
   * is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestGroup != -1) && (pendingPosition != -1)) {
          setSoundWithPermission(pendingRequestGroup, pendingPosition);
        }
      }
      else
      {
        pendingRequestGroup = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the transport and mode buttons. Play starts the service at the playlist's current
   * position, or at 0 without a playlist. Previous and next go through the service only when it
   * plays this playlist; otherwise they move the local cursor and redraw the rows. Shuffle
   * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // Pushes the screen's playlist to the service before the play intent, so the index below
          // refers to it.
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.TRACK_INDEX", playlist != null ? playlist.getPosition() : 0);
          playIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getEventKey();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio595109");
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null)
        {
          // Without a matching service playlist, only the highlighted row moves and nothing plays.
          playlist.previous();
          RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        switch (getRepeatMode())
        {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Dispatches the row menu. The item id is the row position; -1 goes to the superclass. Group 6
   * opens track info, and groups 1 to 4 and 11 to 19 run the actions added in
   * onCreateItemContextMenu. Other groups go to the superclass, and handled ones return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != 6)
      {
        Intent intent = null;
        boolean changed = false;
        switch (groupId)
        {
        case 1:
          if (showRingtoneAction)
          {
            // The sound entries pass through up to two permission steps: write-settings first on
            // Android 6.0 and later, then storage write.
            if (canWriteSettings())
            {
              setSoundWithPermission(1, itemId);
              break;
            }
            requestWriteSettingsThenSet(1, itemId);
          }
          break;
        case 2:
          if (showNotificationAction)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(2, itemId);
              break;
            }
            requestWriteSettingsThenSet(2, itemId);
          }
          break;
        case 3:
          if (showAlarmAction)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(3, itemId);
              break;
            }
            requestWriteSettingsThenSet(3, itemId);
          }
          break;
        case 4:
          if (showShareAction)
          {
            if (playlist != null)
            {
              AudioItem selectedItem = playlist.getItem(itemId);
              if (selectedItem != null)
              {
                String text = buildNowPlayingText(selectedItem);
                // Falls back to the station name when the built text is empty.
                String shareBody = text.length() == 0 ? getString(R.string.listening_to, StationInfo.getName(this, stationId)) : text;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Download-and-play. A pending play intent, with the track index, playlist id, manager
        // action prefix and a pending playlist-load intent, is handed to the cache service, which
        // can start playback when the download finishes.
        case 11:
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(itemId);
            if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.source.isLiveStream()))
            {
              // Each PendingIntent gets its own code from RequestCodeGenerator, so two pending
              // intents for the same service component are not merged into one.
              int requestCode = RequestCodeGenerator.next();
              Playlist currentPlaylist = playlist;
              String title = selectedItem.title;
              Intent playIntent = new Intent("com.brameto.lagufiveminutesoffline.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio595109_PlaylistManager.getActionPrefix());
              if ((title != null) && (!title.isEmpty())) {
                playIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.TITLE", title);
              }
              Intent loadIntent = Audio595109_PlaylistManager.createLoadIntent(this, "Audio595109_playlist.json");
              playIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (pendingIntent != null)
              {
                // The bound cache service takes the request directly. Without it, a DOWNLOAD
                // intent carries the same request, with autoplay on.
                if (audioCacheService != null)
                {
                  audioCacheService.downloadItem(selectedItem.uri, false, true, pendingIntent);
                }
                else
                {
                  Intent downloadIntent = new Intent("com.brameto.lagufiveminutesoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI", selectedItem.uri);
                  downloadIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(downloadIntent);
                }
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio595109");
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case 12:
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(itemId);
            if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.source.isLiveStream()))
            {
              // Plain download: a DOWNLOAD intent with autoplay off when the cache service is
              // unbound, or a direct call when it is bound.
              if (audioCacheService == null)
              {
                Intent downloadIntent = new Intent("com.brameto.lagufiveminutesoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI", selectedItem.uri);
                downloadIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
              else
              {
                audioCacheService.download(selectedItem.uri);
              }
            }
          }
          break;
        case 13:
          // Cancelling needs the bound cache service; without it the entry does nothing.
          if ((playlist != null) && (audioCacheService != null))
          {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null) {
              audioCacheService.cancelDownload(selectedItem.uri);
            }
          }
          break;
        case 14:
        // Stream and play take the same path; a row not yet cached is then played without a prior
        // download.
        case 15:
          playTrackAt(itemId);
          getEventKey();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio595109");
          break;
        case 16:
          // Pause and stop act only when the row is the current track of the playlist the service
          // is playing, so a stale menu cannot stop another playlist.
          if ((audioService != null) && (playlist != null) && (playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrent(itemId)))
          {
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case 17:
          if ((audioService != null) && (playlist != null) && (playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrent(itemId)))
          {
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        // Rewind seeks to 0 and resets stored progress for the current track. For any other row it
        // only resets stored progress, which needs the cache service. The list is redrawn only
        // when something changed.
        case 18:
          if ((audioService != null) && (playlist != null))
          {
            if ((playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrent(itemId)))
            {
              audioService.retryCount = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getContentUri(itemId), 0);
              }
              changed = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setItemProgress(playlist.getContentUri(itemId), 0);
              changed = true;
            }
            if (changed)
            {
              RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
              if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          // Delete goes to the bound cache service, or to a DELETE intent when it is unbound.
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null)
            {
              if (audioCacheService == null)
              {
                Intent deleteIntent = new Intent("com.brameto.lagufiveminutesoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI", selectedItem.uri);
                startService(deleteIntent);
              }
              else
              {
                audioCacheService.deleteItem(selectedItem.uri);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
        }
      }
      else if (playlist != null)
      {
        AudioItem selectedItem = playlist.getItem(itemId);
        if (selectedItem != null)
        {
          // The item is stored before showDialog(3), because preparing that dialog starts the
          // fetch for it.
          pendingTrackItem = selectedItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Set-up order: the base activity, the music controls stub, button listeners and the list, then
   * restored state, launch extras and the playlist source. Volume keys, the ad banner, the screen
   * rotation and control colours come last.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio595109_activity_title);
    ViewStub controlsStub = findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // No id keeps the inflated layout's own id.
      controlsStub.setInflatedId(View.NO_ID);
      // If the stub inflates nothing, it is hidden so no empty space remains.
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton imageButton = findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The id is read only if no earlier step set it.
    if (stationId == -1) {
      stationId = StationInfo.getId(this);
    }
    boolean trackInfoActive;
    if (savedInstanceState != null)
    {
      // Restores the track-info and menu state saved in onSaveInstanceState, using the same keys.
      trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoActive;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was running when state was saved counts as active track info, which forces a
      // fresh playlist load below.
      if (pendingTrackItem != null) {
        trackInfoActive = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoActive = false;
    }

    // AutoPlayTrack selects a track to start once the playlist and service are ready.
    Intent launchIntent = getIntent();
    if (launchIntent != null)
    {
      autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
      launchIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // While the manager is still loading or expanding, no new request is sent. Its broadcast will
    // deliver the playlist, and on a first start only the expandable flags are computed.
    if (!Audio595109_PlaylistManager.isLoadingOrExpanding(this))
    {
      // An expandable playlist is loaded from the manager's saved file. Otherwise it is built at
      // once from the resource arrays with the saved modes.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio595109_track_types, R.array.Audio595109_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        // A max age of one day lets the manager reuse a saved playlist up to a day
        // old. If the track info dialog was showing, or a track-info fetch was in progress when
        // state was saved, 0 is passed instead to force a fresh load.
        refreshPlaylistFromManager((!showingTrackInfo) && (!trackInfoActive) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio595109/playlist_0";
        Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio595109_track_files, R.array.Audio595109_track_titles, R.array.Audio595109_track_descriptions, R.array.Audio595109_track_types);
        resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.activityClassName = getClass().getName();
        playlist = resourceBuilder.build();
        // The service is not bound yet, so refreshList skips auto-play here and onServiceConnected
        // runs it.
        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio595109_track_types, R.array.Audio595109_track_files);
      }
      // An expansion already in progress shows the spinner, or defers it until the menu exists.
      if (Audio595109_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }
    // The volume keys adjust the music stream, which playback uses.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    // Only the starting rotation is recorded here.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastOrientation = display.getRotation();
    }
    // -1 derives the control colours from the toolbar theme until a swatch arrives.
    applyToolbarColors(-1);
  }

  /**
   * Dialog 2 is the track info dialog, whose OK and cancel both clear showingTrackInfo. Dialog 3
   * is an indeterminate progress dialog shown while info is fetched; onPrepareDialog fills one and
   * starts the other's work.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dlg;
    switch (id)
    {
    default:
      dlg = super.onCreateDialog(id);
      break;
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dlg = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dlg = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling aborts the fetch and removes the dialog, so the next request builds a new
          // one. With no task running, cancel only dismisses it.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    }
    return dlg;
  }

  /**
   * Pins the share entry to the toolbar or removes it. The refresh entry is kept only for
   * expandable playlists, and a deferred spinner request is replayed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareOnToolbar)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressActive) {
        showRefreshSpinner();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running info fetch with interruption and drops the service reference before the
   * base teardown.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the options menu. Refresh saves the scroll row before expanding, so the list can
   * return to it. The repeat entries need a playlist, otherwise they fall through to the
   * superclass. The result is true when handled here or by the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      saveScrollPosition();
      expandPlaylist();
      getEventKey();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Refresh", "Audio595109");
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String shareBody = "";
      // A prepared service supplies the now-playing text plus the current item's web uri,
      // separated by a space. Otherwise the playlist's current item is described. Empty text falls
      // back to the station name.
      if ((audioService != null) && (audioService.isPrepared()))
      {
        String nowPlaying = audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          shareBody = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasWebUri()))
        {
          if (shareBody.length() > 0) {
            shareBody = shareBody + " ";
          }
          shareBody = shareBody + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getPosition() != -1))
      {
        shareBody = buildNowPlayingText(playlist.getCurrentItem());
      }
      String shareText = shareBody.length() == 0 ? getString(R.string.listening_to, StationInfo.getName(this, stationId)) : shareBody;
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(sharingIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(item));
  }

  /**
   * Saves the scroll row on every pause so it survives recreation.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveScrollPosition();
    exitingActivity = false;
  }

  /**
   * Dialog 2: each section (artist, album, year, stream metadata, description) is shown with its
   * heading and line when its text is non-empty and hidden otherwise. Dialog 3: starts the fetch
   * that fits the pending item, or closes the dialog when there is none.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null)
          {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descTextView = trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descTextView != null)
          {
            descTextView.setText(trackInfoDescription);
            descTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so the scroll runs after the new text has been laid out; scrolling earlier
              // would be clamped to the old content height.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descTextView != null) {
            descTextView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      AudioItem trackItem = pendingTrackItem;
      if (trackItem != null)
      {
        // A live stream gets stream metadata unless its uri equals lastBadHtml. In that case the
        // dialog opens at once with empty metadata.
        if (trackItem.source.isLiveStream())
        {
          if (isNewHtml(trackItem.uri))
          {
            pendingTrackItem = trackItem;
            ShoutcastMetadataCallback metadataCallback = new ShoutcastMetadataCallback(this, trackItem);
            TrackInfoLoader loader = new TrackInfoLoader(metadataCallback);
            trackInfoTask = loader;
            loader.execute(new String[] { trackItem.uri });
            return;
          }
          showTrackInfo(trackItem, TrackMetadata.empty());
          return;
        }
        pendingTrackItem = trackItem;
        TrackTagsCallback tagsCallback = new TrackTagsCallback(this, trackItem);
        // A bundled asset is read through an asset file descriptor, and any other item by its uri.
        if (trackItem.isAsset())
        {
          TrackInfoAsyncTask assetTask = new TrackInfoAsyncTask(tagsCallback);
          trackInfoTask = assetTask;
          try
          {
            String uri = trackItem.uri;
            String folder = playlist.folder;
            // Folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder uses the
            // uri alone.
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException exception)
          {
            exception.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(new TrackInfoErrorRunnable(this, trackItem));
            }
            return;
          }
        }
        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(tagsCallback);
        trackInfoTask = fetchTask;
        fetchTask.execute(new String[] { trackItem.uri });
        return;
      }
      // With no item to fetch, removal of the progress dialog is posted to run after the prepare
      // call returns.
      if (handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes, with repeat off as
   * the default.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (shuffleSubMenu != null)
      {
        MenuItem checkedItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null)
      {
        int checkedId = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the context-menu group from setSoundWithPermission. A granted permission
   * sets the matching sound for the stored row, and a denial does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    case 3:
      // The pending values are cleared afterwards either way.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
      }
    }
    pendingRequestGroup = -1;
    pendingPosition = -1;
  }

  /**
   * For expandable playlists the manager's stored status decides the next step. EXPANDED re-runs
   * expansion, SAVED reloads a saved file up to a day old, and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.onActivityRestart();
      PlaylistManagerStatus managerStatus = Audio595109_PlaylistManager.readStatus(this);
      if (managerStatus == PlaylistManagerStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (managerStatus == PlaylistManagerStatus.SAVED) {
        refreshPlaylistFromManager(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Marks a configuration-change restart; onPause sets it back to false.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    exitingActivity = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track-info, spinner and title state. The key names must match the reads in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        // The live scroll offset is captured only while the info dialog is showing. Otherwise the
        // last stored offset is not saved.
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressActive);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio and cache services if needed, registers the three local receivers once each,
   * and redraws the controls. The matching teardown is in onStop.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // bindRequested prevents a second bind while the first connection is still on its way.
    if ((!serviceBound) && (!bindRequested))
    {
      bindRequested = true;
      Intent startIntent = new Intent("com.brameto.lagufiveminutesoffline.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.PLAYER_TYPE", 0);
      bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter serviceFilter = new IntentFilter("com.brameto.lagufiveminutesoffline.broadcast.STATE_CHANGED");
      serviceFilter.addAction("com.brameto.lagufiveminutesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceFilter.addAction("com.brameto.lagufiveminutesoffline.broadcast.POSITION_CHANGED");
      serviceFilter.addAction("com.brameto.lagufiveminutesoffline.broadcast.TRACK_CHANGED");
      serviceFilter.addAction("com.brameto.lagufiveminutesoffline.broadcast.ERROR");
      serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Audio595109.AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.brameto.lagufiveminutesoffline.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.brameto.lagufiveminutesoffline.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new Audio595109.SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    // Redraws at once, though the service may not be bound yet; onServiceConnected redraws again.
    refreshControls();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
   * the cache task. It then unbinds both services, unregisters the receivers, drops cached views
   * and hides the spinner.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Audio595109_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // bindRequested is reset together with the unbind, so onStart binds again; a bind whose
    // connection has not arrived yet is undone too.
    if ((serviceBound) || (bindRequested))
    {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound)
    {
      // The cache service is detached from the audio service before unbinding, so playback keeps
      // no reference to the unbound cache.
      if (audioService != null) {
        audioService.setCacheService(null);
      }
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // These views are looked up again lazily after the next start.
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  /**
   * A vibrant colour of -1 leaves the controls' background alone. The accentColor parameter hides
   * the field of the same name and is passed to applyToolbarColors as the primary colour.
   */
  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int accentColor)
  {
    if (vibrantColor != -1)
    {
      toolbarColor = vibrantColor;
      LinearLayout controlsLayout = findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(accentColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Sets the layout the base activity uses for this screen.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.brameto.lagufiveminutesoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.brameto.lagufiveminutesoffline.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * LOADED and EXPANDED adopt the manager's current playlist, apply the user's saved modes, sync
   * it to the service and redraw. LOADED also saves the playlist and redraws the controls, and
   * EXPANDED hides the spinner. NOT_LOADED falls back to expanding from resources, and an ERROR
   * whose status is ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided against the old playlist, before it is replaced. With no service, or a service
        // playing a playlist of another id, the playlist is not pushed again.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().hasSameId(playlist)))) {
          updateService = false;
        }
        // Modes are read before the swap, so the new playlist inherits the user's choice rather
        // than the modes stored with the file.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio595109_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          refreshControls();
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startTimeBlink();
          }
        }
        return;
      }
      if ("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().hasSameId(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio595109_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        hideRefreshSpinner();
        return;
      }
      // PLAYLIST_SAVED needs no action; only ERROR is examined further.
      if ((!"com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusExtra = intent.getStringExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.STATUS");
        if (statusExtra != null)
        {
          // valueOf throws if the status extra names no PlaylistManagerStatus constant.
          PlaylistManagerStatus managerStatus = PlaylistManagerStatus.valueOf(statusExtra);
          switch (managerStatus)
          {
          case ERROR_EXPANDING:
            hideRefreshSpinner();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Follows the service's broadcasts, but only while the service plays this playlist; all others
   * are ignored. Playback state changes update buttons, title, blink and seek bar, then rerun
   * cache reconciliation and redraw the rows. Position, now-playing text and error broadcasts
   * update their own views.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.brameto.lagufiveminutesoffline.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.STATE");
        intent.getIntExtra("com.brameto.lagufiveminutesoffline.extra.PLAYER_TYPE", 0);
        // The state extra must name a PlaybackState constant; valueOf throws otherwise, including
        // on null.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopTimeBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopTimeBlink();
          // Stopping blanks the title unless it already shows no_track.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          refreshControls();
          updatePlayPauseButtons(true);
          stopTimeBlink();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startTimeBlink();
          break;
        default:
          break;
        }
        // Each state change reruns cache reconciliation so row badges follow playback.
        startCacheTask();
        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.brameto.lagufiveminutesoffline.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.brameto.lagufiveminutesoffline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.brameto.lagufiveminutesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. Non-empty text is blanked while the service is stopped,
        // unless the title still shows no_track.
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      if ((!"com.brameto.lagufiveminutesoffline.broadcast.TRACK_CHANGED".equals(action))
          && ("com.brameto.lagufiveminutesoffline.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings cached item states in line with the files on disk and the current playback state.
  final class TrackCacheTask extends AsyncTask
  {
    /**
     * The activity whose playlist and services are read. It must be set before execute, and its
     * fields are read from the background thread.
     */
    Audio595109 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      // Does nothing without a playlist and a bound cache service, and then returns false.
      if ((playlist != null) && (activity.audioCacheService != null))
      {
        boolean cachingEnabled = CacheSettings.isEnabled();
        boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          // With a service bound, rows also get live play states. The current item is resolved
          // only when the service is playing this playlist, otherwise AudioItem.empty() is used.
          boolean isServicePlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
          AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // The loop checks cancellation before each row, so onStop can end it early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String contentUri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (activity.audioCacheService.isItemPresent(contentUri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(contentUri);
                // A row marked downloaded whose file is gone, or with caching disabled, loses the
                // flag. A row in DOWNLOADED state without the flag gets it when the file exists
                // and drops to NONE otherwise.
                if (cacheItem.downloaded)
                {
                  if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    activity.audioCacheService.setItemFlag(contentUri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(contentUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(contentUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // Uses the state read before the updates above. With auto-download on, a queued
                // downloadable row starts downloading.
                CacheItem.CacheState cacheState = cacheItem.state;
                if ((autoDownloadEnabled) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isDownloadable()) && (!audioItem.source.isLiveStream())) {
                    activity.audioCacheService.download(audioItem.uri);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isServicePlaylist) || (!isCurrent)))
                {
                  activity.audioCacheService.setItemStatus(contentUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING or PLAYING while playing and PAUSED while paused.
              // Any other service state leaves the row unchanged.
              if ((isServicePlaylist) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setItemStatus(contentUri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the downloaded flags are reconciled, with the same rules as
          // above.
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String contentUri = audioItem.uri;
              if (activity.audioCacheService.isItemPresent(contentUri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(contentUri);
                if (cacheItem.downloaded)
                {
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(contentUri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(contentUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(contentUri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // Returns true when any cache entry was changed, so the list needs a redraw.
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object cacheResult)
    {
      Boolean result = (Boolean)cacheResult;
      // Redraws only when the task ran to the end and changed something.
      if ((!isCancelled()) && (result) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
