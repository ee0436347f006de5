/*
 * Each request runs on the IntentService worker thread. It picks the public folder for the sound
 * type and copies the track there under its uri's last path segment. It then registers the copy in
 * the media store with the flag for that type and makes the new media uri the default for the
 * type. The outcome is reported as a local RINGTONE_SET broadcast, or as ERROR with the exception
 * text.
 */
package com.brameto.lagufiveminutesoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

// Copies a track into the public folder of a sound type and makes it the default sound of that type.
public class SetRingtoneService extends IntentService
{
  private static final String PREFIX = "com.brameto.lagufiveminutesoffline.SetRingtoneService.";

  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // A request without a type sets the ringtone.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    try
    {
      // Any type other than alarm or notification uses the ringtones folder.
      String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
          : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      dir.mkdirs();
      // The same track always gets the same file name, so a repeated request overwrites the
      // earlier copy.
      File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
      copy(openTrack(item, folder), file);
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      // Guessed from the file name's extension alone.
      values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
      // Exactly one of these three flags is true for each of the three known types.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      broadcast(new Intent(PREFIX + "RINGTONE_SET"));
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      broadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "MESSAGE", exception.toString()));
    }
  }

  // Same rule as Audio595109 onPrepareDialog: a bundled asset sits in the playlist's folder.
  private InputStream openTrack(AudioItem item, String folder) throws IOException
  {
    if (item.isAsset()) {
      // Bundled assets are looked up under the folder when one is given, for example folder "rock"
      // and uri "a.mp3" give "rock/a.mp3".
      return getAssets().open((folder != null) && (!"".equals(folder)) ? folder + "/" + item.uri : item.uri);
    }
    if (item.hasWebUri()) {
      return ((HttpURLConnection)new URL(item.uri).openConnection()).getInputStream();
    }
    // Any other uri is treated as a local file path.
    return new FileInputStream(item.uri);
  }

  private static void copy(InputStream in, File file) throws IOException
  {
    // The stream is closed here even when the copy fails.
    try (InputStream input = in; OutputStream output = new FileOutputStream(file))
    {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = input.read(buffer)) != -1) {
        output.write(buffer, 0, count);
      }
    }
  }

  private void broadcast(Intent intent)
  {
    // Receivers' filters must list CATEGORY_DEFAULT to match, since every category on the intent
    // must appear in the filter.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
