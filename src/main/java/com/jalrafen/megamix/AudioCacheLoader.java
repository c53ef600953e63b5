/*
 * Reads a cache file written by AudioCacheSaver back into an AudioCacheMap on the IntentService
 * worker thread, and reports the outcome by broadcast. The result intent carries the file name
 * whether it succeeds or not, and its action is LOADED on success or ERROR on any failure,
 * including a missing file.
 */
package com.jalrafen.megamix;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileInputStream;

/**
 * Reads an audio cache back from a file that AudioCacheSaver wrote
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
		final Intent result = new Intent("com.jalrafen.megamix.AudioCacheLoader.broadcast.LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
		final Parcel parcel = Parcel.obtain();
		try (FileInputStream in = openFileInput(filename)) {
			byte[] data = new byte[(int) in.getChannel().size()];
			new DataInputStream(in).readFully(data);
			parcel.unmarshall(data, 0, data.length);
			// Unmarshalling leaves the position at the end of the data, so it is rewound before
			// CREATOR reads the fields back in the order writeToParcel wrote them.
			parcel.setDataPosition(0);
			result.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA, AudioCacheMap.CREATOR.createFromParcel(parcel));
		}
		catch (Exception e) {
			result.setAction("com.jalrafen.megamix.AudioCacheLoader.broadcast.ERROR");
		}
		parcel.recycle();
		sendBroadcast(result);
	}
}
