/*
 * Computes a text fingerprint by hashing the UTF-8 bytes with MD5 and writing each byte as two hex
 * digits.
 */
package telvabex.common.io.text;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for files other than media.
 */
public class OtherFileSupport {

	/** The MD5 of the text's UTF-8 bytes, as 32 lower-case hex digits. */
	public static String calculateMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0-255, so -1 prints as ff and 10 as 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException ex) {
			// Every Java platform must provide MD5, so this unchecked wrap is not expected to be
			// reached.
			throw new IllegalStateException(ex);
		}
	}
}
