package de.obvetec.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Loads classpath resources by path ("/forms/a.xml" and "forms/a.xml" are the same resource) and
 * tells whether a resource changed since it was last loaded or checked.
 * <p>
 * A resource's time stamp is the modification time of its file, or of the jar file that holds
 * it; resources of other kinds of URL never count as changed.
 */
public class ResourceLoader {

	private final static Logger logger = Logger.getLogger(ResourceLoader.class);

	/** time stamp of each path when it was last loaded or checked; -1 = not found */
	private final Map<String, Long> path2lastModified = new HashMap<String, Long>();

	public ResourceLoader() {
	}

	/**
	 * Opens the resource and remembers its time stamp for {@link #hasChanged(String)}.
	 *
	 * @throws FileNotFoundException if there is no such resource
	 */
	public InputStream getResourceAsStream(String path) throws FileNotFoundException {
		URL url = getResource(path);
		if (url == null) {
			throw new FileNotFoundException("resource not found: " + path);
		}
		setLastModified(path, getLastModified(url));
		try {
			return url.openStream();
		} catch (IOException e) {
			FileNotFoundException fnfe = new FileNotFoundException("could not open resource " + path + ": " + e.getMessage());
			fnfe.initCause(e);
			throw fnfe;
		}
	}

	/**
	 * @return true if the resource's time stamp differs from the one of its last load or check
	 *         (also if it appeared, disappeared or was never loaded); the new time stamp is kept
	 */
	public boolean hasChanged(String path) {
		URL url = getResource(path);
		long lastModified = url == null ? -1 : getLastModified(url);
		Long previous = setLastModified(path, lastModified);
		boolean changed = previous == null || previous.longValue() != lastModified;
		if (changed && logger.isDebugEnabled()) {
			logger.debug("resource changed: " + path);
		}
		return changed;
	}

	/**
	 * @return the previous time stamp of the path, or null
	 */
	private Long setLastModified(String path, long lastModified) {
		synchronized (path2lastModified) {
			return path2lastModified.put(getName(path), lastModified);
		}
	}

	private static String getName(String path) {
		return path.startsWith("/") ? path.substring(1) : path;
	}

	private static URL getResource(String path) {
		String name = getName(path);
		URL url = null;
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		if (contextLoader != null) {
			url = contextLoader.getResource(name);
		}
		if (url == null) {
			url = ResourceLoader.class.getClassLoader().getResource(name);
		}
		return url;
	}

	private static long getLastModified(URL url) {
		try {
			if ("jar".equals(url.getProtocol())) {
				// only parses the URL, the jar file is not opened
				URLConnection connection = url.openConnection();
				url = ((JarURLConnection) connection).getJarFileURL();
			}
			if ("file".equals(url.getProtocol())) {
				return new File(url.toURI()).lastModified();
			}
		} catch (IOException e) {
			logger.warn("no time stamp for " + url + ": " + e.getMessage());
		} catch (URISyntaxException e) {
			logger.warn("no time stamp for " + url + ": " + e.getMessage());
		}
		return 0;
	}

	/**
	 * Watches one file: tells whether its modification time changed since the last check (or
	 * since this object was created).
	 */
	public static class FileResource {

		private final File file;
		private long lastModified;

		public FileResource(File file) {
			this.file = file;
			this.lastModified = file.lastModified();
		}

		public synchronized boolean hasChanged() {
			long modified = file.lastModified();
			if (modified == lastModified) {
				return false;
			}
			lastModified = modified;
			return true;
		}
	}

	/**
	 * Called when a watched resource has changed.
	 */
	public interface ResourceCallback {

		/**
		 * @param resourceName path of the changed resource
		 */
		void hasChanged(String resourceName);
	}
}
