package de.obvetec.util.xml;

import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLStreamException;

/**
 * XHTMLWriter that collects the markup in memory; {@link #toString()} returns it after {@link #close()}.
 */
public class XHTMLStringWriter extends XHTMLWriter {

	private final ByteArrayOutputStream bytes;

	private XHTMLStringWriter(ByteArrayOutputStream bytes, String encoding, boolean fragment) throws XMLStreamException {
		super(bytes, encoding, fragment);
		this.bytes = bytes;
	}

	public static XHTMLStringWriter createInstance(String encoding) throws XMLStreamException {
		return createInstance(encoding, false);
	}

	public static XHTMLStringWriter createInstance(String encoding, boolean fragment) throws XMLStreamException {
		return new XHTMLStringWriter(new ByteArrayOutputStream(), encoding, fragment);
	}

	/** The markup written and flushed so far, decoded with the writer's encoding. */
	@Override
	public String toString() {
		return new String(bytes.toByteArray(), state.encoder.charset());
	}
}
