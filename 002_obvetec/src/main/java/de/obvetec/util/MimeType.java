package de.obvetec.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Detects the MIME type of a file, by its content (magic numbers) or by its file name, with the
 * tables of java.net.URLConnection.
 */
public final class MimeType {

	private final static Logger logger = Logger.getLogger(MimeType.class);

	private static final String UNKNOWN = "application/x-unknown-mime-type";

	/** length of the file head that the content detection looks at */
	private static final int HEAD_LENGTH = 16;

	private MimeType() {
	}

	/**
	 * Detection by content, then by the file name.
	 *
	 * @return the MIME type, or "application/x-unknown-mime-type" when none is found
	 */
	public static String resolveMimeType(File file) {
		String mimeType = getMimeTypeByMimeUtil(file, file.getName());
		return mimeType != null ? mimeType : UNKNOWN;
	}

	/**
	 * Detection by the file's name (extension).
	 *
	 * @return the MIME type, or null when the extension is unknown
	 */
	public static String getMimeTypeByActivationOrURL(File file) {
		return getMimeTypeByName(file.getName());
	}

	/**
	 * Detection by the file's content (magic numbers), then by the given file name, which may
	 * differ from the name of the (temporary) file.
	 *
	 * @return the MIME type, or null when none is found
	 */
	public static String getMimeTypeByMimeUtil(File file, String fileName) {
		String mimeType = null;
		try {
			byte[] head = readHead(file);
			mimeType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(head));
			if (mimeType == null) {
				if (startsWith(head, "%PDF-")) {
					mimeType = "application/pdf";
				} else if (startsWith(head, "PK\003\004")) {
					mimeType = "application/zip";
				}
			}
		} catch (IOException e) {
			logger.warn("could not read " + file + " for MIME type detection: " + e.getMessage());
		}
		if (mimeType == null && fileName != null) {
			mimeType = getMimeTypeByName(fileName);
		}
		return mimeType;
	}

	private static String getMimeTypeByName(String fileName) {
		return URLConnection.getFileNameMap().getContentTypeFor(fileName.toLowerCase());
	}

	private static byte[] readHead(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] head = new byte[HEAD_LENGTH];
			int length = 0;
			int read;
			while (length < head.length && (read = in.read(head, length, head.length - length)) != -1) {
				length += read;
			}
			return Arrays.copyOf(head, length);
		} finally {
			in.close();
		}
	}

	private static boolean startsWith(byte[] head, String prefix) {
		if (head.length < prefix.length()) {
			return false;
		}
		for (int i = 0; i < prefix.length(); i++) {
			if (head[i] != prefix.charAt(i)) {
				return false;
			}
		}
		return true;
	}
}
