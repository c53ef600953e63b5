package com.jalrafen.megamix;

import android.os.Binder;

/**
 * What a client bound to the audio cache service gets
 */
public class CacheBinder extends Binder {

	final AudioCacheService service;

	public CacheBinder(final AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
