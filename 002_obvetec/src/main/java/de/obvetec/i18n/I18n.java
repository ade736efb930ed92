package de.obvetec.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * A message bundle, either a classpath ResourceBundle (base name) or a properties file on disk;
 * hands out lazy {@link Message}s that are resolved per locale.
 */
public class I18n implements Serializable
{
	private final static Logger logger = Logger.getLogger(I18n.class);

	/** One instance per bundle name or file, so instances can serve as map keys. */
	private final static Map<Object, I18n> instances = new HashMap<Object, I18n>();

	/** Loaded files of file bundles; a missing or unreadable file is kept as null. */
	private final static Map<File, ResourceBundle> files = new HashMap<File, ResourceBundle>();

	private final static ResourceBundle.Control NO_FALLBACK =
			ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

	private final String bundleName;

	private final File file;

	private I18n(String bundleName, File file)
	{
		this.bundleName = bundleName;
		this.file = file;
	}

	/**
	 * The bundle's base name is the class's fully qualified name.
	 */
	public static I18n getInstance(Class<?> clazz)
	{
		return getInstance(clazz.getName());
	}

	public static I18n getInstance(String bundleName)
	{
		return register(bundleName, new I18n(bundleName, null));
	}

	/**
	 * Locale variants are looked up beside the file: "texts.properties" uses "texts_de.properties"
	 * for German.
	 */
	public static I18n getInstance(File propertiesFile)
	{
		File file = propertiesFile.getAbsoluteFile();
		return register(file, new I18n(null, file));
	}

	private static synchronized I18n register(Object key, I18n newInstance)
	{
		I18n i18n = instances.get(key);
		if (i18n == null)
		{
			i18n = newInstance;
			instances.put(key, i18n);
		}
		return i18n;
	}

	/**
	 * Nothing is looked up here; the text is resolved when the message is printed.
	 */
	public Message message(String key, Object... args)
	{
		return new Message(this, key, args);
	}

	/**
	 * Returns the text of the key for the locale, or null if the bundle or the key is missing.
	 */
	String getText(String key, Locale locale)
	{
		if (file == null)
		{
			try
			{
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				if (loader == null)
					loader = I18n.class.getClassLoader();
				// no fallback to the JVM's default locale: a locale without its own file gets the base file
				return ResourceBundle.getBundle(bundleName, locale, loader, NO_FALLBACK).getString(key);
			}
			catch (MissingResourceException e)
			{
				return null;
			}
		}
		for (File candidate : getFileCandidates(locale))
		{
			ResourceBundle bundle = loadFile(candidate);
			if (bundle != null && bundle.containsKey(key))
				return bundle.getString(key);
		}
		return null;
	}

	/**
	 * Most specific first: name_lang_COUNTRY, name_lang, then the file itself.
	 */
	private List<File> getFileCandidates(Locale locale)
	{
		String name = file.getName();
		String suffix = "";
		if (name.endsWith(".properties"))
		{
			suffix = ".properties";
			name = name.substring(0, name.length() - suffix.length());
		}
		List<File> candidates = new ArrayList<File>(3);
		if (locale.getLanguage().length() > 0)
		{
			if (locale.getCountry().length() > 0)
				candidates.add(new File(file.getParentFile(), name + "_" + locale.getLanguage() + "_" + locale.getCountry() + suffix));
			candidates.add(new File(file.getParentFile(), name + "_" + locale.getLanguage() + suffix));
		}
		candidates.add(file);
		return candidates;
	}

	private static ResourceBundle loadFile(File candidate)
	{
		synchronized (files)
		{
			if (files.containsKey(candidate))
				return files.get(candidate);
			ResourceBundle bundle = null;
			if (candidate.isFile())
			{
				try
				{
					InputStream in = new FileInputStream(candidate);
					try
					{
						bundle = new PropertyResourceBundle(in);
					}
					finally
					{
						in.close();
					}
				}
				catch (IOException e)
				{
					logger.error("could not read i18n bundle file " + candidate, e);
				}
			}
			files.put(candidate, bundle);
			return bundle;
		}
	}

	/**
	 * Deserialized bundles are replaced by the shared instance.
	 */
	private Object readResolve()
	{
		return file == null ? getInstance(bundleName) : getInstance(file);
	}

	@Override
	public String toString()
	{
		return file == null ? bundleName : file.getPath();
	}
}
