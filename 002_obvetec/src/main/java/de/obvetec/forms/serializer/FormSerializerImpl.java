/*
 * Writes a filled-in form as XML: a form root element carrying the form id, then one element per
 * relevant, non-empty component in the order of the form definition. serializeContainer is the
 * shared walk that the group and repeat serializers call back into for nested containers, so
 * recursion through nested components passes through it. Output uses ISO-8859-1, the encoding
 * getDefaultEncoding returns.
 */
package de.obvetec.forms.serializer;

import de.obvetec.forms.AbstractContainer;
import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.EmptyComponent;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.FormDefinition;
import de.obvetec.util.xml.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class FormSerializerImpl implements FormSerializer {
    private static final Logger logger = Logger.getLogger(FormSerializerImpl.class);
    
    public String getDefaultEncoding()
    {
        return "ISO-8859-1";
    }

	public String serializeForm(FormContext form)
	{
		// Buffers the whole document in memory, then decodes it with the same encoding used for
		// writing; if that encoding is not supported, the platform default is used instead.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			serializeForm(baos, form);
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
			throw new RuntimeException(e.getMessage(),e);
		}
		try {
			return baos.toString(getDefaultEncoding());
		}
		catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(),e);
			return baos.toString();
		}
	}

	public void serializeForm(OutputStream stream, FormContext form) throws IOException
	{
		try {
			XMLWriter out = new XMLWriter(stream,getDefaultEncoding());

			out.writeStartElement("form");
			out.writeAttribute("id",Long.toString(form.getFormId()));

			FormDefinition formDefinition = form.getDefinition();
			Iterator<ComponentDefinition> cDefinitions = formDefinition.componentIterator();
			serializeContainer(out, form, cDefinitions);

			out.writeEndElement();
			out.close();
		} catch (XMLStreamException e) {
			logger.error(e.getMessage(),e);
			throw new IOException(e.getMessage());
		}
	}


	public void serializeContainer(XMLWriter out, AbstractContainer<String, FormComponent> componentContainer, Iterator<ComponentDefinition> cDefinitions) throws XMLStreamException
	{
		SerializerFactory factory = SerializerFactory.getInstance();
		while (cDefinitions.hasNext()) {
			ComponentDefinition definition = cDefinitions.next();

			String componentName = definition.getLocalName();
			FormComponent component = componentContainer.getComponent(componentName);
			// Components whose context is not relevant are left out entirely, and no empty element
			// is written for them.
			if (!component.getContext().isRelevant()) {
				continue;
			}
			if (component instanceof EmptyComponent) {
				// empty components are not serialized
				continue;
			}
			// The serializer writes its own element, named after the component's local name, so
			// this loop adds no wrapper around it.
			Serializer serializer = factory.getComponentSerializer(component);
			serializer.serialize( component, this, out);
		}
	}
}
