package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.QualifiedSelectable;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class DropdownRenderer extends RadioRenderer implements ReadonlyRenderer {

	static final List<Option> DEFAULT_OPTIONS = new ArrayList<Option>();

	/**
	 * Optional. Allows to change the readonly-mode for the dropdown field. 
	 * The default model is <code>Label</code>. If the <code>readonly-mode</code>-parameter 
	 * has the value <code>disable</code>, then the dropdown field is rendered 
	 * disabled.
	 * 
	 * @fe:optional
	 * @fe:parameter-type: java.lang.String
	 * @fe:valid-values: label, disable
	 */
	public static final String PARAM_READONLY_MODE = "readonly-mode";
	private static final String PARAM_VALUE_DISABLE = "disable";

	/**
	 * Optional. If the <code>assure-empty-option</code> paramter is 
	 * <code>true</code>, an empty option value is written to the renderer, 
	 * if not contained in the <code>options</code> enumeration during rendering. 
	 * 
	 * @fe:optional
	 * @fe:parameter-type: java.lang.Boolean
	 * @fe:default-value: <code>true</code>
	 */
	public static final String PARAM_ASSURE_EMPTY_OPTION = "assure-empty-option";
	
	/**
	 * Optional. If the <code>assure-current-value</code> paramter is 
	 * <code>true</code>, the current value is written as an option, 
	 * if none of the <code>options</code> matches it during rendering. 
	 * 
	 * @fe:optional
	 * @fe:parameter-type: java.lang.Boolean
	 * @fe:default-value: <code>true</code>
	 */
	public static final String PARAM_ASSURE_CURRENT_VALUE = "assure-current-value";

	static {
		Option emptyOption = new Option("");
		Option trueOption = new Option("true");
		Option falseOption = new Option("false");
		DEFAULT_OPTIONS.add(emptyOption);
		DEFAULT_OPTIONS.add(trueOption);
		DEFAULT_OPTIONS.add(falseOption);
	}
	
	@Override
	protected void renderFields(String componentRenderId, String outputValue, boolean readonly, Locale locale, 
			ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException {

		Iterable<Option> options = context.getOptions();
		if (options == null) options = getDefaultOptions();
		
		//render in readonly-mode
		if (readonly && !isDisabledReadonlyMode(this)) {
			
			writeOptionLabel(outputValue, context, locale, out);
			
			return;
		}

		writeSelectStart(componentRenderId, readonly, out);

		writeOptions(options, outputValue, context, locale, out);

		writeSelectEnd(out);

	}

	protected Iterable<Option> getDefaultOptions() {
		return DEFAULT_OPTIONS;
	}

	protected void writeOptions(Iterable<Option> options, String outputValue,
			ComponentContext context, Locale locale, XHTMLWriter out) throws XMLStreamException {

		DataContext dataContext = context.getDataContext();

		boolean containsValue = false;
		
		if (getBooleanParameter(PARAM_ASSURE_EMPTY_OPTION, dataContext, true)) {
			
			if (!containsEmptyOption(options)) {
				containsValue = writeOption(DEFAULT_OPTIONS.get(0), outputValue, locale, out);
			}
		
		}
		
		for (Option option : options) {
			
			containsValue |= writeOption(option, outputValue, locale, out);
			
		}
		
		if (!containsValue && getBooleanParameter(PARAM_ASSURE_CURRENT_VALUE, dataContext, true)) {
			
			Option option = context.getDirectOption(outputValue);
			if (option == null) option = new Option(outputValue);
			writeOption(option, outputValue, locale, out);
			
		}
		
	}

	private boolean containsEmptyOption(Iterable<Option> options) {
		
		Iterator<Option> iterator = options.iterator();
		return (iterator.hasNext() && Strings.isEmpty(iterator.next().getValue()));
		
	}

	protected boolean writeOption(Option option, String outputValue,
			Locale locale, XHTMLWriter out) throws XMLStreamException {

		out.writeStartElement("option");
		String optionValue = option.getValue();
		out.writeAttribute("value", optionValue);
		
		boolean isSelected = Strings.equalsIgnoreEmpty(optionValue, outputValue);
		if (isSelected) {
			out.writeAttribute("selected", "selected");
		}
		
		boolean isSelectable = QualifiedSelectable.Helper.isSelectable(option);
		out.writeDisabledAttribute(!isSelectable);
		
		String iconClass = option.getStyleClass();
		out.writeClassAttribute(new String[] {iconClass, (isSelectable ? null : "fe_option_disabled")});

		String optionLabel = option.getLabel(locale);
		
		if (Strings.isEmpty(optionLabel)) {
			out.writeNbsp();
		} else {
			out.writeCharacters(optionLabel);
		}
					
		out.writeEndElement(); //OPTION
		
		return isSelected;
	}

	protected void writeSelectStart(String componentId, boolean readonly,
			XHTMLWriter out) throws XMLStreamException {
		
		out.writeStartElement("select");

		out.writeAttribute("id", componentId);
		out.writeAttribute("name", componentId);
		out.writeAttribute("size", "1");
		out.writeDisabledAttribute(readonly);
		writeOnChange(out, "checkSelection(this)");

	}
	
	protected void writeSelectEnd(XHTMLWriter out) throws XMLStreamException {
		out.writeEndElement(); //SELECT
	}

	protected static boolean isDisabledReadonlyMode(HtmlComponentRenderer renderer) {
		return PARAM_VALUE_DISABLE.equalsIgnoreCase(
				renderer.getFixParameters().getParameter(PARAM_READONLY_MODE));
	}

	/**
	 * Writes the label of the selected option.
	 * 
	 * @param outputValue the value of selected option
	 * @param context component context
	 * @param locale current locale
	 * @param out output stream. The current element must not be started.
	 * @throws XMLStreamException a XML conversion error occured
	 */
	static void writeOptionLabel(String outputValue, ComponentContext context, Locale locale,
			XHTMLWriter out) throws XMLStreamException {
		
		String optionLabel = null;
		String iconClass = null;
		Option option = context.findOption(outputValue);
		if (option != null) {
			optionLabel = option.getLabel(locale);
			iconClass = option.getStyleClass();
		}
	
		//if there is no appropriate option, just render the value of the field
		if (optionLabel == null) optionLabel = outputValue;
		
		if (iconClass != null) {
			out.writeStartElement("span", null, new String[] {iconClass});
		}
		
		out.writeCharacters(optionLabel);
		
		if (iconClass != null) {
			out.writeEndElement(); //end SPAN
		}
	}

	/**
	 * If the context provides a used {@link Option} matching the <code>outputValue</code>, 
	 * this option is returned. Otherwise one of the <code>options</code> is searched, 
	 * that has this value. If none of the <code>options</code> has this value, <code>null</code> 
	 * is returned.
	 * 
	 * @param outputValue
	 * @param context
	 * @param options
	 * @return an option or <code>null</code>, if none was found
	 */
	protected static Option findOptionForValue(String outputValue,
			ComponentContext context, Iterable<Option> options) {
		
		Option usedOption = context.getUsedOption(outputValue);
		if (usedOption != null) return usedOption;
		
		for (Option option : options) {
			if (Strings.equals(option.getValue(), outputValue)) return option;
		}
		
		return null;
	}

	@Override
	protected String getFirstFieldId(String componentId) {
		return null;
	}




}
