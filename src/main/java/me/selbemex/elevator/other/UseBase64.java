/*
 * Converts strings to and from single-line Base64 text, using the platform default charset.
 */
package me.selbemex.elevator.other;

import android.util.Base64;

public class UseBase64 {

	public static String encrypt(String token) {
		return Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
	}

	public static String decrypt(String token) {
		return new String(Base64.decode(token, Base64.NO_WRAP));
	}

}
