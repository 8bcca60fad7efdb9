package com.lannerel.nipsey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri per intent over HTTP into a file, one at a time on the IntentService worker
 * thread. Each step goes out as a local broadcast carrying back every extra it was given. The file
 * is written next to its path with ".tmp" added and renamed when complete.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.lannerel.nipsey.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.lannerel.nipsey.FileDownloader.action.CANCEL";

    /**
     * The time of the last cancel of each uri. A download whose intent is no newer than that is
     * cancelled, whether it is still queued or running.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while the worker
        // is still busy; onHandleIntent does nothing for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File temp = new File(file.getPath() + ".tmp");
        if (isCancelled(uri, timestamp)) {
            send(result("CANCELLED", intent));
            return;
        }
        send(result("DOWNLOADING", intent));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
                // e.g. "text/html; charset=utf-8" is checked as "text/html"
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                    throw new IOException("Unacceptable MIME type: " + type);
                long total = connection.getContentLength();
                long progress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!isCancelled(uri, timestamp) && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        progress += n;
                        send(result("PROGRESS", intent)
                                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progress)
                                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (isCancelled(uri, timestamp)) {
                temp.delete();
                send(result("CANCELLED", intent));
            } else if (temp.renameTo(file)) {
                send(result("DOWNLOADED", intent));
            } else {
                throw new IOException("Unable to rename " + temp + " to " + file);
            }
        } catch (IOException e) {
            temp.delete();
            send(result("ERROR", intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private static Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
