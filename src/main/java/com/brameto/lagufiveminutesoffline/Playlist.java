package com.brameto.lagufiveminutesoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a screen with a current position (-1 = none). In SHUFFLE mode next and previous
 * follow a shuffled play order, otherwise the list order.
 */
public class Playlist
{
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum PlaylistType { AUTOMATIC }

  /** Why the position moves on. The playlist moves the same way for both; the service applies the repeat mode. */
  public enum AdvanceReason { MANUAL, TRACK_ENDED }

  final String id;
  final String name;
  /** The part of the name before its last '/', where the playlist's assets are. */
  final String folder;
  String description, author, imageUrl, version, language, settings, options, properties, attributes;
  AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
  ShuffleMode shuffleMode;
  RepeatMode repeatMode;
  private final List<AudioItem> items;
  private int position = -1;
  /** The play order in SHUFFLE mode: order[k] is the index of the k-th track to play. */
  private final int[] order;

  private Playlist(Builder builder)
  {
    // A null builder id falls back to the name, which hasSameId then compares.
    id = builder.id != null ? builder.id : builder.name;
    name = builder.name;
    folder = folderOf(builder.name);
    description = builder.description;
    author = builder.author;
    imageUrl = builder.imageUrl;
    version = builder.version;
    language = builder.language;
    settings = builder.settings;
    options = builder.options;
    properties = builder.properties;
    attributes = builder.attributes;
    shuffleMode = builder.shuffleMode;
    repeatMode = builder.repeatMode;
    items = new ArrayList<>(builder.items);
    // items is only read after this, so order stays a permutation of 0 to size-1.
    order = new int[items.size()];
    for (int k = 0; k < order.length; k++) {
      order[k] = k;
    }
    // position is still -1 here, so the whole order is random.
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      shuffle();
    }
  }

  private static String folderOf(String name)
  {
    // "a/b/c" gives "a/b"; "c", "/c" and null give "".
    int slash = name != null ? name.lastIndexOf('/') : -1;
    return slash > 0 ? name.substring(0, slash) : "";
  }

  static void checkState()
  {
    // Nothing to check: a playlist keeps no global state.
  }

  /** True when one of the entries has the type "playlist", a remote list to fetch first. */
  static boolean isExpandable(Context context, int typesRes, int filesRes)
  {
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesRes);
    String[] files = res.getStringArray(filesRes);
    // The two arrays are paired by index, and entries past the shorter one are ignored.
    for (int i = 0; i < types.length && i < files.length; i++)
    {
      if ("playlist".equals(types[i])) {
        return true;
      }
    }
    return false;
  }

  final int size()
  {
    return items.size();
  }

  final boolean isValidIndex(int index)
  {
    return index >= 0 && index < items.size();
  }

  final AudioItem getItem(int index)
  {
    return isValidIndex(index) ? items.get(index) : null;
  }

  final AudioItem getCurrentItem()
  {
    return getItem(position);
  }

  final int getPosition()
  {
    return position;
  }

  final void setPosition(int position)
  {
    this.position = position;
  }

  final boolean isCurrent(int index)
  {
    // Position -1 is never current, even for index -1.
    return index == position && isValidIndex(index);
  }

  final int indexOfItem(AudioItem item)
  {
    for (int i = 0; i < items.size(); i++)
    {
      if (items.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }

  final int indexOfUri(String uri)
  {
    for (int i = 0; i < items.size(); i++)
    {
      // A null uri never matches.
      if (uri != null && uri.equals(items.get(i).uri)) {
        return i;
      }
    }
    return -1;
  }

  final String getContentUri(int index)
  {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /** Index of the k-th track to play. */
  private int playOrder(int k)
  {
    // In SEQUENTIAL mode order is ignored. Switching to SHUFFLE uses the existing order until
    // shuffle() is called.
    return shuffleMode == ShuffleMode.SHUFFLE ? order[k] : k;
  }

  /** Place of the position in play order, -1 when there is no current track. */
  private int playSlot()
  {
    for (int k = 0; k < order.length; k++)
    {
      if (playOrder(k) == position) {
        return k;
      }
    }
    return -1;
  }

  /** Moves to the next track in play order (the first when none is current); false and no move at the last. */
  final boolean next(AdvanceReason reason)
  {
    // With 3 tracks and none current, slot is -1 and the move goes to order 0. At slot 2, 3 >= 3
    // returns false. An empty list always returns false.
    int slot = playSlot();
    if (slot + 1 >= order.length) {
      return false;
    }
    position = playOrder(slot + 1);
    return true;
  }

  /** Moves to the previous track in play order; false and no move at the first or with none current. */
  final boolean previous()
  {
    int slot = playSlot();
    if (slot <= 0) {
      return false;
    }
    position = playOrder(slot - 1);
    return true;
  }

  /** A new play order that starts with the current track, so the others all follow it. */
  final void shuffle()
  {
    List<Integer> shuffled = new ArrayList<>();
    for (int k = 0; k < order.length; k++) {
      shuffled.add(k);
    }
    Collections.shuffle(shuffled);
    if (isValidIndex(position))
    {
      // Integer.valueOf picks remove(Object), which removes by value; remove(int) would remove by
      // index. For position 2, [3,0,2,4,1] becomes [2,3,0,4,1].
      shuffled.remove(Integer.valueOf(position));
      shuffled.add(0, position);
    }
    for (int k = 0; k < order.length; k++) {
      order[k] = shuffled.get(k);
    }
  }

  final boolean hasSameOrder(Playlist other)
  {
    // Only the arrays are compared, not the shuffle modes.
    return other != null && Arrays.equals(order, other.order);
  }

  final boolean hasSameId(Playlist other)
  {
    return other != null && id != null && id.equals(other.id);
  }

  final boolean isIdentical(Playlist other)
  {
    // Identity only; an equal copy is not identical.
    return other == this;
  }

  public static class Builder
  {
    String id;
    String name;
    PlaylistType type;
    /**
     * A builder starts as SEQUENTIAL and OFF, and neither is saved to file, so a playlist read
     * back gets these.
     */
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    String activityClassName;
    String description, author, imageUrl, version, language, settings, options, properties, attributes;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Volatile so that a cancel() from another thread is seen by the running loops.
     */
    private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

    /** The caller sets the name, which is also the id; fromResources takes the context it needs. */
    Builder(Context context)
    {
    }

    Builder(String id, String name)
    {
      this.id = id;
      this.name = name;
    }

    final Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
    {
      Resources res = context.getResources();
      return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
          res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
    }

    /**
     * Adds one track for each entry. A "playlist" entry is fetched over http and adds each track it
     * lists. Runs on a worker thread when it fetches; cancel() stops it between entries.
     */
    final Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      moveTo(PlaylistLoader.LoadState.RUNNING);
      String folder = folderOf(name);
      try
      {
        // titles, descriptions and types must be at least as long as files. Cancellation is
        // checked between entries.
        for (int i = 0; i < files.length && !isCancelled(); i++)
        {
          AudioItem.Source source = AudioItem.Source.of(types[i]);
          if ("playlist".equals(types[i])) {
            addRemoteTracks(files[i], titles[i], descriptions[i]);
          } else {
            // With name "rock/list", asset "a.mp3" gets path "rock/a.mp3"; other sources keep the
            // file as given.
            String path = source == AudioItem.Source.ASSET && folder.length() > 0 ? folder + "/" + files[i] : files[i];
            items.add(new AudioItem(titles[i], files[i], descriptions[i], path, source));
          }
        }
        moveTo(PlaylistLoader.LoadState.DONE);
      }
      catch (IOException e)
      {
        // One failed remote list fails the whole build, and build() then returns null, dropping
        // the tracks already added.
        e.printStackTrace();
        moveTo(PlaylistLoader.LoadState.FAILED);
      }
      return this;
    }

    /** Reads an .m3u (one url a line, #EXTINF titles) or .pls (FileN=, TitleN=) list. */
    private void addRemoteTracks(String url, String title, String description) throws IOException
    {
      HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
      {
        boolean pls = false;
        String nextTitle = title;
        AudioItem last = null;
        String line;
        while (!isCancelled() && (line = reader.readLine()) != null)
        {
          line = line.trim();
          int eq = line.indexOf('=');
          // From a "[playlist]" line on, in any case, the rest is read as .pls and m3u lines are
          // ignored.
          if (line.equalsIgnoreCase("[playlist]")) {
            pls = true;
          } else if (pls && eq > 0) {
            // Locale.US keeps "FILE1" and "TITLE1" lowercasing the same in every default locale.
            String key = line.substring(0, eq).toLowerCase(Locale.US);
            String value = line.substring(eq + 1).trim();
            if (key.startsWith("file")) {
              items.add(last = new AudioItem(title, value, description, value, AudioItem.Source.URL));
            } else if (key.startsWith("title") && last != null) {
              last.title = value;
            }
          } else if (line.startsWith("#EXTINF:")) {
            // "#EXTINF:-1,Radio One" titles the next url "Radio One".
            nextTitle = line.substring(line.indexOf(',') + 1).trim();
          } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
            items.add(new AudioItem(nextTitle, line, description, line, AudioItem.Source.URL));
            // An #EXTINF title applies only to the next url, then the entry's title is used again.
            nextTitle = title;
          }
        }
      }
      finally
      {
        connection.disconnect();
      }
    }

    /** Null when the tracks could not be fetched or the build was cancelled. */
    final Playlist build()
    {
      return hasFailed() || isCancelled() ? null : new Playlist(this);
    }

    /** May be called from another thread while addTracks runs. */
    final void cancel()
    {
      state = PlaylistLoader.LoadState.CANCELLED;
    }

    private void moveTo(PlaylistLoader.LoadState next)
    {
      // CANCELLED is final: no later move leaves it.
      if (state != PlaylistLoader.LoadState.CANCELLED) {
        state = next;
      }
    }

    final boolean isCancelled()
    {
      return state == PlaylistLoader.LoadState.CANCELLED;
    }

    final boolean isPending()
    {
      return state == PlaylistLoader.LoadState.PENDING;
    }

    final boolean isRunning()
    {
      return state == PlaylistLoader.LoadState.RUNNING;
    }

    private boolean hasFailed()
    {
      return state == PlaylistLoader.LoadState.FAILED;
    }
  }

  /** Writes a playlist to a private file as JSON with the time of writing, and reads it back. */
  public static class PlaylistLoader
  {
    public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    volatile LoadState state = LoadState.PENDING;
    /** When the file was written, in ms since the epoch. */
    long timestamp;
    private Playlist playlist;

    PlaylistLoader()
    {
    }

    PlaylistLoader(Playlist playlist)
    {
      this.playlist = playlist;
    }

    /** Throws FileNotFoundException for a missing file; a file that is not such JSON leaves the loader failed. */
    final void read(Context context, String filename) throws IOException
    {
      moveTo(LoadState.RUNNING);
      StringBuilder text = new StringBuilder();
      try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8"))
      {
        char[] buffer = new char[4096];
        int n;
        // A cancel stops the reading, and the state then stays CANCELLED whatever the parse does.
        while (!isCancelled() && (n = reader.read(buffer)) > 0) {
          text.append(buffer, 0, n);
        }
      }
      try
      {
        JSONObject json = new JSONObject(text.toString());
        // id, tracks, position and timestamp are required; a missing one throws JSONException,
        // which leaves the loader FAILED.
        Builder builder = new Builder(json.getString("id"), json.optString("name", null));
        builder.description = json.optString("description", null);
        builder.author = json.optString("author", null);
        builder.imageUrl = json.optString("imageUrl", null);
        builder.version = json.optString("version", null);
        builder.language = json.optString("language", null);
        builder.settings = json.optString("settings", null);
        builder.options = json.optString("options", null);
        builder.properties = json.optString("properties", null);
        builder.attributes = json.optString("attributes", null);
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++)
        {
          JSONObject track = tracks.getJSONObject(i);
          // write drops keys whose value is null, because org.json's put removes the mapping, so
          // optString's default brings the null back.
          AudioItem item = new AudioItem(track.optString("title", null), track.optString("uri", null),
              track.optString("description", null), track.optString("path", null),
              AudioItem.Source.of(track.optString("source", null)));
          item.artist = track.optString("artist", null);
          item.album = track.optString("album", null);
          item.year = track.optString("year", null);
          builder.items.add(item);
        }
        // The new builder is PENDING, never FAILED or CANCELLED, so this is not null.
        playlist = builder.build();
        // The position is restored without a range check; getCurrentItem gives null for an invalid
        // one.
        playlist.position = json.getInt("position");
        timestamp = json.getLong("timestamp");
        moveTo(LoadState.DONE);
      }
      catch (JSONException e)
      {
        moveTo(LoadState.FAILED);
      }
    }

    final void write(Context context, String filename) throws IOException
    {
      moveTo(LoadState.RUNNING);
      try
      {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.items)
        {
          tracks.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album)
              .put("year", item.year).put("uri", item.uri).put("description", item.description).put("path", item.path)
              .put("source", item.source != null ? item.source.name() : null));
        }
        long now = System.currentTimeMillis();
        JSONObject json = new JSONObject().put("timestamp", now).put("id", playlist.id).put("name", playlist.name)
            .put("position", playlist.position).put("tracks", tracks)
            .put("description", playlist.description).put("author", playlist.author).put("imageUrl", playlist.imageUrl)
            .put("version", playlist.version).put("language", playlist.language).put("settings", playlist.settings)
            .put("options", playlist.options).put("properties", playlist.properties).put("attributes", playlist.attributes);
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
          out.write(json.toString().getBytes("UTF-8"));
        }
        // timestamp only changes once the file has been fully written.
        timestamp = now;
        moveTo(LoadState.DONE);
      }
      catch (JSONException e)
      {
        moveTo(LoadState.FAILED);
        throw new IOException(e);
      }
    }

    /** The playlist read, or the one given to write; null before a successful read. */
    final Playlist toPlaylist(Context context)
    {
      return playlist;
    }

    private void moveTo(LoadState next)
    {
      if (state != LoadState.CANCELLED) {
        state = next;
      }
    }

    final boolean isCancelled()
    {
      return state == LoadState.CANCELLED;
    }

    final boolean hasFailed()
    {
      return state == LoadState.FAILED;
    }

    final boolean isPending()
    {
      return state == LoadState.PENDING;
    }

    final boolean isRunning()
    {
      return state == LoadState.RUNNING;
    }
  }
}
