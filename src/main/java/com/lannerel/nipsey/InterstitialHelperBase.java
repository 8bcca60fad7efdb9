package com.lannerel.nipsey;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers. Ads are an outside service that is not part of this app:
 * the helpers that extend this are its plain stand-ins and never report an ad.
 */
public abstract class InterstitialHelperBase {

	public String getProviderName() {
		return "none";
	}

	protected abstract boolean canShow(Activity activity);

	protected abstract boolean isEnabled();

	protected abstract boolean isLoaded(Activity activity);

	protected abstract int getAdType();

	protected abstract boolean isTestMode();

	protected abstract void reset();
}
