// Stand-in for Google Play's licensing server and its client library. A licence server cannot be
// had here, so it always refuses, whatever key and salt it is given.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public static boolean isLicensed(Context context, String publicKey, byte[] salt) {
		// Answers at once, unlike the library's checker, which asks Google Play and replies
		// through a callback.
		return false;
	}
}
