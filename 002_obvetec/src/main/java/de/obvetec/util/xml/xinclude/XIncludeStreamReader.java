package de.obvetec.util.xml.xinclude;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * XMLStreamReader that resolves XInclude elements.
 * <p>
 * An element <code>&lt;xi:include href="..."/&gt;</code> (namespace http://www.w3.org/2001/XInclude)
 * is replaced by the events of the document that href names, resolved with
 * {@link DataResource#navigate(String)} of the including resource; includes may nest. The included
 * document's root element (in form definitions <code>form-include</code>) is passed on with its
 * content, only its start and end document events are dropped. {@link #close()} closes all readers
 * and streams.
 */
public class XIncludeStreamReader extends StreamReaderDelegate {

	private static final String XINCLUDE_NAMESPACE = "http://www.w3.org/2001/XInclude";

	/** One open document: the including ones first, the one being read last. */
	private static class Level {
		final XMLStreamReader reader;
		final InputStream in;
		final DataResource resource;

		Level(XMLStreamReader reader, InputStream in, DataResource resource) {
			this.reader = reader;
			this.in = in;
			this.resource = resource;
		}
	}

	private final XMLInputFactory factory;
	private final List<Level> levels = new ArrayList<Level>();

	public XIncludeStreamReader(XMLInputFactory factory, DataResource resource) throws IOException, XMLStreamException {
		this.factory = factory;
		open(resource);
	}

	@Override
	public int next() throws XMLStreamException {
		int event = getParent().next();
		while (true) {
			if (event == START_ELEMENT && XINCLUDE_NAMESPACE.equals(getNamespaceURI()) && "include".equals(getLocalName())) {
				String href = getAttributeValue(null, "href");
				skipElement();
				include(href);
				event = getParent().next();
			}
			else if (event == END_DOCUMENT && levels.size() > 1) {
				closeLevel();
				// the including reader stands on the end of its include element
				event = getParent().next();
			}
			else {
				return event;
			}
		}
	}

	@Override
	public void close() throws XMLStreamException {
		while (!levels.isEmpty()) {
			closeLevel();
		}
	}

	private void open(DataResource resource) throws IOException, XMLStreamException {
		InputStream in = resource.openStream();
		try {
			URL url = resource.getUrl();
			XMLStreamReader reader = url == null ? factory.createXMLStreamReader(in) : factory.createXMLStreamReader(url.toExternalForm(), in);
			levels.add(new Level(reader, in, resource));
			setParent(reader);
		}
		catch (XMLStreamException e) {
			in.close();
			throw e;
		}
	}

	private void include(String href) throws XMLStreamException {
		if (href == null) {
			throw new XMLStreamException("include without href", getLocation());
		}
		try {
			DataResource included = levels.get(levels.size() - 1).resource.navigate(href);
			if (!included.isAvailable()) {
				throw new XMLStreamException("included resource " + href + " not found", getLocation());
			}
			open(included);
		}
		catch (IOException e) {
			throw new XMLStreamException("could not include " + href + ": " + e.getMessage(), getLocation(), e);
		}
	}

	/** Moves from the start of the current element to its end, skipping its content (e.g. xi:fallback). */
	private void skipElement() throws XMLStreamException {
		int depth = 1;
		while (depth > 0) {
			int event = getParent().next();
			if (event == START_ELEMENT) {
				depth++;
			}
			else if (event == END_ELEMENT) {
				depth--;
			}
		}
	}

	private void closeLevel() throws XMLStreamException {
		Level level = levels.remove(levels.size() - 1);
		try {
			level.reader.close();
		}
		finally {
			try {
				level.in.close();
			}
			catch (IOException e) {
				throw new XMLStreamException(e);
			}
			if (!levels.isEmpty()) {
				setParent(levels.get(levels.size() - 1).reader);
			}
		}
	}
}
