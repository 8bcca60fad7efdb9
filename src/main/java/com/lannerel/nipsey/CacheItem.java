package com.lannerel.nipsey;

/**
 * One uri of the audio cache: its download status and progress, and its file once downloaded.
 */
public class CacheItem {

	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public Status status = Status.READY;
	public int progress;
	public boolean downloaded;
	public String filePath = "";

	/** The item for a uri that is not in the cache. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
