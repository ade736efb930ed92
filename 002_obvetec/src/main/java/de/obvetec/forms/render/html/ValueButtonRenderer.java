/*
 * Renders a control that sends a fixed value: a button or a link, chosen by the type parameter,
 * whose click calls the client-side sendValue with the button-value parameter. The component's own
 * value is not used; label and value come from parameters only, and getUpdateType reports NONE.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class ValueButtonRenderer extends HtmlComponentRenderer<String> implements ReadonlyRenderer
{
    public static final String PARAM_BUTTON_VALUE = "button-value";
    public static final String PARAM_BUTTON_LABEL = "button-label";

	public static final String PARAM_TYPE = "type";
	public static final String TYPE_BUTTON = "button";
	public static final String TYPE_LINK = "link";

	@Override
	protected void renderFields(String componentRenderId, String outputValue, boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException
	{
		DataContext dataContext = context.getDataContext();
		String type = getStringParameter(PARAM_TYPE, dataContext, TYPE_BUTTON);

		// A read-only link becomes a plain span, while a read-only button stays a button marked
		// disabled; any type other than "link" gets a button.
		if (TYPE_LINK.equals(type))
		{
			if (!readonly)
			{
				out.writeStartElement("a");
				out.writeAttribute("href", "javascript:noop()");
			}
			else
				out.writeStartElement("span");
		}
		else
		{
			out.writeButtonStart(null, null, null);
			out.writeDisabledAttribute(readonly);
		}

		String value = getStringParameter(PARAM_BUTTON_VALUE, dataContext);
		if (!readonly)
			out.writeAttribute("onclick", "sendValue(this, '" + AddOptionRenderer.escapeJsString(Strings.emptyIfNull(value)) + "');");

		String label = getStringParameter(PARAM_BUTTON_LABEL, dataContext);
		// Without button-label, the value doubles as the label.
		if (label == null)
			label = value;

		out.writeCharacters(label);
		out.writeEndElement();
	}

	@Override
	protected UpdateType getUpdateType()
	{
		return UpdateType.NONE;
	}

	@Override
	protected String getFirstFieldId(String componentId)
	{
		return null;
	}
}
