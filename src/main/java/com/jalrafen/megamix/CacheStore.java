/*
 * Declares the cache operations keyed by source URI string that AudioCacheMap implements: per-item
 * getters and setters, the cache directory, a status listener, and file naming through createPath
 * and getDisplayName.
 */
package com.jalrafen.megamix;

/**
 * The audio cache: one item for each known URI
 */
public interface CacheStore {

	CacheItem getItem(final String fromUri);

	String getCacheDirectory();

	void setListener(final CacheListener listener);

	void setSize(final String fromUri, final int size);

	void setItemState(final String fromUri, final int size, final CacheStatus status);

	void setStatus(final String fromUri, final CacheStatus status);

	void setPath(final String fromUri, final String toPath);

	void setPinned(final String fromUri, final boolean pinned);

	boolean isKnown(final String fromUri);

	boolean isCached(final String fromUri);

	CacheStatus getStatus(final String fromUri);

	String getPath(final String fromUri);

	String getDisplayName(final String fromUri);

	String createPath(final String fromUri);
}
