/*
 * Builds a token from the SHA-256 of packageName:window, hex-encoded and cut to outputLen
 * characters. Every call within the same time window gives the same token.
 */
package com.weldano.ssm.lib.security;

import java.security.MessageDigest;

/**
 * Secure Volatile Token (SVT)
 * SSM 서비스 바인딩 시 전달하는 토큰. 패키지명과 현재 시간 구간
 * (expirationTimeMinutes 단위)으로 만들며, 길이는 outputLen이다.
 * Its native library is not part of this project: the token is computed here, in Java.
 */
public class SecureVolatileTokenJNI {
	public static int expirationTimeMinutes = 10;
	public static int outputLen = 32;

	public static String generateSVT(String packageName) {
		// With 10 minutes a window is 600000 ms, so times 1200000 and 1799999 both fall in window
		// 2.
		long window = System.currentTimeMillis() / (expirationTimeMinutes * 60L * 1000L);
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest((packageName + ":" + window).getBytes("UTF-8"));
			StringBuilder token = new StringBuilder();
			for (byte b : hash) {
				token.append(String.format("%02x", b));
			}
			// The hex string has 64 characters. An outputLen above that throws here, and the catch
			// returns an empty string.
			return token.substring(0, outputLen);
		} catch (Exception e) {
			return "";
		}
	}
}
