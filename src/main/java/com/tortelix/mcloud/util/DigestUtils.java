/*
 * Hex MD5 helpers shared by the signing code, such as the WeChat pay signature.
 */
package com.tortelix.mcloud.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

	/**
	 * Lowercase hex MD5 (32 characters) of the UTF-8 bytes.
	 */
	public static String md5(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// b & 0xff turns the signed byte into 0..255, so each byte prints as exactly two
				// digits, e.g. byte -1 gives ff and 10 gives 0a.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The same hash as md5, so passwords hashed by either agree.
	 */
	public static String digest(String text) {
		return md5(text);
	}
}
