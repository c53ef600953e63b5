package com.jalrafen.megamix;

/**
 * Told when the status of a cached file changes
 */
public interface CacheListener {

	void onStatusChanged(final String fromUri, final CacheStatus status);
}
