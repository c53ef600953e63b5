/*
 * Holds the audio cache in memory as a map from source URI string to its CacheItem, plus the
 * directory that downloaded files go under. Setters create the item for an unknown URI, while
 * getters return a fresh empty item without storing it, so isKnown stays false until something is
 * set. Only status changes reach the single listener. The whole map flattens into a Parcel and
 * CREATOR rebuilds it, which is how it moves to and from a file.
 */
package com.jalrafen.megamix;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: URI to cache item, and the folder the files go to. Parcelable, as it travels
 * to the saver and back from the loader.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	public final static AudioCacheMap EMPTY = new AudioCacheMap();

	final HashMap<String, CacheItem> items = new HashMap<>();
	String cacheDirectory;
	CacheListener listener;

	public AudioCacheMap() {
		// The default sits under external storage; a map rebuilt from a parcel replaces it with
		// the saved directory.
		cacheDirectory = new File(Environment.getExternalStorageDirectory(), "com.jalrafen.megamix").getPath();
	}

	// A setter on an unknown URI creates its item
	private CacheItem item(final String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(final String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown URI gets a new empty item on each call, so changing that item stores nothing.
		return (item != null ? item : CacheItem.empty());
	}

	@Override
	public String getCacheDirectory() {
		return cacheDirectory;
	}

	@Override
	public void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setSize(final String fromUri, final int size) {
		item(fromUri).size = size;
	}

	@Override
	public void setItemState(final String fromUri, final int size, final CacheStatus status) {
		// Size is stored before setStatus notifies the listener, so the listener can read both new
		// values.
		setSize(fromUri, size);
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(final String fromUri, final CacheStatus status) {
		item(fromUri).status = status;
		// setSize, setPath and setPinned never notify; only a status change does.
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public void setPath(final String fromUri, final String toPath) {
		item(fromUri).path = toPath;
	}

	@Override
	public void setPinned(final String fromUri, final boolean pinned) {
		item(fromUri).pinned = pinned;
	}

	@Override
	public boolean isKnown(final String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(final String fromUri) {
		CacheStatus status = getStatus(fromUri);
		// An unknown URI reads as NONE and so is never cached.
		return (status == CacheStatus.DOWNLOADED || status == CacheStatus.READY);
	}

	@Override
	public CacheStatus getStatus(final String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public String getPath(final String fromUri) {
		return getItem(fromUri).path;
	}

	@Override
	public String getDisplayName(final String fromUri) {
		return Uri.parse(fromUri).getLastPathSegment();
	}

	@Override
	public String createPath(final String fromUri) {
		// The whole URI, with what a file name can't hold replaced, names the file
		return new File(cacheDirectory, fromUri.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// Order is the directory, the entry count, then for each entry its URI, path, size, status
		// name and pinned as 0 or 1. CREATOR reads the same order, so both must change together.
		out.writeString(cacheDirectory);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeInt(item.size);
			// Stored by enum name, so a renamed CacheStatus constant makes valueOf throw when
			// older data is read.
			out.writeString(item.status.name());
			out.writeInt(item.pinned ? 1 : 0);
		}
	}

	public final static Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			// The listener is not parcelled, so a rebuilt map starts with none.
			AudioCacheMap map = new AudioCacheMap();
			map.cacheDirectory = in.readString();
			for (int count = in.readInt(); count > 0; count--) {
				// item() stores each entry under its URI; if a URI repeats, the later fields win.
				CacheItem item = map.item(in.readString());
				item.path = in.readString();
				item.size = in.readInt();
				item.status = CacheStatus.valueOf(in.readString());
				item.pinned = (in.readInt() != 0);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
