package com.jalrafen.megamix;

/**
 * Broadcasts the status changes of a cache that has been loaded from a file
 */
public class LoadedCacheListener extends ServiceCacheListener {

	public LoadedCacheListener(final AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
