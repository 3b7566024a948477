package com.brivoro.LaguPopulerDMASIVOffline;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by key (the URI a file came from), least recently used first. Past its capacity the
 * least recently used item that is not pinned is dropped and its file deleted. Files are kept in
 * the app's cache folder, which Android gives as java.io.tmpdir, so no Context is needed.
 */
public class AudioCacheMap
{
	/**
	 * With capacity 0, any item that is not pinned is dropped as soon as it is added.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);
	
	public interface FileDeleteListener
	{
		void onDelete(String key, String path, boolean success);
	}
	
	CacheStatusListener.StatusCallback statusCallback;
	FileDeleteListener deleteListener;
	
	private final int capacity;
	/**
	 * Access order: every get or put moves the entry to the end, so iteration starts at the least
	 * recently used. getItem and isFileCached count as use; hasItem does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	
	public AudioCacheMap(int capacity, FileDeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}
	
	/**
	 * The new item goes in last, so it is evicted last. With capacity 0 it is still dropped at
	 * once, and changes made through the returned object are not kept.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = this.items.get(key);
		if(item == null)
		{
			item = new CacheItem();
			this.items.put(key, item);
			evict();
		}
		return item;
	}
	
	private void evict()
	{
		Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
		// Stops once the map is within capacity or only pinned items are left, so pinned items can
		// keep the map over capacity.
		while(this.items.size() > this.capacity && iterator.hasNext())
		{
			Map.Entry<String, CacheItem> entry = iterator.next();
			if(entry.getValue().pinned)
				continue;
			// The entry is removed before its file is deleted, so it is gone even when deleting
			// the file fails.
			iterator.remove();
			String path = entry.getValue().path;
			File file = new File(path);
			// An empty path or a missing file removes the entry without a delete or a listener
			// call.
			if(path.length() == 0 || !file.exists())
				continue;
			boolean deleted = file.delete();
			if(this.deleteListener != null)
				this.deleteListener.onDelete(entry.getKey(), path, deleted);
		}
	}
	
	/**
	 * The callback fires only on a real change; setting the same status again is silent.
	 */
	public synchronized void setStatus(String key, CacheItem.Status status)
	{
		CacheItem item = item(key);
		if(item.status == status)
			return;
		item.status = status;
		if(this.statusCallback != null)
			this.statusCallback.onStatusChanged(key, status);
	}
	
	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}
	
	public synchronized void setProgress(String key, int progress, CacheItem.Status status)
	{
		// Progress is stored first, so a status callback that reads the item sees the new
		// progress.
		setProgress(key, progress);
		setStatus(key, status);
	}
	
	public synchronized void setPinned(String key, boolean pinned)
	{
		item(key).pinned = pinned;
	}
	
	public synchronized void setPath(String key, String path)
	{
		item(key).path = path;
	}
	
	public synchronized boolean hasItem(String key)
	{
		return this.items.containsKey(key);
	}
	
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = this.items.get(key);
		return item != null ? item : CacheItem.empty();
	}
	
	/**
	 * A file counts as cached while its item is pinned to a path; whether the file is still there
	 * is for the caller to check.
	 */
	public synchronized boolean isFileCached(String key)
	{
		CacheItem item = this.items.get(key);
		return item != null && item.pinned && item.path.length() > 0;
	}
	
	public synchronized String getPath(String key)
	{
		// An unknown key gives "" from a throwaway empty item and adds nothing to the map.
		return getItem(key).path;
	}
	
	public String getFileName(String key)
	{
		return new File(getPath(key)).getName();
	}
	
	public String getDirectory()
	{
		return this.directory;
	}
	
	/**
	 * A path in the cache folder named after the key's hash and the key's last segment.
	 */
	public String createTempPath(String key)
	{
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(this.directory, Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}
	
	/**
	 * Moves the items of other into this map, where they replace items under the same key, and
	 * leaves other empty.
	 */
	public void transferTo(AudioCacheMap other)
	{
		Map<String, CacheItem> moved;
		// The copy is taken under other's lock, and that lock is released before this one is
		// taken, so the two locks are never held together.
		synchronized(other)
		{
			moved = new LinkedHashMap<>(other.items);
			other.items.clear();
		}
		synchronized(this)
		{
			// putAll keeps other's order and moves replaced keys to the end, so moved items count
			// as most recently used.
			this.items.putAll(moved);
			// Eviction can drop moved items too and delete their files.
			evict();
		}
	}
	
	/**
	 * One line an item: key, path, status and pinned, separated by tabs.
	 */
	synchronized void writeTo(OutputStream out) throws IOException
	{
		// The writer is only flushed, never closed, so the caller's stream stays open.
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		for(Map.Entry<String, CacheItem> entry : this.items.entrySet())
		{
			CacheItem item = entry.getValue();
			// Keys and paths must not hold tabs or newlines, because readFrom splits on them.
			writer.write(entry.getKey() + "\t" + item.path + "\t" + item.status.name() + "\t" + item.pinned + "\n");
		}
		writer.flush();
	}
	
	synchronized void readFrom(InputStream in) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for(String line; (line = reader.readLine()) != null; )
		{
			// A limit of -1 keeps trailing empty fields, so "k\t\tREADY\tfalse" gives the four
			// fields "k", "", "READY", "false".
			String[] fields = line.split("\t", -1);
			if(fields.length != 4)
				throw new IOException("Malformed cache line: " + line);
			// A repeated key takes its last line. Past 1024 lines, earlier unpinned items are
			// evicted and their files deleted.
			CacheItem item = item(fields[0]);
			item.path = fields[1];
			// valueOf throws IllegalArgumentException for an unknown name; lines read before it
			// stay in the map.
			item.status = CacheItem.Status.valueOf(fields[2]);
			// Anything but "true" (in any case) reads as false, without error.
			item.pinned = Boolean.parseBoolean(fields[3]);
		}
	}
}
