/*
 * Hashes a byte array with MD5 and hex-encodes it byte by byte; %02x prints a negative byte
 * unsigned, so -1 becomes ff.
 */
package jaltetix.phone.branch;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest as lower-case hex, 32 characters.
 */
public class HashUtils {
	public static String hash(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
