package de.obvetec.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests of streams and hex encoding.
 */
public final class Codecs {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private Codecs() {
	}

	/**
	 * MD5 hash of at most the first maxBytes bytes of the stream; closes the stream.
	 */
	public static byte[] calculateMD5(InputStream in, long maxBytes) throws IOException {
		try {
			return digest(MessageDigest.getInstance("MD5"), in, maxBytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Digest of the whole stream; closes the stream. The digest is reset first and used
	 * synchronized, so a shared instance may be passed.
	 */
	public static byte[] calculateDigest(MessageDigest digest, InputStream in) throws IOException {
		synchronized (digest) {
			digest.reset();
			return digest(digest, in, Long.MAX_VALUE);
		}
	}

	private static byte[] digest(MessageDigest digest, InputStream in, long maxBytes) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			while (maxBytes > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, maxBytes))) != -1) {
				digest.update(buffer, 0, read);
				maxBytes -= read;
			}
			return digest.digest();
		} finally {
			in.close();
		}
	}

	/**
	 * Lower case hex digits, two per byte.
	 */
	public static String toHexString(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
			chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xf];
		}
		return new String(chars);
	}
}
