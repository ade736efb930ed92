/*
 * Hashes the first unnamed input's value with a java.security.MessageDigest and returns the digest
 * as a hex string. getValue turns the input into a stream. Binary values are read directly, and
 * anything else becomes bytes through getInputValueAsBytes using the text encoding, which is UTF-8
 * unless changed. The algorithm is MD5 by default and can be set by constructor, attribute, setter
 * or dynamic parameter. Its MessageDigest instance comes from a static cache that all instances
 * share, guarded by a read-write lock.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.type.Binary;
import de.obvetec.util.Codecs;
import de.obvetec.util.Streams;
import de.obvetec.util.concurrent.ConcurrentHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class MessageDigestHashCodeCalculator extends InputCalculator<String>
{

	private static final Logger logger = Logger.getLogger(MessageDigestHashCodeCalculator.class);

	/**
	 * Cache of digest instances keyed by algorithm name; it is read and written only through
	 * ConcurrentHelper together with DIGESTS_LOCK.
	 */
	private static Map<String, MessageDigest> DIGESTS = new HashMap<>();
	private static final ReentrantReadWriteLock DIGESTS_LOCK = new ReentrantReadWriteLock();

	public static final String PARAM_ENCODING = "encoding";
	public static final String PARAM_ALGORITHM = "algorithm";

	public static final String ALGORITHM_MD5 = "MD5";
	public static final String ALGORITHM_SHA1 = "SHA-1";
	public static final String ALGORITHM_SHA_256 = "SHA-256";
	public static final String ALGORITHM_SHA_384 = "SHA-384";
	public static final String ALGORITHM_SHA_512 = "SHA-512";

	private String encoding;
	private String algorithm;


	public MessageDigestHashCodeCalculator(String algorithm)
	{
		this.algorithm = algorithm;
		this.encoding = "UTF-8";
	}

	public MessageDigestHashCodeCalculator()
	{
		this(ALGORITHM_MD5);
	}

	@Override
	public void setAttribute(String name, String value) throws DefinitionException
	{
		// Encoding and algorithm are stored here and still passed on to the superclass, so it sees
		// every attribute.
		if (name.equals(PARAM_ENCODING))
		{
			encoding = value;
		}
		else if(name.equals(PARAM_ALGORITHM))
		{
			algorithm = value;
		}
		super.setAttribute(name, value);
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	@Override
	public String getValue(DataContext dataContext)
	{
		// Only the unnamed input is hashed; a null value, or an input that yields no bytes,
		// produces null instead of a hash.
		final Object value = getCalculatorValue(null, dataContext);
		if (value == null)
		{
			return null;
		}

		MessageDigest digest;
		InputStream inStream = null;

		if (value instanceof Binary)
		{
			final Binary inputBinary = (Binary) value;

			try
			{
				inStream = inputBinary.getInputStream();
			}
			catch (IOException ioe)
			{
				throw new RuntimeException("error while reading binary data", ioe);
			}
		}
		else
		{
			// A dynamic encoding parameter overrides the configured one, which changes the hash of
			// non-ASCII text: "é" gives two bytes in UTF-8 but one in ISO-8859-1.
			final String encoding = (String) getParameter(PARAM_ENCODING, dataContext, this.encoding);

			final byte[] bytes = getInputValueAsBytes(value, encoding); 
			if (bytes != null)
			{
				inStream = new ByteArrayInputStream(bytes);
			}
		}
		
		if (inStream == null)
		{
			return null;
		}
		
		try
		{
			digest = getMessageDigest(getAlgorithm(dataContext));
		}
		catch(NoSuchAlgorithmException e)
		{
			logger.error(e.getMessage(), e);
			// The stream is closed here because the failure happens before the stream is handed to
			// the digest.
			IOUtils.closeQuietly(inStream);
			throw new RuntimeException(e.getMessage(), e);
		}

		byte[] result;

		try
		{
			result = Codecs.calculateDigest(digest, inStream);
		}
		catch (IOException e)
		{
			logger.error(e.getMessage(), e);
			// Read failures while hashing are logged and reported as a null result, whereas an
			// unknown algorithm is rethrown.
			return null;
		}

		return Codecs.toHexString(result);

	}

	/**
	 * Null stays null, a byte array is returned as the same array, Binary content is read fully,
	 * and every other value is encoded from its toString form.
	 */
	static byte[] getInputValueAsBytes(final Object value, final String encoding)
	{
		if (value == null)
		{
			return null;
		}

		InputStream inStream = null;
		String text = null;
		byte[] bytes;

		if (value instanceof Binary)
		{
			try
			{
				inStream = ((Binary) value).getInputStream();
			}
			catch (IOException e)
			{
				logger.error(e.getMessage(), e);
				throw new RuntimeException("Error while getting input stream", e);
			}

		}
		else
		{
			if (value instanceof byte[])
			{
				return (byte[])value;
			}
			else
			{
				text = value.toString();
			}
		}

		if (inStream != null || text != null)
		{

			if (text != null)
			{
				try
				{
					bytes = text.getBytes(encoding);
				}
				catch (UnsupportedEncodingException e)
				{
					logger.error(e.getMessage(), e);
					// An unknown encoding name does not fail the conversion; the text is encoded
					// with the platform default charset instead.
					bytes = text.getBytes();
				}

			}
			else
			{
				try
				{
					bytes = Streams.getAsByteArray(inStream);
				}
				catch (IOException e)
				{
					logger.error(e.getMessage(), e);
					throw new RuntimeException("Error while reading from input stream", e);
				}
			}
		}
		else
		{
			bytes = null;
		}
		
		return bytes;
	}
	
	protected String getAlgorithm(DataContext dataContext)
	{
		return (String)getParameterValue(PARAM_ALGORITHM, dataContext, algorithm);
	}
	
	private static MessageDigest getMessageDigest(final String algorithm)
	throws NoSuchAlgorithmException
	{
		// On a cache miss a new instance is created with MessageDigest.getInstance and stored, so
		// later calls with the same algorithm name get the cached object.
		MessageDigest digest = (MessageDigest) ConcurrentHelper.getWithLock(DIGESTS, algorithm, DIGESTS_LOCK);
		if (digest == null)
		{
			digest = MessageDigest.getInstance(algorithm);
			ConcurrentHelper.putWithLock(DIGESTS, algorithm, digest, DIGESTS_LOCK);
		}
		return digest;
	}

}
