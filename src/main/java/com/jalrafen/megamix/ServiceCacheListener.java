package com.jalrafen.megamix;

/**
 * Broadcasts the status changes of the service's cache
 */
public class ServiceCacheListener implements CacheListener {

	final AudioCacheService service;

	public ServiceCacheListener(final AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(final String fromUri, final CacheStatus status) {
		service.broadcastStatusChange(fromUri, status);
	}
}
