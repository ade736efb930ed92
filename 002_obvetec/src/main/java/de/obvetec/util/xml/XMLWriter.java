package de.obvetec.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Streaming XML writer: elements, attributes and escaped text, written as bytes in a given encoding.
 * <p>
 * A start tag stays open for attributes until the next content, start or end tag. Characters that
 * the encoding cannot represent are written as numeric character references. No XML declaration
 * is written and several top-level elements are allowed, so fragments can be written as well.
 * {@link #close()} flushes but leaves the underlying stream open.
 */
public class XMLWriter {

	static final int RAW = 0;
	static final int TEXT = 1;
	static final int ATTRIBUTE = 2;

	/** Output state, shared by a writer and the element writers created from it. */
	static class State {
		Writer out;
		CharsetEncoder encoder;
		/** names of the elements whose start tag was written and whose end tag was not */
		final List<String> open = new ArrayList<String>();
		/** name of the start tag that still takes attributes, or null */
		String tag;
		/** whether that tag is an empty element (not on the open list) */
		boolean empty;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
	}

	final State state;

	public XMLWriter(OutputStream out, String encoding) throws XMLStreamException {
		state = new State();
		try {
			Charset charset = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
			state.out = new OutputStreamWriter(out, charset);
			state.encoder = charset.newEncoder();
		}
		catch (IllegalArgumentException e) {
			throw new XMLStreamException("unsupported encoding " + encoding, e);
		}
	}

	/** Creates a writer that writes into the same output, at the same position, as the given one. */
	XMLWriter(XMLWriter parent) {
		state = parent.state;
	}

	public void writeStartElement(String localName) throws XMLStreamException {
		writeTag(localName, false);
		state.open.add(localName);
	}

	public void writeEmptyElement(String localName) throws XMLStreamException {
		writeTag(localName, true);
	}

	/**
	 * Adds an attribute to the start tag that is still open. A null value writes no attribute; a
	 * second value for the same name replaces the first.
	 */
	public void writeAttribute(String name, String value) throws XMLStreamException {
		if (value != null) {
			openAttributes().put(name, value);
		}
	}

	/** Writes escaped character data; null writes nothing. */
	public void writeCharacters(String text) throws XMLStreamException {
		if (text != null) {
			write(text, TEXT);
		}
	}

	/** Ends the innermost open element; an element without content is written as an empty element. */
	public void writeEndElement() throws XMLStreamException {
		if (state.open.isEmpty()) {
			throw new XMLStreamException("no open element to end");
		}
		String name = state.open.remove(state.open.size() - 1);
		if (name.equals(state.tag) && !state.empty) {
			state.empty = true;
			closeTag();
		}
		else {
			write("</" + name + ">", RAW);
		}
	}

	/** Writes an element with the given text; null text gives an element without content. */
	public void writeSimpleElement(String localName, String text) throws XMLStreamException {
		writeStartElement(localName);
		writeCharacters(text);
		writeEndElement();
	}

	/** Reads the stream to its end and writes its bytes Base64-encoded as character data. */
	public void writeAsBase64(InputStream in) throws IOException, XMLStreamException {
		Base64.Encoder encoder = Base64.getEncoder();
		// a multiple of 3 bytes, so the encoded chunks join without padding in between
		byte[] buffer = new byte[3 * 4096];
		int length;
		do {
			length = 0;
			int read;
			while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) != -1) {
				length += read;
			}
			if (length > 0) {
				byte[] chunk = new byte[length];
				System.arraycopy(buffer, 0, chunk, 0, length);
				write(encoder.encodeToString(chunk), RAW);
			}
		}
		while (length == buffer.length);
	}

	/** Writes out everything complete so far; a start tag that may still take attributes stays open. */
	void flushOutput() throws XMLStreamException {
		try {
			state.out.flush();
		}
		catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	/** Finishes an open start tag and flushes. The underlying stream is not closed. */
	public void close() throws XMLStreamException {
		closeTag();
		flushOutput();
	}

	/** Returns the attributes of the start tag that is still open. */
	Map<String, String> openAttributes() throws XMLStreamException {
		if (state.tag == null) {
			throw new XMLStreamException("no start tag open for attributes");
		}
		return state.attributes;
	}

	/** The end of an empty element's tag; XHTML writes non-void elements with an end tag. */
	String endOfEmptyTag(String name) {
		return "/>";
	}

	/** Writes the text after an open start tag, escaped as the mode says. */
	void write(String text, int mode) throws XMLStreamException {
		closeTag();
		StringBuilder sb = new StringBuilder(text.length() + 16);
		escape(text, mode, sb);
		try {
			state.out.write(sb.toString());
		}
		catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	private void writeTag(String name, boolean empty) throws XMLStreamException {
		closeTag();
		state.tag = name;
		state.empty = empty;
	}

	private void closeTag() throws XMLStreamException {
		if (state.tag == null) {
			return;
		}
		StringBuilder sb = new StringBuilder("<").append(state.tag);
		for (Map.Entry<String, String> attribute : state.attributes.entrySet()) {
			sb.append(' ').append(attribute.getKey()).append("=\"");
			escape(attribute.getValue(), ATTRIBUTE, sb);
			sb.append('"');
		}
		sb.append(state.empty ? endOfEmptyTag(state.tag) : ">");
		state.tag = null;
		state.attributes.clear();
		write(sb.toString(), RAW);
	}

	/**
	 * Escapes markup characters (not in RAW mode; in attributes also quotes and tab/line breaks),
	 * and writes characters the encoding cannot represent as character references.
	 */
	private void escape(String text, int mode, StringBuilder sb) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (mode != RAW && (c == '&' || c == '<' || c == '>' || (mode == ATTRIBUTE && (c == '"' || c < ' ')))) {
				sb.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : "&#" + (int) c + ";");
			}
			else if (c < 0x80 || state.encoder.canEncode(c)) {
				sb.append(c);
			}
			else if (Character.isHighSurrogate(c) && i + 1 < text.length() && state.encoder.canEncode(text.substring(i, i + 2))) {
				sb.append(c).append(text.charAt(++i));
			}
			else {
				int codePoint = text.codePointAt(i);
				sb.append("&#").append(codePoint).append(';');
				i += Character.charCount(codePoint) - 1;
			}
		}
	}
}
