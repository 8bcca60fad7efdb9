/*
 * Holds one constant in a class with only a private constructor.
 */
package com.lannerel.nipsey;

final class AdConstants {

	static final int DEFAULT_AD_TYPE = 0;

	private AdConstants() {
	}
}
