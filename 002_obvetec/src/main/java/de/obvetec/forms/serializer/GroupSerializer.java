/*
 * Writes a group's child components inside the group element that the base serializer opens, by
 * handing the group back to the form serializer as a container; the string form is that nested
 * XML.
 */
package de.obvetec.forms.serializer;

import de.obvetec.forms.type.Group;
import de.obvetec.util.xml.XMLWriter;

import java.text.ParseException;

import javax.xml.stream.XMLStreamException;

public class GroupSerializer extends Serializer<Group>
{

	@Override
	protected String serializeValue(Group componentValue) {
		return serializeFromXml(componentValue);
	}

	@Override
	protected Group deserializeValue(String value) throws ParseException {
		return null;
	}

	@Override
	protected void serializeValue(Group componentValue,
			FormSerializer formSerializer, XMLWriter out) throws XMLStreamException {
		formSerializer.serializeContainer(out, componentValue, componentValue.getDefinitionContainer().componentIterator());
	}

}
