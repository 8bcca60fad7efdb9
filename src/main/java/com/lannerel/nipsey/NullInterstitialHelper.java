/*
 * Fills the InterstitialHelperBase hooks with inert answers: false for enabled, loaded, can-show
 * and test mode, plus the default ad type; it leaves getProviderName to the base class.
 */
package com.lannerel.nipsey;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase {

	@Override
	protected final boolean canShow(final Activity activity) {
		return false;

	}

	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final boolean isLoaded(final Activity activity) {
		return false;
	}

	@Override
	protected final int getAdType() {
		return AdConstants.DEFAULT_AD_TYPE;
	}

	@Override
	protected final boolean isTestMode() {
		return false;
	}

	/**
	 * No fields exist here, so resetting is a no-op.
	 */
	@Override
	protected final void reset() {

	}

}
