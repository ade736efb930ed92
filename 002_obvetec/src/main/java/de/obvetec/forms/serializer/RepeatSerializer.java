/*
 * Writes a repeat as one XML element per row, each element named after the repeat and holding that
 * row's group of components.
 */
package de.obvetec.forms.serializer;

import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.type.Group;
import de.obvetec.forms.type.Repeat;
import de.obvetec.util.xml.XMLWriter;

import java.text.ParseException;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;

public class RepeatSerializer extends Serializer<Repeat>
{

	@Override
	protected String serializeValue(Repeat componentValue) {
		return serializeFromXml(componentValue);
	}

	@Override
	protected Repeat deserializeValue(String value) throws ParseException {
		return null;
	}

	/**
	 * Overrides the base serialize, so no outer element is written and no empty check is made; a
	 * repeat with zero rows writes nothing.
	 */
	@Override
	public void serialize(FormComponent<Repeat> repeatComponent,
			FormSerializer formSerializer, XMLWriter out)
			throws XMLStreamException
	{
		serializeValue(repeatComponent.getValue(), formSerializer, out);
	}

	@Override
	protected void serializeValue(Repeat repeat,
			FormSerializer formSerializer, XMLWriter out)
			throws XMLStreamException
	{
		String repeatName = repeat.getContext().getComponentDefinition().getLocalName();
		int rowCount = repeat.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			out.writeStartElement(repeatName);
			// Rows are looked up with their index as an Integer key, and every row is walked with
			// the repeat's single definition container; for example three rows give three sibling
			// elements.
			Group rowGroup = repeat.getComponent(Integer.valueOf(i)).getValue();
			Iterator<ComponentDefinition> componentDefinitions = repeat.getDefinitionContainer().componentIterator();
			formSerializer.serializeContainer(out, rowGroup, componentDefinitions);
			out.writeEndElement();
		}
	}

}
