/*
 * Runs as an Android service that keeps the current audio cache map and hands the slow work to the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Four inner
 * receivers listen for those services' local broadcasts, update the map, the pendingDownloads set
 * and foregroundCount, and then rebroadcast the service's own ACTION_* events to app listeners.
 * The shared state is currentFileName with its cacheMap, plus savingFileName and loadingFileName
 * for the one save and one load in flight. Maps are published by filename in a static registry, so
 * helper services and later file switches can find them. A foreground download notification stays
 * up while foregroundCount is above zero.
 */
package com.lannerel.nipsey;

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

/**
 * Implements AudioCacheApi by delegating item queries to cacheMap. None of the fields are
 * synchronized; receiver callbacks from LocalBroadcastManager run on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Turns FileDownloader broadcasts into cache status changes. A broadcast counts when its cache
     * filename equals currentFileName or the current map already contains the URI; other
     * broadcasts are ignored, except that finished downloads for another cache file are forwarded
     * to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // True when the download was started while this same cache file was selected, because
            // startDownload stamps currentFileName into EXTRA_AUDIO_CACHE_FILENAME. While no file
            // is selected both names are empty, so an empty name also counts as current.
            boolean current = (filename != null && filename.equals(currentFileName));
            // DOWNLOADING is tested in its own if, separate from the chain below; the actions
            // differ, so at most one branch runs.
            if ("com.lannerel.nipsey.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (current || cacheMap.contains(uri))) {
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // The set ignores duplicates, so a URI already added by startDownload stays a
                    // single entry.
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.lannerel.nipsey.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (current || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // Setting the downloaded flag makes hasFile true and lets startDownload's
                        // already-in-cache check skip this URI next time.
                        cacheMap.setDownloaded(uri, true);  // downloaded
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // The PendingIntent was supplied to startDownload and travelled through
                        // FileDownloader. A cancelled PendingIntent is ignored so the rest of the
                        // bookkeeping still runs.
                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                            }
                        }
                        // Decided before the URI leaves pendingDownloads, because
                        // isDownloadPending would return false afterwards. Only downloads that
                        // raised foregroundCount, either current ones or ones this service
                        // recorded as pending, should lower it.
                        boolean endNotification = current || isDownloadPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            // The set is dropped to null when it becomes empty; isDownloadPending
                            // and addPendingDownload both treat null as empty.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        if (endNotification) {
                            // Worked example: starting two downloads gives foregroundCount 2. The
                            // first end event leaves 1 and the notification stays; the second
                            // reaches 0, which saves a changed map and removes the notification.
                            // The clamp keeps extra end events from driving the count negative.
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started under another cache file cannot be recorded in cacheMap
                    // directly, so its result goes to AudioCacheUpdater as SET_DOWNLOADED. When
                    // the current map also contains the URI, both this block and the one above
                    // run.
                    if (!current) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent setDownloadedIntent = new Intent("com.lannerel.nipsey.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Every original extra, including the autoplay flag and PendingIntent,
                            // is copied first; the puts that follow override any extras with the
                            // same name.
                            if (intent != null)
                                setDownloadedIntent.putExtras(intent.getExtras());
                            setDownloadedIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            setDownloadedIntent.putExtra(EXTRA_KEY, uri);
                            setDownloadedIntent.putExtra(EXTRA_PATH, path);
                            // ContextCompat uses startForegroundService on Android O and later,
                            // where the started service is required to call startForeground soon
                            // after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            } else if ("com.lannerel.nipsey.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (current || cacheMap.contains(uri))) {
                    // A missing byte count defaults to 0.
                    long progress = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // filepart becomes the last path segment: for "/sdcard/cache/track.mp3" it is
                    // "track.mp3". A backslash is tried only when the path has no forward slash,
                    // and a path with neither is shown whole.
                    String filepart = "";
                    if (path != null) {
                        filepart = path;
                        int lastslash = path.lastIndexOf('/');
                        if (lastslash < 0)
                            lastslash = path.lastIndexOf('\\');
                        if (lastslash >= 0)
                            filepart = path.substring(lastslash + 1);
                    }
                    // The shared builder is changed in place, so this text and progress stay on it
                    // for later builds. The long byte counts are narrowed to int because
                    // setProgress takes ints.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filepart)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification itself
                    // is updated and no second notification is posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.lannerel.nipsey.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (current || cacheMap.contains(uri))) {
                    // The status is set for any relevant URI, but foregroundCount is lowered only
                    // for downloads this service counted, as in the DOWNLOADED branch.
                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (current || isDownloadPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lannerel.nipsey.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (current || cacheMap.contains(uri))) {
                    // The map gets the error status first. The app then receives ACTION_ERROR,
                    // either with the downloader's message or, when none was sent, in the generic
                    // form from broadcastError.
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    String errmsg = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    // The message text travels under EXTRA_ERROR_MESSAGE, as in broadcastErrorMessage.
                    if (errmsg != null && errmsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errmsg);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    if (current || isDownloadPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes the bookkeeping for downloads that were forwarded to AudioCacheUpdater. Its
     * broadcasts carry the URI under EXTRA_KEY, not EXTRA_FROM_URI. Only URIs still in
     * pendingDownloads lower foregroundCount; a SAVED for any other URI is still rebroadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannerel.nipsey.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay is sent here for results that arrive through the updater rather
                    // than through FileDownloader's DOWNLOADED.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore
                            }
                        }
                    }
                    // isDownloadPending is true only when pendingDownloads is non-null, so the
                    // remove below always has a set to work on.
                    if (isDownloadPending(uri)) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(uri, path);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);  // update any other listeners
                    }
                }
            } else if ("com.lannerel.nipsey.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no app broadcast; it only releases the pending entry
                // and the foreground count.
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    if (isDownloadPending(uri)) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lannerel.nipsey.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: no broadcast, just release of
                // the pending entry and the count.
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    if (isDownloadPending(uri)) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks the one save in flight, named by savingFileName. Results for any other filename are
     * ignored, so a stale broadcast cannot end a newer save. Every outcome ends the save and then
     * starts loading queuedFileName if one is queued.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannerel.nipsey.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Recording the completion time makes isDirty false until cacheStatusListener
                    // or a load stamps a later lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing the name lets startSaver accept a new save for this file, since
                    // startSaver skips any name equal to savingFileName.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);  // start loading queued cache after saving
                        queuedFileName = "";
                    }
                }
            } else if ("com.lannerel.nipsey.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed save leaves lastSaveTime unchanged, so isDirty stays true
                // and the next saveIfChanged tries again.
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.lannerel.nipsey.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by EXTRA_MERGE_AND_DELETE: a normal
     * load of the selected file, or a load requested by mergeAndDelete that folds an older file
     * into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannerel.nipsey.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                        // load cache map but don't make it the current file;
                        // merge the current map into it, use it and delete the file
                        boolean ok = false;
                        // Loading the current file in this mode would merge the map into itself
                        // and delete the live file, so that case is skipped. Nothing is broadcast
                        // while ok stays false.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            // The loaded map is looked up in the static registry under the file's
                            // name; if nothing is registered there, no merge happens.
                            AudioCacheMap loadedMap = findCacheMap(filename);
                            if (loadedMap != null) {
                                // The listeners are moved onto the loaded map before it replaces
                                // cacheMap, so status changes and deletions keep reaching this
                                // service.
                                loadedMap.deleteListener = deleteListener;
                                loadedMap.statusListener = cacheStatusListener;
                                // The current map is merged into the loaded one, not the other way
                                // round, and the loaded one then becomes cacheMap.
                                if (loadedMap != cacheMap && cacheMap != null) {
                                    loadedMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedMap;
                                // keep the map registered for the current file in sync
                                registerCache(currentFileName, cacheMap);
                                // delete file asynchronously in background
                                final File file = getFileStreamPath(filename);
                                // The absolute path is taken here because the delete task is given
                                // a String path.
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean ok) {
                                            // nothing to do on delete
                                        }
                                    })).execute(filePath);
                                }
                                // The file is marked not found so mergeAndDelete will not request
                                // it again. Its registry entry is removed because its contents now
                                // live under currentFileName.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                ok = true;
                            }
                        }
                        if (ok) {
                            // The merge changed the current map, so lastChangeTime marks it dirty
                            // for the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // With merging on, switchCurrentFile adopts the map registered for this
                        // file and, if that map differs from the interim map in use, merges the
                        // interim map's entries into it.
                        switchCurrentFile(filename, true);
                        if (filename.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFileName is cleared last, so loadCache accepts another request
                        // for this file afterwards.
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.lannerel.nipsey.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.lannerel.nipsey.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // In merge mode a missing file is expected; recording it stops later
                // mergeAndDelete calls for that name, and nothing is broadcast.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    // do nothing except mark filename as not found
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.lannerel.nipsey.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Errors in merge mode are silent; only a failed normal load of the file being
                // loaded reports ACTION_ERROR.
                if (!intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Empty means no cache file is selected; selectFile and the receivers' current-file test both
     * depend on this starting value.
     */
    private String currentFileName = "";
    /**
     * savingFileName and loadingFileName start as null and become empty when the matching receiver
     * registers in onCreate. They hold a name only while that save or load is in flight.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Names a cache file to load once the current save finishes; loadCache clears it when it
     * starts that file.
     */
    private String queuedFileName = "";
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds, compared by isDirty.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * The map for currentFileName. It is null only after onDestroy, which is why the accessors
     * check it.
     */
    private AudioCacheMap cacheMap;

    /**
     * URIs this service tracks as downloads in flight; null stands for empty.
     */
    private Set<String> pendingDownloads;
    /**
     * The number of end events still expected for downloads that raised the foreground
     * notification. It never goes below 0.
     */
    private int foregroundCount;

    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;

    /**
     * Extra keys shared with the helper services and with app listeners of the broadcasts below.
     */
    public static final String EXTRA_KEY = "com.lannerel.nipsey.extra.KEY";
    public static final String EXTRA_FROM_URI = "com.lannerel.nipsey.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.lannerel.nipsey.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.lannerel.nipsey.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.lannerel.nipsey.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.lannerel.nipsey.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.lannerel.nipsey.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lannerel.nipsey.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_OVERWRITE = "com.lannerel.nipsey.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lannerel.nipsey.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PATH = "com.lannerel.nipsey.extra.PATH";
    public static final String EXTRA_TIMESTAMP = "com.lannerel.nipsey.extra.TIMESTAMP";
    public static final String EXTRA_FILE = "com.lannerel.nipsey.extra.FILE";
    public static final String EXTRA_STATUS = "com.lannerel.nipsey.extra.STATUS";

    /**
     * Given to every map this service uses, so a map's own deletions are reported as
     * ACTION_DELETED, or as ACTION_ERROR carrying the formatted unable_to_delete_file message with
     * the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String filename, String path, boolean ok) {
            if (ok) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private AudioCacheApi.CacheStatusListener cacheStatusListener = new AudioCacheApi.CacheStatusListener() {
        // this is attached to cacheMap to broadcast any changes and to track any
        //  changes for auto-saving in the background
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            // Stamping lastChangeTime here is what makes isDirty true after any item change; for
            // example, a change at 5000 ms after a save at 4000 ms.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (statusListener != null)
                statusListener.onStatusChanged(filename, status);
        }
    };
    /**
     * Optional second listener, called after the broadcast is sent.
     */
    private AudioCacheApi.CacheStatusListener statusListener;

    public final static String ACTION_SAVE_CACHE = "com.lannerel.nipsey.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.lannerel.nipsey.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOADING = "com.lannerel.nipsey.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.lannerel.nipsey.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED = "com.lannerel.nipsey.AudioCache.broadcast.DELETED";
    public static final String ACTION_SAVED = "com.lannerel.nipsey.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = "com.lannerel.nipsey.AudioCache.broadcast.LOADED";
    public static final String ACTION_CANCELLED = "com.lannerel.nipsey.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.lannerel.nipsey.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_STATUS_CHANGE = "com.lannerel.nipsey.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_SET_ITEM = "com.lannerel.nipsey.AudioCache.action.SET_ITEM";
    public static final String EXTRA_FILENAME = "com.lannerel.nipsey.extra.FILENAME";
    public static final String ACTION_DOWNLOAD = "com.lannerel.nipsey.AudioCache.action.DOWNLOAD";
    public static final String EXTRA_AUTOPLAY = "com.lannerel.nipsey.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.lannerel.nipsey.extra.AUTOPLAY_INTENT";
    public static final String ACTION_DELETE = "com.lannerel.nipsey.AudioCache.action.DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.lannerel.nipsey.extra.ONLY_IF_CHANGED";
    public static final String ACTION_ERROR = "com.lannerel.nipsey.AudioCache.broadcast.ERROR";
    public static final String ACTION_START = "com.lannerel.nipsey.AudioCache.action.START";
    public static final String EXTRA_MERGE_AND_DELETE = "com.lannerel.nipsey.extra.MERGE_AND_DELETE";
    /**
     * Prefix for SharedPreferences flags; a file named "old.map" is recorded under
     * "notfound_old.map".
     */
    private static final String PREF_PREFIX_NOTFOUND = "notfound_";

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each app broadcast carries CATEGORY_DEFAULT, so a listener's IntentFilter must include that
     * category to match. The filename parameter holds the download URI.
     */
    private void broadcastDownloading(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for direct FileDownloader results and for results relayed by AudioCacheUpdater.
     */
    private void broadcastDownloaded(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error: EXTRA_FILE is empty and no message is attached.
     */
    private void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An error with text; listeners find the item under EXTRA_FILE and the text under
     * EXTRA_ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String filename, String errmsg) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errmsg);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them
     * can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that startDownload skipped the download because the file already exists on
     * disk.
     */
    private void broadcastAlreadyInCache(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so listeners can turn it back with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new LocalBinder wrapping this instance, which gives bound clients direct
     * calls to the AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the one getNotificationBuilder uses.
        // Notification channels exist only from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that is already set is kept; only null or the shared EMPTY map is replaced.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        // Status changes must reach cacheStatusListener for the broadcasts and for dirty tracking.
        cacheMap.statusListener = cacheStatusListener;
        // listen for broadcasts from FileDownloader
        if (downloaderReceiver == null) {
            // The filter lists each FileDownloader action plus CATEGORY_DEFAULT, which incoming
            // broadcasts must carry in order to match.
            IntentFilter filter = new IntentFilter("com.lannerel.nipsey.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lannerel.nipsey.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lannerel.nipsey.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lannerel.nipsey.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lannerel.nipsey.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // listen for broadcasts from AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannerel.nipsey.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lannerel.nipsey.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lannerel.nipsey.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight name is set to empty only here, once its receiver can see the
                // results.
                savingFileName = "";
            }
        }
        // listen for broadcasts from AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannerel.nipsey.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lannerel.nipsey.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lannerel.nipsey.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lannerel.nipsey.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // listen for broadcasts from AudioCacheUpdater
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannerel.nipsey.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lannerel.nipsey.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lannerel.nipsey.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Static, so it is shared by all instances and callers. It is a ConcurrentHashMap created on
     * first registration, so lookups before any registration return null.
     */
    private static Map<String, AudioCacheMap> caches;

    public static void registerCache(String filename, AudioCacheMap map) {
        // register a cache map along with the filename assigned to it
        // (a null map unregisters the filename)
        if (filename != null && filename.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            if (caches != null) {
                // ConcurrentHashMap rejects null values, so a null map removes the entry instead.
                if (map != null)
                    caches.put(filename, map);
                else
                    caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name that was never
     * registered.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && caches != null)
            return caches.get(filename);
        return null;
    }


    private void saveIfChanged() {
        // check if file has been changed since it was last saved and if so, save it
        if (isDirty()) {
            // Saves under currentFileName; if no file was ever selected the name is empty and
            // startSaver does nothing.
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Written with apply, so the flag is committed asynchronously; isNotFound reads the same
     * preferences file.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for a name that was never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                result = prefs.getBoolean(AudioCacheService.PREF_PREFIX_NOTFOUND + filename, false);
        }
        return result;
    }

    /**
     * Starts AudioCacheLoader for filename unless that file is already loading. loadingFileName is
     * recorded before startService so a second request is deduplicated; only the loader receiver
     * clears it again.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * The item methods below all act on the current map, and do nothing or return an empty default
     * once onDestroy has cleared it.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void updateItem(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.update(key, progress, status);
    }

    public final void setItemState(String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, flag);
    }

    /**
     * CacheItem.empty() is returned in place of an item when no map exists.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean isInCache(String uri) {
        if (cacheMap != null)
            return cacheMap.contains(uri);
        return false;
    }

    public final boolean hasFile(String key) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(key);
        return false;
    }

    /**
     * These path getters return an empty string, not null, when no map exists.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        return "";
    }

    public final String getTempFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getTempFilePath(key);
        return "";
    }

    public final String getCachePath() {
        if (cacheMap != null)
            return cacheMap.getCachePath();
        return "";
    }

    /**
     * Created once and reused, so text and progress set by earlier callers stay on it until
     * overwritten; startDownload resets the text to empty.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are unregistered, so a save started here is neither tracked by
        // savingFileName nor seen when it completes.
        saveIfChanged();
        // The map may stay in the static registry, so detaching its listeners stops it calling
        // back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null; START_NOT_STICKY below means the system does
        // not recreate the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            /*do nothing*/
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty EXTRA_FILENAME falls back to the selected file.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // With EXTRA_ONLY_IF_CHANGED, the save is skipped unless isDirty; without it, the save
            // runs even when nothing changed.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) && !isDirty()) {
                // skip saving
            } else {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            // The autoplay PendingIntent is passed on to FileDownloader and is sent when the
            // download result comes back.
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCachedFile(uri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Each call adds one to foregroundCount, which the end events in the receivers take away
     * again. Repeated calls reuse the same notification id.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true so rebind/unbind events are sent next time some client uses this service
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // called when the user swipes the app off the recent tasks screen
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Makes filename the current file. When no map is registered for it, an empty map is
     * registered and the LOADED handler later merges into the loaded map. Otherwise the registered
     * map is adopted, with the old map merged in only when mergeAndDelete is set.
     */
    private void switchCurrentFile(String filename, boolean mergeAndDelete) {
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        if (map == null) {
            // start loading in background
            cacheMap = new AudioCacheMap(
                    AudioCacheService.getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            AudioCacheService.registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            if (mergeAndDelete && cacheMap != null && map != cacheMap) {
                // merge the previous cache into the new one
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, after cacheMap is in place, so on return currentFileName and cacheMap name the
        // same file.
        currentFileName = filename;
    }

    // AudioCache API implementation
    public final void selectFile(String filename) {
        // switch to the cache for this file; the previous cache is merged in
        //  only when no file was selected before
        if (filename.length() > 0) {
            // filename must be non-null. Cases: the same file returns at once; when a file was
            // already selected it is committed and then switched without merging; with no earlier
            // file the map in use is merged into the new one; with no map at all it simply
            // switches.
            if (cacheMap != null) {
                if (filename.equals(currentFileName))
                    return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    commitCurrent();  // save current cache before switching
                } else {
                    switchCurrentFile(filename, true);  // merge in previous cache
                    return;
                }
            }
            switchCurrentFile(filename, false);  // don't merge
        }
    }

    /**
     * Asks AudioCacheLoader to load an older cache file in merge mode; the loader receiver then
     * merges the current map into it and deletes the file. Files already marked not found, and the
     * current file, are skipped.
     */
    public final void mergeAndDelete(String filename) {
        // merge older files and delete file if it exists
        // except don't switch to this file
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * A null-safe membership test: false for a null uri or when no downloads are tracked.
     */
    private boolean isDownloadPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * The set is created on first use.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(uri);
    }

    /**
     * Returns true when the URI is already in flight, already on disk, or handed to
     * FileDownloader. Returns false when there is no map, the URI is empty, or storage is not
     * writable. A URI whose downloaded flag is set but whose file is missing is downloaded again.
     */
    public boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloadPending(uri))
            return true;  // skip downloading files already in pipeline
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // With overwrite off, an existing downloaded file ends the call with status READY and
            // ACTION_ALREADY_IN_CACHE.
            if (!overwrite && cacheMap.isDownloaded(uri)) {
                String path = cacheMap.getFilePath(uri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (StorageUtils.isWritable()) {
                // Only a download handed to FileDownloader adds a foreground count; its end event
                // takes it away.
                NotificationCompat.Builder builder = getNotificationBuilder()
                        .setContentText("");
                Notification notification = builder.build();
                startForegroundNotification(notification);
                // mark file as queued for download
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                // Creates the cache directory if it is missing; mkdirs returns false when the
                // directory already exists, and that result is ignored.
                new File(cacheMap.getCachePath()).mkdirs();
                // The new path is stored on the item before it is read back for EXTRA_TO_PATH, so
                // the map and FileDownloader agree on the target file.
                String tempPath = cacheMap.createFilePath(uri);
                cacheMap.setFilePath(uri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                intent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                // The selected cache file's name lets the receiver decide later whether the result
                // is current or must be forwarded to AudioCacheUpdater.
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);  // we've already checked overwrite
                // text/html is listed as unacceptable, which keeps an HTML page from being saved
                // as audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(intent);
                // Recorded only after FileDownloader has been started; a second call for the same
                // URI now returns true early.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    public boolean downloadFile(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Sends FileDownloader a CANCEL action only for QUEUED or DOWNLOADING items. The status and
     * foreground count change later, when a CANCELLED broadcast arrives.
     */
    public void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.lannerel.nipsey.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    public boolean deleteCachedFile(String uri) {
        // no need to trigger event here since the delete callback takes care of it
        if (cacheMap != null && uri != null && uri.length() > 0 && StorageUtils.isWritable() && cacheMap.isDownloaded(uri)) {
            // The method returns true once the checks above pass, even when the path is empty or
            // the file was already gone.
            final String filePath = cacheMap.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                final File file = new File(filePath);
                if (file.exists()) {
                    final AudioCacheMap map = cacheMap;
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean ok) {
                            if (ok) {
                                // The callback runs later, maybe after onDestroy cleared cacheMap,
                                // so it updates the map that held the file.
                                map.setDownloaded(uri, false);
                                map.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, filePath);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    })).execute(filePath);
                } else {
                    // With the file already gone, the flag and status are reset at once and no
                    // ACTION_DELETED is sent.
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }


    private void saveCache(String filename) {
        // start saver in background; it broadcasts when done
        startSaver(filename, cacheMap);
    }

    /**
     * Example: lastChangeTime 1200 and lastSaveTime 1000 mean dirty; equal times mean clean. Both
     * start at 0, so a fresh service is clean.
     */
    private boolean isDirty() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Starts AudioCacheSaver unless a save of the same filename is already in flight. The intent
     * carries only the filename, so the map is published under that name just before. Starting a
     * save for a different name replaces savingFileName, and the saver receiver then ignores the
     * earlier save's result.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // sanity check
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.registerCache(filename, map);
                    intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    savingFileName = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    private void commitCurrent() {
        // synchronously sync current cacheMap back into "caches" where it belongs
        AudioCacheService.registerCache(currentFileName, cacheMap);
        // next, asynchronously start saver for current cacheMap
        saveCache(currentFileName);
        // don't null out cacheMap or currentFileName
    }

}
