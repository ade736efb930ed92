package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Renders a button or a link
 */
public abstract class ButtonOrLinkRenderer extends HtmlComponentRenderer<String> implements ReadonlyRenderer {

	public static final String PARAM_BUTTON_LABEL = "button-label";
	/**
	 * A title that is added to the rendered button or link
	 */
	public static final String PARAM_BUTTON_TITLE = "button-title";
	public static final String PARAM_TYPE = "type";
	public static final String TYPE_BUTTON = "button";
	public static final String TYPE_LINK = "link";

	public static final String PARAM_LABEL_STYLE_CLASS = "label-style-class";

	@Override
	protected void renderFields(String componentRenderId, String outputValue, boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException {

		DataContext dc = context.getDataContext();
		// Any type other than "link", including an unknown value, renders a button.
		final boolean asLink = TYPE_LINK.equals(getStringParameter(PARAM_TYPE, dc, TYPE_BUTTON));

		if (asLink) {
			// Use a link
			if (readonly) {
				// A readonly link becomes a plain div with no href.
				out.writeDivStart(null);
			} else {
				out.writeStartElement("a");
				out.writeAttribute("href", "javascript:noop();");
			}

		} else {
			// Use a button (default)
			out.writeButtonStart(componentRenderId, componentRenderId, getButtonValue());
			out.writeDisabledAttribute(readonly);
		}

		{
			// Check for button title
			String buttonTitle = getStringParameter(PARAM_BUTTON_TITLE, dc);
			if (buttonTitle != null) {
				out.writeTitleAttribute(buttonTitle);
			}
		}

		if (!readonly || !asLink) {
			// Only a readonly link gets no onclick handler; buttons always get one
			out.writeOnClickAttribute(getOnClickValue(context, outputValue));
		}

		// Check for label
		String bLabel = getStringParameter(PARAM_BUTTON_LABEL, dc);

		String labelStyleClass = getStringParameter(PARAM_LABEL_STYLE_CLASS, dc);

		if (bLabel == null) {
			// Subclasses supply the label when the parameter is absent.
			bLabel = getDefaultButtonLabel(locale);
		}

		// label in span
		out.doNotIndent();
		out.writeStartElement("span");

		if (labelStyleClass != null) {
			out.writeAttribute("class", labelStyleClass);
		}

		writeLabel(bLabel, context, locale, out);
		out.writeEndElement();
		out.doNotIndent();

		// Closes the div, a or button opened at the start; each branch opens exactly one element.
		out.writeEndElement();
	}

	protected abstract String getButtonValue();

	protected abstract String getDefaultButtonLabel(Locale locale);

	/**
	 * Also called for readonly buttons, which get the handler but are disabled.
	 */
	protected abstract String getOnClickValue(ComponentContext context, String outputValue);

	/**
	 * Writes the label without component context and locale.
	 */
	protected void writeLabel(String label, XHTMLWriter out) throws XMLStreamException {
		// Overrides of the four-argument writeLabel must accept a null context and locale.
		writeLabel(label, null, null, out);
	}

	/**
	 * Used to render the label of the button / link
	 * 
	 * @param label The label to render
	 * @param componentContext The component context, may be null
	 * @param locale The locale, may be null
	 * @param out the writer to write on
	 * @throws XMLStreamException if write fails
	 */
	protected void writeLabel(String label, ComponentContext componentContext, Locale locale, XHTMLWriter out) throws XMLStreamException {
		out.writeCharacters(label);
	}

	@Override
	protected String getFirstFieldId(String componentId) {
		// No fields
		return null;
	}

}
