package de.obvetec.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Base64 encoding and decoding (RFC 4648), using java.util.Base64.
 * <p>
 * Option bits for the stream methods: 8 = no line breaks when encoding (otherwise CRLF after every
 * 76 characters, as in MIME), 16 = URL- and file-safe alphabet ("-" and "_", no line breaks).
 * Other bits are ignored.
 */
public final class Base64 {

	private static final int DONT_BREAK_LINES = 8;
	private static final int URL_SAFE = 16;

	private Base64() {
	}

	/**
	 * Encodes with the standard alphabet, without line breaks.
	 */
	public static String encodeBytes(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Encodes the whole input to the output; closes both streams.
	 */
	public static void encodeToStream(InputStream in, OutputStream out, int options) throws IOException {
		java.util.Base64.Encoder encoder;
		if ((options & URL_SAFE) != 0) {
			encoder = java.util.Base64.getUrlEncoder();
		} else if ((options & DONT_BREAK_LINES) != 0) {
			encoder = java.util.Base64.getEncoder();
		} else {
			encoder = java.util.Base64.getMimeEncoder();
		}
		Streams.copyAndClose(in, encoder.wrap(out));
	}

	/**
	 * Decodes the whole input to the output; white space in the input is skipped. Closes both
	 * streams.
	 *
	 * @throws DecodeException if the input is no valid Base64
	 */
	public static void decodeToStream(InputStream in, OutputStream out, int options) throws IOException, DecodeException {
		java.util.Base64.Decoder decoder;
		if ((options & URL_SAFE) != 0) {
			decoder = java.util.Base64.getUrlDecoder();
		} else {
			decoder = java.util.Base64.getDecoder();
		}
		try {
			// the chunk length is a multiple of 4, so each full chunk decodes on its own
			byte[] chunk = new byte[4096];
			byte[] buffer = new byte[4096];
			int length = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				for (int i = 0; i < read; i++) {
					if (buffer[i] > ' ') {
						chunk[length++] = buffer[i];
						if (length == chunk.length) {
							out.write(decode(decoder, chunk));
							length = 0;
						}
					}
				}
			}
			if (length > 0) {
				out.write(decode(decoder, Arrays.copyOf(chunk, length)));
			}
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	private static byte[] decode(java.util.Base64.Decoder decoder, byte[] data) throws DecodeException {
		try {
			return decoder.decode(data);
		} catch (IllegalArgumentException e) {
			throw new DecodeException(e.getMessage());
		}
	}

	/**
	 * Thrown when data is no valid Base64.
	 */
	public static class DecodeException extends IOException {

		private static final long serialVersionUID = 1L;

		public DecodeException(String message) {
			super(message);
		}
	}
}
