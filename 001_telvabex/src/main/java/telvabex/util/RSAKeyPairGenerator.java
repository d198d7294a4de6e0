/*
 * Asks the JCA for an RSA generator, makes one 2048-bit pair per call, and wraps the pair so that
 * its public half prints as Base64 text.
 */
package telvabex.util;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * Makes fresh RSA key pairs (2048 bit) for password encryption.
 */
public class RSAKeyPairGenerator {

	public static Encryption.RSAKeyPair generateKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		return new Encryption.RSAKeyPair(pair.getPublic(), pair.getPrivate());
	}
}
