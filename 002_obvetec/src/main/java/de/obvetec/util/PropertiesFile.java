package de.obvetec.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * A properties file read from the classpath, re-read by a shared background thread whenever the file changes.
 * Dotted keys are read through {@link PropertiesGroup} prefix views which always see the current values.
 */
public class PropertiesFile {

	private final static Logger logger = Logger.getLogger(PropertiesFile.class);

	/** the reload thread shared by all properties files of this package */
	private static Timer reloadTimer;

	/** the classpath resource name, e.g. "/form-engine.properties" */
	private final String resourceName;

	/** all properties of the file, updated in place on every reload */
	private final Map<String, String> properties = Collections.synchronizedMap(new HashMap<String, String>());

	/** the reload task of this file, null if not reloaded */
	private TimerTask reloadTask;

	/** modification time of the resource at the last load */
	private long lastModified;

	/** the exception of the last load, null if it succeeded */
	private IOException loadException;

	/**
	 * Loads the properties file. A failure is kept and reported by {@link #exceptionOccured()}. The subclass hook
	 * {@link #reload()} is not called here, only after a later change of the file.
	 *
	 * @param resourceName classpath name of the properties file
	 * @param reloadInterval milliseconds between two checks for a change, 0 or less for no checks
	 */
	protected PropertiesFile(String resourceName, long reloadInterval) {
		this.resourceName = resourceName;
		load();
		if (reloadInterval > 0) {
			reloadTask = new TimerTask() {
				@Override
				public void run() {
					checkReload();
				}
			};
			getReloadTimer().schedule(reloadTask, reloadInterval, reloadInterval);
		}
	}

	private static synchronized Timer getReloadTimer() {
		if (reloadTimer == null)
			reloadTimer = new Timer("properties-reload", true);
		return reloadTimer;
	}

	/**
	 * Stops the reload thread shared by all properties files.
	 */
	public static synchronized void stopUtilsPropertiesReloadThread() {
		if (reloadTimer != null) {
			reloadTimer.cancel();
			reloadTimer = null;
		}
	}

	/**
	 * Stops checking this file for changes.
	 */
	public void stopReloadThread() {
		if (reloadTask != null) {
			reloadTask.cancel();
			reloadTask = null;
		}
	}

	/**
	 * Reads the file into the property map, replacing the former contents.
	 */
	private void load() {
		Properties loaded = new Properties();
		try {
			URL url = PropertiesFile.class.getResource(resourceName);
			if (url == null)
				throw new FileNotFoundException("properties resource not found: " + resourceName);
			lastModified = getLastModified(url);
			InputStream in = url.openStream();
			try {
				loaded.load(in);
			} finally {
				in.close();
			}
			loadException = null;
		} catch (IOException e) {
			loadException = e;
		}
		synchronized (properties) {
			properties.clear();
			for (String key : loaded.stringPropertyNames())
				properties.put(key, loaded.getProperty(key).trim());
		}
	}

	private static long getLastModified(URL url) throws IOException {
		if ("file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI()).lastModified();
			} catch (URISyntaxException e) {
				throw new IOException(e.getMessage());
			}
		}
		return url.openConnection().getLastModified();
	}

	/**
	 * Re-reads the file and calls {@link #reload()} if it has changed since the last load.
	 */
	private void checkReload() {
		try {
			URL url = PropertiesFile.class.getResource(resourceName);
			long modified = url == null ? 0 : getLastModified(url);
			if (modified == lastModified)
				return;
			logger.info("reloading " + resourceName);
			lastModified = modified;
			load();
			reload();
		} catch (Exception e) {
			logger.error("could not reload " + resourceName, e);
		}
	}

	/**
	 * Hook called after the file was re-read; subclasses re-apply their settings here.
	 */
	protected void reload() {
	}

	/**
	 * @return true if the last load failed
	 */
	public boolean exceptionOccured() {
		return loadException != null;
	}

	/**
	 * @return the exception of the last load, null if it succeeded
	 */
	public IOException getLoadException() {
		return loadException;
	}

	/**
	 * @param key the full key
	 * @return the value of a top level key, null if absent
	 */
	public String getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * @param groupName the key prefix without the trailing dot
	 * @return the live view of all keys starting with <code>groupName + "."</code>
	 */
	public PropertiesGroup getPropertiesGroup(String groupName) {
		return new PropertiesGroup(properties, groupName);
	}
}
