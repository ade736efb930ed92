package de.obvetec.util.binary;

import java.io.IOException;
import java.io.InputStream;

/**
 * Binary content with its length and MIME type.
 */
public interface BinaryInput {

	/**
	 * @return the length in bytes
	 */
	Long getContentLength();

	/**
	 * @return the MIME type, or null if unknown
	 */
	String getContentType();

	/**
	 * @return a new stream over the content, or null when there is none
	 */
	InputStream getInputStream() throws IOException;
}
