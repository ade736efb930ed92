package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Option;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Ausgabe des Wertes ohne andere Tags
 */
public class OutputRenderer extends HtmlComponentRenderer<String> implements ReadonlyRenderer {
	
	/** Default-Element, um den Text zu umschließen */
	public static final String PARAM_ELEMENT_NAME = "element-name";

	/** XML-Characters ersetzen */
	public static final String PARAM_ESCAPE_XML = "escape-xml";

	/** Postfix (wird nur angezeigt, wenn Wert nicht leer ist) */
	public static final String PARAM_POSTFIX = "value-postfix";

	/**
	 * Chainable setter. DefinitionException is rethrown unchecked so the setter can be used in
	 * expressions.
	 */
	public OutputRenderer setValuePostfix(String postfix) {
		try {
			getParameterConfig().setParameter(PARAM_POSTFIX, postfix);
			return this;
		} catch (DefinitionException de) {
			throw new RuntimeException(de);
		}
	}

	protected void renderFields(String componentRenderId, String outputValue, boolean readonly, Locale locale,
								ComponentContext componentContext, XHTMLWriter out)
			throws XMLStreamException, RendererException {

		// Wert, Label, Postfix ausgeben
		renderValue(outputValue, componentContext, out, this);
	}

	protected String getFirstFieldId(String componentId) {
		// nur einfache Ausgabe
		return null;
	}
	
	protected UpdateType getUpdateType() {
		// bei Aktionen Wert neu berechnen
		return UpdateType.REPLACE;
	}

	/**
	 * Wert-String ausgeben <br>
	 * Aufruf von OutputRenderer und InputRenderer
	 * @param outputValue Wert
	 * @param out XHTMLWriter
	 * @param renderer Renderer, von dem die Optionen geholt werden.
	 */
	static void renderValue(String outputValue, XHTMLWriter out,
			   HtmlComponentRenderer renderer) throws XMLStreamException {
		// Without a component context no option lookup happens, and parameters are read with a
		// null DataContext.
		renderValue(outputValue, null, out, renderer);
	}

	/**
	 * Wert-String ausgeben <br>
	 * Aufruf von OutputRenderer und InputRenderer
	 * @param outputValue Wert
	 * @param componentContext Aktuelle Component
	 * @param out XHTMLWriter
	 * @param renderer Renderer, von dem die Optionen geholt werden.
	 */
	static void renderValue(String outputValue, ComponentContext componentContext, XHTMLWriter out,
			   HtmlComponentRenderer renderer) throws XMLStreamException {
		DataContext dc = (componentContext != null) ? componentContext.getDataContext() : null;
		String elementName = renderer.getStringParameter(PARAM_ELEMENT_NAME, dc);
		boolean escape = renderer.getBooleanParameter(PARAM_ESCAPE_XML, dc, true);
		// The optional element wraps only the value; the postfix is written after it is closed.
		if (elementName != null) {
			out.writeStartElement(elementName);
		}
		// Option ids are replaced by labels in the form's locale, not the render locale.
		if (componentContext != null) {
			// IDs durch Labels ersetzen
			Option option = componentContext.findOption(outputValue);
			if (option != null) outputValue = option.getLabel(componentContext.getParentForm().getLocale());	// Locale von form!
		}

		// Zeilenumbrüche ("\n") ebenfalls durch <br> ersetzen, einzelne Zeilen ggf. escapen
		if (escape) {
			String[] lines = Strings.splitToArray(outputValue, '\n');
			out.writeTextLines(lines);
		} else if (outputValue != null) {
			// wir nehmen an, dass der Benutzer den Wert hier selbst escaped hat
			out.writeCharactersUnescaped(outputValue);
		}

		if (elementName != null) {
			out.writeEndElement();
		}
		// Postfix anhängen, wenn Wert vorhanden
		if (outputValue != null) {
			TextRenderer.writePostfix(renderer, dc, out);
		}
	}

}
