package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.type.Option;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

/**
 * Interface für Klassen, die {@link TableSelectRenderer} bzw. {@link SingleTableSelectRenderer}
 * dekorieren.
 */
interface OptionTableSelectFieldRenderer<T> {

	/**
	 * Returns the renderer being decorated.
	 */
	public HtmlComponentRenderer getComponentRenderer();

	/**
	 * Beide Renderer schreiben am Schluss ein input-Feld für die aktuell selektierte Option
	 */
	public String renderSelectField(String componentRenderId, T outputValue,
								  ComponentContext componentContext, boolean readonly, XHTMLWriter out,
								  boolean renderFirstInput, int rowsPerPage, Option firstOptionInList)
			throws XMLStreamException;

	/**
	 * Öffnet das Popup, in dem die Options zur Auswahl stehen
	 */
	public void renderSelectionPopup(String componentRenderId, Locale locale, XHTMLWriter out)
			throws XMLStreamException;

	/**
	 * Ruft handleAction der Oberklasse des dekorierten Renderers auf
	 */
	public T superHandleAction(String action, FieldInfo fieldInfo, T outputValue,
					HttpServletRequest request, HttpServletResponse response)
			throws IOException, XMLStreamException;

	/**
	 * code is the option value being tested; T is the decorated renderer's value type.
	 */
	public boolean isOptionSelected(T outputValue, String code);

	/**
	 * Returns the value with the option code selected.
	 */
	public T selectOption(T outputValue, String code);

	/**
	 * Returns the value with the option code deselected.
	 */
	public T deselectOption(T outputValue, String code);

	/**
	 * Gibt den Typ des generierten select-Elements zurück, "checkbox" oder "radio".
	 */
	public String getSelectFieldType();
}
