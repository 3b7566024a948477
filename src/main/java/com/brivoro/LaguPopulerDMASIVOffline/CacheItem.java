package com.brivoro.LaguPopulerDMASIVOffline;

/**
 * One entry of an AudioCacheMap: where the file for a key is kept, how far its download has got,
 * and whether it is pinned, which keeps it from being evicted.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}
	
	/**
	 * An empty path means no file; evict and isFileCached check its length.
	 */
	public String path = "";
	public Status status = Status.READY;
	public boolean pinned;
	public int progress;
	
	/**
	 * A new object each time, so changes to it reach no map.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
