/*
 * Downloads a URI to a local path, one job at a time, on the IntentService worker thread. Each
 * job's broadcasts echo its URI, path and autoplay flag: DOWNLOADING at the start, then
 * DOWNLOADED, CANCELLED or ERROR. A file that is already there and not to be overwritten goes
 * straight to DOWNLOADED. Cancels bypass the queue in onStartCommand and set a flag that the copy
 * loop checks between buffers.
 */
package com.jalrafen.megamix;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads one file at a time, off the main thread, and broadcasts how it goes
 */
public class FileDownloader extends IntentService {

	public final static String CANCEL_ACTION = "com.jalrafen.megamix.FileDownloader.action.CANCEL";
	public final static String DOWNLOADING_ACTION = "com.jalrafen.megamix.FileDownloader.broadcast.DOWNLOADING";
	public final static String DOWNLOADED_ACTION = "com.jalrafen.megamix.FileDownloader.broadcast.DOWNLOADED";
	public final static String CANCELLED_ACTION = "com.jalrafen.megamix.FileDownloader.broadcast.CANCELLED";
	public final static String ERROR_ACTION = "com.jalrafen.megamix.FileDownloader.broadcast.ERROR";

	// The URI being downloaded, and whether it has been cancelled
	volatile String downloadingUri;
	/**
	 * Written on the main thread and read by the worker thread, so volatile makes each write
	 * visible at once.
	 */
	volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A cancel is taken as it arrives: queued behind its download it would come too late
		if (CANCEL_ACTION.equals(intent.getAction())) {
			final String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
			// A cancel for a URI that is only queued, not running, is dropped.
			if (fromUri != null && fromUri.equals(downloadingUri)) {
				cancelled = true;
			}
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
		final String toPath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
		final File file = new File(toPath);
		final Intent result = new Intent(DOWNLOADED_ACTION);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.FROM_URI_EXTRA, fromUri);
		result.putExtra(AudioCacheService.TO_PATH_EXTRA, toPath);
		result.putExtra(AudioCacheService.AUTOPLAY_EXTRA, intent.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false));
		// A file already there is kept unless it is to be overwritten
		if (!file.exists() || intent.getBooleanExtra(AudioCacheService.OVERWRITE_EXTRA, false)) {
			// Reset per job, so a flag left over from an earlier job has no effect.
			cancelled = false;
			downloadingUri = fromUri;
			sendBroadcast(new Intent(result).setAction(DOWNLOADING_ACTION));
			try {
				download(fromUri, intent, file);
				// download returns normally when cancelled, so the flag is checked here and the
				// partial file is removed.
				if (cancelled) {
					file.delete();
					result.setAction(CANCELLED_ACTION);
				}
			}
			catch (IOException e) {
				// HTTP errors, refused types and network failures all end here: the file is
				// deleted and the exception text becomes the message.
				file.delete();
				result.setAction(ERROR_ACTION);
				result.putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA, e.toString());
			}
			downloadingUri = null;
		}
		// Each job sends exactly one final broadcast, including a skipped download.
		sendBroadcast(result);
	}

	private void download(final String fromUri, final Intent intent, final File file) throws IOException {
		URLConnection connection = new URL(fromUri).openConnection();
		connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.ACCEPT_HEADER_EXTRA));
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			// Codes from 400 up are errors; a 404 gives a message starting with HTTP 404, followed
			// by the server's reason text.
			if (http.getResponseCode() >= 400) {
				throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
			}
		}
		String type = connection.getContentType();
		ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.UNACCEPTABLE_MIME_TYPES_EXTRA);
		// Parameters are stripped before matching, so text/html; charset=utf-8 is compared as
		// text/html. With no list or no content type, anything passes.
		if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
			throw new IOException("Unacceptable MIME type " + type);
		}
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			// The cancel flag is checked after each read and before writing, so at most one buffer
			// is read past a cancel.
			for (int read = in.read(buffer); read >= 0 && !cancelled; read = in.read(buffer)) {
				out.write(buffer, 0, read);
			}
		}
	}
}
