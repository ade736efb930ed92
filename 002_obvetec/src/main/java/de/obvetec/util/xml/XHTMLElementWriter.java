package de.obvetec.util.xml;

import javax.xml.stream.XMLStreamException;

/**
 * XHTMLWriter for one element started by {@link XHTMLWriter#createStartElement(String)} or
 * {@link XHTMLWriter#createDivStart(String, String...)}; it writes into the same output as its parent.
 */
public class XHTMLElementWriter extends XHTMLWriter {

	/** number of open elements while this writer's element is open */
	private final int depth;

	XHTMLElementWriter(XHTMLWriter parent) {
		super(parent);
		depth = state.open.size();
	}

	/**
	 * Ends this writer's element and every element still open inside it.
	 *
	 * @throws IllegalStateException if the element was already ended
	 */
	public void closeElement() throws XMLStreamException {
		if (state.open.size() < depth) {
			throw new IllegalStateException("element " + depth + " levels deep was already closed");
		}
		while (state.open.size() >= depth) {
			writeEndElement();
		}
	}
}
