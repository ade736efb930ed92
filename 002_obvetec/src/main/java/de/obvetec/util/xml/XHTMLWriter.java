package de.obvetec.util.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

/**
 * XML writer for the XHTML pages and fragments the forms engine renders.
 * <p>
 * Output is well-formed and also reads correctly as text/html: only void elements (br, img,
 * input, ...) are written as empty tags, every other element gets an end tag (&lt;div&gt;&lt;/div&gt;,
 * &lt;script&gt;&lt;/script&gt;), and scripts are wrapped in a commented CDATA section. The element helpers
 * leave their start tag open, so more attributes may follow until the next content. The writer
 * never indents, and it never checks for a single root element, so fragments can be written.
 */
public class XHTMLWriter extends XMLWriter {

	private static final Set<String> VOID_ELEMENTS = new HashSet<String>(Arrays.asList(
			"area", "base", "br", "col", "hr", "img", "input", "link", "meta", "param"));

	public XHTMLWriter(OutputStream out, String encoding) throws XMLStreamException {
		super(out, encoding);
	}

	/**
	 * @param fragment true when a sequence of sibling elements is written instead of a document;
	 *        the writer accepts both, so it needs no special handling
	 */
	public XHTMLWriter(OutputStream out, String encoding, boolean fragment) throws XMLStreamException {
		super(out, encoding);
	}

	XHTMLWriter(XHTMLWriter parent) {
		super(parent);
	}

	/** Sets content type text/html and the encoding on the response and writes to its output stream. */
	public static XHTMLWriter createXHTMLWriter(HttpServletResponse response, String encoding) throws IOException, XMLStreamException {
		return createXHTMLWriter(response, encoding, false);
	}

	public static XHTMLWriter createXHTMLWriter(HttpServletResponse response, String encoding, boolean fragment) throws IOException, XMLStreamException {
		response.setContentType("text/html; charset=" + encoding);
		return new XHTMLWriter(response.getOutputStream(), encoding, fragment);
	}

	/** Writes out everything complete so far; a start tag that may still take attributes stays open. */
	public void flush() throws XMLStreamException {
		flushOutput();
	}

	@Override
	String endOfEmptyTag(String name) {
		return VOID_ELEMENTS.contains(name) ? "/>" : "></" + name + ">";
	}

	// ---- page structure

	/** Writes the XML declaration and the XHTML doctype and opens the html element. */
	public void writeStartDocument() throws XMLStreamException {
		write("<?xml version=\"1.0\" encoding=\"" + state.encoder.charset().name() + "\"?>\n"
				+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n", RAW);
		writeStartElement("html");
		writeAttribute("xmlns", "http://www.w3.org/1999/xhtml");
	}

	/** Ends every element still open, including html. */
	public void writeEndDocument() throws XMLStreamException {
		while (!state.open.isEmpty()) {
			writeEndElement();
		}
		write("\n", RAW);
	}

	public void writeHeadStart() throws XMLStreamException {
		writeStartElement("head");
	}

	public void writeBodyStart(String cssClass) throws XMLStreamException {
		writeStartElement("body");
		writeClassAttribute(cssClass);
	}

	public void writeFormStart(String name, String action, String method) throws XMLStreamException {
		writeStartElement("form");
		writeAttribute("name", name);
		writeAttribute("action", action);
		writeAttribute("method", method);
	}

	// ---- elements left open for attributes and content

	/** Starts an element with an id (null: none) and the non-null entries of classes as class. */
	public void writeStartElement(String localName, String id, String... classes) throws XMLStreamException {
		writeStartElement(localName);
		writeAttribute("id", id);
		writeClassAttribute(classes);
	}

	public void writeDivStart(String id, String... classes) throws XMLStreamException {
		writeStartElement("div", id, classes);
	}

	public void writeSpanStart(String id, String... classes) throws XMLStreamException {
		writeStartElement("span", id, classes);
	}

	/** Starts a button of type "button", so it never submits the form natively; null arguments are left out. */
	public void writeButtonStart(String id, String name, String value) throws XMLStreamException {
		writeStartElement("button");
		writeAttribute("type", "button");
		writeAttribute("id", id);
		writeAttribute("name", name);
		writeAttribute("value", value);
	}

	public void writeLabelStart(String forId) throws XMLStreamException {
		writeStartElement("label");
		writeAttribute("for", forId);
	}

	public void writeLinkStart(String href, String target) throws XMLStreamException {
		writeStartElement("a");
		writeAttribute("href", href);
		writeAttribute("target", target);
	}

	/** Starts an element and returns a writer whose {@link XHTMLElementWriter#closeElement()} ends it. */
	public XHTMLElementWriter createStartElement(String localName) throws XMLStreamException {
		writeStartElement(localName);
		return new XHTMLElementWriter(this);
	}

	public XHTMLElementWriter createDivStart(String id, String... classes) throws XMLStreamException {
		writeDivStart(id, classes);
		return new XHTMLElementWriter(this);
	}

	// ---- empty elements, attributes may still follow

	/** Hidden input with the id also as name. */
	public void writeHiddenElement(String id, String value) throws XMLStreamException {
		writeHiddenElement(id, id, value);
	}

	public void writeHiddenElement(String id, String name, String value) throws XMLStreamException {
		writeInputElement("hidden", id, name, value);
	}

	/** Input element; null id, name or value leave that attribute out. */
	public void writeInputElement(String type, String id, String name, String value) throws XMLStreamException {
		writeEmptyElement("input");
		writeAttribute("type", type);
		writeAttribute("id", id);
		writeAttribute("name", name);
		writeAttribute("value", value);
	}

	/** Text input; size and maxLength of 0 or less are left out. */
	public void writeTextInputElement(String id, String name, String value, String cssClass, int size, int maxLength) throws XMLStreamException {
		writeInputElement("text", id, name, value);
		writeClassAttribute(cssClass);
		if (size > 0) {
			writeAttribute("size", Integer.toString(size));
		}
		if (maxLength > 0) {
			writeAttribute("maxlength", Integer.toString(maxLength));
		}
	}

	public void writeImg(String src, String alt) throws XMLStreamException {
		writeEmptyElement("img");
		writeAttribute("src", src);
		writeAttribute("alt", alt == null ? "" : alt);
	}

	/** A height of 0 or less is left out, as unset. */
	public void writeImg(String src, String alt, int height) throws XMLStreamException {
		writeImg(src, alt);
		if (height > 0)
			writeAttribute("height", Integer.toString(height));
	}

	// ---- complete elements

	public void writeSimpleElement(String localName, String text, String cssClass) throws XMLStreamException {
		writeStartElement(localName);
		writeClassAttribute(cssClass);
		writeCharacters(text);
		writeEndElement();
	}

	/** Element holding the lines separated by line breaks. */
	public void writeSimpleElement(String localName, String[] lines) throws XMLStreamException {
		writeSimpleElement(localName, lines, null);
	}

	public void writeSimpleElement(String localName, String[] lines, String[] classes) throws XMLStreamException {
		writeStartElement(localName);
		writeClassAttribute(classes);
		writeTextLines(lines);
		writeEndElement();
	}

	public void writeSimpleHtmlElement(String localName, String text, String id, String cssClass) throws XMLStreamException {
		writeStartElement(localName, id, cssClass);
		writeCharacters(text);
		writeEndElement();
	}

	public void writeLabel(String forId, String text) throws XMLStreamException {
		writeLabelStart(forId);
		writeCharacters(text);
		writeEndElement();
	}

	public void writeLabel(String forId, String[] lines) throws XMLStreamException {
		writeLabelStart(forId);
		writeTextLines(lines);
		writeEndElement();
	}

	public void writeLink(String href, String target, String text) throws XMLStreamException {
		writeLinkStart(href, target);
		writeCharacters(text);
		writeEndElement();
	}

	public void writeScriptDiv(String id, String onclick, String... classes) throws XMLStreamException {
		writeDivStart(id, classes);
		writeOnClickAttribute(onclick);
		writeEndElement();
	}

	public void writeScriptTextDiv(String id, String onclick, String text) throws XMLStreamException {
		writeDivStart(id);
		writeOnClickAttribute(onclick);
		writeCharacters(text);
		writeEndElement();
	}

	/** Image with onclick handler, title and class; null values are left out. */
	public void writeScriptImg(String src, String onclick, String title, String cssClass) throws XMLStreamException {
		writeImg(src, title);
		writeOnClickAttribute(onclick);
		writeTitleAttribute(title);
		writeClassAttribute(cssClass);
	}

	/** Link that only runs its onclick handler (href "javascript:noop();"). */
	public void writeScriptLink(String onclick, String text, String cssClass) throws XMLStreamException {
		writeLinkStart("javascript:noop();", null);
		writeOnClickAttribute(onclick);
		writeClassAttribute(cssClass);
		writeCharacters(text);
		writeEndElement();
	}

	public void writeScriptLabel(String text, String onclick, String... classes) throws XMLStreamException {
		writeStartElement("label", null, classes);
		writeOnClickAttribute(onclick);
		writeCharacters(text);
		writeEndElement();
	}

	/**
	 * Script element whose code reaches the browser unchanged, read as XML or as text/html. The code
	 * sits in a CDATA section hidden behind JavaScript comments; "]]&gt;" and "&lt;/" in it (in string
	 * literals) become "]]\&gt;" and "&lt;\/", which mean the same in JavaScript but cannot end the
	 * section or the element.
	 */
	public void writeJavaScriptBlock(String script) throws XMLStreamException {
		writeScript(script.replace("]]>", "]]\\>").replace("</", "<\\/"));
	}

	/** Like {@link #writeJavaScriptBlock(String)}, with the code written verbatim. */
	public void writeJavaScriptBlockUnescaped(String script) throws XMLStreamException {
		writeScript(script);
	}

	private void writeScript(String script) throws XMLStreamException {
		writeStartElement("script");
		writeAttribute("type", "text/javascript");
		write("\n//<![CDATA[\n" + script + "\n//]]>\n", RAW);
		writeEndElement();
	}

	public void writeBreak() throws XMLStreamException {
		writeEmptyElement("br");
	}

	// ---- text

	/** Escaped lines separated by line breaks; null writes nothing, null lines write no text. */
	public void writeTextLines(String[] lines) throws XMLStreamException {
		if (lines == null) {
			return;
		}
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				writeBreak();
			}
			writeCharacters(lines[i]);
		}
	}

	/** Writes markup as it is. */
	public void writeCharactersUnescaped(String markup) throws XMLStreamException {
		if (markup != null) {
			write(markup, RAW);
		}
	}

	/** Escaped text with every space written as a non-breaking space. */
	public void writeCharactersWithNbsp(String text) throws XMLStreamException {
		if (text != null) {
			String[] parts = text.split(" ", -1);
			for (int i = 0; i < parts.length; i++) {
				if (i > 0) {
					writeNbsp();
				}
				writeCharacters(parts[i]);
			}
		}
	}

	public void writeNbsp() throws XMLStreamException {
		write("&#160;", RAW);
	}

	// ---- attributes of the open start tag

	/** Adds the non-null, non-empty entries to the class attribute; nothing when there are none. */
	public void writeClassAttribute(String... classes) throws XMLStreamException {
		if (classes == null) {
			return;
		}
		Map<String, String> attributes = openAttributes();
		StringBuilder sb = new StringBuilder();
		if (attributes.containsKey("class")) {
			sb.append(attributes.get("class"));
		}
		for (String cssClass : classes) {
			if (cssClass != null && cssClass.length() > 0) {
				sb.append(sb.length() > 0 ? " " : "").append(cssClass);
			}
		}
		if (sb.length() > 0) {
			attributes.put("class", sb.toString());
		}
	}

	public void writeStyleAttribute(String style) throws XMLStreamException {
		writeAttribute("style", style);
	}

	/** Appends a style declaration to the style attribute of the open start tag. */
	public void addStyleAttribute(String style) throws XMLStreamException {
		String current = openAttributes().get("style");
		if (current != null && style != null) {
			style = current + (current.trim().endsWith(";") ? "" : ";") + style;
		}
		writeAttribute("style", style);
	}

	public void writeTitleAttribute(String title) throws XMLStreamException {
		writeAttribute("title", title);
	}

	public void writeDisabledAttribute(boolean disabled) throws XMLStreamException {
		if (disabled) {
			writeAttribute("disabled", "disabled");
		}
	}

	public void writeOnClickAttribute(String script) throws XMLStreamException {
		writeAttribute("onclick", script);
	}

	public void writeOnMouseOverAttribute(String script) throws XMLStreamException {
		writeAttribute("onmouseover", script);
	}

	public void writeOnMouseOutAttribute(String script) throws XMLStreamException {
		writeAttribute("onmouseout", script);
	}

	/** The writer never indents, so there is no whitespace to suppress. */
	public void doNotIndent() {
	}
}
