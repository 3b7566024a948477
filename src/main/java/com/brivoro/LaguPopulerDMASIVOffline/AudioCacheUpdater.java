package com.brivoro.LaguPopulerDMASIVOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records KEY at PATH as a pinned, downloaded item of the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file itself) and writes that file. Replies
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.showForegroundNotification(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action is ignored and gets no reply.
		if(intent == null || !"com.brivoro.LaguPopulerDMASIVOffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.KEY");
		String result = "SAVED";
		try
		{
			// A registered map is preferred, so a live map sees the new item. Otherwise the file
			// is read first, so its other lines are written back.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if(map == null)
			{
				// This map is not registered; only the file keeps the change.
				map = new AudioCacheMap(1024, null);
				try(InputStream in = openFileInput(filename))
				{
					map.readFrom(in);
				}
				catch(FileNotFoundException e)
				{
					// A cache file that does not exist yet starts empty.
				}
			}
			map.setPath(key, intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.PATH"));
			// Pinned right after creation, so later evictions keep the item.
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// The whole map is rewritten over the file.
			try(OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE))
			{
				map.writeTo(out);
			}
		}
		catch(IOException | IllegalArgumentException e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
