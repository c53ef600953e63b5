package com.jalrafen.megamix;

/**
 * The cache entry of one URI
 */
public class CacheItem {

	public String path = "";
	public int size;
	public CacheStatus status = CacheStatus.NONE;
	public boolean pinned;

	// What an unknown URI gives
	public static CacheItem empty() {
		return new CacheItem();
	}
}
