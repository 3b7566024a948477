/*
 * Each request runs on the service's worker thread. It broadcasts DOWNLOADING, opens the
 * connection, and throws IOException on a non-2xx code or a refused content type. It then copies
 * the body to the file in chunks while sending throttled progress. Success ends with a final
 * progress report and DOWNLOADED. Any IOException deletes the file and ends with ERROR. The
 * connection is disconnected either way, and every broadcast is built by reply, so each one
 * repeats the request's extras.
 */
package com.brivoro.LaguPopulerDMASIVOffline;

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
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, sending ACCEPT_HEADER and refusing a reply whose type
 * is in UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * then DOWNLOADED, or ERROR (ERROR_MESSAGE) with the partial file removed; every reply carries
 * the request's extras.
 */
public class FileDownloader extends IntentService
{
	/**
	 * This is the least gap between two PROGRESS broadcasts while copying, so a fast download of
	 * many chunks sends only about four a second.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		File file = new File(intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.TO_PATH"));
		send(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.ACCEPT_HEADER");
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if(code < 200 || code >= 300)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, without parameters and lowercased: a reply typed
			// "Audio/MPEG; charset=x" is matched as "audio/mpeg". Listed types must therefore be
			// written lowercase to match.
			if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
				throw new IOException("Unacceptable content type " + type);
			// This is -1 when the server sends no length, and that value then goes out as
			// TOTAL_BYTES in the interim progress reports.
			long total = connection.getContentLength();
			long done = 0;
			long lastReport = System.currentTimeMillis();
			file.getParentFile().mkdirs();
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[AudioCacheService.cacheBufferSize()];
				for(int count; (count = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, count);
					done += count;
					if(System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLIS)
					{
						lastReport = System.currentTimeMillis();
						sendProgress(intent, done, total);
					}
				}
			}
			// A last report is sent even when the throttle held back the final chunk. With an
			// unknown length, total becomes done, so 5000 bytes read are reported as 5000 of 5000.
			sendProgress(intent, done, total < 0 ? done : total);
			send(intent, "DOWNLOADED");
		}
		catch(IOException e)
		{
			file.delete();
			Intent error = reply(intent, "ERROR");
			// String.valueOf turns a null message into the text "null" rather than leaving the
			// extra null.
			error.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	}
	
	private void sendProgress(Intent request, long done, long total)
	{
		Intent progress = reply(request, "PROGRESS");
		progress.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.PROGRESS_BYTES", done);
		progress.putExtra("com.brivoro.LaguPopulerDMASIVOffline.extra.TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
	}
	
	private void send(Intent request, String name)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, name));
	}
	
	private static Intent reply(Intent request, String name)
	{
		Intent reply = new Intent("com.brivoro.LaguPopulerDMASIVOffline.FileDownloader.broadcast." + name);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(request);
		return reply;
	}
}
