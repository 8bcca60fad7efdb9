package com.lannerel.nipsey;

import android.os.Binder;

/**
 * Hands a service to a client bound to it in the same process.
 */
public class LocalBinder<T> extends Binder {

	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
