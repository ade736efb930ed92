/*
 * Writes a binary component as XML children: its name, its MIME type and a binary element holding
 * the base64 of the bytes read from its input stream. The string form reuses this XML output
 * through serializeFromXml.
 */
package de.obvetec.forms.serializer;

import de.obvetec.forms.type.Binary;
import de.obvetec.util.xml.XMLWriter;

import java.io.IOException;
import java.text.ParseException;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class BinarySerializer extends Serializer<Binary>{

	private static final Logger logger = Logger.getLogger(BinarySerializer.class);
	
	@Override
	protected String serializeValue(Binary componentValue) {
		return serializeFromXml(componentValue);
	}

	@Override
	protected Binary deserializeValue(String value) throws ParseException {
		return null;
	}

	@Override
	public void serializeValue(Binary binary, FormSerializer formSerializer, XMLWriter out) throws XMLStreamException {
		out.writeSimpleElement("name",binary.getName());
		out.writeSimpleElement("mime",binary.getContentType());
		out.writeStartElement("binary");
		try {
			// An IOException while reading the stream is logged and rethrown unchecked, because
			// this method may only declare XMLStreamException.
			out.writeAsBase64(binary.getInputStream());
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
			throw new RuntimeException(e.getMessage(),e);
		}
		out.writeEndElement();
	}
}
