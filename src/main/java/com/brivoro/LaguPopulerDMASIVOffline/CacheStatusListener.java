package com.brivoro.LaguPopulerDMASIVOffline;

/**
 * Takes status and progress updates for cache items by key.
 */
public interface CacheStatusListener
{
	/**
	 * Told of each change of an item's status.
	 */
	interface StatusCallback
	{
		/**
		 * AudioCacheMap calls this only when a status really changes, while holding the map's
		 * lock.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}
	
	void setStatus(String key, CacheItem.Status status);
	
	void setProgress(String key, int progress);
	
	void setProgress(String key, int progress, CacheItem.Status status);
}
