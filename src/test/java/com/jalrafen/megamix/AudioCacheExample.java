/*
 * Drives the real service under Robolectric from a step list, with ServiceHost delivering the
 * started intents. Afterwards it prints each cache broadcast with its extras and the final status,
 * path and pin of every URI the steps named. Each step waits until no broadcast has come for a
 * second, so jobs settle before the next one.
 */
package com.jalrafen.megamix;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;

/**
 * Starts the audio cache service and takes the steps of -Dsteps in order, for example
 * -Dsteps="DOWNLOAD=http://127.0.0.1:8000/a.mp3 SAVE_CACHE=mix.dat PLAY=other.dat". DOWNLOAD,
 * DELETE, SAVE_CACHE, LOAD_CACHE and SET_ITEM go as the service's intents; PLAY and CANCEL
 * through the binder. Not run by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

	@Test
	public void run() throws Exception {
		final ServiceHost host = new ServiceHost();
		host.application.startService(new Intent(host.application, AudioCacheService.class).setAction(AudioCacheService.START_ACTION));
		host.runQuiet(1000);
		// The binder gives direct access to the running service for PLAY, CANCEL and the final
		// report.
		final AudioCacheService service = ((CacheBinder) host.get(AudioCacheService.class).onBind(new Intent())).getService();
		final LinkedHashSet<String> uris = new LinkedHashSet<>();
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
			final String name = step.split("=", 2)[0];
			final String value = step.substring(name.length()).replaceFirst("^=", "");
			if (name.equals("PLAY")) {
				service.play(value);
			}
			else if (name.equals("CANCEL")) {
				service.cancelDownload(value);
			}
			else if (name.length() > 0) {
				// Steps ending in _CACHE carry a file name; the others carry a URI, which is
				// remembered for the report.
				final boolean cacheFile = name.endsWith("_CACHE");
				if (!cacheFile) {
					uris.add(value);
				}
				host.application.startService(new Intent(host.application, AudioCacheService.class)
						.setAction("com.jalrafen.megamix.AudioCache.action." + name)
						.putExtra(cacheFile ? AudioCacheService.FILENAME_EXTRA : AudioCacheService.FROM_URI_EXTRA, value));
			}
			host.runQuiet(1000);
		}
		for (Intent intent : host.broadcasts()) {
			if (intent.getAction().startsWith("com.jalrafen.megamix.AudioCache.broadcast.")) {
				System.out.print(intent.getAction());
				for (String key : intent.getExtras().keySet()) {
					System.out.print(" " + key + "=" + intent.getExtras().get(key));
				}
				System.out.println();
			}
		}
		for (String uri : uris) {
			System.out.println(uri + ": " + service.getStatus(uri) + " " + service.getPath(uri) + " pinned=" + service.getItem(uri).pinned);
		}
		service.onDestroy();
		host.runQuiet(1000);
	}
}
