package com.jalrafen.megamix;

/**
 * Where a file stands in the audio cache
 */
public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
