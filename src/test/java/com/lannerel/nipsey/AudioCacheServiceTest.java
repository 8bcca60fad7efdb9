/*
 * Robolectric tests of AudioCacheService and the worker services it starts: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. setUp marks external storage as
 * mounted, replaces the LocalBroadcastManager singleton and records every broadcast of the
 * service's actions in received. Robolectric only records startService calls, so each test makes
 * the service queue intents, then calls run to build the next queued worker with its intent and
 * drive it. Work that finishes on a real thread is instead polled with await. Assertions then
 * check cache items, files on disk and the order of broadcast actions.
 */
package com.lannerel.nipsey;

import static com.lannerel.nipsey.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private Application app;
    private String base;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the intents that next has already handed out, so each started service runs once.
     * Intent keeps Object's equals, so two equal-looking intents stay apart.
     */
    private final Set<Intent> taken = new HashSet<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        base = app.getString(R.string.playlist_base_path);
        // The cache writes to external storage only while StorageUtils.isWritable sees MOUNTED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a fresh one for each test, without the receivers of the services of earlier tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Records each broadcast in arrival order; tests compare actions() or the last element of
        // received.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter(ACTION_DOWNLOADING, ACTION_DOWNLOADED, ACTION_DELETED, ACTION_SAVED, ACTION_LOADED,
                ACTION_ALREADY_IN_CACHE, ACTION_STATUS_CHANGE, ACTION_ERROR));
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private AudioCacheService start() {
        // Only onCreate runs here; tests call onStartCommand themselves with the intents they
        // choose.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction());
        return actions;
    }

    /** The first intent not yet taken that started a service of class c, or null. */
    private Intent next(Class<?> c) {
        // getAllStartedServices keeps every startService intent in order; claiming the first
        // unclaimed one of class c lets repeated calls walk through the queue.
        for (Intent intent : shadowOf(app).getAllStartedServices())
            if (intent.getComponent().getClassName().equals(c.getName()) && taken.add(intent))
                return intent;
        return null;
    }

    /** Runs the next started c service on its worker thread and idles the loopers. */
    private <T extends Service> T run(Class<T> c) {
        // Builds a fresh worker for the intent and starts it. It then idles every other looper so
        // the worker's thread handles the intent, and the main looper last, so broadcasts posted
        // there are delivered.
        Intent intent = next(c);
        T service = Robolectric.buildService(c, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper())
                shadowOf(looper).idle();
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** Idles the main looper until done (AsyncTask work runs on a real thread), at most 10 s. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit; the final assert fails the test if done never
        // became true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent download(String uri) {
        return new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri);
    }

    @Test
    public void downloadFetchesIntoCacheSendsAutoplayThenAnswersAlreadyInCache() {
        AudioCacheService service = start();
        String uri = base + "tracks/noon.mp3";
        final List<Notification> progress = new ArrayList<>();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Snapshots the download notification on each progress broadcast, so the last snapshot
        // shows the final progress report.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(nm).getNotification(R.id.audio_download_notification));
            }
        }, filter("com.lannerel.nipsey.FileDownloader.broadcast.PROGRESS"));
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // With autoplay set, the service fires this PendingIntent once the download ends; the test
        // checks it in the app's broadcast list below.
        service.onStartCommand(download(uri).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay), 0, 1);
        run(FileDownloader.class);

        // The expected size is the length of the stub file, so both the progress maximum and the
        // current value must equal it at the end.
        long length = new File("stubs/media/tracks/noon.mp3").length();
        assertEquals(length, new File(service.getFilePath(uri)).length());
        assertTrue(service.hasFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(actions().contains(ACTION_DOWNLOADING));
        assertEquals(ACTION_DOWNLOADED, received.get(received.size() - 1).getAction());
        Notification last = progress.get(progress.size() - 1);
        assertEquals(length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a downloaded URI is answered on the main looper with
        // ALREADY_IN_CACHE and starts no new downloader, and the service leaves the foreground.
        service.onStartCommand(download(uri), 0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(ACTION_ALREADY_IN_CACHE, received.get(received.size() - 1).getAction());
        assertNull(next(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfHtmlIsAnErrorAndCancelStopsDownload() {
        AudioCacheService service = start();
        // The base path serves an HTML page; the downloader rejects it by content type, so the
        // item ends as ERROR and no file remains.
        String html = base, noon = base + "tracks/noon.mp3";
        assertTrue(service.downloadFile(html));
        run(FileDownloader.class);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(html).status);
        Intent error = received.get(received.size() - 1);
        assertEquals(ACTION_ERROR, error.getAction());
        assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(new File(service.getFilePath(html)).exists());

        // Both the download and the cancel reach FileDownloader as started intents, so next takes
        // them in the order they were queued.
        service.downloadFile(noon);
        service.cancelDownload(noon);
        Intent download = next(FileDownloader.class), cancel = next(FileDownloader.class);
        // the cancel reaches onStartCommand before the worker takes the download
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Sending the cancel through onStartCommand and then calling onHandleIntent directly acts
        // out a worker that takes the download late; it must see the cancel, mark the item
        // CANCELLED and leave no file.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(noon).status);
        assertFalse(service.hasFile(noon));
        assertFalse(new File(service.getFilePath(noon)).exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        // The controller is kept so the service can be destroyed partway through the test.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String uri = base + "tracks/morning.mp3";
        service.downloadFile(uri);
        run(FileDownloader.class);
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        // The delete finishes off the main looper, so the test polls with await until DELETED
        // arrives.
        service.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri), 0, 2);
        await(() -> actions().contains(ACTION_DELETED));
        assertFalse(file.exists());
        assertFalse(service.hasFile(uri));
        // After a delete the item stays in the map with status READY; it is not removed.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);

        // a delete that ends after the service is destroyed still reaches the map
        service.downloadFile(uri);
        run(FileDownloader.class);
        // The map is taken by reflection before destroy, so it can still be checked after the
        // service is gone.
        AudioCacheMap map = ReflectionHelpers.getField(service, "cacheMap");
        service.deleteCachedFile(uri);
        controller.destroy();
        await(() -> !map.isDownloaded(uri));
    }

    @Test
    public void savedCacheLoadsBackAndMergeAndDeleteTakesInOlderFile() throws Exception {
        String morning = base + "tracks/morning.mp3", night = base + "tracks/night.mp3";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = first.get();
        // Progress 40 is set so that the reloaded item can show it survived the save and load.
        service.updateItem(morning, 40, CacheItem.Status.DOWNLOADED);
        service.setItemFlag(morning, true);
        // Each ACTION_SAVE_CACHE starts an AudioCacheSaver, which writes the named file while in
        // the foreground under its own notification id.
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "cur.map"), 0, 1);
        AudioCacheSaver saver = run(AudioCacheSaver.class);
        assertEquals(R.id.audio_cache_save_notification, shadowOf(saver).getLastForegroundNotificationId());
        assertTrue(shadowOf(saver).isForegroundStopped());
        // night is added only after cur.map was written, so it is in old.map but not in cur.map.
        service.setItemState(night, CacheItem.Status.ERROR);
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "old.map"), 0, 2);
        run(AudioCacheSaver.class);
        assertEquals(2, actions().stream().filter(ACTION_SAVED::equals).count());
        first.destroy();
        // forget the saved maps, so they are read from their files
        AudioCacheService.registerCache("cur.map", null);
        AudioCacheService.registerCache("old.map", null);

        service = start();
        // selectFile starts an AudioCacheLoader for the file, and the loaded items reach the
        // service only after run.
        service.selectFile("cur.map");
        run(AudioCacheLoader.class);
        CacheItem item = service.getCacheItem(morning);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(40, item.progress);
        assertTrue(service.hasFile(morning));
        assertFalse(service.isInCache(night));

        // mergeAndDelete adds old.map's items, here night as ERROR, to the current cache, keeps
        // morning, and then removes old.map off the main looper, hence await.
        service.mergeAndDelete("old.map");
        run(AudioCacheLoader.class);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(night).status);
        assertTrue(service.hasFile(morning));
        await(() -> !app.getFileStreamPath("old.map").exists());
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThereByUpdater() throws Exception {
        AudioCacheService service = start();
        String uri = base + "tracks/night.mp3";
        // a.map gets an ERROR item and a download queued while it is selected; switching to b.map
        // saves a.map, and the download intent stays tied to a.map.
        service.selectFile("a.map");
        service.setItemState(base, CacheItem.Status.ERROR);
        service.downloadFile(uri);
        service.selectFile("b.map");  // saves a.map
        run(AudioCacheSaver.class);
        AudioCacheService.registerCache("a.map", null);  // so the updater reads the file
        // The download ends for a file that is no longer selected, so an AudioCacheUpdater is
        // started to write the result into a.map instead of the live cache.
        run(FileDownloader.class);
        AudioCacheUpdater updater = run(AudioCacheUpdater.class);

        AudioCacheMap saved = AudioCacheMap.read(app, "a.map");
        assertTrue(saved.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
        assertEquals(CacheItem.Status.ERROR, saved.getStatus(base));  // the rest of the file stays
        // The live cache, now b.map, never records the download.
        assertFalse(service.isInCache(uri));
        assertEquals(ACTION_DOWNLOADED, received.get(received.size() - 1).getAction());
        assertEquals(R.id.audio_cache_update_notification, shadowOf(updater).getLastForegroundNotificationId());
        assertTrue(shadowOf(updater).isForegroundStopped());
    }

    @Test
    public void itemStatusChangesAreBroadcastAndMapPastSizeDeletesLeastRecentlyUsedFile() throws Exception {
        AudioCacheService service = start();
        String uri = base + "tracks/noon.mp3";
        // Only two broadcasts result, from the QUEUED change and the first DOWNLOADING change; a
        // progress change or an unchanged status sends nothing.
        service.setItemState(uri, CacheItem.Status.QUEUED);
        service.updateItem(uri, 30, CacheItem.Status.DOWNLOADING);
        service.setItemProgress(uri, 60);
        service.setItemState(uri, CacheItem.Status.DOWNLOADING);
        ShadowLooper.idleMainLooper();
        assertEquals(2, received.size());
        assertEquals(ACTION_STATUS_CHANGE, received.get(1).getAction());
        assertEquals("DOWNLOADING", received.get(1).getStringExtra(EXTRA_STATUS));
        assertEquals(uri, received.get(1).getStringExtra(EXTRA_FILE));
        assertEquals(60, service.getCacheItem(uri).progress);
        assertTrue(service.isInCache(uri));
        assertFalse(service.isInCache(base));

        List<String> deleted = new ArrayList<>();
        // A map with room for two entries whose callback records each evicted key and whether its
        // file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app.getFilesDir(), "f" + i);
            assertTrue(files[i].createNewFile());
            map.setFilePath("u" + i, files[i].getPath());
            map.setDownloaded("u" + i, true);
            // Trace: after u0 and u1 are added, u1 is the least recently used, so adding u2 goes
            // past two entries, evicts u1, deletes its file and reports ok as true.
            map.getItem("u0");  // u0 stays in use, so u1 is pushed out
        }
        assertEquals(List.of("u1 true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
        assertFalse(map.contains("u1"));
    }

    @Test
    public void missingCacheFileIsAnErrorExceptForMergeAndDeleteWhichMarksIt() {
        AudioCacheService service = start();
        // Selecting a missing file makes the loader broadcast ERROR.
        service.selectFile("none.map");
        run(AudioCacheLoader.class);
        assertEquals(ACTION_ERROR, received.get(received.size() - 1).getAction());

        received.clear();
        // mergeAndDelete on a missing file sends nothing, and a second call starts no loader, so
        // the service remembers that file as gone.
        service.mergeAndDelete("gone.map");
        run(AudioCacheLoader.class);
        assertTrue(received.isEmpty());
        service.mergeAndDelete("gone.map");
        assertNull(next(AudioCacheLoader.class));
    }
}
