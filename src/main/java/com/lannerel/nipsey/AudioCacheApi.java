package com.lannerel.nipsey;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {

	/** Told of each status change of a cached uri. */
	interface CacheStatusListener {
		void onStatusChanged(String filename, CacheItem.Status status);
	}
}
