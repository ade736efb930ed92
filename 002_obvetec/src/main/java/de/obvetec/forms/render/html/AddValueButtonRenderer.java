package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

/**
 * Renders a button that is used to add a value to a list field.
 * 
 * The hidden input field of this component holds the value that is added
 * as soon as the form is submitted.
 * 
 * Additional the following parameters are considered:
 * <ul>
 * <li><code>button-label</code> The label on the button</li>
 * <li><code>button-value</code> The value that is send to the server if the
 * button is clicked</li>
 * <li><code>type</code> Optionally to render a button or a link: 'button' or
 * 'link'</li>
 * </ul>
 */
public class AddValueButtonRenderer extends HtmlComponentRenderer<List<String>> implements ReadonlyRenderer {

	public static final String PARAM_BUTTON_VALUE = "button-value";
	public static final String PARAM_BUTTON_LABEL = "button-label";
	public static final String PARAM_TYPE = "type";
	public static final String TYPE_BUTTON = "button";
	public static final String TYPE_LINK = "link";

	private static final String ADD_FIELD_NAME = "add";
	/**
	 * A char plus a string gives ":add", so a component id "f1" yields the hidden input id
	 * "f1:add". setSubmittedField matches the bare "add", so both must change together.
	 */
	public static final String ADD_FIELD = ':' + ADD_FIELD_NAME;

	@Override
	protected void renderFields(String componentRenderId, List<String> outputValue, boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException {
		String value = getValue(context, outputValue);

		String componentInputId = getFirstFieldId(componentRenderId);

		out.writeHiddenElement(componentInputId, value);

		out.writeDisabledAttribute(readonly);

		// Any type other than "link", including an unknown value, renders a button.
		String type = getStringParameter(PARAM_TYPE, context.getDataContext(), TYPE_BUTTON);

		if (TYPE_LINK.equals(type)) {

			// Use a link
			if (!readonly) {
				out.writeStartElement("a");
				// The href only calls noop(); the add action comes from the onclick handler
				// written below.
				out.writeAttribute("href", "javascript:noop()");

			} else {
				// Readonly: render a span instead of a link
				out.writeStartElement("span");
			}
		} else {
			// Use a button (default)
			out.writeButtonStart(null, null, null);
			out.writeDisabledAttribute(readonly);
		}

		// Readonly output gets no onclick handler, so a click starts no ajax submit.
		if (!readonly) {
			writeSendValue("onclick", componentInputId, out);
		}

		// TODO: localize
		String label = getStringParameter(PARAM_BUTTON_LABEL, context.getDataContext());
		if (label == null) {
			// Without a label parameter, the button value itself is shown.
			label = value;
		}

		out.writeCharacters(label);
		// Closes the a, span or button started above; each branch opens exactly one element.
		out.writeEndElement();
	}

	private void writeSendValue(String onEvent, String componentInputId, XHTMLWriter out) throws XMLStreamException {
		// The id is placed inside single quotes in the script, so it must not contain a quote
		// character.
		out.writeAttribute(onEvent, "ajaxSubmit($('" + componentInputId + "'));");
	}

	@Override
	protected String getFirstFieldId(String componentId) {
		return componentId + ADD_FIELD;
	}

	/**
	 * The current list is not used here; subclasses may override to derive the value from it.
	 */
	protected String getValue(ComponentContext context, List<String> currentValue) {
		return getStringParameter(PARAM_BUTTON_VALUE, context.getDataContext());
	}

	@Override
	protected UpdateType getUpdateType() {
		return UpdateType.NONE;
	}

	@Override
	public List<String> setSubmittedField(List<String> componentOutputValue, ComponentContext context, String fieldName, String fieldValue, HttpServletRequest request) throws ValidatorException {

		// Other fields, and empty or null values, leave the list unchanged, which may still be
		// null.
		if (ADD_FIELD_NAME.equals(fieldName) && !Strings.isEmpty(fieldValue)) {

			if (componentOutputValue == null) {
				// The list is created on the first added value, so a component without values can
				// stay null.
				componentOutputValue = new ArrayList<>();
			}

			HtmlListComponentRenderer.addValue(componentOutputValue, context, fieldValue);
		}

		return componentOutputValue;
	}

}
