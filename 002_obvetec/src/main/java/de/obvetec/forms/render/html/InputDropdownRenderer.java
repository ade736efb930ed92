/*
 * Renders a free-text input with an option list in a popup below it. Changing the input submits
 * the form. In editable mode the hidden container div holds a ul of options, and a Popup script
 * opens it when the input is clicked. Clicking a selectable option copies its text into the input,
 * submits the input through ajaxSubmit and refocuses it. The submitted text becomes the component
 * value unchanged, and the first focusable field is this same input.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.QualifiedSelectable;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

public class InputDropdownRenderer extends HtmlComponentRenderer<String> implements ReadonlyRenderer {

	/**
	 * Both the input's id and name are the render id plus this suffix, and getFirstFieldId builds
	 * the same string so focus lands on the text field.
	 */
	private static final String SUFFIX_INPUT = ":input";

	private static final String SUFFIX_OPTIONS = ":options";

	/**
	 * Read as a boolean that defaults to true; it decides whether a value matching no option is
	 * still offered in the list.
	 */
	public static final String PARAM_ASSURE_CURRENT_VALUE = "assure-current-value";

	@Override
	protected void renderFields(final String componentRenderId, final String outputValue, final boolean readonly,
			final Locale locale, final ComponentContext context, final XHTMLWriter out) throws XMLStreamException,
			RendererException {

		// input text field
		final String inputFieldId = componentRenderId + SUFFIX_INPUT;
		out.writeInputElement("text", inputFieldId, inputFieldId, outputValue);
		// In readonly mode the input is disabled and the whole option popup below is skipped.
		out.writeDisabledAttribute(readonly);
		// onchange of input should submit the form to validate and update options
		writeOnChange(out, null);

		// options
		if (!readonly) { // readonly mode always without options (changing values not allowed)
			// container div (non-visible)
			final String optionDivId = componentRenderId + "_options";
			// The container id ends in "_options" with an underscore, so it stays distinct from
			// the ul id that ends in ":options"; the Popup script binds to this div.
			out.writeStartElement("div", optionDivId, new String[] { "fe_renderer_popup", "fe_text_drop_down_options" });
			writePopupDivAttributes(out);

			out.writeStartElement("div", null, new String[] { "fe_text_drop_down_options_wrapper" });
			final String selectId = componentRenderId + SUFFIX_OPTIONS;
			// options list
			out.writeStartElement("ul");
			out.writeAttribute("id", selectId);
			// With no options but a current value, a one-entry list is built so the value still
			// appears; for example, value "abc" yields a single li "abc". With both null the ul
			// stays empty.
			Iterable<Option> options = context.getOptions();
			if (options == null && outputValue != null) {
				options = new ArrayList<Option>(1);
				((List<Option>) options).add(new Option(outputValue));
			}
			if (options != null) {
				writeOptions(options, outputValue, inputFieldId,
						getBooleanParameter(PARAM_ASSURE_CURRENT_VALUE, context.getDataContext(), true), locale, out);
			}
			// close (ul)
			out.writeEndElement();

			// close (div options wrapper)
			out.writeEndElement();

			// close (div options)
			out.writeEndElement();

			// script popup
			final String popUpOptions = "duration:0.3,trigger:'click',"
					+ "focus_field:'"
					+ selectId
					+ "'," + "position:'below'";
			// The popup is tied to the options div and the input, opens below on click, and names
			// the ul as its focus field.
			out.writeJavaScriptBlock("new Popup('" + optionDivId + "','" + inputFieldId + "', {" + popUpOptions
					+ "});");

		}
	}

	private void writeOptions(Iterable<Option> options, String outputValue, String inputFieldId,
			boolean assureCurrentValue, Locale locale, XHTMLWriter out) throws XMLStreamException {

		// The flag is combined with |= so every option is written, even after a match has been
		// found.
		boolean containsValue = false;
		for (Option option : options) {
			containsValue |= writeOption(option, outputValue, inputFieldId, locale, out);
		}
		// For example, options "a" and "b" with value "c" append a third li "c"; with the
		// parameter false, "c" appears only in the text field.
		if (!containsValue && assureCurrentValue && outputValue != null) {
			// outputValue has disappeared: adding as Option always; TODO: writeSafeCharacters() for XHTMLWriter
			writeOption(new Option(outputValue), outputValue, inputFieldId, locale, out);
		}
	}

	private boolean writeOption(final Option option, final String outputValue, final String inputFieldId,
			Locale locale, XHTMLWriter out) throws XMLStreamException {
		out.writeStartElement("li");
		String optionValue = option.getValue();
		// The match only feeds the return value; no selected marker is written on the li.
		final boolean isSelected = Strings.equalsIgnoreEmpty(optionValue, outputValue);
		// render selectability
		boolean isSelectable = QualifiedSelectable.Helper.isSelectable(option);
		if (isSelectable) {
			// The handler copies the li's textContent, which is the option value written below,
			// not its label.
			out.writeOnClickAttribute("$('" + inputFieldId + "').value=this.textContent;"
					+ "ajaxSubmit('" + inputFieldId + "');"
					+ "$('" + inputFieldId + "').focus();");
		}
		String iconClass = option.getStyleClass();
		// Non-selectable options get no click handler and carry the fe_option_disabled class next
		// to the option's own style class.
		out.writeClassAttribute(new String[] { iconClass, (isSelectable ? null : "fe_option_disabled") });
		String optionLabel = option.getLabel(locale);
		if (!Strings.isEmpty(optionLabel)) {
			// The localized label is shown only as a tooltip; the visible text is the raw value.
			out.writeTitleAttribute(optionLabel);
		}
		out.writeCharacters(optionValue);
		out.writeEndElement();
		return isSelected;
	}

	@Override
	public String setSubmittedField(String componentOutputValue, ComponentContext context, String fieldName,
			String fieldValue, HttpServletRequest request) throws ValidatorException {
		// The typed text is accepted as is, with no check against the option list.
		return fieldValue;
	}

	@Override
	protected String getFirstFieldId(final String componentId) {
		return componentId + SUFFIX_INPUT;
	}
}
