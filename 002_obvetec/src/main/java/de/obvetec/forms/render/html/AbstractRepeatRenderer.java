package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.FormDefinition;
import de.obvetec.forms.GroupComponent;
import de.obvetec.forms.ModifiedComponents;
import de.obvetec.forms.RepeatComponent;
import de.obvetec.forms.RepeatDefinition;
import de.obvetec.forms.calculator.CalculatorFactory;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.render.RenderType;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.AutomaticAction;
import de.obvetec.forms.type.Group;
import de.obvetec.forms.type.Repeat;
import de.obvetec.i18n.I18n;
import de.obvetec.i18n.Message;
import de.obvetec.util.Numbers;
import de.obvetec.util.Strings;
import de.obvetec.util.json.JSONObject;
import de.obvetec.util.xml.XHTMLStringWriter;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Base HTML renderer for repeat groups. It writes the fieldset, legend and table frame, and it
 * handles the AJAX actions newRow, deleteRow and moveRow. Subclasses write the rows through
 * renderRepeatContent() and renderRow(), and may write the head through renderRepeatHead().
 */
public abstract class AbstractRepeatRenderer extends AbstractContainerRenderer<Repeat, AbstractContainerRenderer.ContainerState> implements RepeatRenderer {
	// attributes
	private static final Logger LOG = Logger.getLogger(AbstractRepeatRenderer.class);
	private static final I18n i18n = I18n.getInstance(AbstractRepeatRenderer.class);

	public static final String PARAM_VALUE_BUTTON_LEFT 			= "left";
	public static final String PARAM_VALUE_BUTTON_RIGHT 		= "right";

	public static final String PARAM_DELETE_ROW_BUTTON 			= "delete-row-button";
	public static final String PARAM_VALUE_DELETE_BUTTON_LEFT 	= PARAM_VALUE_BUTTON_LEFT;
	public static final String PARAM_VALUE_DELETE_BUTTON_RIGHT	= PARAM_VALUE_BUTTON_RIGHT;

	public static final String PARAM_INSERT_FIRST_ROW_BUTTON 	= "insert-first-row-button";

	public static final String PARAM_APPEND_ROW_BUTTON 			= "append-row-button";
	public static final String PARAM_VALUE_APPEND_BUTTON_LEFT 	= PARAM_VALUE_BUTTON_LEFT;
	public static final String PARAM_VALUE_APPEND_BUTTON_RIGHT	= PARAM_VALUE_BUTTON_RIGHT;

	public static final String PARAM_DISABLE_HEADER_BUTTONS 	= "disable-header-buttons";
	public static final String PARAM_VALUE_DISABLE_ALL 			= "all";
	public static final String PARAM_VALUE_DISABLE_INSERT 		= "insert";
	public static final String PARAM_VALUE_DISABLE_DELETE 		= "delete";
	public static final String PARAM_VALUE_DISABLE_MOVE 		= "move";

	private Collection<String> disabledHeaderButtons = null;

	private static final Message msgInsertBefore = i18n.message("insertBefore");
	private static final Message msgInsertAfter = i18n.message("insertAfter");
	private static final Message msgInsertFirstRow = i18n.message("insertFirstRow");
	private static final Message msgAppendRow = i18n.message("appendRow");
	private static final Message msgDeleteRow = i18n.message("deleteRow");
	private static final Message msgMoveUp = i18n.message("moveUp");
	private static final Message msgMoveDown = i18n.message("moveDown");


	/**
	 * the suffix of the HTML fieldset used to render the repeat
	 */
	public static final String SUFFIX_FIELDSET = ":set";



	/**
	 * render HTML for container component
	 *
	 * @param component the repeat component
	 * @param renderDataset not used for repeats
	 * @param renderDatasetLabel ignored for repeats
	 * @param locale the locale to use
	 * @param out the XHTMLWriter
	 */
	@Override
	protected void renderContainer(FormComponent component, ContainerState renderDataset, boolean renderDatasetLabel,
			Locale locale, XHTMLWriter out) throws XMLStreamException, RendererException {
		// attributes---------------------------------------------------------------------------------
		ComponentContext context = component.getContext();
		RepeatDefinition rDefinition = (RepeatDefinition) context.getComponentDefinition();
		String repeatId = context.getComponentId();
		// For a repeat id "r" this gives "r:content" for the div, next to "r:set" for the
		// fieldset.
		String repeatContentId = repeatId + ":content";
		Repeat repeat = (Repeat) component.getValue();
		// reset the row mapping before the rows are rendered
		repeat.resetRowMapping();
		boolean readonly = context.isReadonly();
		// rendering----------------------------------------------------------------------------------
		// writes all rows and the add/delete/move buttons
		out.writeStartElement("fieldset");
		// write ID; this is used in AJAX requests to find the repeat fieldset inside the document
		out.writeAttribute("id", repeatId + SUFFIX_FIELDSET);
		// The class list entries are null while a limit is not reached. These two classes are
		// toggled later over AJAX by checkRowLimits() using the same fieldset id.
		out.writeClassAttribute(new String[]{"fe_body_repeat_set",
				rDefinition.reachedMinRowCount(repeat.getRowCount()) ? "fe_minimum_rows" : null,
				rDefinition.reachedMaxRowCount(repeat.getRowCount()) ? "fe_maximum_rows" : null,
				getCustomStyleClass() });
		writeHeader(component, rDefinition, readonly, locale, out);
		// content
		out.writeDivStart(repeatContentId, new String[]{"fe_r_content"});
		out.writeStartElement("table");
		out.writeClassAttribute(getTableClass());
		boolean hasHead = implementationRendersHead();
		String insertFirstRowButton = getInsertFirstRowButtonParameter(readonly);
		// The thead element is opened only when it can get content: an overriding head or an
		// insert-first-row button. renderRepeatHead() is still called unconditionally below,
		// because the base version writes nothing.
		boolean hasHeaderOrFooter = hasHead || (insertFirstRowButton != null);

		if (hasHeaderOrFooter) {
			out.writeStartElement("thead");
		}

		// <thead>
		renderRepeatHead(repeat, readonly, locale, out);
		renderInsertButtonRow(rDefinition, false, insertFirstRowButton, locale, out);
		// </thead>

		if (hasHeaderOrFooter) {
			out.writeEndElement();
		}

		// <tfoot>
		renderAppendButtonRow(rDefinition, readonly, locale, out);
		// </tfoot>

		out.writeStartElement("tbody");
		renderRepeatContent(repeat, readonly, locale, out);
		out.writeEndElement();
		out.writeEndElement(); // </table>
		out.writeEndElement(); // </div>
		out.writeEndElement(); // </fieldset>
	}


	/**
	 * check if current repeat renderer renders the repeat head (<code>&lt;thead&gt;</code>)
	 */
	private boolean implementationRendersHead() {
		Class checkClass = getClass();

		// Walks up from the runtime class to this class and returns true as soon as one class in
		// between declares renderRepeatHead with exactly this signature. An overload with other
		// parameter types does not count, and neither does this class's own empty version.
		while (!checkClass.equals(AbstractRepeatRenderer.class)) {

			try {
				checkClass.getDeclaredMethod("renderRepeatHead", Repeat.class, boolean.class, Locale.class, XHTMLWriter.class);
				return true;

			} catch (NoSuchMethodException ignore) {
				checkClass = checkClass.getSuperclass();
			}
		}

		return false;
	}


	/**
	 * write the repeat title with add row / delete row / move row elements
	 *
	 * @param rDefinition the repeat definition
	 * @param readonly whether this repeat is readonly
	 * @param locale the locale to use for label, alt and title
	 * @param out the XHTMLWriter
	 */
	private void writeHeader(FormComponent component, RepeatDefinition rDefinition, boolean readonly, Locale locale, XHTMLWriter out)
			throws XMLStreamException {
		// attributes---------------------------------------------------------------------------------
		ComponentContext context = component.getContext();
		String repeatId = context.getComponentId();
		boolean foldable = isFoldable();
		// rendering----------------------------------------------------------------------------------
		out.writeStartElement("legend");

		if (foldable) {
			out.writeClassAttribute("fe_collapsible");
		}

		String[] hint = context.getInfo();

		// With ICON advice the message label goes inside the legend. With TEXT advice it is
		// written after the legend closes.
		if (FormDefinition.AdviceType.ICON == rDefinition.getAdviceType()) {
			writeMessageLabel(repeatId, locale, rDefinition, out);
		}

		writeInfoIcon(repeatId, hint, context.getComponentDefinition(), out);
		writeFoldableLabel(context, hint, out);
		out.writeCharacters("  ");

		// A readonly repeat, or the value "all", suppresses every header button regardless of the
		// other names.
		if (!readonly && !isDisabledButton(PARAM_VALUE_DISABLE_ALL)) {

			if (!isDisabledButton(PARAM_VALUE_DISABLE_INSERT)) {
				out.writeScriptImg(Resources.IMAGE_0, "insertRow(this, true); return false;", msgInsertBefore.toString(locale), "fe_repeat_add_before_img");
				out.writeScriptImg(Resources.IMAGE_0, "insertRow(this, false); return false;", msgInsertAfter.toString(locale), "fe_repeat_add_after_img");
			}

			if (!isDisabledButton(PARAM_VALUE_DISABLE_DELETE)) {
				out.writeScriptImg(Resources.IMAGE_0, "deleteRow(this); return false;", msgDeleteRow.toString(locale), "fe_repeat_del_img");
			}

			if (!isDisabledButton(PARAM_VALUE_DISABLE_MOVE)) {
				out.writeScriptImg(Resources.IMAGE_0, "moveRow(this, -1); return false;", msgMoveUp.toString(locale), "fe_repeat_up_img");
				out.writeScriptImg(Resources.IMAGE_0, "moveRow(this, 1); return false;", msgMoveDown.toString(locale), "fe_repeat_down_img");
			}
		}

		out.writeEndElement();

		if (FormDefinition.AdviceType.TEXT == rDefinition.getAdviceType()) {
			writeMessageLabel(repeatId, locale, rDefinition, out);
		}

		writeInfoElement(hint, repeatId, out);
	}


	/**
	 * check if a button in the repeat header is disabled
	 *
	 * @param buttonName one of 'all', 'insert', 'delete' or 'move'
	 */
	private boolean isDisabledButton(String buttonName) {
		// lazy construction of the list of disabled buttons (gets initialized once)
		if (disabledHeaderButtons == null) {
			// Read only once per renderer instance, so later changes to the parameter are not
			// seen. contains() compares exactly, so configured names must match the lowercase
			// constants after trimming.
			String disabledNames = getFixParameters().getParameter(PARAM_DISABLE_HEADER_BUTTONS);
			disabledHeaderButtons = Strings.split(disabledNames, ',', Strings.TRIM_PARSER);
		}

		return disabledHeaderButtons.contains(buttonName);
	}


	// UNDERSTAND: nothing to do here; but this method is required in the abstract super class; fields
	// are rendered in renderRepeatContent()
	@Override
	protected void renderFields(String componentRenderId, Repeat fields, boolean readonly,
			Locale locale, ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException {
		// do nothing
	}


	/**
	 * render the HTML table head (a table row with labels for each subcomponent of the group)<br>
	 * the method writes a <tr> tag into the out stream
	 *
	 * @param repeat the repeat dataset
	 * @param readonly whether the repeat group is readonly
	 * @param locale the locale to use
	 * @param out the XHTMLWriter
	 */
	protected void renderRepeatHead(Repeat repeat, boolean readonly, Locale locale, XHTMLWriter out)
			throws XMLStreamException {
		// nothing to do here. must be implemented by subclasses, otherwise no repeat head will be
		// written.
	}


	/**
	 * render all repeat rows; each row must be written inside a <code>&lt;tr&gt;</code> element
	 *
	 * @param repeat the repeat dataset
	 * @param readonly whether the repeat group is readonly
	 * @param locale the locale to use
	 * @param out the XHTMLWriter
	 */
	protected abstract void renderRepeatContent(Repeat repeat, boolean readonly, Locale locale, XHTMLWriter out)
			throws RendererException, XMLStreamException;


	/**
	 * render a single row
	 *
	 * @param group the group to render
	 * @param repeatDef the repeat definition
	 * @param customClass the CSS class(es) to set for the <code>&lt;tr&gt;</code>
	 * @param readonly true if the repeat is readonly
	 * @param locale the locale to use
	 * @param out the XHTMLWriter
	 */
	public void renderRow(Group group, RepeatDefinition repeatDef, String customClass, boolean readonly,
			Locale locale, XHTMLWriter out) throws XMLStreamException, RendererException {
		// nothing to do here. must be implemented by subclasses.
	}


	/**
	 * render a left "delete" button <code>&lt;td&gt;</code> cell, if requested
	 *
	 * @param readonly whether the repeat group is readonly
	 * @param locale the locale to use
	 * @param out the XHTMLWriter
	 */
	protected final void renderDeleteButtonIfLeft(boolean readonly, Locale locale, XHTMLWriter out) throws XMLStreamException {
		// Readonly repeats never get a delete cell, whatever the parameter says.
		if (!readonly && isRenderDeleteRowLeft()) {
			renderDeleteButton(PARAM_VALUE_DELETE_BUTTON_LEFT, locale, out);
		}
	}


	/**
	 * render a right "delete" button <code>&lt;td&gt;</code> cell, if requested
	 *
	 * @param readonly whether the repeat group is readonly
	 * @param locale the locale to use
	 * @param out the XHTMLWriter
	 */
	protected final void renderDeleteButtonIfRight(boolean readonly, Locale locale, XHTMLWriter out)
			throws XMLStreamException {
		if (!readonly && isRenderDeleteRowRight()) {
			renderDeleteButton(PARAM_VALUE_DELETE_BUTTON_RIGHT, locale, out);
		}
	}


	/**
	 * render <code>&lt;td&gt;</code> cell with delete button
	 * @param position either {@link #PARAM_VALUE_DELETE_BUTTON_LEFT} or
	 * {@link #PARAM_VALUE_DELETE_BUTTON_RIGHT}
	 */
	protected final void renderDeleteButton(String position, Locale locale, XHTMLWriter out) throws XMLStreamException {
		// The position becomes a CSS class suffix, e.g. "fe_repeat_row_del_left".
		out.writeStartElement("td", null, "fe_repeat_row_del_" + position);
		out.writeScriptImg(Resources.IMAGE_0, "deleteRow(this, true); return false;", msgDeleteRow.toString(locale), "fe_repeat_row_del_img");
		out.writeEndElement();
	}


	/**
	 * return the value of <code>insert-first-row-button</code> (see
	 * {@link #PARAM_INSERT_FIRST_ROW_BUTTON}), the position of the button to insert the first row
	 *
	 * @param readonly true if the repeat group is readonly
	 * @return the parameter value, or <code>null</code> if the repeat group is readonly
	 */
	protected final String getInsertFirstRowButtonParameter(boolean readonly) {
		// A readonly repeat never gets the insert-first-row button, which may also drop the thead.
		if (readonly) {
			return null;
		}

		return getFixParameters().getParameter(PARAM_INSERT_FIRST_ROW_BUTTON);
	}


	/**
	 * render a row of buttons to append a new row at the end of the repeat group; positions of these
	 * buttons depends on the value of <code>append-row-button</code> (see
	 * {@link #PARAM_APPEND_ROW_BUTTON})<br>
	 * the method does nothing if the value is <code>null</code>
	 */
	protected final void renderAppendButtonRow(RepeatDefinition repeatDef, boolean readonly, Locale locale,
			XHTMLWriter out) throws XMLStreamException {
		// Readonly repeats and a missing append-row-button parameter both produce no tfoot at all.
		if (readonly) {
			return;
		}

		String appendRowButton = getFixParameters().getParameter(PARAM_APPEND_ROW_BUTTON);

		if (appendRowButton == null) {
			return;
		}

		out.writeStartElement("tfoot");
		renderInsertButtonRow(repeatDef, true, appendRowButton, locale, out);
		out.writeEndElement();
	}


	/**
	 * renders a &lt;tr&gt; with one button, filled up with empty cells
	 *
	 * @param repeatDef the repeat definition, used to find the number of columns
	 * @param appendRow true if the method is called to insert an append row button at the bottom of a
	 *        non-empty group; false if it is used to insert first row button for empty groups
	 * @param buttonPosition one of {@link #PARAM_VALUE_APPEND_BUTTON_LEFT} or
	 *        {@link #PARAM_VALUE_APPEND_BUTTON_RIGHT} where the button should be left or right
	 */
	private void renderInsertButtonRow(RepeatDefinition repeatDef, boolean appendRow, String buttonPosition,
			Locale locale, XHTMLWriter out) throws XMLStreamException {
		if (buttonPosition == null) {
			return;
		}

		out.writeStartElement("tr");
		// Worked example: 3 columns plus a delete column gives 4 cells. One cell holds the button,
		// so 3 empty cells are written.
		int count = getColumnCount(repeatDef);
		if (hasRenderDeleteRowButton()) {
			count++;
		}
		boolean buttonRight = true;

		// Only "left" (any case) puts the button first. Any other non-null value puts it in the
		// last cell.
		if (PARAM_VALUE_APPEND_BUTTON_LEFT.equalsIgnoreCase(buttonPosition)) {

			if (appendRow) {
				renderAppendButton(PARAM_VALUE_APPEND_BUTTON_LEFT, locale, out);

			} else {
				renderInsertFirstButton(PARAM_VALUE_APPEND_BUTTON_LEFT, locale, out);
			}

			buttonRight = false;
		}

		// Reserves one cell for the button whichever side it ends up on.
		count--;

		for (int i=0; i<count; i++) {
			out.writeStartElement("td");
			out.writeEndElement();
		}

		if (buttonRight) {
			if (appendRow) {
				renderAppendButton(PARAM_VALUE_APPEND_BUTTON_RIGHT, locale, out);

			} else {
				renderInsertFirstButton(PARAM_VALUE_APPEND_BUTTON_RIGHT, locale, out);
			}
		}

		out.writeEndElement();
	}


	/**
	 * render <code>&lt;td&gt;</code> cell with insert first row button
	 *
	 * @param position either {@link #PARAM_VALUE_APPEND_BUTTON_LEFT} or
	 * {@link #PARAM_VALUE_APPEND_BUTTON_RIGHT}
	 */
	protected final void renderInsertFirstButton(String position, Locale locale, XHTMLWriter out) throws XMLStreamException {
		out.writeStartElement("td", null, "fe_repeat_row_insert_first_" + position);
		out.writeScriptImg(Resources.IMAGE_0, "insertRow(this, true, -1); return false;", msgInsertFirstRow.toString(locale),
				"fe_repeat_row_insert_first_img");
		out.writeEndElement();
	}


	/**
	 * render a button to append a new row at the end of the table
	 *
	 * @param position either {@link #PARAM_VALUE_APPEND_BUTTON_LEFT} or
	 * {@link #PARAM_VALUE_APPEND_BUTTON_RIGHT}
	 */
	protected final void renderAppendButton(String position, Locale locale, XHTMLWriter out) throws XMLStreamException {
		out.writeStartElement("td", null, "fe_repeat_row_append_" + position);
		out.writeScriptImg(Resources.IMAGE_0, "insertRow(this, false, -1); return false;", msgAppendRow.toString(locale),
				"fe_repeat_row_append_img");
		out.writeEndElement();
	}


	/**
	 * the CSS class to set for the repeat group table
	 *
	 * @return <code>fe_repeat_group_table</code>
	 */
	String getTableClass() {
		return "fe_repeat_group_table";
	}


	/**
	 * Returning null means no field of the repeat is focused by its first-field id.
	 */
	@Override
	protected String getFirstFieldId(String componentRenderId) {
		// a repeat has no single first field
		return null;
	}


	/* AJAX request handling */

	/**
	 * execute AJAX event handling
	 */
	@Override
	protected Repeat handleAction(String action, FieldInfo fieldInfo, HttpServletRequest request,
			HttpServletResponse response) throws IOException, XMLStreamException {
		// attributes---------------------------------------------------------------------------------
		RepeatComponent repeatComponent = (RepeatComponent) fieldInfo.getComponent();

		if (action.equals("newRow")) {
			// The new row is rendered readonly when the repeat itself is readonly.
			createNewRow(repeatComponent, fieldInfo.getComponent().getContext().isReadonly(), request, response);

		} else if ("deleteRow".equals(action)) {
			deleteRow(repeatComponent, request, response);

		} else if ("moveRow".equals(action)) {
			moveRow(repeatComponent, request, response);

		} else {
			return super.handleAction(action, fieldInfo, request, response);
		}

		// null: no recalculation required in calling method
		return null;
	}


	// AJAX action handler--------------------------------------------------------------------------------

	/**
	 * handle addition of a new row in client-side form
	 *
	 * @param repeatComponent the repeat group
	 * @param readonly whether the new row is rendered readonly
	 * @param request the HTTP request
	 * @param response the HTTP response
	 */
	@SuppressWarnings("null")
	private static void createNewRow(
			RepeatComponent repeatComponent, boolean readonly,
			HttpServletRequest request, HttpServletResponse response) throws IOException, XMLStreamException {

		Repeat repeat = (Repeat) repeatComponent.getValue();
		ComponentContext repeatContext = repeatComponent.getContext();
		RepeatDefinition repeatDefinition = (RepeatDefinition) repeatContext.getComponentDefinition();
		int oldRowCount = repeat.getRowCount();

		// A negative maximum means there is no upper limit. When the limit is reached, nothing is
		// inserted and only an invalidAction response is sent.
		if ((repeatDefinition.getMaxRowCount() >= 0) && (oldRowCount >= repeatDefinition.getMaxRowCount())) {
			writeInvalidAction(response);
			return;
		}

		// position where new row should be inserted as sent by client
		Integer insertPosition = Numbers.parseInteger(request.getParameter("insertPosition"), null);
		int row; // row index position where new row will be inserted

		if (insertPosition != null) {
			row = repeat.getValidInsertPosition(insertPosition);

		} else {
			int selectedRowId = Integer.parseInt(request.getParameter("selectedRowId")); // row id passed from client
			int offset = Numbers.parseInt(request.getParameter("offset"), 0); // offset relative to the selected row
			row = repeat.getInsertPosition(selectedRowId, offset); // new row index, where to insert
		}

		// Computed before the insert, while index row still names the row that will follow the new
		// one. The value is -1 when the new row goes at the end.
		int beforeRowId = (row >= repeat.getRowCount()) ? -1 : repeat.getClientSideIndex(row);
		if (LOG.isDebugEnabled()) {
			LOG.debug("insert new row before row " + row);
		}

		// add a new row to the repeat
		RepeatComponent.Changes repeatChanges = repeatComponent.createNewRow(row);
		GroupComponent newGroup = repeatChanges.getNewRow();
		// Must run after createNewRow() because it reads the current row count and compares it
		// against oldRowCount.
		JSONObject json = checkRowLimits(repeat, oldRowCount, new JSONObject()); // test min/max CSS classes for the repeat
		// render subcomponents of the new row and return its HTML code

		XHTMLStringWriter out = XHTMLStringWriter.createInstance(ActionHandler.RENDER_ENCODING);

		try {
			// The renderer is taken from the repeat context, so the subclass's renderRow() writes
			// the markup. The base renderRow() writes nothing.
			RepeatRenderer repeatRenderer = (RepeatRenderer) repeatContext.getApprovedRenderer(RenderType.HTML);
			Locale locale = repeatContext.getParentForm().getLocale();
			repeatRenderer.renderRow(newGroup.getValue(), repeatDefinition, null, readonly, locale, out);

		} catch (RendererException e) {
			LOG.error(e.getMessage(), e);
			// A rendering failure aborts the action before any JSON is written.
			throw new RuntimeException("could not render new row", e);
		}

		out.close();

		String componentId = repeat.getContext().getComponentId();
		json.add(componentId, "newRow", out.toString());
		json.add(componentId, "beforeRowId", Integer.toString(beforeRowId));
		json.add(componentId, "newRowId", newGroup.getContext().getComponentId());

		// writes ID of the field to focus in the new row
		String firstFieldId = getFocusFieldId(newGroup);

		if (firstFieldId != null) {
			json.add(componentId, "focus", firstFieldId);
		}

		// find out which components have to be updated (and should be shown)
		ModifiedComponents modifiedComponents = findModifiedComponents(repeatComponent, repeatChanges.getChangedRows(), newGroup, null);
		// The new row is passed as ignoreRowForValidation, so its freshly created fields are not
		// validated in this response.
		validateRepeatChanges(modifiedComponents, repeatChanges.getAffectedData(), response, json);
	}


	/**
	 * return the ID of the field to focus in the newly added group
	 *
	 * @param newGroup the newly added group
	 * @return the first field ID of the focus component, or <code>null</code> if there is none
	 */
	private static String getFocusFieldId(GroupComponent newGroup) {
		FormComponent focusComponent = newGroup.getValue().getFocusComponent();

		if (focusComponent != null) {
			ComponentContext focusContext = focusComponent.getContext();

			try {
				HtmlComponentRenderer renderer = (HtmlComponentRenderer) focusContext.getRenderer(HtmlFormRenderer.RENDER_TYPE);
				// pass index 0; calling method is only interested in the base renderID
				return renderer.getFirstFieldId(focusContext.getComponentRenderId(0));
			} catch (Exception e) {
				// Any failure while looking up the focus field only drops the focus hint. The new
				// row is still returned.
				LOG.error(e.getMessage(), e);
				return null;
			}
		}

		return null;
	}


	/**
	 * handle deletion of a row
	 *
	 * @param repeatComponent the repeat group
	 * @param request the HTTP request
	 * @param response the HTTP response
	 */
	private static void deleteRow(RepeatComponent repeatComponent, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		Repeat repeat = (Repeat) repeatComponent.getValue();
		RepeatDefinition repeatDefinition = (RepeatDefinition) repeatComponent.getContext().getComponentDefinition();
		int oldRowCount = repeat.getRowCount();

		// Deleting is refused once the row count is at or below the minimum.
		if (oldRowCount <= repeatDefinition.getMinRowCount()) {
			writeInvalidAction(response);
			return;
		}

		// position in client 
		Integer deletePosition = Numbers.parseInteger(request.getParameter("deletePosition"), null);
		int row; // row index position to delete
		
		if (deletePosition != null) {
			// A negative position counts from the end: with 5 rows, -1 becomes index 4. Both
			// branches are range-checked below.
			row = deletePosition;

			if (row < 0) {
				row = oldRowCount + row;
			}

		} else {
			int rowId = Integer.parseInt(request.getParameter("rowId"));
			row = repeat.getServerSideIndex(rowId);
		}

		if ((row < 0) || (row >= oldRowCount)) {
			writeInvalidAction(response);
			return;
		}

		// Taken before deleteRow(), after which the index no longer maps to this row.
		int deletedRowId = repeat.getClientSideIndex(row);

		if (LOG.isInfoEnabled()) {
			LOG.info("delete row " + row + " (id " + deletedRowId + ") in " + repeatComponent.getContext().getComponentId());
		}

		// Rows after the deleted one shift up by one, so they must be re-rendered and
		// recalculated.
		List<GroupComponent> changedRows = repeat.getRows(row + 1, oldRowCount); // create list of rows that should be changed
		GroupComponent removedRow = null;

		// When the last row is deleted there are no following rows. The deleted row itself is used
		// instead and marked as removedRow, so its components are left out of the change list.
		if (changedRows.isEmpty()) {
			changedRows = repeat.getRows(row, oldRowCount); // only last row: remove anyway
			removedRow = changedRows.get(0);
		}

		// Collected before deleteRow() so the readonly/hidden state of the rows is captured before
		// they change.
		ModifiedComponents.AffectedData affectedData = addAffectedComponents(repeatComponent.getContext(), changedRows);
		repeat.deleteRow(row);
		// Runs after deleteRow() so the new count is compared with oldRowCount.
		JSONObject json = checkRowLimits(repeat, oldRowCount, new JSONObject());
		String componentId = repeat.getContext().getComponentId();
		json.add(componentId, "deletedRowId", Integer.toString(deletedRowId));
		// find out which components have to be updated (and should be shown)
		ModifiedComponents modifiedComponents = findModifiedComponents(repeatComponent, changedRows, null, removedRow);
		validateRepeatChanges(modifiedComponents, affectedData, response, json);
	}


	/**
	 * write <code>{"invalidAction":""}</code> response
	 */
	private static void writeInvalidAction(HttpServletResponse response) throws IOException {
		JSONObject json = new JSONObject();
		json.put("invalidAction", "");
		json.writeToResponse(response, ActionHandler.RENDER_ENCODING);
	}


	/**
	 * change ordering of a repeat group (move single row inside the group)
	 *
	 * @param repeatComponent the repeat group
	 * @param request the HTTP request
	 * @param response the HTTP response
	 */
	private static void moveRow(RepeatComponent repeatComponent, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		Repeat repeat = (Repeat) repeatComponent.getValue();
		// The client sends its row id; it is mapped to the server-side index here.
		int row = Integer.parseInt(request.getParameter("row")); // the row to move
		row = repeat.getServerSideIndex(row);
		int dir = Integer.parseInt(request.getParameter("dir")); // direction: up (-1) or down (+1)
		int newPosition = row + dir;

		// Out-of-range targets and dir 0 leave the repeat unchanged. This branch writes nothing to
		// the response.
		if ((newPosition >= repeat.getRowCount()) || (newPosition < 0) || (dir == 0)) {
			LOG.debug("nothing to move");
		} else {
			ComponentContext repeatContext = repeatComponent.getContext();

			if (LOG.isDebugEnabled()) {
				LOG.debug("move row " + row + " in " + repeatContext.getComponentId() + " " + dir);
			}

			// Example: row 2, dir -1 gives rows 1..2. The list [r1, r2] is rotated to [r2, r1],
			// the order after the move. With |dir| greater than 1, every row in between is
			// included as well.
			int firstRow = Math.min(row, newPosition); // the first row to remove from layout
			int lastRow = Math.max(row, newPosition); // the last row to remove from layout
			List<GroupComponent> changedRows = repeat.getRows(firstRow, lastRow + 1); // create list rows whose rendering has to be changed

			// Rotates the list so it already reflects the order that repeat.moveRow() produces.
			if (dir > 0) {
				changedRows.add(changedRows.remove(0));

			} else {
				changedRows.add(0, changedRows.remove(changedRows.size() - 1));
			}

			// Collected before moveRow() so the state before the move is recorded.
			ModifiedComponents.AffectedData affectedData = addAffectedComponents(repeatContext, changedRows);
			GroupComponent otherRow = repeat.moveRow(row, dir);
			JSONObject json = new JSONObject();
			json.add(repeatContext.getComponentId(), "otherRow", otherRow.getContext().getComponentId());
			// find out which components have to be updated (and should be shown)
			ModifiedComponents modifiedComponents = findModifiedComponents(repeatComponent, changedRows, null, null);
			validateRepeatChanges(modifiedComponents, affectedData, response, json);
		}
	}


	/**
	 * collect the affected data (readonly/hidden) of the repeat itself and of all components in the
	 * changed rows
	 *
	 * @return the data of all components affected by this repeat action (move or add/remove row)
	 */
	public static ModifiedComponents.AffectedData addAffectedComponents(ComponentContext repeatContext,
			Collection<GroupComponent> changedRows) {
		ModifiedComponents.AffectedData affectedData = new ModifiedComponents.AffectedData();
		affectedData.addAffectedDataFromComponent(repeatContext);

		// A null row collection contributes nothing; only the repeat's own data is collected.
		if (changedRows != null) {
			for (GroupComponent rowComponent : changedRows) {
				Group rowGroup = (Group) rowComponent.getValue();
				// Child components are collected with true for each row, and each one adds its own
				// readonly/hidden data.
				Set<FormComponent> rowComponents = rowGroup.getChildComponents(true);

				for (FormComponent component : rowComponents) {
					affectedData.addAffectedDataFromComponent(component.getContext());
				}
			}
		}

		return affectedData;
	}


	/**
	 * find out which components have to be updated (and should be shown) and validated
	 */
	private static ModifiedComponents findModifiedComponents(RepeatComponent repeatComponent,
			Collection<GroupComponent> rows, GroupComponent ignoreRowForValidation, GroupComponent ignoreRowForChanges) {
		ModifiedComponents modifiedComponents = new ModifiedComponents();

		if (repeatComponent != null) {
			modifiedComponents.add(repeatComponent);
		}

		if (rows != null) {
			for (GroupComponent row : rows) {
				Set<FormComponent> rowComponents = ((Group) row.getValue()).getChildComponents(true);
				modifiedComponents.addAll(rowComponents);

				// Rows are compared by identity, so the exact instance passed in must be in the
				// collection.
				if (row == ignoreRowForValidation) {
					// components of this row are not validated
					modifiedComponents.addToIgnoreForValidation(rowComponents);
				}

				if (row == ignoreRowForChanges) {
					modifiedComponents.addToIgnoreForChanges(rowComponents);
				}
			}
		}

		return modifiedComponents;
	}


	/**
	 * perform a single calculation run, validate the group and write the JSON response
	 *
	 * @param modifiedComponents the components to recalculate and validate
	 * @param affectedData the affected readonly/hidden data
	 * @param response the HTTP response
	 * @param json the JSON object to add values to (will be created if <code>null</code>)
	 */
	private static void validateRepeatChanges(ModifiedComponents modifiedComponents,
			ModifiedComponents.AffectedData affectedData, HttpServletResponse response,
			JSONObject json) throws IOException {
		// attributes---------------------------------------------------------------------------------
		List<AutomaticAction> responseActions = new ArrayList<AutomaticAction>(1);

		// rendering----------------------------------------------------------------------------------
		List<FormComponent> changedComponents = CalculatorFactory.recalcAffectedComponents(
				modifiedComponents.getModifiedComponents(), false,
				affectedData.getAffectedReadonly(), affectedData.getAffectedHidden(), responseActions); // recalculation
		// ignore components from added/removed rows for changes
		modifiedComponents.removeIgnoreForChanges(changedComponents);
		// Components of a removed row are dropped from both the recalculated list and the affected
		// data, so no updates are sent for markup that no longer exists.
		modifiedComponents.removeIgnoreForChanges(affectedData);

		if (json == null) {
			json = new JSONObject();
		}

		SubmissionServlet.addUpdateInfos(changedComponents, json);
		SubmissionServlet.addReponseActions(responseActions, json);
		// Recalculated components are taken off the ignore-for-validation set before being added.
		// This way calculated fields inside a new row are still validated.
		modifiedComponents.removeFromIgnoreForValidation(changedComponents); // add calculated components to the set of all components that may contain validation errors
		modifiedComponents.addAll(changedComponents);
		// check states of affected components after calls to CalculatorFactory.recalcAffectedComponents()
		SubmissionServlet.checkAffectedComponentStates(affectedData.getAffectedReadonly(), affectedData
				.getAffectedHidden(), json);
		SubmissionServlet.checkAffectedOptions(modifiedComponents.getModifiedComponents(), json);
		SubmissionServlet.checkAffectedRenderer(modifiedComponents.getModifiedComponents(), json);
		// Ignored components are removed only after the option and renderer checks, just before
		// validation.
		modifiedComponents.removeIgnoredComponents();
		SubmissionServlet.validateComponents(modifiedComponents.getModifiedComponents(), json);

		if (LOG.isDebugEnabled()) {
			LOG.debug("X-JSON: " + json.toFormattedString());
		}

		json.writeToResponse(response, ActionHandler.RENDER_ENCODING);
	}


	/**
	 * check number of rows in a repeat (when deleting or adding rows) and update minimum/maximum
	 * indicator classes
	 *
	 * @param repeat the repeat to check
	 * @param oldRowCount the former number of rows
	 * @param json the JSON object to add values to (will be created if <code>null</code>)
	 * @return the data to update the min/max indicator classes
	 */
	private static JSONObject checkRowLimits(Repeat repeat, int oldRowCount, JSONObject json) {
		RepeatDefinition repeatDef = (RepeatDefinition) repeat.getContext().getComponentDefinition();
		int newRowCount = repeat.getRowCount();
		String repeatId = repeat.getContext().getComponentId();
		JSONObject tmpJson = new JSONObject();

		// min row count
		JSONObject minClassJson = new JSONObject();
		minClassJson.put("fe_minimum_rows", repeatId + SUFFIX_FIELDSET);
		int min = repeatDef.getMinRowCount();

		// Example with min 2: going from 2 to 3 rows removes fe_minimum_rows, and going from 3 to
		// 2 adds it. A change that stays on one side of the limit adds nothing.
		if (oldRowCount <= min) {

			if (newRowCount > min) {
				tmpJson.put("removeclass", minClassJson);
			}

		} else if (newRowCount <= min) {
			tmpJson.put("addclass", minClassJson);
		}

		// max row count
		JSONObject maxClassJson = new JSONObject();
		maxClassJson.put("fe_maximum_rows", repeatId + SUFFIX_FIELDSET);
		int max = repeatDef.getMaxRowCount();

		// With a negative (unlimited) maximum, the first condition always holds and the second
		// never does, so no class change is produced.
		if (oldRowCount >= max) {

			if (newRowCount < max) {
				tmpJson.put("removeclass", maxClassJson);
			}

		} else if (newRowCount >= max) {
			tmpJson.put("addclass", maxClassJson);
		}

		// The repeat entry is added only when a class actually changes. A null json is created on
		// demand.
		if (!tmpJson.isEmpty()) {

			if (json == null) {
				json = new JSONObject();
			}

			json.add(repeatId, tmpJson);
		}

		return json;
	}


	/* helper methods */

	/**
	 * check whether the parameter "delete-row-button" is set to "left", i.e. whether a button to
	 * delete the row should be rendered on the left
	 *
	 * @return true if the value of delete-row-button is "left"
	 */
	protected final boolean isRenderDeleteRowLeft() {
		// The literal matches PARAM_VALUE_DELETE_BUTTON_LEFT and is compared case-insensitively.
		return "left".equalsIgnoreCase(getFixParameters().getParameter(PARAM_DELETE_ROW_BUTTON)); // NOI18N
	}


	/**
	 * check whether the parameter "delete-row-button" is set to "right", i.e. whether a button to
	 * delete the row should be rendered on the right
	 *
	 * @return true if the value of delete-row-button is "right"
	 */
	protected final boolean isRenderDeleteRowRight() {
		return "right".equalsIgnoreCase(getFixParameters().getParameter(PARAM_DELETE_ROW_BUTTON)); // NOI18N
	}


	/**
	 * check whether the parameter "delete-row-button" is set to one of the values "left" or "right",
	 * i.e. whether a button to delete the row should be rendered
	 *
	 * @return true if the value of delete-row-button is either "left" or "right"
	 */
	private boolean hasRenderDeleteRowButton() {
		String paramDeleteRowButton = getFixParameters().getParameter(PARAM_DELETE_ROW_BUTTON);
		// Any other value, including a missing parameter, means no delete column, which also
		// changes the cell count in renderInsertButtonRow().
		return PARAM_VALUE_DELETE_BUTTON_LEFT.equalsIgnoreCase(paramDeleteRowButton)
				|| PARAM_VALUE_DELETE_BUTTON_RIGHT.equalsIgnoreCase(paramDeleteRowButton);
	}

}
