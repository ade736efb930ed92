/*
 * Binary value for form fields: name, derived extension, MIME type, and content read on demand
 * through a StreamProvider. Without a provider the object counts as empty: getInputStream returns
 * null and the size is 0. setName keeps name and extension consistent, deriving the extension from
 * the name or appending a remembered one.
 */
package de.obvetec.forms.type;

import de.obvetec.util.ContainerType;
import de.obvetec.util.Streams;
import de.obvetec.util.Strings;
import de.obvetec.util.binary.BinaryInput;
import de.obvetec.util.binary.NamedBinaryInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Komplexes Feldobjekt für Binärdateien. Enthält den Inhalt, sowie alle
 * relevanten Informationen (Dateiname, Mimetype). Dateiname und Mimetype
 * können auch <code>null</code> sein.
 *
 */
public class Binary implements ContainerType, BinaryInput, NamedBinaryInput {

	private String name;
	private String extension;
	private String contentType;
	private StreamProvider streamProvider = null;

	public Binary() {
	}

	public Binary( StreamProvider streamProvider ) {
		this.streamProvider = streamProvider;
	}


	public boolean isEmpty() {
		return streamProvider == null;
	}

	public void setName( String name ) {

		// Null or empty names are ignored, keeping the previous name and extension.
		if( Strings.isEmpty( name ) )
			return;

		this.name = name;

		int lastDot = name.lastIndexOf( "." );
		// For example, "report.pdf" gives extension "pdf"; a later "report" then becomes
		// "report.pdf". ".htaccess" has its dot at 0, so no extension is taken, and "file." yields
		// an empty extension.
		if( lastDot > 0 ) {
			// Endung ermitteln
			this.extension = name.substring( lastDot + 1 );
		} else if( extension != null ) {
			// Punkt und Endung anhängen
			this.name += "." + extension;
		}

	}

	public void setContentType( String mimetype ) {
		this.contentType = mimetype;
	}

	public InputStream getInputStream() throws IOException {
		if( streamProvider != null ) {
			return streamProvider.getInputStream();
		} else {
			return null;
		}
	}

	public void writeToStream( OutputStream outputStream ) throws IOException {
		Streams.copyAndClose( getInputStream(), outputStream );
	}

	public long getSize() {
		// 0 when empty, otherwise the provider's size.
		return streamProvider != null ? streamProvider.getSize() : 0;
	}

	/* (non-Javadoc)
	 * @see de.obvetec.util.binary.BinaryInput#getContentLength()
	 */
	public final Long getContentLength() {
		// The long from getSize is boxed, so the result is never null.
		return getSize();
	}

	public String getName() {
		return name;
	}

	/**
	 * @see de.obvetec.util.binary.BinaryInput#getContentType()
	 */
	public String getContentType() {
		return contentType;
	}

	public final boolean isImageType() {
		// Case-sensitive prefix test: "image/png" matches, "IMAGE/PNG" and a null type do not.
		return getContentType()!=null && getContentType().startsWith( "image/" );
	}

	@Override
	public String toString() {
		return getName() + " " + getSize() + " " + getContentType();
	}

	/**
	 * Supplies the content and its size; each getInputStream call on the Binary asks the provider
	 * again.
	 */
	public static interface StreamProvider {
		InputStream getInputStream() throws IOException;
		long getSize();
	}
}
