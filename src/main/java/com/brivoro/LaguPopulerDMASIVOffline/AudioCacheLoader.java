package com.brivoro.LaguPopulerDMASIVOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files, registers the map it read under the file's
 * name and replies LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String filename = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FILENAME");
		String result = "LOADED";
		// A fresh map holding up to 1024 items. It is registered only if the whole file reads
		// without error.
		AudioCacheMap map = new AudioCacheMap(1024, null);
		// FileNotFoundException is a subclass of IOException, so it has to be caught first to get
		// its own reply.
		try(InputStream in = openFileInput(filename))
		{
			map.readFrom(in);
			AudioCacheService.registerCache(filename, map);
		}
		catch(FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch(IOException | IllegalArgumentException e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent("com.brivoro.LaguPopulerDMASIVOffline.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are copied, so receivers can match the reply by FILENAME.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
