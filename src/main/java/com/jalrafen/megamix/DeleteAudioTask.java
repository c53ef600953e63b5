package com.jalrafen.megamix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes cached files off the main thread and reports back on it
 */
public class DeleteAudioTask extends AsyncTask<String, Void, Boolean> {

	final DeleteAudioCallback callback;

	public DeleteAudioTask(final DeleteAudioCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
