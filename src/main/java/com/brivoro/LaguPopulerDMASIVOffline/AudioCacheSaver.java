package com.brivoro.LaguPopulerDMASIVOffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and replies
 * SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Goes to the foreground on creation, before any intent is handled.
		showForegroundNotification(this);
	}
	
	/**
	 * A service started as a foreground service must show a notification at once.
	 */
	static void showForegroundNotification(Service service)
	{
		// AudioCacheUpdater uses the same notification id, so both services show one notification.
		service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String filename = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME");
		// Null when no map is registered under this name; the reply is then ERROR and the file is
		// left untouched.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if(map != null)
		{
			// MODE_PRIVATE replaces the file, so a failed write can leave it partly written.
			try(OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE))
			{
				map.writeTo(out);
				result = "SAVED";
			}
			catch(IOException e)
			{
			}
		}
		Intent reply = new Intent("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
