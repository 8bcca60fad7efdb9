package com.lannerel.nipsey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the map registered with
 * AudioCacheService under that name, else the one read from the file. Broadcasts SAVED or ERROR
 * with every extra it was given. Started with startForegroundService, so it is in the foreground
 * while it works.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        if ("com.lannerel.nipsey.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
            String result = "SAVED";
            try {
                AudioCacheMap map = AudioCacheService.findCacheMap(filename);
                if (map == null)
                    map = AudioCacheMap.read(this, filename);
                map.setFilePath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
            Intent broadcast = new Intent("com.lannerel.nipsey.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
