package com.jalrafen.megamix;

/**
 * Takes the outcome of deleting a cached file to the service
 */
public class DeleteAudioCallback {

	final AudioCacheService service;
	final String fromUri;
	final String filename;

	public DeleteAudioCallback(final AudioCacheService service, final String fromUri, final String filename) {
		this.service = service;
		this.fromUri = fromUri;
		this.filename = filename;
	}

	public void onDeleted(final boolean deleted) {
		if (deleted) {
			// No longer cached
			service.setPinned(fromUri, false);
			service.setStatus(fromUri, CacheStatus.NONE);
			service.broadcastDeleted(fromUri, filename);
		}
		else {
			service.broadcastErrorFile(filename);
		}
	}
}
