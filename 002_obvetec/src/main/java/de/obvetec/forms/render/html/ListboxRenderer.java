/*
 * Renders a list of selected values as a multiple select. Each option whose value is in the list
 * is marked selected and recorded in the context as used. In readonly mode, unless
 * DropdownRenderer reports disabled-readonly mode, only the labels of the selected options are
 * written, separated by br. The visible row count defaults to the option count, kept between 2 and
 * 8, and the empty value is a new empty list.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.QualifiedSelectable;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class ListboxRenderer extends HtmlComponentRenderer<List<String>> implements ReadonlyRenderer {

	public static final String PARAM_SIZE = "size";

	@Override
	protected void renderFields(String componentRenderId, List<String> outputValue, boolean readonly, Locale locale,
			ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException {

		Iterable<Option> options = context.getOptions();

		// When disabled-readonly mode applies, execution falls through to a select with the
		// disabled attribute set.
		if (readonly && !DropdownRenderer.isDisabledReadonlyMode(this)) {
			writeOptionLabels(outputValue, context, options, locale, out);
			return;
		}

		out.writeStartElement("select");
		out.writeAttribute("id", componentRenderId);
		out.writeAttribute("name", componentRenderId);
		// A size parameter overrides this; otherwise the counted default is used, for example 3
		// options giving size 3.
		final int defaultSize = getDisplaySize(options);
		// default size generation by number of options
		out.writeAttribute("size", getStringParameter(PARAM_SIZE, context.getDataContext(),
				Integer.toString(defaultSize)));
		out.writeAttribute("multiple", "multiple");
		out.writeDisabledAttribute(readonly);
		writeOnChange(out, "checkMultiSelection(this)");
		if (options != null) {
			for (Option option : options) {
				out.writeStartElement("option");
				final String optionValue = option.getValue();
				out.writeAttribute("value", optionValue);
				// outputValue must not be null here, since contains is called on it;
				// createEmptyValue supplies an empty list.
				if (outputValue.contains(optionValue)) {
					out.writeAttribute("selected", "selected");
					// Only selected options are registered as used.
					context.addUsedOption(option);
				}

				// render selectability
				boolean isSelectable = QualifiedSelectable.Helper.isSelectable(option);
				out.writeDisabledAttribute(!isSelectable);
				String iconClass = option.getStyleClass();
				out.writeClassAttribute(new String[] { iconClass, (isSelectable ? null : "fe_option_disabled") });
				out.writeCharacters(option.getLabel(locale));
				out.writeEndElement();
			}
		}
		// close (select)
		out.writeEndElement();
	}

	/**
	 * Counts options but stops at 8. For example, 0 or 1 options give 2, 3 options give 3, and 20
	 * options give 8.
	 */
	private static int getDisplaySize(Iterable<Option> options) {
		int defaultSize = 0;
		if (options != null) {
			Iterator<Option> iterator = options.iterator();
			while (iterator.hasNext()) {
				defaultSize++;
				if (defaultSize >= 8) { // max size
					break;
				}
				iterator.next();
			}
		}
		return Math.max(defaultSize, 2);
	}

	/**
	 * Labels follow the order of the options, not of outputValue. Values that match no option are
	 * not shown, and null options write nothing.
	 */
	static void writeOptionLabels(List<String> outputValue, ComponentContext context, Iterable<Option> options,
			Locale locale, XHTMLWriter out) throws XMLStreamException {
		if (options == null) {
			return;
		}
		boolean isFirst = true;
		for (Option option : options) {
			if (outputValue.contains(option.getValue())) {
				if (isFirst) {
					isFirst = false;
				} else {
					out.writeEmptyElement("br");
				}
				out.writeCharacters(option.getLabel(locale));
			}
		}
	}

	@Override
	public List<String> createEmptyValue() {
		return new ArrayList<String>();
	}

}
