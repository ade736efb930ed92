/*
 * Renders a list of options as a paged, sortable HTML table with one checkbox per row, and changes
 * a List<String> selection in response to table actions. OptionTableRenderer configures itself and
 * hands table rendering and action handling to the nested OptionTableRendererBase, which calls
 * back through the OptionTableSelectFieldRenderer interface for the row checkbox, the select-all
 * popup and every selection change. Paging and sort state lives in a ListState stored in the
 * ComponentContext under the component renderer: renderFields creates or refreshes it, and
 * handleAction changes it and then writes only the table into the response. Info line patterns are
 * split by InfoPatternSplitter into text parts and placeholder tokens, then cached per locale in
 * InfoElements.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.render.ComponentRenderer;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.render.ListState;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.render.html.presenter.OptionFieldHtmlPresenter;
import de.obvetec.forms.type.ExtendedOption;
import de.obvetec.forms.type.ExtendedOptionIterable;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.QualifiedSelectable;
import de.obvetec.forms.type.SortableOptionIterable;
import de.obvetec.i18n.I18n;
import de.obvetec.i18n.Message;
import de.obvetec.parse.EnclosedTextProcessor;
import de.obvetec.parse.EnclosedTextScanner;
import de.obvetec.util.Numbers;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLElementWriter;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Checkbox variant of the option table: supplies the List<String> selection rules, the checkbox
 * cell and the select-all popup, and forwards the table itself to rendererBase.
 */
public class OptionTableRenderer extends CheckboxesRenderer implements
		ReadonlyRenderer, OptionTableSelectFieldRenderer<List<String>> {

	private static final Logger logger = Logger.getLogger(OptionTableRenderer.class);
	private static final I18n i18n = I18n.getInstance(OptionTableRenderer.class);
	
	/**
	 * The page-size value is a comma list whose first entry is the starting page size and whose
	 * remaining entries form the size menu; "20,10,20,50" starts at 20 and offers 10, 20 and 50.
	 */
	public static final String PARAM_PAGE_SIZE = "page-size";
	public static final String PARAM_INFO_PATTERN = "info-pattern";
	public static final String PARAM_INFO_PATTERN_KEY = "info-pattern-key";
	public static final String PARAM_HEAD_INFO_PATTERN = "head-info-pattern";
	public static final String PARAM_HEAD_INFO_PATTERN_KEY = "head-info-pattern-key";
	public static final String PARAM_PAGE_SIZE_PATTERN = "page-size-pattern";
	public static final String PARAM_DISPLAY_LABEL = "display-label";
	public static final String PARAM_SHOW_COLUMNS = "show-columns";
	public static final String PARAM_HIDE_COLUMNS = "hide-columns";
	public static final String PARAM_ORIGIANL_COLUMN_ORDER = "original-column-order";
	/**
	 * Extended columns named here wrap their cell content in a label for the row's checkbox, so
	 * clicking the cell toggles it.
	 */
	public static final String PARAM_LABEL_COLUMN = "label-columns";
	public static final String PARAM_PRESENTER = "presenter";
	public static final String PARAM_REPRESENTER = "representer";
	/**
	 * Comma-separated groups with slash-separated members, such as "street/city,zip/town"; each
	 * group's members share one column.
	 */
	public static final String PARAM_COMBINED_COLUMN = "combined-columns";
	public static final String PARAM_USE_LABEL_ABBREVATION = "use-label-abbrevation";
	public static final String PARAM_SELECT_ON_ROW_CLICK = "select-on-row-click";
	
	/**
	 * Holds all table configuration set through setParameter; its callbacks come back to this
	 * instance.
	 */
	private final OptionTableRendererBase<List<String>> rendererBase;


 	/**
 	 * Passing this gives the base its select field callbacks, its render state key and its
 	 * parameter source.
 	 */
 	public OptionTableRenderer() {
 		rendererBase = new OptionTableRendererBase<List<String>>(this);
	}

	@Override
	protected ComponentRenderer<List<String>, HtmlComponentRenderer>.RendererParameterConfiguration createParameterConfiguration() {
		// Every parameter goes to the superclass first and then to the base; a DefinitionException
		// from the superclass stops the base from seeing the value.
		return new RendererParameterConfiguration() {
			public void setParameter(String name, String value) throws DefinitionException {
				super.setParameter(name, value);
				rendererBase.setParameter(name, value);
			}
		};
	}

	@Override
	protected void renderFields(String componentRenderId, List<String> outputValue, boolean readonly,
			Locale locale, ComponentContext context, XHTMLWriter out)
			throws XMLStreamException, RendererException {
		rendererBase.renderFields(componentRenderId, outputValue, readonly, locale, context, out);
	}

	/**
	 * May return null when the base has already written the re-rendered table into the response
	 * instead of producing a new value.
	 */
	@Override
	protected List<String> handleAction(String action, FieldInfo fieldInfo,
			List<String> outputValue, HttpServletRequest request,
			HttpServletResponse response) throws IOException, XMLStreamException {

		return rendererBase.handleAction(action, fieldInfo, outputValue, request, response);
	}




	/**
	 * The base uses the returned renderer as the key for its ListState and to read string and
	 * boolean parameters.
	 */
	public HtmlComponentRenderer getComponentRenderer() {
		return this;
	}




	/**
	 * Returns the checkbox id, or null when renderCheckbox is false; the label column then writes
	 * a label with a null target.
	 */
	public String renderSelectField(String componentId, List<String> outputValue, ComponentContext context, boolean readonly, XHTMLWriter out, boolean renderCheckbox, int i, Option option) throws XMLStreamException {
		String checkboxId = null;
		if (renderCheckbox) {
			checkboxId = renderCheckbox(
					i, option ,
					componentId, 
					isOptionSelected(outputValue, option.getValue()),
					readonly, out, context);
		}
		return checkboxId;
	}




	/**
	 * The four popup entries fire actions whose names start with "select" or "deselect" and end
	 * with "Visible" or "All"; handleAction in the base dispatches on exactly that prefix and
	 * suffix.
	 */
	public void renderSelectionPopup(String componentId, Locale locale, XHTMLWriter out) throws XMLStreamException {
		String checkboxPopupId = componentId + ":" + "checkbox_popup";

		// 1st write link div
		out.writeDivStart(checkboxPopupId +"_link", "fe_option_checkbox_popup_img");
		out.writeEndElement();

		/* alle menupunkte ( = Typ DIV) in der gleichen Reihenfolge:
		 * - selectVisible
		 * - selectAll
		 * - deselectVisible
		 * - deselectAll
		 */
		out.writeDivStart(checkboxPopupId, "fe_option_checkbox_popup");
		writePopupDivAttributes(out);

		out.writeScriptTextDiv(null, buildUpdateActionJS("selectVisible"), MSG_SELECT_VISIBLE.toString(locale));
		out.writeScriptTextDiv(null, buildUpdateActionJS("selectAll"), MSG_SELECT_ALL.toString(locale));
		out.writeScriptTextDiv(null, buildUpdateActionJS("deselectVisible"), MSG_DESELECT_VISIBLE.toString(locale));
		out.writeScriptTextDiv(null, buildUpdateActionJS("deselectAll"), MSG_DESELECT_ALL.toString(locale));

		// Resourcen fuer Popup-Menu werden rausgeschrieben
		renderPopupEnd("onclick", null, checkboxPopupId, out);
	}




	private final Message MSG_SELECT_VISIBLE = i18n.message("selectVisible");
	private final Message MSG_SELECT_ALL = i18n.message("selectAll");
	private final Message MSG_DESELECT_VISIBLE = i18n.message("deselectVisible");
	private final Message MSG_DESELECT_ALL = i18n.message("deselectAll");


	/**
	 * Gives the base access to the CheckboxesRenderer action handling for actions it does not
	 * handle, since the nested class cannot call super on this renderer.
	 */
	public List<String> superHandleAction(String action, FieldInfo fieldInfo,
			List<String> outputValue, HttpServletRequest request,
			HttpServletResponse response) throws IOException, XMLStreamException {
		return super.handleAction(action, fieldInfo, outputValue, request, response);
	}


	public boolean isOptionSelected(List<String> outputValue, String optionValue) {
		return outputValue.contains(optionValue);
	}

	/**
	 * Changes the list in place and does not check for duplicates; the base calls isOptionSelected
	 * first before selecting.
	 */
	public List<String> selectOption(List<String> outputValue, String optionValue) {
		outputValue.add(optionValue);
		return outputValue;
	}


	/**
	 * List.remove removes only the first equal entry and leaves the list unchanged when the value
	 * is absent.
	 */
	public List<String> deselectOption(List<String> outputValue, String optionValue) {
		outputValue.remove(optionValue);
		return outputValue;
	}



	/**
	 * Passed to the row click observer script so that it knows which input type a row click
	 * toggles.
	 */
	public String getSelectFieldType() {
		return "checkbox";
	}




	/**
	 * Table logic kept generic over the selection value type so that any
	 * OptionTableSelectFieldRenderer can use it. Configuration set by setParameter is shared by
	 * all renders, while page, order and page size are per-component ListState kept in the
	 * ComponentContext.
	 */
	static class OptionTableRendererBase<T> {
		private OptionTableSelectFieldRenderer<T> selectFieldRenderer;

		/**
		 * Maps field names to the presenters that write those cells; stays null until a presenter
		 * parameter arrives.
		 */
		private Map<String, OptionFieldHtmlPresenter> presenterMap = null;
		private List<String> showColumns;
		private List<String> hideColumns;
		private List<String> labelColumns;
		/**
		 * Maps every member of a combined group to the whole group list, so a lookup by any member
		 * finds its partners.
		 */
		private Map<String, List<String>> combinedColumns = null;
		private boolean displayLabelColumn = true;
		private boolean selectOnRowClick = false;

		/**
		 * Per-locale caches of the split footer and head info patterns, each tied to the parameter
		 * name it is read from.
		 */
		private InfoElements infoElements = new InfoElements(PARAM_INFO_PATTERN);
		private InfoElements headInfoElements = new InfoElements(PARAM_HEAD_INFO_PATTERN);
		/**
		 * Sizes offered in the page-size popup until readPageSize finds more than one configured
		 * size.
		 */
		private List<Integer> pageSizes = Arrays.asList(10,20,50);
		
		/**
		 * While a label is null, its browse button is written as an image; otherwise it is written
		 * as a text link.
		 */
		private String labelPrev = null;
		private String labelNext = null;
		private String labelFirst = null;
		private String labelLast = null;


		OptionTableRendererBase(OptionTableSelectFieldRenderer<T> selectFieldRenderer) {
			this.selectFieldRenderer = selectFieldRenderer;
		}


		/**
		 * Unknown names are ignored. display-label is enabled by anything except "false", while
		 * select-on-row-click is enabled only by exactly "true". A DefinitionException is logged
		 * and rethrown unchecked.
		 */
		public void setParameter(String name, String value) throws DefinitionException {
			try {
				if (PARAM_DISPLAY_LABEL.equals(name)) {
					displayLabelColumn = !"false".equals(value);
	
				} else if (PARAM_COMBINED_COLUMN.equals(name)) {
					combinedColumns = parseCombinedColumns(value);
	
				} else if (PARAM_SHOW_COLUMNS.equals(name)) {
					showColumns = splitAndTrim(value);
	
				} else if (PARAM_HIDE_COLUMNS.equals(name)) {
					hideColumns = splitAndTrim(value);
					
				} else if (PARAM_LABEL_COLUMN.equals(name)) {
					labelColumns = splitAndTrim(value);
					
				} else if (PARAM_SELECT_ON_ROW_CLICK.equals(name)) {
					selectOnRowClick = "true".equals(value);
					
				} else if (name.startsWith(PARAM_PRESENTER) || name.startsWith(PARAM_REPRESENTER)) {
					if (presenterMap == null)
						presenterMap = new Hashtable<String, OptionFieldHtmlPresenter>(4);
	
					name = name.startsWith(PARAM_REPRESENTER)
							? name.substring(PARAM_REPRESENTER.length())
							: name.substring(PARAM_PRESENTER.length());
					if (name.startsWith(":")) {
						presenterMap.put(
								name.substring(1),
								OptionFieldHtmlPresenter.getPresenter(value));
					} else {
						presenterMap.putAll(OptionFieldHtmlPresenter.parsePresenterMap(value));
					}
					
				}
				
			} catch (DefinitionException e) {
				logger.error(e.getMessage(), e);
				throw new RuntimeException(e);
			}
		}

		/**
		 * For "street/city, zip/town" this yields street and city mapped to [street, city], and
		 * zip and town mapped to [zip, town]. A field listed in two groups keeps the later group,
		 * because put overwrites.
		 */
		private static Map<String, List<String>> parseCombinedColumns(
				String value) {
			List<String> columnGroups = splitAndTrim(value);
			Map<String, List<String>> result = new Hashtable<String, List<String>>(2*columnGroups.size());
			for (String columnGroup : columnGroups) {
				List<String> groupFields = Strings.split(columnGroup, '/');	// TODO also support '%2F' or ampersand '&'? 
				for (String groupField : groupFields) {
					result.put(groupField, groupFields);
				}
			}
			return result;
		}

		private static List<String> splitAndTrim(String value) {
			return Strings.split(value, ',', Strings.TRIM_PARSER);
		}

		
		
		
		/**
		 * On the first render a new ListState gets the configured page size; later renders only
		 * swap in the current option list, so page, order and page size survive.
		 */
		protected void renderFields(String componentRenderId, T outputValue,
				boolean readonly, Locale locale, ComponentContext context,
				XHTMLWriter out) throws XMLStreamException,
				RendererException {

			ListState listState =
				(ListState) context.getRenderState(selectFieldRenderer.getComponentRenderer());
			if (listState == null) {
				int pageSize = readPageSize(context.getDataContext());
				listState = new ListState(context.getOptions(), pageSize);
				context.setRenderState(selectFieldRenderer.getComponentRenderer(), listState);
			} else {
				listState.setOptionList(context.getOptions());
			}

			List<String> sortableNames = getSortableFieldNames(listState.getOptionList());
			if (sortableNames.size() > 0) {
				SortableOptionIterable sortableList = (SortableOptionIterable) listState.getOptionList();
				// An order field that is not sortable, including none at all, falls back to the
				// list's default order and direction; the second check skips sorting when that
				// default is not sortable either.
				if (! sortableNames.contains(listState.getOrderBy())) {
					listState.setOrderBy(sortableList.getDefaultOrder());
					listState.setOrderAscending(sortableList.isDefaultOrderAscending());
				}
				if (sortableNames.contains(listState.getOrderBy())) {
					sortableList.orderBy(listState.getOrderBy(), listState.isOrderAscending());			
				}
			}
			
			renderOptionTable(componentRenderId, outputValue, context, listState, readonly, locale, out);
		}
		
		/**
		 * Blank parameter gives 10. For "25" the page size is 25 and the menu stays 10, 20, 50;
		 * for "20, 10,50" it is 20 with menu 10, 50. A non-numeric entry makes Integer.parseInt
		 * throw.
		 */
		private int readPageSize(DataContext dataContext) {
			String sizesString = selectFieldRenderer.getComponentRenderer().getStringParameter(PARAM_PAGE_SIZE, dataContext);
			int pageSize = 10;
			if (! Strings.isWhite(sizesString)) {
				List<Integer> sizesList = Strings.split(sizesString, ',',
						new Strings.StringParser<Integer>() {
							public Integer parseString(String value) {
								return Integer.parseInt(value.trim());
							}
				});
				pageSize = sizesList.remove(0);
				if (logger.isDebugEnabled())
					logger.debug("pageSizeList = " + sizesList);
				if (sizesList.size() > 0)
					pageSizes = sizesList;
			}
			return pageSize;
		}

		/**
		 * Writes, in order, the optional head info table, the main table with thead, tfoot and
		 * tbody, and then, for row click selection, the script that observes rows.
		 */
		private void renderOptionTable(String componentId,
				T outputValue, ComponentContext context, ListState listState,
				boolean readonly, Locale locale, XHTMLWriter out) throws XMLStreamException{

			List<String> extendedNames = getExtendedFieldNames(listState.getOptionList(), context.getDataContext());
			List<?> extendedFields = getExtendedColumns(extendedNames);
			List<String> sortableNames = getSortableFieldNames(listState.getOptionList());

			// The label column is forced on when there are no extended columns, so every row keeps
			// a visible text cell.
			boolean displayLabelColumn = this.displayLabelColumn || extendedNames.size() == 0;

			Iterator<Option> iterator = listState.getPageStart();
			int lastElementIndex;
			boolean hasMore = false;
			// Takes at most one page from the iterator so that hasNext then shows whether more
			// options follow; with page start 20, size 10 and 7 remaining options,
			// lastElementIndex is 27 and hasMore is false.
			if (! listState.showAll()) {
				List<Option> optionsInPage = getOptionsInPage(iterator, listState);
				lastElementIndex = listState.getCurrentPageStart() + optionsInPage.size();
				hasMore = iterator.hasNext();
				iterator = optionsInPage.iterator();

			} else {
				lastElementIndex = listState.getResultSize();
			}

			// write info table first
			List<String> headInfoElements = getInfoElements(this.headInfoElements, context, null);
			if (headInfoElements.size() > 0) {
				XHTMLElementWriter infoTableOut = out.createStartElement("table");
				infoTableOut.writeClassAttribute("fe_option_table_head_info");
				infoTableOut.writeStartElement("tr");
				infoTableOut.writeStartElement("td");
				renderInfoBlock(componentId, headInfoElements, listState, lastElementIndex,
						context.getDataContext(), locale, infoTableOut);
				infoTableOut.writeEndElement();
				infoTableOut.writeEndElement();
				infoTableOut.closeElement();
			}

			String tableId = componentId + ":" + "table";
			out.writeStartElement("table", tableId, "fe_option_table");

			XHTMLElementWriter headOut = out.createStartElement("thead");
			headOut.writeStartElement("tr");

			headOut.writeStartElement("th", null, "fe_option_checkbox_column");
			if (! readonly)
				selectFieldRenderer.renderSelectionPopup(componentId, locale, headOut);
			headOut.writeEndElement();					
			// Counts header cells so that the footer cell can span the full table width.
			int columnCount = 1;

			if (displayLabelColumn) {	// always display label column if there is no extended field
				headOut.writeSimpleHtmlElement("th", null, null, "fe_option_label_column");
				columnCount += 1;
			}

			int extendedColumnCount = 0;
			boolean useAbbr = selectFieldRenderer.getComponentRenderer().getBooleanParameter(PARAM_USE_LABEL_ABBREVATION, context.getDataContext(), true);
			// A String entry opens a new header cell, closing the previous one; an AdditionalField
			// entry is appended to the open cell after a "/" separator. An abbreviated label is
			// wrapped in a span whose title shows the full label.
			for (Object nameObj : extendedFields) {
				String name = nameObj.toString();
				boolean newColumn = nameObj instanceof String;
				
				String fullLabel = ((ExtendedOptionIterable) listState.getOptionList()).getFieldLabel(name, locale);
				String labelAbbr = null;
				if (useAbbr)
					labelAbbr = ((ExtendedOptionIterable) listState.getOptionList()).getFieldLabelAbbr(name, locale);
				String label = labelAbbr != null ? labelAbbr : fullLabel;

				if (newColumn) {
					if (extendedColumnCount > 0)
						headOut.writeEndElement();
					String classes = "fe_option_extended_column_" + (++extendedColumnCount);
					headOut.writeStartElement("th", null, classes);
				} else {
					if (! Strings.isEmpty(label))
						headOut.writeCharacters("/");
				}
				if (labelAbbr != null) {
					headOut.writeSpanStart(null);
					headOut.writeTitleAttribute(fullLabel);
				}
				
				// Sortable headers become links firing "orderBy" with the field name, and the
				// current sort column gets an ascending or descending class.
				if (sortableNames.contains(name)) {
					String orderStyleClass = null;
					if (name.equals(listState.getOrderBy())) {
						orderStyleClass = listState.isOrderAscending()
								? "fe_option_extended_sort_asc" : "fe_option_extended_sort_desc";
					}
						
					headOut.writeScriptLink(HtmlComponentRenderer.buildUpdateActionJS("orderBy", name),
							label, orderStyleClass);
				} else {
					headOut.writeCharacters(label);
				}
				
				if (labelAbbr != null) {
					headOut.writeEndElement();
				}
			}
			// Closes the last header cell, which the loop leaves open.
			if (extendedColumnCount > 0) {
				headOut.writeEndElement();
				columnCount += extendedColumnCount;
			}

			headOut.writeEndElement();
			headOut.closeElement();


			// write foot and browser buttons
			renderTableFoot(componentId, listState, lastElementIndex, hasMore, columnCount, context, out);

			// Editable tables always get checkboxes; readonly ones get them only when the
			// component is relevant.
			boolean renderCheckbox = ! readonly || context.isRelevant();
			XHTMLElementWriter bodyOut = out.createStartElement("tbody");
			boolean selectOnRowClick = this.selectOnRowClick & ! readonly;
			// Row indices are absolute positions in the whole list, so the third row of a page
			// starting at 20 gets index 22, and checkbox and row ids stay unique across pages.
			int i = listState.getCurrentPageStart();
			boolean oddRow = true;
			while (iterator.hasNext()) {
				Option option = iterator.next();

				String rowStyleClass = oddRow ? "fe_odd_row" : "fe_even_row";
				String optionStyleClass = option.getStyleClass();
				if (optionStyleClass != null)
					rowStyleClass = rowStyleClass + " " + optionStyleClass;
				oddRow = ! oddRow;
				
				String rowId = null;
				if (selectOnRowClick) {
					rowId = componentId + ":" + i + ":" + "row";
				}
				bodyOut.writeStartElement("tr", rowId, rowStyleClass);

				bodyOut.writeStartElement("td", null, "fe_option_checkbox_column");
				String selectFieldId = selectFieldRenderer.renderSelectField(componentId, outputValue, context, readonly, bodyOut, renderCheckbox, i, option);
				bodyOut.writeEndElement();

				if (displayLabelColumn) {
					bodyOut.writeStartElement("td");
					bodyOut.writeLabel(selectFieldId, option.getLabel(locale));
					bodyOut.writeEndElement();
				}

				// columnIndex counts opened body cells; renderColumnValue closes the previous one
				// when it opens a new cell, so only the last cell is closed after the loop.
				int columnIndex = 0;
				for (Object nameObj : extendedFields) {
					String name = nameObj.toString();
					boolean newColumn = nameObj instanceof String;
					
					// extendedFields can only be non-empty for an ExtendedOptionIterable, because
					// getExtendedFieldNames otherwise starts from an empty list and only filters
					// it.
					Object fieldValue = ((ExtendedOption) option).getFieldValue(name, locale);
					boolean isCheckboxLabel = labelColumns != null && labelColumns.contains(name);
					columnIndex =
						renderColumnValue(option.getValue(), name, fieldValue,
								isCheckboxLabel ? selectFieldId : null,
								columnIndex, newColumn, context, locale, bodyOut);
				}
				if (columnIndex > 0)
					bodyOut.writeEndElement();

				bodyOut.writeEndElement();
				
				i++;
			}
			bodyOut.closeElement();
			out.writeEndElement();
			
			// Written after the table is closed, so the script finds the table by its id.
			if (selectOnRowClick) {
				out.writeJavaScriptBlockUnescaped("fe_optionTable_observeTableRows('" + tableId + "','" + selectFieldRenderer.getSelectFieldType() + "');");
			}
		}

		/**
		 * Consumes up to pageSize options and leaves the iterator just after them, which lets the
		 * caller test for further pages.
		 */
		private static List<Option> getOptionsInPage(
				Iterator<Option> iterator, ListState listState) {
			List<Option> optionsInPage = new ArrayList<Option>(listState.getPageSize());
			for (int i = listState.getPageSize(); iterator.hasNext() && i > 0; i--) {
				optionsInPage.add(iterator.next());
			}
			return optionsInPage;
		}

		protected void renderTableFoot(String componentId, ListState listState,
				int lastElementIndex, boolean hasMore, int columnCount, ComponentContext context,
				XHTMLWriter out) throws XMLStreamException {

			// No footer when lastElementIndex is 0, meaning the current page has no rows.
			if (lastElementIndex > 0) {
				XHTMLElementWriter footOut = out.createStartElement("tfoot");
				footOut.writeStartElement("tr");
				footOut.writeStartElement("td");
				footOut.writeAttribute("colspan", Integer.toString(columnCount));
				renderBrowseButtons(componentId, listState, lastElementIndex, hasMore, context, footOut);
				footOut.writeEndElement();
				footOut.writeEndElement();
				footOut.closeElement();
			}

		}

		/**
		 * The first-page and last-page classes let stylesheets hide unusable buttons; the middle
		 * cell shows the info pattern, defaulting to the "infoPattern" message.
		 */
		protected void renderBrowseButtons(String componentId, ListState listState,
				int lastElementIndex, boolean hasMore, ComponentContext context, XHTMLWriter out)
		throws XMLStreamException {

			boolean isFirstpage = listState.isFirstPage();

			List<String> divClasses = new ArrayList<String>(2);
			divClasses.add("fe_page_browser");
			if (isFirstpage)
				divClasses.add("fe_is_first_page");
			if (! hasMore)
				divClasses.add("fe_is_last_page");
			
			out.writeStartElement("table");
			out.writeClassAttribute(divClasses.toArray(new String[divClasses.size()]));
			
			out.writeStartElement("tr");
			
			out.writeStartElement("td");
			renderBackwardButtons(isFirstpage, out);			
			out.writeEndElement(); // td
			
			out.writeStartElement("td");
			List<String> infoElements = getInfoElements(this.infoElements, context, "infoPattern");
			renderInfoBlock(componentId, infoElements, listState, lastElementIndex,
					context.getDataContext(), context.getParentForm().getLocale(), out);
			out.writeEndElement(); // td
			
			out.writeStartElement("td");
			renderForwardButtons(hasMore, out);
			out.writeEndElement(); // td
			
			out.writeEndElement(); // tr
			out.writeEndElement(); // table
			
		}

		/**
		 * {new_line} writes a line break and {new_column} closes the current td and opens another,
		 * which works because both callers render inside a td. For a page_size token,
		 * substring(10, length-1) keeps what follows the name: "{page_size:sizes}" gives ":sizes"
		 * and "{page_size}" gives "". Any other element is a MessageFormat text.
		 */
		private void renderInfoBlock(String componentId, List<String> infoElements,
				ListState listState, int lastElementIndex, DataContext dataContext, Locale locale, XHTMLWriter out) throws XMLStreamException {
			int lastPageIndex = listState.getLastPageNumber();
			for (String infoElement : infoElements) {
				if ("{new_line}".equals(infoElement)) {
					out.writeEmptyElement("br");
				} else if ("{new_column}".equals(infoElement)) {
					out.writeEndElement(); // td
					out.writeStartElement("td");
				} else if ("{page_slider}".equals(infoElement)) {
					renderPageSlider(componentId, listState, lastPageIndex, out);
				} else if (infoElement.startsWith("{page_size")) {
					String pageSizePattern = infoElement.substring(10, infoElement.length() - 1);
					renderPageSizer(componentId, pageSizePattern, listState, dataContext, locale, out);
				} else {
					writeInfoText(infoElement, listState, lastElementIndex, lastPageIndex, out);
				}
			}
		}

		/**
		 * On the first page the actions stay null, so the buttons are still written to keep the
		 * layout but trigger nothing.
		 */
		private void renderBackwardButtons(boolean firstpage, XHTMLWriter out) throws XMLStreamException {
			String actionPrev = null;
			String actionFirst = null;
			if (! firstpage) {
				actionPrev = HtmlComponentRenderer.buildUpdateActionJS("previousPage");
				actionFirst = HtmlComponentRenderer.buildUpdateActionJS("firstPage");
			}

			if (labelFirst == null)
				out.writeScriptImg(Resources.IMAGE_0, actionFirst, null, "fe_page_first_img");
			else
				out.writeScriptLink(actionFirst, labelFirst, "fe_page_first_link");
			out.writeNbsp();
			if (labelPrev == null)
				out.writeScriptImg(Resources.IMAGE_0, actionPrev, null, "fe_page_prev_img");
			else
				out.writeScriptLink(actionPrev, labelPrev, "fe_page_prev_link");
		}

		/**
		 * Without further pages the next and last buttons get null actions, as the backward
		 * buttons do on the first page.
		 */
		private void renderForwardButtons(boolean hasMore, XHTMLWriter out)
		throws XMLStreamException {
			String actionNext = null;
			String actionLast = null;
			if (hasMore) {
				actionNext = HtmlComponentRenderer.buildUpdateActionJS("nextPage");
				actionLast = HtmlComponentRenderer.buildUpdateActionJS("lastPage");
			}
			
			if (labelNext == null)
				out.writeScriptImg(Resources.IMAGE_0, actionNext, null, "fe_page_next_img");
			else
				out.writeScriptLink(actionNext, labelNext, "fe_page_next_link");
			out.writeNbsp();
			if (labelLast == null)
				out.writeScriptImg(Resources.IMAGE_0, actionLast, null, "fe_page_last_img");
			else
				out.writeScriptLink(actionLast, labelLast, "fe_page_last_link");
		}

		/**
		 * Arguments {0} to {4} are the 1-based page, the 1-based last page, the first row number,
		 * the last row number and the total. Page index 2 of a 45-option list with size 10 gives
		 * 3, 5, 21, 30, 45. Passing strings avoids locale number grouping; an empty page shows 0
		 * as its first row.
		 */
		private void writeInfoText(String pattern, ListState listState,
				int endElementIndex, int lastPageIndex, XHTMLWriter out) throws XMLStreamException {
			out.writeSpanStart(null, "fe_page_size_info");

			int firstElementNumber = endElementIndex < 1 ? 0 : listState.getCurrentPageStart()+1;

			String infoText = MessageFormat.format(pattern,
					Integer.toString(listState.getPageNumber()+1),
					Integer.toString(lastPageIndex+1),
					Integer.toString(firstElementNumber),
					Integer.toString(endElementIndex),
					Integer.toString(listState.getResultSize()));
			out.writeCharactersWithNbsp(infoText);
			out.writeEndElement();
		}

		/**
		 * The first call per locale reads the pattern parameter, falling back to the default
		 * message key, and caches the split result; later calls for that locale reuse it
		 * regardless of the data context.
		 */
		private List<String> getInfoElements(InfoElements infoElement, ComponentContext context,
				String defaultKey) {
			FormContext formContext = context.getParentForm();
			Locale locale = formContext.getLocale();
			List<String> infoParts = infoElement.infoElements.get(locale);
			if (infoParts == null) {
				String pattern =
					selectFieldRenderer.getComponentRenderer().getStringParameter(infoElement.patternParamName, context.getDataContext());
				if (pattern == null)
					pattern = defaultKey == null
							? null
							: i18n.message(defaultKey).toString(locale);
				infoParts = new InfoPatternSplitter(pattern).getElements();
				infoElement.infoElements.put(locale, infoParts);
			}
			return infoParts;
		}

		/**
		 * An empty token pattern uses the page-size-pattern parameter; ":name" reads the parameter
		 * called name instead, which is lowercased by the splitter. "{size}" becomes the current
		 * page size, so "Show [{size}] rows" at size 20 yields "Show [20] rows", with the
		 * bracketed part becoming the popup link.
		 */
		private void renderPageSizer(String componentId, String pageSizePattern, ListState listState,
				DataContext dataContext, Locale locale, XHTMLWriter out) throws XMLStreamException {

			if (Strings.isWhite(pageSizePattern)) {
				pageSizePattern =
					selectFieldRenderer.getComponentRenderer().getStringParameter(
						PARAM_PAGE_SIZE_PATTERN, dataContext);
			} else {
				String patternParameter = Strings.removePrefix(":", pageSizePattern);
				pageSizePattern =
						selectFieldRenderer.getComponentRenderer().getStringParameter(
								patternParameter, dataContext);
				if (pageSizePattern == null)
					logger.warn("parameter '" + patternParameter + "' for page sizer is not defined");
			}
			if (Strings.isWhite(pageSizePattern))
				pageSizePattern = MSG_SIZE_PATTERN.toString(locale);

			String pagesizerPopupId = componentId + ":" + "pagesizer_popup";

			pageSizePattern = Strings.replace(pageSizePattern, "{size}", "{0}");
			pageSizePattern = MessageFormat.format(pageSizePattern, listState.getPageSize());
			boolean hasPagesizerPopup = writePageSizerText(pageSizePattern, pagesizerPopupId, out);

			if (hasPagesizerPopup) {
				// one menu entry (DIV) per selectable page size
				out.writeDivStart(pagesizerPopupId, "fe_option_pagesizer_popup");
				selectFieldRenderer.getComponentRenderer().writePopupDivAttributes(out);
				
				for (Integer sizeValue : pageSizes) {
					String sizeString = sizeValue.toString();
					
					// Sizes of zero or below are listed with the "all" message instead of the
					// number.
					out.writeScriptTextDiv(null, HtmlComponentRenderer.buildUpdateActionJS("pageSize", sizeString),
							sizeValue > 0 ? sizeString : MSG_SIZE_ALL.toString(locale));
				}

				// Resourcen fuer Popup-Menu werden rausgeschrieben
				selectFieldRenderer.getComponentRenderer().renderPopupEnd("onclick", null, pagesizerPopupId, out);
			}
		}

		private final Message MSG_SIZE_PATTERN = i18n.message("sizePattern");
		private final Message MSG_SIZE_ALL = i18n.message("sizeAll");

		
		
		/**
		 * Brackets are kept as tokens: the first "[" opens the link span and a matching "]" closes
		 * it, while a "[" inside an open span and an unmatched "]" are written as text. A span
		 * left open is closed at the end. "Show [20] rows" gives text "Show ", link "20", text "
		 * rows".
		 */
		private boolean writePageSizerText(String text, String pagesizerPopupId,
				XHTMLWriter out) throws XMLStreamException {
			final String BRACE_OPEN = "[";
			final String BRACE_CLOSE = "]";

			boolean popupOpen = false;
			boolean hasPopup = false;
			StringTokenizer tok = new StringTokenizer(text, "[]", true);
			while (tok.hasMoreTokens()) {
				String token = tok.nextToken();
				if (token.equals(BRACE_OPEN) && ! popupOpen) {
					out.writeSpanStart(pagesizerPopupId +"_link", "fe_option_page_size");
					popupOpen = true;
					hasPopup = true;
				} else if (token.equals(BRACE_CLOSE) && popupOpen) {
					out.writeEndElement();
					popupOpen = false;
				} else {
					out.writeCharacters(token);
				}
			}
			if (popupOpen)
				out.writeEndElement();
			return hasPopup;
		}

		private void renderPageSlider(String componentId, ListState listState, int lastPageIndex, XHTMLWriter out)
		throws XMLStreamException {
			// A lastPageIndex of 0 means there is only one page.
			if (lastPageIndex == 0)
				return; // only one page, no slider needed
			
			String sliderId = componentId +":" + "page_slider";
			out.writeDivStart(sliderId, "fe_slider");
			out.writeAttribute("align", "center");
			out.writeDivStart(null, "fe_slider_handle");
			out.writeCharacters(Integer.toString(listState.getPageNumber()+1));
			out.writeEndElement(); // div
			out.writeEndElement(); // div

			out.writeJavaScriptBlock("(function() {createPageSlider($('" + sliderId +"'), " + (listState.getPageNumber()+1) + ", " + (lastPageIndex+1) + ");})();");
		}


		
		


		/**
		 * Returns String entries for columns and AdditionalField entries for fields merged into
		 * the column before them. Names [zip, street, city] with group street/city give [zip,
		 * street, +city]; names [city, street] give [city, +street]. Group members absent from the
		 * names are skipped, and used fields are not repeated.
		 */
		private List<?> getExtendedColumns(List<String> extendedNames) {
			if (combinedColumns == null)
				return extendedNames;
			
			List<String> usedFields = new ArrayList<String>(extendedNames.size());
			List extendColumns = new ArrayList(extendedNames.size());
			for (String fieldName : extendedNames) {
				if (usedFields.contains(fieldName))
					continue;
				extendColumns.add(fieldName);
				usedFields.add(fieldName);
				List<String> columnGroup = combinedColumns.get(fieldName);
				if (columnGroup != null) {
					for (String groupField : columnGroup) {
						if (! groupField.equals(fieldName)) {
							if (extendedNames.contains(groupField)) {
								extendColumns.add(new AdditionalField(groupField));
								usedFields.add(groupField);
							}
						}
					}
				}
			}
			return extendColumns;
		}

		/**
		 * A new column closes the previous cell and opens a td, while an additional field adds a
		 * line break inside the current one. A configured presenter takes precedence; without one,
		 * a null value leaves the cell empty. Returns the updated count of opened cells.
		 */
		private int renderColumnValue(
				String optionValue, String fieldName,
				Object fieldValue, String checkboxId,
				int columnIndex, boolean newColumn, ComponentContext context, Locale locale,
				XHTMLWriter bodyOut)
				throws XMLStreamException {

			if (newColumn) {
				if (columnIndex > 0)
					bodyOut.writeEndElement();
				columnIndex += 1;
				bodyOut.createStartElement("td");
			} else {
				bodyOut.writeEmptyElement("br");
			}
			if (checkboxId != null)
				bodyOut.writeLabelStart(checkboxId);

			if (presenterMap != null && presenterMap.get(fieldName) != null) {
				presenterMap.get(fieldName).writeHtmlRepresentation(optionValue, fieldValue, context, bodyOut);
			} else if (fieldValue != null) {
				String text = ExtendedOutputRenderer.toValueString(fieldValue, locale);
				bodyOut.writeCharacters(text);
			}
						
			if (checkboxId != null)
				bodyOut.writeEndElement();
			
			return columnIndex;
		}


		/**
		 * The list from the option iterable is copied before hide-columns is applied, so removeAll
		 * never changes it. show-columns "b,a" over fields [a, b, c] gives [b, a], or [a, b] with
		 * original-column-order.
		 */
		private List<String> getExtendedFieldNames(Iterable<Option> options, DataContext dataContext) {
			List<String> names;
			if (options instanceof ExtendedOptionIterable) {
				names = (List<String>) ((ExtendedOptionIterable) options).getAdditionalFieldNames();
				if (hideColumns != null)
					names = new ArrayList<String>(names);
			} else {
				names = new ArrayList<String>(0);
			}
			if (showColumns != null) {
				if (selectFieldRenderer.getComponentRenderer().getBooleanParameter(PARAM_ORIGIANL_COLUMN_ORDER, dataContext, false))
					names = getColumsToShow(names, showColumns);
				else
					names = getColumsToShow(showColumns, names);
			}
			if (hideColumns != null)
				names.removeAll(hideColumns);
			return names;
		}


		/**
		 * Restriktiert die <code>primaryNameList</code> auf die zu zeigenden Spalten.
		 * 
		 * @param primaryNameList
		 * @param relevantNames
		 * @return <code>primaryNameList</code> ohne Spalten, die nicht angezeigt werden sollen,
		 */
		private List<String> getColumsToShow(List<String> primaryNameList, List<String> relevantNames) {
			List<String> intersection =
				new ArrayList<String>(Math.min(relevantNames.size(), primaryNameList.size()));
			for (String name : primaryNameList) {
				if (relevantNames.contains(name))
					intersection.add(name);
			}
			return intersection;
		}
		
		/**
		 * Non-sortable option lists yield an empty list, which disables all sort links and
		 * ordering.
		 */
		private static List<String> getSortableFieldNames(Iterable<Option> options) {
			List<String> names;
			if (options instanceof SortableOptionIterable) {
				names = ((SortableOptionIterable) options).getSortableFieldNames();
			} else {
				names = new ArrayList<String>(0);
			}
			return names;
		}

		
		
		
		
		
		/**
		 * Paging, sorting and page-size actions change the ListState and then fall through to
		 * re-render only the table into the response, returning null. Select and deselect actions
		 * change the value and return it without rendering, and all other actions go to the
		 * superclass.
		 */
		protected T handleAction(String action, FieldInfo fieldInfo,
				T outputValue, HttpServletRequest request,
				HttpServletResponse response) throws IOException,
				XMLStreamException {

			ComponentContext context = fieldInfo.getComponent().getContext();
			ListState listState =
				(ListState) context.getRenderState(selectFieldRenderer.getComponentRenderer());

			// first process all behaviour relevant actions
			if ("nextPage".equals(action)) {
				listState.gotoNextPage();
			} else if ("previousPage".equals(action)) {
				listState.gotoPreviousPage();
			} else if ("firstPage".equals(action)) {
				listState.gotoFirstPage();
			} else if ("lastPage".equals(action)) {
				listState.gotoLastPage();
			} else if ("gotoPage".equals(action)) {
				// The parameter is 1-based; a missing or non-numeric value becomes 0 and thus
				// passes -1 to gotoPage.
				int pageNumber = Numbers.parseInt(request.getParameter("parameter"), 0);
				pageNumber -= 1;
				listState.gotoPage(pageNumber);
			} else if ("orderBy".equals(action)) {
				if (listState.getOptionList() instanceof SortableOptionIterable) {
					// Changes only the sort field and keeps the current direction.
					listState.setOrderBy(request.getParameter("parameter"));
					((SortableOptionIterable) listState.getOptionList()).orderBy(listState.getOrderBy(), listState.isOrderAscending());
				}
			} else if ("pageSize".equals(action)) {
				listState.setPageSize(Numbers.parseInt(request.getParameter("parameter"), -1));
				
			} else {
				boolean isSelectAction = action.startsWith("select");
				if (! isSelectAction && ! action.startsWith("deselect")) {
					selectFieldRenderer.superHandleAction(action, fieldInfo,
							outputValue, request, response);
					return null;
					
				} else {
					// here: map actions to option values and call (de)selectOption
					Iterable<Option> options;
					// "Visible" actions cover just the current page unless every option is shown,
					// while "All" actions cover the whole list; options that are not selectable
					// are skipped either way.
					if (action.endsWith("Visible") && ! listState.showAll())
						options = getOptionsInPage(listState.getPageStart(), listState);
					else
						options = listState.getOptionList();
					
					for (Option option : options) {
						if (QualifiedSelectable.Helper.isSelectable(option)) {
							String optionValue = option.getValue();
							if (isSelectAction) {
								// Only options not yet selected are added, which keeps duplicates
								// out of the list and records each used option once.
								if (! selectFieldRenderer.isOptionSelected(outputValue, optionValue)) {
									outputValue = selectFieldRenderer.selectOption(outputValue, optionValue);
									context.addUsedOption(option);
								}
							} else {
								outputValue = selectFieldRenderer.deselectOption(outputValue, optionValue);
								context.removeUsedOption(optionValue);
							}
						}
					}
					return outputValue;
				}
			}

			// next do rendering (when behaviour actions are complete)
			XHTMLWriter out = XHTMLWriter.createXHTMLWriter(response, ActionHandler.RENDER_ENCODING, true);
			Locale locale = context.getParentForm().getLocale();

			renderOptionTable(fieldInfo.getComponentRendererId(),
					outputValue, context, listState,
					context.isReadonly(), locale, out);

			out.close();

			return null; // es wurde bereits gerendert
		}

		
	}
	
	
	/**
	 * Marks a field merged into the previous column; toString gives the field name so that both
	 * entry kinds can be handled through toString, with instanceof String telling them apart.
	 */
	private static class AdditionalField {

		private final String name;

		public AdditionalField(String groupField) {
			this.name = groupField;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Splits an info pattern into elements: text runs in which known placeholders become
	 * MessageFormat indexes, and separate lowercased tokens for unknown braces. "Page
	 * {page_number} of {last_page_number}{new_line}" gives ["Page {0} of {1}", "{new_line}"]. The
	 * order of the replacements list matches the arguments of writeInfoText.
	 */
	private static class InfoPatternSplitter extends EnclosedTextProcessor {

		private static final List<String> replacements =
			Arrays.asList("page_number", "last_page_number", "page_start", "page_end", "result_count" );
		private StringBuilder textBuffer = new StringBuilder();
		private List<String> elements = new ArrayList<String>(4);

		public InfoPatternSplitter(String pattern) {
			super(pattern);
			getScanner().addEnclosure('{', '}', "curly");
		}

		@Override
		protected void processNormalText(String text) {
			textBuffer.append(text);
		}

		@Override
		protected void processOpenerOnly(EnclosedTextScanner.Enclosure enclosure) {
		}

		@Override
		protected void processEnclosedText(String text, EnclosedTextScanner.Enclosure enclosure) {
			int index = replacements.indexOf(text);
			if (index > -1) {
				textBuffer.append('{').append(index).append('}');
			} else {
				// Pending text is flushed first so the token keeps its place between the text
				// before and after it.
				addFromTextBuffer();
				elements.add('{' + text.toLowerCase() + '}');
			}
		}

		private void addFromTextBuffer() {
			if (textBuffer.length() > 0) {
				elements.add(textBuffer.toString());
				textBuffer.setLength(0);
			}
		}

		/**
		 * Clears earlier elements so repeated calls do not accumulate, and flushes trailing text
		 * after scanning.
		 */
		@Override
		public synchronized void process()
				throws ParseException {
			elements.clear();
			try {
				super.process();
			} catch (ParseException pe) {
				logger.error(pe);
				throw new ParseException("error in " + getText(), -1);
			}
			addFromTextBuffer();
		}

		/**
		 * Parse errors are only logged, so the caller gets whatever elements were collected.
		 */
		public synchronized List<String> getElements() {
			try {
				process();
			} catch (ParseException e) {
				logger.error(e.getMessage(), e);
			}
			return elements;
		}

	}

	/**
	 * Pairs a pattern parameter name with its split elements cached per locale; both entries live
	 * for the life of the renderer base.
	 */
	private static class InfoElements {
		protected final String patternParamName;
		protected Map<Locale, List<String>> infoElements = new HashMap<Locale, List<String>>(2);

		public InfoElements(String patternParamName) {
			this.patternParamName = patternParamName;
		}
		
	}
	
	
	
	
	
}
