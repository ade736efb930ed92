package de.obvetec.forms.serializer;

import de.obvetec.forms.AbstractContainer;
import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.FormContext;
import de.obvetec.util.xml.XMLWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;

/**
 * Writes a form context as XML.
 */
public interface FormSerializer
{

	/**
	 * Returns the whole document as a string decoded with getDefaultEncoding().
	 */
	public String serializeForm(FormContext form);

	public void serializeForm(OutputStream outputStream, FormContext form)
			throws IOException;

	/**
	 * Writes only the components the iterator lists, looking each one up in the container by its
	 * local name.
	 */
	public void serializeContainer(XMLWriter out, AbstractContainer<String, FormComponent> componentContainer, Iterator<ComponentDefinition> cDefinitions) throws XMLStreamException;

	/**
	 * Returns the default character set for this form serializer,
	 * for example:
	 * <li>UTF-8 if this form serializer supports several encodings
	 * <li>ISO-8859-1 if this FormSerializer can handle only this encoding.
	 */
	public String getDefaultEncoding();

}
