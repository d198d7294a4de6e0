/*
 * Publishes an RSA public key as one Base64 string and decrypts client ciphertext with the
 * matching private key. It also checks passwords against a stored int hash. A password sent by a
 * client is meant to pass through rsaDecrypt first and then through validatePassword, against the
 * value hashPassword produced when the password was set. A stored 0 blocks every login.
 */
package telvabex.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Password checks and RSA decryption of passwords sent by clients.
 */
public class Encryption {

	/**
	 * An RSA key pair. The text of publicKey, handed to clients, is the Base64 of its X.509
	 * (SubjectPublicKeyInfo) encoding, i.e. a PEM body.
	 */
	public static class RSAKeyPair {
		public final RSAPublicKey publicKey;
		public final PrivateKey privateKey;

		public RSAKeyPair(PublicKey publicKey, PrivateKey privateKey) {
			this.publicKey = new RSAPublicKey(publicKey);
			this.privateKey = privateKey;
		}
	}

	/** A public key whose toString is the wire format above. */
	public static class RSAPublicKey {
		public final PublicKey key;

		public RSAPublicKey(PublicKey key) {
			this.key = key;
		}

		@Override
		public String toString() {
			// No PEM header lines or line breaks are added, so clients receive a single unbroken
			// Base64 string.
			return Base64.getEncoder().encodeToString(key.getEncoded());
		}
	}

	/**
	 * The int stored for a password (String.hashCode). 0 means "no password set", so the empty
	 * password, whose hash is 0, never matches.
	 */
	public static int hashPassword(String password) {
		return password == null ? 0 : password.hashCode();
	}

	/** @return true when the plain password matches the stored hash; never for a stored 0 */
	public static boolean validatePassword(String password, int storedHash) {
		return storedHash != 0 && password != null && hashPassword(password) == storedHash;
	}

	/**
	 * Decrypts Base64 text encrypted with the public key under RSA/ECB/PKCS1Padding (as JSEncrypt
	 * or javax.crypto do) and reads the bytes as UTF-8.
	 *
	 * @throws IllegalArgumentException when the text cannot be decrypted with this key
	 */
	public static String rsaDecrypt(String cipherText, PrivateKey privateKey) {
		try {
			// A new Cipher on each call, because a Cipher keeps state between calls and is not
			// shareable across threads.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText.trim())), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
			throw new IllegalArgumentException("Cannot decrypt the password", e);
		}
	}
}
