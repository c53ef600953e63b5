/*
 * Writes an AudioCacheMap taken from the intent to a private file on the IntentService worker
 * thread, as the raw bytes of its Parcel. It then broadcasts SAVED or ERROR with the file name;
 * AudioCacheLoader reads the same bytes back.
 */
package com.jalrafen.megamix;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes an audio cache, as its parcel, to a file in the app's files directory
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
		final Intent result = new Intent("com.jalrafen.megamix.AudioCacheSaver.broadcast.SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
		final Parcel parcel = Parcel.obtain();
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			// If the cache extra is missing, the next line throws; the catch reports this as
			// ERROR.
			AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.AUDIO_CACHE_EXTRA);
			cache.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		}
		catch (Exception e) {
			result.setAction("com.jalrafen.megamix.AudioCacheSaver.broadcast.ERROR");
		}
		parcel.recycle();
		sendBroadcast(result);
	}
}
