/*
 * Keeps the active cache of audio items, keyed by source URI, and drives background services for
 * downloading, loading, saving and updating cache files, hearing back from them through four local
 * broadcast receivers that turn their results into this service's own AudioCache broadcasts. The
 * active map in cache belongs to the file named by currentFileName, and a static registry keyed by
 * file name holds the maps that the loader, saver and merge steps hand between one another.
 * downloadItem raises a foreground notification and counts a task in activeTasks; each end
 * broadcast for a tracked URI releases one, and when the count reaches zero the service saves if
 * anything changed and leaves the foreground. Status changes stamp lastChangeTime, a finished save
 * stamps lastSaveTime, and comparing the two decides whether a save is needed.
 */
package com.brameto.lagufiveminutesoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates, and
     * handed out through getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * All four receivers are created and registered in onCreate only while null, and unregistered
     * and set back to null in onDestroy, so each is registered at most once per service instance.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Name of the file whose save is running, or empty when none is; startSaver skips a request
     * for this same name, and the saver receiver ignores outcomes for any other name.
     */
    private String saverFileName;
    /**
     * Name of the file whose plain load is running, or empty; startLoader skips a request for this
     * same name, and loader outcomes are matched against it, except the merge path of LOADED.
     */
    private String loaderFileName;

    /**
     * The file the active map belongs to; only switchCache changes it, and downloads and cancels
     * are tagged with it so downloader broadcasts can be matched back to this cache.
     */
    private String currentFileName = "";
    /**
     * When a save ends in any way, the saver receiver starts a load for this name if it is
     * non-empty and then clears it; startLoader and a matching LOADED also clear it.
     */
    private String pendingFileName = "";

    /**
     * URIs whose downloads this service is tracking; created on first use by addQueued and set
     * back to null whenever it empties, so isQueued treats null and empty alike.
     */
    private Set<String> queuedUrls;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the running save was started; on SAVED it becomes lastSaveTime, so changes made while
     * that save ran still count as unsaved.
     */
    private long saverStartTime;
    /**
     * Count of outstanding foreground work; incremented by startForegroundNotification,
     * decremented once per finished tracked download or update, and clamped at zero before saving
     * and leaving the foreground.
     */
    private int activeTasks;

    /**
     * Built once by getNotificationBuilder and then reused, so setContentText and setProgress
     * calls change the same builder for later notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Optional listener that cacheListener forwards every status change to after broadcasting it;
     * only called when non-null.
     */
    private StatusListener statusListener;

    // Cache maps registered by file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Given to every map this service creates or adopts: a true result broadcasts DELETED for the
     * key and path, a false one broadcasts ERROR carrying the key and a localized message naming
     * the path.
     */
    private AudioCacheMap.EntryDeleteListener cacheEntryListener = (key, path, result) -> {
        if (result) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Initial active map; onCreate keeps it unless it is null or the EMPTY instance, switchCache
     * and the merge load replace it, and onDestroy sets it to null, which is why every accessor
     * checks it for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheEntryListener);
    /**
     * Set as statusListener on every map made active; each change stamps lastChangeTime so
     * hasChangesSinceSave turns true, then broadcasts STATUS_CHANGE with the state name and key
     * before forwarding to statusListener.
     */
    private StatusListener cacheListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        String statusName = status.name();

        Intent broadcast = new Intent();
        broadcast.setAction("com.brameto.lagufiveminutesoffline.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.STATUS", statusName);
        broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.FILE", key);
        localBroadcast.sendBroadcast(broadcast);

        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * A downloader broadcast is acted on only when it carries this service's current file name or
     * its URI is a key in the active map; DOWNLOADED for another file is in addition always
     * forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.AUDIO_CACHE_FILENAME");
            // False when the AUDIO_CACHE_FILENAME extra is missing, so untagged broadcasts count
            // only through cache.contains.
            final boolean isCurrentFile = filename != null && filename.equals(currentFileName);
            if ("com.brameto.lagufiveminutesoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI");
                // For example, a broadcast tagged with another file name but for a URI already in
                // the active map still passes through cache.contains and updates that entry.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    final String localFile = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Tracking the URI here means the later DOWNLOADED, CANCELLED or ERROR
                    // broadcast for it passes the isQueued checks below.
                    addQueued(fromUri);

                    // Re-sent under this service's own DOWNLOADING action with the source URI and
                    // target path.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brameto.lagufiveminutesoffline.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.TO_PATH", localFile);

                    localBroadcast.sendBroadcast(broadcast);
                }
            }
            if ("com.brameto.lagufiveminutesoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // known first records whether a broadcast for another cache file still names a
                    // key present in the active cache; it is reused below to mean the download was
                    // one this service queued.
                    boolean known = false;
                    if (!isCurrentFile) {
                        if (cache.contains(fromUri)) {
                            known = true;
                        }
                    }
                    if (isCurrentFile || known) {
                        final String toPath = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.TO_PATH");
                        // The cached flag is set before the status so that the STATUS_CHANGE
                        // broadcast raised by setStatus already sees the item as cached.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.brameto.lagufiveminutesoffline.extra.AUTOPLAY", false);
                        // When autoplay was asked for, the caller's PendingIntent is fired once
                        // the file is in place; a cancelled PendingIntent is ignored.
                        if (autoPlay) {
                            PendingIntent finishedIntent = intent.getParcelableExtra("com.brameto.lagufiveminutesoffline.extra.AUTOPLAY_INTENT");
                            if (finishedIntent != null) {
                                try {
                                    finishedIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    ; // noop
                                }
                            }
                        }
                        // Must be computed before the removal below, since removing the URI would
                        // make isQueued false and the task would never be released.
                        known = isCurrentFile || isQueued(fromUri);

                        // Removal drops the set entirely when it empties, matching the
                        // null-means-empty rule of queuedUrls.
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        // Sent for every matched download, whether or not it is one this service
                        // counted.
                        broadcastDownloaded(fromUri, toPath);
                        // Releases one task per tracked download; for example with two downloads
                        // running, the first DOWNLOADED takes activeTasks from 2 to 1 and the
                        // second to 0, which triggers saveIfChanged and stopForeground(true),
                        // removing the notification.
                        if (known) {
                            if (--activeTasks <= 0) {
                                activeTasks = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every DOWNLOADED tagged with another file or untagged, even when
                    // the block above already handled the URI in the active map.
                    if (!isCurrentFile) {
                        final String toPath = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.TO_PATH");
                        // All three names must be non-empty; otherwise no update request is made
                        // and the other file's cache is left untouched.
                        if (filename != null && filename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {

                            Intent updateIntent = new Intent("com.brameto.lagufiveminutesoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, AUTOPLAY and
                                // AUTOPLAY_INTENT included; the updater receiver's SAVED branch
                                // reads extras of the same names.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.KEY", fromUri);
                            updateIntent.putExtra("com.brameto.lagufiveminutesoffline.extra.PATH", toPath);

                            // Started as a foreground service, so on API 26 and later the updater
                            // must itself call startForeground soon after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Progress updates only repaint the notification; they change no cache state and no
            // counters.
            if ("com.brameto.lagufiveminutesoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.brameto.lagufiveminutesoffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.brameto.lagufiveminutesoffline.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.TO_PATH");
                    String shortName = "";
                    // shortName is the text after the last '/', falling back to the last '\\':
                    // "/data/audio/a.mp3" gives "a.mp3", a path without separators is kept whole,
                    // and a missing path gives empty text.
                    if (filePath != null) {
                        shortName = filePath;
                        int index = shortName.lastIndexOf('/');
                        if (index < 0) {
                            index = shortName.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            shortName = shortName.substring(index + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so each update replaces the foreground
                    // notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancel marks the entry CANCELLED for any matched URI but releases a task only for
            // current-file or tracked downloads.
            if ("com.brameto.lagufiveminutesoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        if (--activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // The entry is marked ERROR first, so the STATUS_CHANGE broadcast goes out before the
            // ERROR broadcast.
            if ("com.brameto.lagufiveminutesoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.ERROR_MESSAGE");
                    // A missing or empty message falls back to broadcastError, which carries no
                    // message extra.
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(message);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        if (--activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of the SET_DOWNLOADED requests made by FileDownloaderReceiver and
     * releases tasks for keys this service is still tracking.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brameto.lagufiveminutesoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.brameto.lagufiveminutesoffline.extra.AUTOPLAY", false);
                    // Autoplay is handled here as well because the update request carried the
                    // original download extras along.
                    if (autoPlay) {
                        PendingIntent finishedIntent = intent.getParcelableExtra("com.brameto.lagufiveminutesoffline.extra.AUTOPLAY_INTENT");
                        if (finishedIntent != null) {
                            try {
                                finishedIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                ; // noop
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED; only a tracked key also gives up its
                    // place in queuedUrls and releases a task.
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (--activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // Cancelled and failed updates send no broadcast of their own; they only release the
            // task of a tracked key.
            if ("com.brameto.lagufiveminutesoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    if (--activeTasks <= 0) {
                        activeTasks = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.brameto.lagufiveminutesoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    if (--activeTasks <= 0) {
                        activeTasks = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Every outcome whose file name matches clears saverFileName, so the same name can be saved
     * again, and then starts a load for pendingFileName if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brameto.lagufiveminutesoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    // Uses the save's start time, not the time it ended: with a save started at
                    // 1000, a status change at 1200 and SAVED at 1500, lastSaveTime becomes 1000
                    // and hasChangesSinceSave stays true.
                    lastSaveTime = saverStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brameto.lagufiveminutesoffline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(broadcast);

                    // Cleared before the pending load starts, so a save requested while that load
                    // runs is not taken as a duplicate.
                    saverFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.brameto.lagufiveminutesoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    // lastSaveTime is left as it was, so changes that a cancelled or failed save
                    // did not write still count as unsaved.
                    broadcastCancelled(filename);
                    saverFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.brameto.lagufiveminutesoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    broadcastError();
                    saverFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED carries MERGE_AND_DELETE when the load came from loadAndMerge; such loads fold
     * another file into the active cache, while plain loads replace the active map for the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brameto.lagufiveminutesoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode: the map loaded for another file becomes the active one with the
                    // current entries merged in, it is registered under the current file name, and
                    // the source file is deleted and flagged so it is not merged twice.
                    boolean merge = intent.getBooleanExtra("com.brameto.lagufiveminutesoffline.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0) {
                            // A load of the current file itself is never merged into itself.
                            if (!filename.equals(currentFileName)) {
                                // The loaded map is looked up in the static registry; with none
                                // registered under filename nothing is merged and no LOADED
                                // broadcast goes out.
                                AudioCacheMap fileCache = getCacheMap(filename);
                                if (fileCache != null) {
                                    // Listeners are attached before any merge so that changes made
                                    // by merge reach this service's broadcasts.
                                    fileCache.deleteListener = cacheEntryListener;
                                    fileCache.statusListener = cacheListener;
                                    if (fileCache != cache) {
                                        if (cache != null) {
                                            fileCache.merge(cache);
                                        }
                                    }

                                    // Registering under currentFileName makes the next save of the
                                    // current file write the merged map.
                                    cache = fileCache;
                                    registerCacheMap(currentFileName, cache);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the delete runs as a task and its result is
                                    // not checked.
                                    File source = getFileStreamPath(filename);
                                    String sourcePath = source.getAbsolutePath();
                                    if (source.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(result -> {
                                            // result is ignored
                                        });
                                        task.execute(sourcePath);
                                    }

                                    // The persistent flag makes loadAndMerge skip this file from
                                    // now on.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                        // The source file's own registry entry is dropped so
                                        // getCacheMap no longer returns the map under its old
                                        // name.
                                        cacheMaps.remove(filename);
                                    }
                                    merged = true;
                                }
                            }
                        }

                        if (merged) {
                            // Stamping a change makes hasChangesSinceSave true, so the merged
                            // result is written on the next save.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load for any file other than the current one is ignored here.
                        if (filename.equals(currentFileName)) {
                            // Adopts the map registered for filename and merges the entries held
                            // so far into it; loaderFileName is cleared only after this call, so a
                            // startLoader inside switchCache for the same name is skipped.
                            switchCache(filename, true);

                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loaderFileName = "";
                        }
                    }
                }
            }
            if ("com.brameto.lagufiveminutesoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME");
                if (filename != null && filename.equals(loaderFileName)) {
                    broadcastCancelled(filename);
                    loaderFileName = "";
                }
            }
            // Errors from merge loads are ignored; only a plain load for the name in
            // loaderFileName is reported.
            if ("com.brameto.lagufiveminutesoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.brameto.lagufiveminutesoffline.extra.MERGE_AND_DELETE", false);
                if (!merge && filename != null && filename.equals(loaderFileName)) {
                    broadcastError();
                    loaderFileName = "";
                }
            }
            if ("com.brameto.lagufiveminutesoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.brameto.lagufiveminutesoffline.extra.MERGE_AND_DELETE", false);
                // A merge-mode file that does not exist is flagged so loadAndMerge stops asking
                // for it; markNotFound itself ignores a null or empty name.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Raises the foreground notification and counts one task.
     */
    private void startForegroundNotification(Notification notification) {
        // Each call that is not already queued adds one to activeTasks; downloadItem takes it back
        // at once when no download ends up started (cache disabled, empty URI, or file already
        // cached).
        ++activeTasks;
        // The same notification id is reused by the PROGRESS handler, which updates this
        // notification in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The registry is static, so it outlives any one service instance and is created lazily as a
     * ConcurrentHashMap; a null or empty file name is ignored, and passing a null map removes the
     * entry, so registerCacheMap("a", null) drops "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }

        return cache;
    }

    /**
     * Stores true under "notfound_" plus the file name in the private preferences file
     * "AudioCacheService"; apply writes asynchronously, and this method only ever writes true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A request for the name already being saved is skipped, while a different name takes over
     * saverFileName, so outcomes for the earlier name are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(saverFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The saver is given only the file name, so the map is registered under that
                    // name before the service starts.
                    registerCacheMap(filename, cacheMap);
                    intent.putExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME", filename);
                    saverFileName = filename;
                    // Taken before the service starts, so any change stamped during the save is
                    // newer than the value that SAVED copies into lastSaveTime.
                    saverStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * With no registered map for the file, a fresh map becomes active at once and a load is started
     * to fill it; a registered map is reused. Either gets the current entries merged in only when
     * setPendingName is true.
     */
    private void switchCache(String filename, boolean setPendingName) {
        AudioCacheMap fileCache = getCacheMap(filename);
        if (fileCache == null) {
            // The old map is kept only long enough to merge its entries into the fresh one when
            // setPendingName is true.
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheEntryListener);
            if (setPendingName && previous != null) {
                cache.merge(previous);
            }
            cache.statusListener = cacheListener;
            registerCacheMap(filename, cache);

            // The fresh map stays empty apart from merged entries until the loader reports LOADED
            // for this name.
            startLoader(filename);
        } else {
            // Listeners are attached again because onDestroy strips them from every registered map
            // while the static registry keeps the maps.
            fileCache.deleteListener = cacheEntryListener;
            fileCache.statusListener = cacheListener;
            if (setPendingName) {
                if (cache != null) {
                    if (fileCache != cache) {
                        fileCache.merge(cache);
                    }
                }
            }

            cache = fileCache;
        }

        // Set last, so downloads and cancels issued after the switch are tagged with the new file
        // name.
        currentFileName = filename;
    }

    /**
     * Returns false for a null or empty name, and for any file never passed to markNotFound.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                String key = "notfound_" + filename;
                notFound = settings.getBoolean(key, false);
            }
        }
        return notFound;
    }

    /**
     * Saves under currentFileName; startSaver ignores an empty name, so nothing is written before
     * setCurrentFile has named a file.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Tells clients a requested download was not needed, giving the path of the file already
     * present.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.brameto.lagufiveminutesoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Used before switching files so the outgoing map is written under its own name and stays
     * registered, ready to be reused by switchCache if that file becomes current again.
     */
    private void saveCurrent() {
        registerCacheMap(currentFileName, cache);

        saveFile(currentFileName);
    }

    /**
     * Always writes the active map, whatever the name: a SAVE_CACHE naming another file saves the
     * current entries under that name and registers the map there too.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    private boolean hasChangesSinceSave() {
        // lastChangeTime is set by status changes and loads, lastSaveTime only by a successful
        // save, to the time that save started; two events in the same millisecond count as no
        // change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on API 26 and later;
     * the ongoing flag and setOnlyAlertOnce keep progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * Adding a URI already in the set changes nothing, so repeated DOWNLOADING broadcasts track it
     * once.
     */
    private void addQueued(String key) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(key);
    }

    /**
     * Plain loads use startService rather than a foreground start; a request for the name already
     * loading is skipped, and a pending load for the same name is dropped so the saver receiver
     * does not start it again.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loaderFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME", filename);
                loaderFileName = filename;
                startService(intent);
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * These setters change the active map only; after onDestroy has set cache to null they do
     * nothing.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.brameto.lagufiveminutesoffline.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Sets only the cached flag; the entry's status and file path are left as they are.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setCached(key, flag);
        }
    }

    /**
     * Returns true when the URI is already tracked, a download was started, or the file is already
     * present; returns false when there is no active map, the URI is null or empty, or caching is
     * disabled.
     */
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result = false;
        // A URI already tracked gets no second download and counts no second task.
        if (isQueued(fromUri)) {
            result = true;
        } else {
            // The foreground notification is raised before any checks; a request that turns out to
            // need no download drops it again below.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());

            if (cache != null) {
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads when asked to overwrite, when the entry is not flagged as cached,
                    // or when the recorded file is gone: a cached entry whose file was removed
                    // from storage is fetched again.
                    if (overwrite || !cache.isCached(fromUri) || !new File(cache.getFilePath(fromUri)).exists()) {
                        // With caching disabled no status is set and nothing is tracked, so the
                        // task counted above is released below and false is returned.
                        if (CacheSettings.isEnabled()) {
                            cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                            // The cache directory is created before the downloader starts; the
                            // result of mkdirs is not checked.
                            new File(cache.getDirectory()).mkdirs();
                            String tempPath = cache.createFilePath(fromUri);
                            // The new path is stored first, so the TO_PATH sent to the downloader
                            // is exactly what getFilePath returns afterwards.
                            cache.setFilePath(fromUri, tempPath);

                            Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI", fromUri);
                            intent.putExtra("com.brameto.lagufiveminutesoffline.extra.TO_PATH", cache.getFilePath(fromUri));
                            intent.putExtra("com.brameto.lagufiveminutesoffline.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.brameto.lagufiveminutesoffline.extra.AUTOPLAY", autoPlay);
                            // Tags the download with the current file name so downloader
                            // broadcasts can be matched back to this cache, or forwarded to the
                            // updater if the file has changed since.
                            intent.putExtra("com.brameto.lagufiveminutesoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                            intent.putExtra("com.brameto.lagufiveminutesoffline.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoPlayIntent != null) {
                                intent.putExtra("com.brameto.lagufiveminutesoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            }
                            // The downloader is always sent OVERWRITE false; the overwrite
                            // argument here only decides whether a download is started at all.
                            intent.putExtra("com.brameto.lagufiveminutesoffline.extra.OVERWRITE", false);
                            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                            // A response of type text/html is listed as unacceptable, so a page
                            // served in place of audio is not stored as the file.
                            unacceptableMimeTypes.add("text/html");
                            intent.putStringArrayListExtra("com.brameto.lagufiveminutesoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                            startService(intent);

                            // Tracked only after the downloader has been started; this is what
                            // keeps the task counted by the check below.
                            addQueued(fromUri);
                            result = true;
                        }
                    } else {
                        // Reached only when the entry is cached and its file exists, so the status
                        // becomes READY and clients hear ALREADY_IN_CACHE instead of DOWNLOADED.
                        File cachedFile = new File(cache.getFilePath(fromUri));
                        if (cachedFile != null && cachedFile.exists()) {
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);

                            String toPath = cache.getFilePath(fromUri);
                            broadcastAlreadyInCache(fromUri, toPath);

                            result = true;
                        }
                    }
                }
            }
            // Releases the task counted at the start whenever no download is now tracked: a
            // request for a file already cached takes activeTasks from 1 to 0, saves if needed and
            // drops the notification, while a started download leaves the count in place.
            if (!isQueued(fromUri) && --activeTasks <= 0) {
                activeTasks = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
        return result;
    }

    /**
     * Empty when there is no active map.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before the receivers below are registered, and before anything sends a
        // broadcast.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or shared EMPTY map with a fresh one, then attaches the status
        // listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheEntryListener);
        }
        cache.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.lagufiveminutesoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brameto.lagufiveminutesoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brameto.lagufiveminutesoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brameto.lagufiveminutesoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brameto.lagufiveminutesoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.lagufiveminutesoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brameto.lagufiveminutesoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brameto.lagufiveminutesoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starts the instance with no save marked as running, so the first startSaver is
                // never skipped as a duplicate.
                saverFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.lagufiveminutesoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brameto.lagufiveminutesoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brameto.lagufiveminutesoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brameto.lagufiveminutesoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loaderFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.lagufiveminutesoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brameto.lagufiveminutesoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brameto.lagufiveminutesoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // return true so onRebind will work
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no outcome from the save started below reaches this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saverFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loaderFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cache and currentFileName are still set; this must come before cache is set
        // to null below.
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Every registered map drops its listeners, since the static registry outlives this
        // instance and would otherwise keep calling into it.
        if (cacheMaps != null) {
            for (AudioCacheMap fileCache : cacheMaps.values()) {
                fileCache.statusListener = null;
                fileCache.deleteListener = null;
            }
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are used without null checks; with START_NOT_STICKY the system
        // does not restart the service with a null intent after killing it.
        final String action = intent.getAction();
        // START and SET_ITEM do no more than start or keep the service running.
        if (action.equals("com.brameto.lagufiveminutesoffline.AudioCache.action.START")) {
            ;
        }
        else if (action.equals("com.brameto.lagufiveminutesoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; for example
            // ONLY_IF_CHANGED true with lastChangeTime not newer than lastSaveTime saves nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean ifChanged = intent.getBooleanExtra("com.brameto.lagufiveminutesoffline.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasChangesSinceSave()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.brameto.lagufiveminutesoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // The load's result is used by the loader receiver only if this name is still the
            // current file when LOADED arrives.
            startLoader(filename);
        }
        else if (action.equals("com.brameto.lagufiveminutesoffline.AudioCache.action.SET_ITEM")) {
            ;
        }
        else if (action.equals("com.brameto.lagufiveminutesoffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brameto.lagufiveminutesoffline.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.brameto.lagufiveminutesoffline.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.brameto.lagufiveminutesoffline.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; clients learn the outcome from the broadcasts.
            downloadItem(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.brameto.lagufiveminutesoffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own binder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Carries no message; the FILE extra is set but empty.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.brameto.lagufiveminutesoffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.brameto.lagufiveminutesoffline.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * filename must not be null. Flagged files and the current file are skipped, and
     * loaderFileName is not set, so merge loads neither block nor are blocked by plain loads.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename)) {
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME", filename);
                    intent.putExtra("com.brameto.lagufiveminutesoffline.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * filename must not be null. With no file named yet the switch keeps the entries gathered so
     * far; otherwise the old file is saved first and the new one starts from its own map; with no
     * active map it just switches.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(currentFileName)) {
                    if (currentFileName == null || currentFileName.length() <= 0) {
                        switchCache(filename, true);
                    } else {
                        saveCurrent();

                        switchCache(filename, false);
                    }
                }
            } else {
                switchCache(filename, false);
            }
        }
    }

    /**
     * False for a null key and while nothing is tracked.
     */
    final boolean isQueued(String key) {
        return queuedUrls != null && key != null && queuedUrls.contains(key);
    }

    final void broadcastErrorMessage(String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.brameto.lagufiveminutesoffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.ERROR_MESSAGE", errorMessage);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * FILE here carries whatever the caller passes, which the delete listeners give as the entry
     * key.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.brameto.lagufiveminutesoffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.FILE", filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.brameto.lagufiveminutesoffline.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.brameto.lagufiveminutesoffline.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // With no active map an empty item is returned, never null.
        return CacheItem.empty();
    }

    public final boolean isItemPresent(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean isItemCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getItemFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getItemTempPath(String key) {
        if (cache != null) {
            return cache.getTempPath(key);
        }
        return "";
    }

    /**
     * Plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState status = cache.getStatus(fromUri);
                // Only queued or running downloads are cancelled; the outcome comes back as a
                // downloader CANCELLED broadcast, which releases the task for tracked URIs.
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.brameto.lagufiveminutesoffline.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.brameto.lagufiveminutesoffline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.brameto.lagufiveminutesoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    // Tagged with the current file name, matching how downloads are tagged.
                    intent.putExtra("com.brameto.lagufiveminutesoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    public final boolean deleteItem(String key) {
        boolean result = false;
        if (cache != null) {
            if (key != null && key.length() > 0) {
                // Returns true for any cached entry while caching is enabled, even if the path is
                // empty or the delete later fails; failures arrive only as an ERROR broadcast.
                if (CacheSettings.isEnabled() && cache.isCached(key)) {
                    final String path = cache.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    // The callback runs after the delete task ends, so it updates
                                    // whatever map cache points to at that time, if any.
                                    if (deleted) {
                                        if (cache != null) {
                                            cache.setCached(key, false);
                                            cache.setStatus(key, CacheItem.CacheState.READY);
                                        }

                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // A file already missing from storage is handled at once and
                            // broadcasts nothing, while an existing file is deleted by a task
                            // whose callback updates the entry later.
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }

                    result = true;
                }
            }
        }
        return result;
    }
}
