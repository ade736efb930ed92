package de.obvetec.util.xml.xinclude;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Source of an XML document that can be opened and that resolves include paths relative to itself.
 */
public interface DataResource {

	/** Whether the resource exists, so that it can be opened. */
	boolean isAvailable();

	/** Opens a new stream on the content; the caller closes it. */
	InputStream openStream() throws IOException;

	/** The URL of the resource, or null when it has none. */
	URL getUrl() throws IOException;

	/** The resource that the given include path names, relative to this one unless absolute. */
	DataResource navigate(String path) throws IOException;
}
