package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.type.Binary;
import de.obvetec.i18n.I18n;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Validates data against an XML-schema.
 *
 * Must receive an XMLSchema file location with attribute "xsd" via
 * the method {@link #setXsd(String)}.
 *
 * The XMLSchema must specify a target-namespace which must match the XML-
 * document to validate. Alternatively, a flag may be set via
 * {@link #setIgnoreNamespace(boolean)} (or {@link #setIgnoreNamespace(String)})
 * to ignore the required namespace match.
 */
public class SchemaValidator extends ComponentValidator {
	private static final Logger logger = Logger.getLogger(SchemaValidator.class);
	private final static I18n i18n = I18n.getInstance(SchemaValidator.class);

	private URL xsdURL;
	private boolean ignoreNamespace = false;

	/**
	 * Sets the XML-schema of the validator
	 *
	 * @param xsdLocation the XML-schema location
	 * @throws DefinitionException when the schema is not found
	 */
	public void setXsd(String xsdLocation) throws DefinitionException {
		xsdURL = null;
		try {
			xsdURL = new URL(xsdLocation);
		} catch (MalformedURLException e) {
			// A location that is not a URL is looked up as a class-path resource. It resolves
			// relative to ValidatorFactory's package unless it starts with "/".
			xsdURL = ValidatorFactory.class.getResource(xsdLocation);
		}

		if (xsdURL == null)
			throw new DefinitionException("XML schema " + xsdLocation
					+ " for SchemaValidation not found.");
	}

	/**
	 * Sets whether the namespace for validation should be used.
	 * In case of {@link #ignoreNamespace} = <code>true</code> the namespaces
	 * will not be used for validation. Else they will be used.
	 *
	 * @param ignore flag whether to ignore the namespace definition
	 */
	public void setIgnoreNamespace(boolean ignore) {
		ignoreNamespace = ignore;
	}

	/**
	 * Same as {@link #setIgnoreNamespace(boolean)} where the
	 * argument is "true" or other.
	 *
	 * @param ignore flag whether to ignore the namespace definition
	 */
	public void setIgnoreNamespace(String ignore) {
		// Only the exact, case-sensitive string "true" sets the flag. null and anything else clear
		// it.
		ignoreNamespace = "true".equals(ignore);
	}

	/**
	 * Validates the data against the XML schema.
	 *
	 * @param component the data to validate
	 * @throws ValidatorException in case of an invalid content
	 */
	protected void validate(DataContext component)
	throws ValidatorException {
		Object value = component.getValue();
		// Only Binary values are parsed. Other values are logged but not rejected.
		if (value instanceof Binary) {
			InputStream inStream;
			try {
				inStream = ((Binary)value).getInputStream(); 
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
				// I/O failures are not content errors, so they surface as RuntimeException rather
				// than ValidatorException.
				throw new RuntimeException("Error opening data stream.\n" + e.getMessage(), e);
			}

			try {
				// A reader is fetched on every call, using the configured schema and namespace
				// flag.
				XMLReader xmlReader = ValidatorFactory.getValidationReader(xsdURL, ignoreNamespace);

				InputSource inputSource = new InputSource(inStream);
				xmlReader.parse(inputSource);
			} catch (SAXParseException pe) {
				int line = pe.getLineNumber();
				String message = pe.getMessage();
				// Adds the position when the parser knows it, e.g. "12,5: message". A negative
				// line number means unknown.
				if (line >= 0)
					message = line + "," + pe.getColumnNumber() + ": " + message;
				throw new ValidatorException(
						this,
						component,
						i18n.message("invalidSchema", xsdURL.toString(), message)
						);
			} catch (SAXException e) {
				logger.error(e.getMessage(), e);
				throw new ValidatorException(this,
						component,
						i18n.message("parseError", e.getMessage()));
			} catch (IOException e) {
				logger.error(e.getMessage());
				throw new RuntimeException("Error reading data stream.\n" + e.getMessage(), e);
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
		} else
			logger.error("value to validate must be binary: " + (value == null ? null : value.getClass()) + ", " + value);
	}
}
