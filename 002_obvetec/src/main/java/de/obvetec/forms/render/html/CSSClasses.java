/*
 * Collects the CSS class names that the HTML renderers put on generated markup, nearly all of
 * which start with "fe_". It also holds a small registry of optional classes that can be assigned
 * to components or renderers. The static initializer fills the registry once: each entry adds a
 * label option and a description option under the same class name to two parallel lists, with both
 * texts looked up through the class's I18n instance. The getters either hand those lists out
 * directly or turn them into per-locale maps from class name to text. writeBreakDiv is the only
 * helper that emits markup.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.type.Option;
import de.obvetec.i18n.I18n;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * All members are static, and nothing creates instances; the only mutable state is the four
 * registry lists, which are filled once during class initialisation.
 */
public class CSSClasses {
	/**
	 * This must be initialised before the static block runs, because addComponentCss and
	 * addRendererCss look up their texts through it. Static fields initialise in source order, and
	 * this placement satisfies that.
	 */
	private final static I18n i18n = I18n.getInstance(CSSClasses.class);

	/**
	 * This is the shared prefix for the attribute classes below; the component type classes do not
	 * include it.
	 */
	public static final String PREFIX = "fe_";

	// Component Types
	public static final String TYPE_PREFIX = "ctype_";
	/**
	 * This combines both prefixes, so ATTR_HIDDEN below becomes "fe_cattr_hidden".
	 */
	public static final String ATTRIBUTE_PREFIX = PREFIX + "cattr_";

	/**
	 * This is built only from TYPE_PREFIX, so it evaluates to "ctype_group" without the "fe_"
	 * prefix.
	 */
	public static final String TYPE_GROUP = CSSClasses.TYPE_PREFIX + "group";
	public static final String TYPE_REPEAT = CSSClasses.TYPE_PREFIX + "repeat";
	public static final String TYPE_TEXT = CSSClasses.TYPE_PREFIX + "text";
	public static final String TYPE_INTEGER = CSSClasses.TYPE_PREFIX + "integer";
	public static final String TYPE_DATE = CSSClasses.TYPE_PREFIX + "date";

	// Body
	public static final String BODY_REPEAT_SET = "fe_body_repeat_set";
	public static final String BODY_GROUP_SET = "fe_body_group_set";

	// Group
	public static final String GROUP_LEGEND = "fe_legend";
	public static final String GROUP_COLLAPSIBLE = "fe_collapsible";
	public static final String GROUP_COLLAPSED = "fe_collapsed";

	// Attributes
	public static final String ATTR_HIDDEN = ATTRIBUTE_PREFIX + "hidden";
	public static final String ATTR_REQUIRED = ATTRIBUTE_PREFIX + "required";
	public static final String ATTR_READONLY = ATTRIBUTE_PREFIX + "readonly";

	public static final String REPEAT_GROUP_TABLE = "fe_repeat_group_table";
	public static final String REPEAT_ROW_TABLE = "fe_repeat_row_table";

	// Component
	public static final String COMPONENT = "fe_component";
	public static final String COMPONENT_CONTENT = "fe_c_content";
	public static final String GROUP_CONTENT = "fe_g_content";
	public static final String REPEAT_CONTENT = "fe_r_content";

	// Layout Group
	public static final String CLASS_LAYOUT_GROUP = "fe_layout_group";
	public static final String CLASS_LAYOUT_GROUP_CONTENT = "fe_lg_content";

	public static final String COMPONENT_NO_LABEL = "fe_c_no_label";
	public static final String COMPONENT_FIELDS = "fe_c_fields";
	public static final String RENDERER_SPACER = "fe_renderer_spacer";

	// Spacer that break on all layouts
	public static final String RENDERER_SPACER_BREAK = "fe_renderer_spacer_break";

	// Labels
	public static final String LABEL = "fe_label";
	public static final String LABEL_PERFIX = "fe_label_prefix";
	public static final String LABEL_SUFFIX = "fe_label_suffix";

	// Images
	/**
	 * Image for displaying component info
	 */
	public static final String INFO_IMAGE = "fe_info_img";

	public static final String LABEL_INFO_IMAGE = "fe_label_info_img";

	/**
	 * Class for the label used to show messages.
	 */
	public static final String MESSAGE_LABEL = "fe_message_label";

	/**
	 * Class for the image used to show messages.
	 */
	public static final String MESSAGE_IMAGE = "fe_message_img";

	/**
	 * Class to display messages in boxes like popups or similar.
	 */
	public static final String MESSAGE_BOX = "fe_message";

	/**
	 * For clicking onto items
	 */
	public static final String POINTER = "fe_pointer";

	public static final String CALENDAR_IMAGE = "fe_calendar_img";
	public static final String CALENDAR_DEL_IMAGE = "fe_calendar_del_img";
	/**
	 * Used to delete an whole component
	 */
	public static final String COMPONENT_DELETE_IMAGE = "fe_delete_img";

	public static final String REPEAT_ADD_BEFORE_IMAGE = "fe_repeat_add_before_img";
	public static final String REPEAT_ADD_AFTER_IMAGE = "fe_repeat_add_after_img";
	public static final String REPEAT_DEL_IMAGE = "fe_repeat_del_img";

	public static final String REPEAT_ROW_DEL_IMAGE = "fe_repeat_row_del_img";
	/**
	 * It is named as a prefix and ends in an underscore, unlike REPEAT_ROW_DEL_IMAGE above, which
	 * is a complete class name; the append and insert-first pairs below follow the same split.
	 */
	public static final String REPEAT_ROW_DEL_PREFIX = "fe_repeat_row_del_";

	public static final String REPEAT_ROW_APPEND_IMAGE = "fe_repeat_row_append_img";
	public static final String REPEAT_ROW_APPEND_PREFIX = "fe_repeat_row_append_";
	public static final String REPEAT_ROW_INSERT_FIRST_IMAGE = "fe_repeat_row_insert_first_img";
	public static final String REPEAT_ROW_INSERT_FIRST_PREFIX = "fe_repeat_row_insert_first_";

	public static final String REPEAT_UP_IMAGE = "fe_repeat_up_img";
	public static final String REPEAT_DOWN_IMAGE = "fe_repeat_down_img";
	public static final String CLASS_FORM_CONTAINER = "fe_form_container";
	public static final String CLASS_MINIMUM_ROWS = "fe_minimum_rows";
	public static final String CLASS_MAXIMUM_ROWS = "fe_maximum_rows";

	public static final String DIALOG_POPUP_IMAGE = "fe_dialog_img";

	public static final String UPLOAD_CANCEL_IMAGE = "fe_upload_cancel_img";

	// Fileinfo
	public static final String FILEINFO_NAME = "fe_fileinfo_name";
	public static final String FILEINFO_LENGTH = "fe_fileinfo_length";
	public static final String FILEINFO_DATE = "fe_fileinfo_date";

	public static final String BINARYINFO_NAME = "fe_binaryinfo_name";
	public static final String BINARYINFO_LENGTH = "fe_binaryinfo_length";
	public static final String BINARYINFO_MIME = "fe_binaryinfo_mime";

	public static final String CLASS_CHECKBOX = "fe_element_checkbox";
	public static final String CLASS_NAME = "fe_element_name";
	public static final String CLASS_DAY = "fe_field_day";
	public static final String CLASS_MONTH = "fe_field_month";
	public static final String CLASS_YEAR = "fe_field_year";
	public static final String CLASS_HOUR = "fe_field_hour";
	public static final String CLASS_MINUTE = "fe_field_minute";
	public static final String CLASS_SECOND = "fe_field_second";
	public static final String CLASS_RGB = "fe_field_rgb";

	public static final String CLASS_DURATION = "fe_duration";
	public static final String DURATION_PREFIX = "fe_duration_";

	/**
	 * Each unit class is DURATION_PREFIX plus the unit name, for example "fe_duration_years",
	 * whereas CLASS_DURATION itself has no trailing underscore.
	 */
	public static final String CLASS_DURATION_YEARS = DURATION_PREFIX + "years";
	public static final String CLASS_DURATION_MONTHS = DURATION_PREFIX + "months";
	public static final String CLASS_DURATION_WEEKS = DURATION_PREFIX + "weeks";
	public static final String CLASS_DURATION_DAYS = DURATION_PREFIX + "days";
	public static final String CLASS_DURATION_HOURS = DURATION_PREFIX + "hours";
	public static final String CLASS_DURATION_MINUTES = DURATION_PREFIX + "minutes";
	public static final String CLASS_DURATION_SECONDS = DURATION_PREFIX + "seconds";
	public static final String CLASS_DURATION_MILLIS = DURATION_PREFIX + "milliseconds";

	// Choices 
	public static final String CLASS_CHOICES_TABLE = "fe_choices_table";
	public static final String CLASS_DYNAMIC_CHOICE_WIDTH = "fe_dynamic_choice_width";
	public static final String CLASS_RADIO_OPTION = "fe_radio_option";
	public static final String CLASS_CHECK_OPTION = "fe_check_option";
	public static final String CLASS_BREAK_AFTER_LABEL = "fe_break_after_label";

	// Table
	public static final String CLASS_ODD_ROW = "fe_odd_row";
	public static final String CLASS_EVEN_ROW = "fe_even_row";
	public static final String CLASS_SELECTED_TABLE_ROW = "fe_selected_table_row";
	public static final String TABLE_INDEX_COLUMN = "fe_index_column";
	/**
	 * This ends in an underscore and is named as a prefix, like CLASS_OPTION_TABLE_EXTENDED_PREFIX
	 * and CLASS_REPEAT_ROW_PREFIX further down.
	 */
	public static final String TABLE_COLUMN_PREFIX = "fe_table_column_";

	public static final String CLASS_REPEAT_TABLE_HEAD = "fe_repeat_table_head";

	// Table Options
	public static final String CLASS_OPTION_TABLE = "fe_option_table";
	public static final String CLASS_OPTION_TABLE_COL_CHECKBOX = "fe_option_checkbox_column";
	public static final String CLASS_OPTION_TABLE_CHECKBOX_POPUP_IMG = "fe_option_checkbox_popup_img";

	/**
	 * Class for the checkbox popup window
	 */
	public static final String CLASS_OPTION_TABLE_CHECKBOX_POPUP = "fe_option_checkbox_popup";
	public static final String CLASS_OPTION_TABLE_COL_LABEL = "fe_option_label_column";
	public static final String CLASS_OPTION_TABLE_EXTENDED_PREFIX = "fe_option_extended_column_";

	public static final String CLASS_OPTION_TABLE_EXTENDED_SORT_ASC = "fe_option_extended_sort_asc";
	public static final String CLASS_OPTION_TABLE_EXTENDED_SORT_DESC = "fe_option_extended_sort_desc";
	public static final String LINK_PAGE_SIZE = "fe_option_page_size";
	public static final String CLASS_OPTION_TABLE_PAGESIZER_POPUP = "fe_option_pagesizer_popup";

	public static final String OPTIONS_POPUP_LABEL = "fe_options_popup_label";
	public static final String OPTIONS_POPUP_IMG = "fe_options_popup_img";
	public static final String OPTION_ADD = "fe_add_options";
	public static final String OPTION_SELECTED = "fe_selected_options";
	public static final String OPTION_BUTTONS = "fe_option_buttons";
	public static final String OPTION_DEL_IMAGE = "fe_option_del_img";
	public static final String OPTION_MOVE_UP = "fe_option_move_up";
	public static final String OPTION_MOVE_DOWN = "fe_option_move_down";
	public static final String OPTION_MOVE_TOP = "fe_option_move_top";
	public static final String OPTION_MOVE_BOTTOM = "fe_option_move_bottom";

	// Renderer in Popup
	public static final String RENDERER_POPUP_LABEL = "fe_renderer_popup_label";
	public static final String RENDERER_POPUP_IMG = "fe_renderer_popup_img";

	/**
	 * Class added to the popup (including the div)
	 */
	public static final String RENDERER_POPUP = "fe_renderer_popup";
	/**
	 * Class added to the label / title of the popup
	 */
	public static final String RENDERER_POPUP_TITLE = "fe_renderer_popup_title";
	/**
	 * Class added to the content of the popup
	 */
	public static final String RENDERER_POPUP_CONTAINER = "fe_renderer_popup_container";
	/**
	 * Marks a popup that is kept open after a change
	 */
	public static final String RENDERER_POPUP_KEEP_OPEN = "fe_onchange_keep_open";

	// Flat Options
	public static final String CLASS_FLAT_CHOICES = "fe_flat_choices";
	public static final String CLASS_ADDITIONAL_COLUMN = "fe_additional_column";

	// Components
	/**
	 * Class to render a component in the same line that follows the rendered
	 * component.
	 */
	public static final String CLASS_SAME_LINE = "fe_same_line";

	/**
	 * Class to render a label above the child component
	 */
	public static final String CLASS_LABEL_ABOVE = "fe_label_above";

	// Renderer
	/**
	 * Inserts a line break before the renderer.
	 */
	public static final String CLASS_RENDER_IN_NEW_LINE = "fe_render_in_new_line";

	// Custom CSS Classes
	private static final List<Option> customComponentCss = new ArrayList<>();
	/**
	 * This list runs parallel to customComponentCss: entry i of each list has the same class name,
	 * one holding the label text and the other the description text, because addComponentCss
	 * always appends to both together.
	 */
	private static final List<Option> customComponentCssDescriptions = new ArrayList<>();

	/**
	 * These are the renderer-side counterparts of the two component lists, kept in step by
	 * addRendererCss in the same way.
	 */
	private static final List<Option> customRendererCss = new ArrayList<>();
	private static final List<Option> customRendererCssDescriptions = new ArrayList<>();

	// Page browser
	public static final String IMAGE_FIRST_PAGE = "fe_page_first_img";
	public static final String IMAGE_FR_PAGE = "fe_page_fr_img";
	public static final String IMAGE_PREV_PAGE = "fe_page_prev_img";
	public static final String IMAGE_NEXT_PAGE = "fe_page_next_img";
	public static final String IMAGE_FF_PAGE = "fe_page_ff_img";
	public static final String IMAGE_LAST_PAGE = "fe_page_last_img";
	public static final String LINK_FIRST_PAGE = "fe_page_first_link";
	public static final String LINK_PREV_PAGE = "fe_page_prev_link";
	public static final String LINK_NEXT_PAGE = "fe_page_next_link";
	public static final String LINK_LAST_PAGE = "fe_page_last_link";
	public static final String PAGE_BROWSER = "fe_page_browser";
	public static final String PAGE_SIZE_INFO = "fe_page_size_info";
	public static final String IS_FIRST_PAGE = "fe_is_first_page";
	public static final String IS_LAST_PAGE = "fe_is_last_page";

	public static final String CLASS_REPEAT_TABLE_ROW = "fe_repeat_table_row";
	public static final String CLASS_REPEAT_ROW_PREFIX = "fe_repeat_row_";
	public static final String CLASS_REPEAT_LINE_ROW = "fe_repeat_line_row";
	public static final String CLASS_INPUT_SUGGESTIONS = "fe_input_suggestions";
	public static final String CLASS_TREE_RENDERER = "fe_tree_renderer";
	public static final String CLASS_OPTION_DISABLED = "fe_option_disabled";
	public static final String CLASS_FORM_PAGE = "fe_form_page";
	public static final String CLASS_VALUE_POSTFIX = "fe_value_postfix";
	public static final String CLASS_ADD_TEXT_ACCEPT = "fe_add_text_accept";

	static {
		// This block runs after i18n and the four lists exist, because static initialisation
		// follows source order. It registers three component classes and one renderer class, and
		// the order of these calls fixes the order of the lists the getters return.
		addComponentCss(CLASS_SAME_LINE, "same_line");
		addComponentCss(CLASS_ADDITIONAL_COLUMN, "additional_column");

		addComponentCss(CLASS_LABEL_ABOVE, "label_above");

		addRendererCss(CLASS_RENDER_IN_NEW_LINE, "render_in_new_line");

	}

	/**
	 * Appends one entry to each component list under the same class name. The label comes from the
	 * key "label." plus classKey and the description from "description." plus classKey, so
	 * "same_line" uses "label.same_line" and "description.same_line". A class name registered
	 * twice would add a second entry to both lists but collapse to one key in the localized maps.
	 */
	private static void addComponentCss(String cssName, String classKey) {
		customComponentCss.add(new Option(cssName, i18n.message("label." + classKey)));
		customComponentCssDescriptions.add(new Option(cssName, i18n.message("description." + classKey)));
	}

	/**
	 * This works the same as addComponentCss but feeds the two renderer lists; only
	 * CLASS_RENDER_IN_NEW_LINE is registered through it.
	 */
	private static void addRendererCss(String cssName, String classKey) {
		customRendererCss.add(new Option(cssName, i18n.message("label." + classKey)));
		customRendererCssDescriptions.add(new Option(cssName, i18n.message("description." + classKey)));
	}

	/**
	 * Writes an empty div with the class "fe_break" and the given id, closing it right away so
	 * nothing can be nested inside it.
	 */
	public static void writeBreakDiv(String divId, XHTMLWriter xhtmlWriter) throws XMLStreamException {
		xhtmlWriter.writeDivStart(divId, "fe_break");
		xhtmlWriter.writeEndElement();
	}

	/**
	 * The ordered list of all custom component css classes.
	 * 
	 * @return the ordered list, not null. The list must not be modified
	 */
	public static List<Option> getCustomComponentClasses() {
		// This returns the label list itself rather than a copy, so every caller shares the same
		// instance. The description list is reachable only through getCustomComponentDescriptions.
		return customComponentCss;
	}

	/**
	 * The ordered list of all custom renderer css classes.
	 * 
	 * @return the ordered list, not null. The list must not be modified
	 */
	public static List<Option> getCustomRendererClasses() {
		// The same shared-instance rule applies as for the component list; after static
		// initialisation it holds one entry.
		return customRendererCss;
	}

	/**
	 * Builds a fresh map on each call from class name to the label text for the locale, for
	 * example "fe_same_line" mapped to the text of "label.same_line"; the list order is not kept.
	 */
	public static Map<String, String> getCustomComponentLabels(Locale locale) {
		return getLocalizedOptions(customComponentCss, locale);
	}

	public static Map<String, String> getCustomRendererLabels(Locale locale) {
		return getLocalizedOptions(customRendererCss, locale);
	}

	/**
	 * This is the same as the label variant but reads the description list, so its keys match the
	 * label map while its values are the description texts.
	 */
	public static Map<String, String> getCustomComponentDescriptions(Locale locale) {
		return getLocalizedOptions(customComponentCssDescriptions, locale);
	}

	public static Map<String, String> getCustomRendererDescriptions(Locale locale) {
		return getLocalizedOptions(customRendererCssDescriptions, locale);
	}

	/**
	 * This is the shared worker for the four localized getters. It makes one pass over the list,
	 * keyed by each option's value, which addComponentCss and addRendererCss set to the CSS class
	 * name.
	 */
	private static Map<String, String> getLocalizedOptions(List<Option> optionList, Locale locale) {
		// An empty list yields an empty map, never null.
		Map<String, String> result = new HashMap<>(optionList.size());

		for (Option option : optionList) {
			// A class name registered twice keeps only the label from its later entry, because put
			// replaces the earlier value.
			result.put(option.getValue(), option.getLabel(locale));
		}

		// The returned HashMap is a new object each time, so callers may change it without
		// touching the registry lists.
		return result;
	}

	/**
	 * Class used for labels that have a very long text
	 */
	public static final String CLASS_LONG_LABEL = "fe_long_label";
	/**
	 * Class used for labels that are not very long
	 */
	public static final String CLASS_SHORT_LABEL = "fe_short_label";

	/**
	 * For inputs that do not show many digits
	 */
	public static final String CLASS_EXTRA_SMALL_INPUT = "fe_extra_small_input";
	public static final String CLASS_SMALL_INPUT = "fe_small_input";
	/**
	 * Longer text inputs
	 */
	public static final String CLASS_LARGE_INPUT = "fe_large_input";
	/**
	 * Very long text inputs
	 */
	public static final String CLASS_EXRA_LARGE_INPUT = "fe_extra_large_input";

	public static final String CLASS_ALL_CHILDREN_HIDDEN = "fe_all_children_hidden";

}
