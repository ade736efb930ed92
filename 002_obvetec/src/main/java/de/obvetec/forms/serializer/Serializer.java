/*
 * Base class for converting one component type to and from text and XML. Subclasses supply the
 * string conversion. By default the XML path writes that string as element text, while container
 * types override the three-argument serializeValue to emit nested elements. A serializer holds a
 * locale, which init sets from the "locale" parameter and which otherwise stays the JVM default.
 */
package de.obvetec.forms.serializer;

import de.obvetec.forms.FormComponent;
import de.obvetec.util.PropertiesGroup;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public abstract class Serializer<T>
{
	private static final Logger logger = Logger.getLogger(Serializer.class);
	
	/**
	 * Starts as the JVM default, so a serializer created with new and never initialised formats
	 * with that locale.
	 */
	private Locale locale = Locale.getDefault();

	protected Serializer() {}
	
	protected final void init(PropertiesGroup parameter) {
		String localeParam = parameter.get("locale");
		setLocale(localeParam);
	}

    protected final void setLocale(String localeParam) {
        if (localeParam != null) {
            // "de_AT" gives language de and country AT, "de" gives a language-only locale, and any
            // parts after the second are ignored.
            List<String> splitted = Strings.split(localeParam,'_');
        	if (splitted.size() > 1){
        		locale = new Locale(splitted.get(0), splitted.get(1));
        	}
        	else {
        		locale = new Locale(splitted.get(0));
        	}
        }
        else {
        	locale = Locale.getDefault();
        }
    }
	
	public final Locale getLocale() {
		return this.locale;
	}
	
	public final String serialize(FormComponent<T> component)
	{
		// Empty components serialize to the empty string without calling the subclass.
		if (component.isEmpty()) {
			return "";
		}
		return serializeValue(component.getValue());
	}

	protected abstract String serializeValue(T componentValue) ;

	public final T deserialize(String value) throws ParseException
	{
		// Only null short-circuits here; an empty string still reaches deserializeValue.
		if (value == null) {
			// is ok on empty fields:
			return null;
		}
		return deserializeValue(value);
	}
	

	protected abstract T deserializeValue(String value) throws ParseException;

	public void serialize(FormComponent<T> component,FormSerializer formSerializer, XMLWriter out) throws XMLStreamException
	{
		String componentName = component.getContext().getComponentDefinition().getLocalName();
		// An empty component becomes a self-closing element named after the component's local
		// name.
		if (component.isEmpty()) {
			out.writeEmptyElement(componentName);
		}
		else {
			out.writeStartElement( componentName );
			serializeValue(component.getValue(),formSerializer,out);
			out.writeEndElement();
		}
	}

	/**
	 * Serialize a component value, results will be a subtree.
	 * @param componentValue
	 * @param formSerializer
	 * @param out
	 * @throws XMLStreamException
	 */
	protected void serializeValue(T componentValue, FormSerializer formSerializer, XMLWriter out) throws XMLStreamException
	{
		out.writeCharacters(serializeValue(componentValue));
	}


	/**
	 * Default implementation for streaming component values.<br/>
	 * Attention: if you use a serializer that overrides this method (like Repeat, Group etc.),
	 * take care that this serializer will not recursively be called !
	 * @param componentValue
	 * @return serialized value as string 
	 */
	protected final String serializeFromXml(T componentValue)
	{
		// Writes into a fresh in-memory XML writer and decodes the bytes with the form
		// serializer's default encoding, so the string holds the XML fragment that the
		// three-argument serializeValue produces.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String result;
		try 
		{
			FormSerializer formSerializer = SerializerFactory.getInstance().getFormSerializer();
			XMLWriter xmlWriter =  new XMLWriter(baos,formSerializer.getDefaultEncoding());
			this.serializeValue(componentValue, formSerializer, xmlWriter);
			xmlWriter.close();
			result = baos.toString(formSerializer.getDefaultEncoding());
		}
		catch (XMLStreamException e)
		{
			logger.error(e.getMessage(),e);
			throw new RuntimeException(e.getMessage(),e);
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error(e.getMessage(),e);
			throw new RuntimeException(e.getMessage(),e);
		}
		return result;
	}
	
}
