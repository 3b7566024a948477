package com.brivoro.LaguPopulerDMASIVOffline;

/**
 * Completion callback for deleting a cache file that has been merged into the current cache.
 */
final class MergeDeleteCallback implements FileDeleteTask.DeleteCallback
{
	final AudioCacheService service;
	final String path;
	
	MergeDeleteCallback(AudioCacheService service, String path)
	{
		this.service = service;
		this.path = path;
	}
	
	@Override
	public void onComplete(boolean success)
	{
		// The result of deleting the merged cache file is ignored.
	}
}
