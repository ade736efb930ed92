/*
 * Renders the selected values of a multi-value field as a ul list in which each entry shows a
 * path, an extended-field value, the option label or the raw value, with optional delete and
 * reorder buttons, and it applies edits to that list. The "display-order" parameter selects
 * option-list order, alphabetical order or the stored order, and move buttons can be enabled only
 * for stored order. Clicking a label or the delete button calls removeOption with the value, and
 * setSubmittedField removes the value it receives through the ":remove" hidden field. Move buttons
 * carry scripts from buildUpdateActionJS, and handleAction applies moveUp, moveDown, moveStart and
 * moveEnd in place. Read-only output has no hidden field and no click handlers.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.ExtendedOption;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.TreeNodeFactory;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

/**
 * Renderer für eine Select-Komponente
 */
public class ModifySelectionRenderer extends HtmlComponentRenderer<List<String>> implements ReadonlyRenderer {

	private static final I18n i18n = I18n.getInstance(ModifySelectionRenderer.class);

	/** Pfad des Elements anzeigen */
	public static final String PARAM_SHOW_PATH = "show-path";

	/** CSS-Klasse der Option verwenden */
	public static final String PARAM_STYLE_CLASS = "style-class";

	/** "optionlist" oder "alphabet" */
	public static final String PARAM_DISPLAY_ORDER = "display-order";

	/** Lösch-Button anzeigen */
	public static final String PARAM_SHOW_DELETE_BUTTON = "show-delete-button";

	/** Buttons zum Verschieben "nach oben" und "nach unten" anzeigen */
	public static final String PARAM_SHOW_UP_DOWN_BUTTONS = "show-up-down-buttons";

	/** Buttons zum Verschieben "ganz nach oben" und "ganz nach unten" anzeigen */
	public static final String PARAM_SHOW_START_END_BUTTONS = "show-start-end-buttons";

	/** up- und down- sowie start-end-Buttons anzeigen */
	public static final String PARAM_SHOW_ORDER_BUTTONS = "show-order-buttons";

	/** links oder rechts */
	public static final String PARAM_BUTTON_POSITION = "button-position";

	/** Feldname im Extended-Record, der in title verwendet wird */
	public static final String PARAM_TITLE_FIELD = "title-field";

	/** Feldname im Extended-Record, der als Label verwendet wird */
	public static final String PARAM_LABEL_FIELD = "label-field";

	/**
	 * getValueOf matches "left" or "right" case-insensitively and returns null for anything else,
	 * including null. A null position puts the buttons after the label, hidden until mouseover,
	 * while RIGHT puts them after the label and visible.
	 */
	private static enum ButtonPosition {
		LEFT,
		RIGHT;
		public static ButtonPosition getValueOf(String value) {
			if ("left".equalsIgnoreCase(value)) {
				return LEFT;
			} else if ("right".equalsIgnoreCase(value)) {
				return RIGHT;
			}
			return null;
		}
	}

	protected void renderFields(String componentRenderId, List<String> outputValue, boolean readonly, Locale locale,
								ComponentContext context, XHTMLWriter out) throws XMLStreamException,
			RendererException {
		// hidden Field für die ID des Optionen, die entfernt werden soll
		if (!readonly) {
			// For render ID "f1" the hidden field is "f1:remove", and setSubmittedField reacts to
			// the field name "remove".
			String removeFieldId = componentRenderId + ":" + "remove";
			out.writeHiddenElement(removeFieldId, null);
			writeOnChange(out, null);
		}

		// A null value writes only the hidden field and no ul; an empty list writes an empty ul.
		if (outputValue == null) {
			return;
		}

		DataContext dc = context.getDataContext();
		TreeNodeFactory optionTree = context.getOptionTree();
		// Optionsliste bauen
		boolean showPath = getBooleanParameter(PARAM_SHOW_PATH, dc, false);
		boolean writeStyleClass = getBooleanParameter(PARAM_STYLE_CLASS, dc, true);
		boolean showDeleteButton = getBooleanParameter(PARAM_SHOW_DELETE_BUTTON, dc, false);
		// Up/Down buttons
		boolean showUpDownButtons = false, showStartEndButtons = false;
		// Reihenfolge der Anzeige
		String displayOrder = getStringParameter(PARAM_DISPLAY_ORDER, dc, "").toLowerCase();
		// ist Liste sortiert
		boolean hasCurrentOptions = false;
		List<String> valueList;
		if ("optionlist".equals(displayOrder)) {
			// Sortierung wie Optionsliste
			Iterable<Option> currentOptions = context.getOptions();
			hasCurrentOptions = true;
			valueList = sortValues(outputValue, currentOptions);
		} else if (displayOrder.startsWith("alphabet")) {
			// Sortierung alphabetisch
			valueList = new ArrayList<String>(outputValue);
			Collections.sort(valueList);
		} else {
			// Reihenfolge der Liste
			valueList = outputValue;
			// Move buttons are read only in this branch, so with option-list or alphabetical order
			// only the delete button can make hasButtons true.
			boolean showAllOrderButtons = getBooleanParameter(PARAM_SHOW_ORDER_BUTTONS, dc, false);
			showUpDownButtons = getBooleanParameter(PARAM_SHOW_UP_DOWN_BUTTONS, dc, false)
					|| showAllOrderButtons;
			showStartEndButtons = getBooleanParameter(PARAM_SHOW_START_END_BUTTONS, dc, false)
					|| showAllOrderButtons;
		}
		// Any enabled button type sets hasButtons.
		boolean hasButtons = showDeleteButton || showUpDownButtons || showStartEndButtons;
		ButtonPosition buttonPosition = ButtonPosition.getValueOf(getStringParameter(PARAM_BUTTON_POSITION, dc));

		// Gewählte Elemente ausgeben
		out.writeStartElement("ul", null, "fe_selected_options");
		for (String value : valueList) {
			// aktuelle Option (wenn vorhanden)
			Option option = context.findOption(value);

			// The value is escaped for a single-quoted literal, so "O'Brien" becomes
			// removeOption(this, 'O\'Brien');.
			String removeFunction = "removeOption(this, '" + escapeJavaScriptString(value) + "');";
			out.writeStartElement("li");
			// Passing true makes any ExtendedOption with additional fields get a title, using the
			// first field when "title-field" is unset or unknown.
			String titleFieldName = getExtendedFieldName(option, PARAM_TITLE_FIELD, true, dc);
			if (titleFieldName != null) {
				ExtendedOption eo = (ExtendedOption) option;
				Object fieldValue = eo.getFieldValue(titleFieldName, locale);
				out.writeAttribute("title", eo.getFieldLabel(titleFieldName, locale) + ": " +
						ExtendedOutputRenderer.toValueString(fieldValue, locale));
			}
			if (hasButtons && (buttonPosition == ButtonPosition.LEFT)) {
				// Buttons, wenn gewählt
				renderButtons(value, buttonPosition, showDeleteButton, showUpDownButtons, showStartEndButtons, removeFunction, readonly, out, locale);
			}
			// With no fixed position, the li toggles the buttons on hover; renderButtons hides
			// them initially with display:none.
			if (hasButtons && (buttonPosition == null)) {
				// Buttons ohne feste Position nur bei Mouseover einblenden
				out.writeAttribute("onmouseover", "showButtons(this);");
				out.writeAttribute("onmouseout", "hideButtons(this)");
			}

			out.writeDivStart((String)null);

			if (!readonly) {
				out.writeAttribute("onclick", removeFunction);
				out.writeAttribute("title", i18n.message("remove_option").toString(locale));
			}

			// Label oder Path
			String additionalStyleClass = null;
			// Label choice: the tree path when show-path is set and an option tree exists, else
			// the label-field value, else the option's label. A value with no matching option is
			// shown as it is.
			if (option != null) {
				if (showPath && (optionTree != null)) {
					// additionalStyleClass is still null here, so a path label only gets the
					// fe_option_label class.
					writeLabelStyleClass(additionalStyleClass, out);
					out.writeCharacters(TreePathRenderer.buildPath(option, "/", locale, optionTree));
				} else {
					if (writeStyleClass && (option.getStyleClass() != null)) {
						additionalStyleClass = Strings.nullIfEmpty(option.getStyleClass());
					}
					// Gesuchtes Label checken
					String label = null;
					String labelField = getExtendedFieldName(option, PARAM_LABEL_FIELD, false, dc);
					if (labelField != null) {
						ExtendedOption eo = (ExtendedOption) option;
						label = ExtendedOutputRenderer.toValueString(eo.getFieldValue(labelField, locale), locale);

					}
					// The option's own label is used when no label field applies or its value
					// string is null.
					if (label == null) {
						label = option.getLabel(locale);
					}
					writeLabelStyleClass(additionalStyleClass, out);
					out.writeCharacters(label);
				}
			} else {
				writeLabelStyleClass(additionalStyleClass,out);
				out.writeCharacters(value);
			}
			out.writeEndElement();

			// This covers RIGHT and null, so the buttons follow the label div unless the position
			// is LEFT.
			if (hasButtons && buttonPosition != ButtonPosition.LEFT) {
				// Buttons, wenn gewählt
				renderButtons(value, buttonPosition, showDeleteButton, showUpDownButtons, showStartEndButtons, removeFunction, readonly, out, locale);
			}

			out.writeEndElement();
		}
		out.writeEndElement();	// ul
	}

	/** Wert für die Verwendung in einem JavaScript-String-Literal in einfachen Anführungszeichen aufbereiten */
	private static String escapeJavaScriptString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003C"); break;
				case '>': sb.append("\\u003E"); break;
				case '&': sb.append("\\u0026"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void writeLabelStyleClass(String additionalStyleClass, XHTMLWriter out) throws XMLStreamException {
		out.writeClassAttribute("fe_option_label", additionalStyleClass);
	}

	private void renderButtons(String value, ButtonPosition buttonPosition, boolean showDeleteButton,
							   boolean showUpDownButtons, boolean showStartEndButtons,
							   String removeFunction, boolean readonly, XHTMLWriter out, Locale locale)
			throws XMLStreamException {
		// Buttons are written in the order delete, move to end, down, up, move to start; in
		// read-only mode only the empty container remains.
		out.writeDivStart((String)null, "fe_option_buttons");
		if (buttonPosition == null) out.writeAttribute("style", "display:none;");
		if (!readonly) {
			if (showDeleteButton) {
				writeScriptDiv(out, locale, null, removeFunction, "remove_option", "fe_option_del_img");
			}
			if (showStartEndButtons) {
				writeScriptDiv(out, locale, null, buildUpdateActionJS("moveEnd", value), "move_end", "fe_option_move_bottom");
			}
			if (showUpDownButtons) {
				writeScriptDiv(out, locale, null, buildUpdateActionJS("moveDown", value), "move_down", "fe_option_move_down");
				writeScriptDiv(out, locale, null, buildUpdateActionJS("moveUp", value), "move_up", "fe_option_move_up");
			}
			if (showStartEndButtons) {
				writeScriptDiv(out, locale, null, buildUpdateActionJS("moveStart", value), "move_start", "fe_option_move_top");
			}
		}
		out.writeEndElement();
	}

	/** DIV-Container mit Onclick-Handler schreiben */
	public void writeScriptDiv(XHTMLWriter out, Locale locale, String divId, String onclick, String titleKey, String ... classes)
			throws XMLStreamException {
		out.writeDivStart(divId, classes);
		out.writeOnClickAttribute(onclick);
		if (titleKey != null) out.writeAttribute("title", i18n.message(titleKey).toString(locale));
		out.writeEndElement();
	}

	/** Namen für gesuchtes Feld im Extended-Record aus Container und Parameter-Config lesen */
	private String getExtendedFieldName(Option option, String fieldNameParameter, boolean firstIfUnknown, DataContext dc) {
		// This returns the configured field name only for an ExtendedOption whose non-empty field
		// list contains it. For example, with fields [price, size] and an unknown parameter, it
		// returns "price" when firstIfUnknown is true and null when it is false.
		if (option instanceof ExtendedOption) {
			ExtendedOption eo = (ExtendedOption) option;
			List<String> fieldNames = eo.getAdditionalFieldNames();
			if ((fieldNames != null) && (fieldNames.size() > 0)) {
				String fieldName = getStringParameter(fieldNameParameter, dc);
				if (fieldNames.contains(fieldName)) {
					return fieldName;
				}
				if (firstIfUnknown) {
					return fieldNames.get(0);
				}
			}
		}
		return null;
	}


	/**
	 * Die Liste nach den Optionen ordnen.
	 */
	private List<String> sortValues(List<String> outputValue,
			Iterable<Option> currentOptions) {
		// Values follow the option order, and values with no option keep their relative order at
		// the end. For example, values [c, a, x] with options a, b, c give [a, c, x]. Duplicate
		// values lose only their first copy per option, so [a, a] gives [a, a] with the second
		// copy appended.
		if (currentOptions == null) {
			return outputValue;
		}
		List<String> unsorted = new ArrayList<String>(outputValue);
		List<String> result = new ArrayList<String>(outputValue.size());
		for (Option option : currentOptions) {
			String optionValue = option.getValue();
			if (unsorted.remove(optionValue)) {
				result.add(optionValue);
			}
		}
		result.addAll(unsorted);
		return result;
	}

	/**
	 * Linear search by option value that returns null when options is null or nothing matches.
	 */
	private static Option findOption(String value, Iterable<Option> options) {
		if (options != null) {
			for (Option nextOption : options) {
				if (nextOption.getValue().equals(value)) {
					return nextOption;
				}
			}
		}
		return null;
	}

	public List<String> setSubmittedField(List<String> componentOutputValue, ComponentContext context, String fieldName,
										  String fieldValue, HttpServletRequest request) throws ValidatorException {
		// List.remove drops only the first equal entry, and the same list instance is returned.
		// Any other field name leaves the list unchanged.
		if ("remove".equals(fieldName) && (componentOutputValue != null)) {
			componentOutputValue.remove(fieldValue);
		}
		return componentOutputValue;
	}

	/** Diverse Funktionen, z.B. Aktualisieren der hidden fields über Button click */
	protected List<String> handleAction(String action, FieldInfo fieldInfo, List<String> outputValue,
										HttpServletRequest request, HttpServletResponse response)
			throws IOException, XMLStreamException {
		// Each move removes the value and reinserts it in the same list. For [a, b, c], moveUp on
		// b gives [b, a, c], and moveEnd on a inserts at index 2 after removal, giving [b, c, a].
		// Moves that would not change the position, as well as unknown "move" actions, return
		// null. A value that is not in the list falls through to the superclass.
		if (action.startsWith("move")) {
			// Optionen in List verschieben
			String param = request.getParameter("parameter");
			int currentIndex = outputValue.indexOf(param);
			if (currentIndex >= 0) {
				int newIndex = -1;
				if ("moveDown".equals(action)) {
					newIndex = currentIndex + 1;
					if (newIndex >= outputValue.size()) {
						return null;
					}
				} else if ("moveUp".equals(action)) {
					newIndex = currentIndex - 1;
				} else if ("moveStart".equals(action)) {
					if (currentIndex == 0) {
						return null;
					}
					newIndex = 0;
				} else if ("moveEnd".equals(action)) {
					if (currentIndex + 1 >= outputValue.size()) {
						return null;
					}
					newIndex = outputValue.size() - 1;
				}
				if (newIndex < 0) {
					return null;
				}
				outputValue.remove(currentIndex);
				outputValue.add(newIndex, param);
				return outputValue;
			}
		}
		return super.handleAction(action, fieldInfo, outputValue, request, response);
	}

	@Override
	protected String getFirstFieldId(String componentId) {
		// nur einfaches Input-Feld
		return null;
	}
}
