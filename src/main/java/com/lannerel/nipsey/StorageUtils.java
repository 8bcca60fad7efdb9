package com.lannerel.nipsey;

import android.os.Environment;

final class StorageUtils {

	private StorageUtils() {
	}

	/** The audio cache lives on external storage, which can be written only while mounted. */
	static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
