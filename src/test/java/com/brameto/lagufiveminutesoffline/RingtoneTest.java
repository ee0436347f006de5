/*
 * Covers choosing a track on the Audio595109 context menu as ringtone, notification or alarm
 * sound, and the work SetRingtoneService then does. setUp launches the activity, installs
 * MediaProvider under the "media" authority, grants storage and write-settings access, and records
 * each service broadcast as its action name, with " message" added when a message is attached.
 * Each test takes away some access or changes the track list, chooses a group and row, and checks
 * toasts, files copied into public folders, the media-store insert, the default sound the system
 * reports and the broadcasts heard. Dialogs, permission prompts and the write-settings screen are
 * answered through Robolectric's shadows.
 */
package com.brameto.lagufiveminutesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from the context menu, and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
  private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  private Audio595109 activity;
  private HttpServer server;
  private final List<String> broadcasts = new ArrayList<>();

  /** The device's media store (the host's part): takes the inserted sounds and knows they are audio. */
  public static class MediaProvider extends ContentProvider
  {
    @Override public boolean onCreate() { return true; }
    /**
     * Every insert returns its uri with id 7 appended, which is why the expected default sounds
     * end in /7.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
    /**
     * Reports an audio type for any uri.
     */
    @Override public String getType(Uri uri) { return "audio/x-wav"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  }

  @Before
  public void setUp() throws Exception
  {
    activity = Start.launch();
    Robolectric.setupContentProvider(MediaProvider.class, "media");
    // Storage is granted and writing settings allowed by default, so each test only removes what
    // it checks.
    shadowOf(activity.getApplication()).grantPermissions(STORAGE);
    canWrite(true);
    LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Strips the service prefix; e.g. an ERROR broadcast with a MESSAGE extra is recorded as
        // "ERROR message".
        broadcasts.add(intent.getAction().replace("com.brameto.lagufiveminutesoffline.SetRingtoneService.", "")
            + (intent.hasExtra("com.brameto.lagufiveminutesoffline.SetRingtoneService.MESSAGE") ? " message" : ""));
      }
    }, filter("RINGTONE_SET", "ERROR"));
  }

  @After
  public void tearDown()
  {
    if (server != null) {
      server.stop(0);
    }
  }

  private static IntentFilter filter(String... actions)
  {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction("com.brameto.lagufiveminutesoffline.SetRingtoneService." + action);
    }
    // The default category lets broadcasts sent with it match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    return filter;
  }

  private void canWrite(boolean allowed)
  {
    // Allowed maps to MODE_ALLOWED and refused to MODE_ERRORED, for the write-settings operation
    // of this app's uid and package.
    shadowOf((AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** Chooses group 1 (ringtone), 2 (notification) or 3 (alarm) on the row's context menu. */
  private void choose(int group, int position)
  {
    // The item id is the row position and the group id picks the kind of sound.
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
    Host.run();
  }

  /** OK on the confirm dialog. */
  private static void confirm()
  {
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.run();
  }

  private Uri defaultSound(int type)
  {
    // Null when no default has been set for the type.
    return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
  }

  @Test
  public void alarmSoundBecomesDefault()
  {
    choose(3, 0);
    // Row 0 is track1.wav, Morning Tone; its copy must land in the public Alarms folder and not be
    // empty.
    assertEquals(Uri.parse("content://media/external/audio/media/7"), defaultSound(RingtoneManager.TYPE_ALARM));
    assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track1.wav").length() > 0);
    // The first insert carries the title and the kind flags: alarm set, ringtone not.
    ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
    assertEquals("Morning Tone", values.getAsString("title"));
    assertTrue(values.getAsBoolean("is_alarm"));
    assertFalse(values.getAsBoolean("is_ringtone"));
    assertEquals("[RINGTONE_SET]", broadcasts.toString());
  }

  @Test
  public void writeSettingsRoundTrip()
  {
    // Writing settings starts refused, so confirming leads to the system's write-settings screen.
    canWrite(false);
    for (boolean allowed : new boolean[] { false, true })
    {
      choose(2, 1);
      confirm();
      ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
      // Request code 50 belongs to the write-settings screen.
      assertEquals(50, settings.requestCode);
      canWrite(allowed);
      // Result code 0 comes back on both passes; only whether writing is allowed when it arrives
      // decides the outcome.
      shadowOf(activity).receiveResult(settings.intent, 0, null);
      Host.run();
      // Refused: the request is dropped; allowed: it goes on to the service.
      assertEquals(allowed ? Uri.parse("content://media/external/audio/media/7") : null, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }
    // The allowed pass copied row 1's file, track2.wav, into Notifications.
    assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track2.wav").exists());
  }

  @Test
  public void storagePermissionRoundTrip()
  {
    // With storage denied, each choice asks for the permission first.
    shadowOf(activity.getApplication()).denyPermissions(STORAGE);
    // -1 is a denied answer and 0 a granted one; broadcasts accumulate over the passes, so the
    // list is empty after the first and holds one RINGTONE_SET after the second.
    for (int grant : new int[] { -1, 0 })
    {
      choose(3, 2);
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      assertEquals(STORAGE, request.requestedPermissions[0]);
      // The request code matches the group chosen: 3 for alarm here, 2 for notification further
      // down.
      assertEquals(3, request.requestCode);
      // The system's answer to the request.
      shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, -1, new Intent()
          .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
          .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { grant }));
      Host.run();
      assertEquals(grant == 0 ? "[RINGTONE_SET]" : "[]", broadcasts.toString());
    }
    // With the rationale to show, the confirm dialog comes first and OK asks for it.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    choose(2, 0);
    confirm();
    assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
  }

  @Test
  public void refusalsWithoutStorageOrTelephony()
  {
    // With external storage removed the choice ends in a toast naming the kind of sound.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    choose(3, 0);
    assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // A phone type of none is a device without telephony.
    shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    // The menu offers no ringtone item; one chosen anyway (the menu was built with telephony) is refused.
    final List<Integer> groups = new ArrayList<>();
    // A proxy stands in for the menu and records the group of every four-argument add, the form
    // taking group, item id, order and title; all calls return null.
    activity.onCreateItemContextMenu((ContextMenu)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ContextMenu.class },
        (proxy, method, args) -> {
          if (method.getName().equals("add") && (args.length == 4)) {
            groups.add((Integer)args[0]);
          }
          return null;
        }), 0);
    assertFalse(groups.contains(1));
    assertTrue(groups.contains(2) && groups.contains(3));
    choose(1, 0);
    assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    // Neither a broadcast nor a default ringtone follows the refusal.
    assertEquals("[]", broadcasts.toString());
    assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void streamRefusedRemoteCopiedMissingFileReported() throws Exception
  {
    // Port 0 lets the system choose; every path answers with the same four bytes and a declared
    // length of 4.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 4);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(new byte[] { 'R', 'I', 'F', 'F' });
      }
    });
    server.start();
    String host = "http://127.0.0.1:" + server.getAddress().getPort();
    // Three rows: a live stream, a remote file and a local path that does not exist.
    Start.loadPlaylist(new String[] { host + "/live", host + "/tones/bell.mp3", "/nowhere/gone.wav" }, new String[] { "Radio", "Bell", "Gone" },
        new String[] { "", "", "" }, new String[] { "stream", "url", "file" });
    // A live stream is refused with a toast naming the notification sound.
    choose(2, 0);
    assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
        ShadowToast.getTextOfLatestToast());
    choose(2, 1);
    // The remote file is downloaded: its four bytes end up as bell.mp3 in Notifications.
    assertEquals(4, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "bell.mp3").length());
    // The missing file gets as far as the service, which answers with ERROR and a message, and no
    // alarm default is set.
    choose(3, 2);
    assertEquals("[RINGTONE_SET, ERROR message]", broadcasts.toString());
    assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
  }
}
