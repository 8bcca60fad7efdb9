package com.lannerel.nipsey;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread, then tells its callback on the UI thread whether it went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onDeleted(boolean ok);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		callback.onDeleted(ok);
	}
}
