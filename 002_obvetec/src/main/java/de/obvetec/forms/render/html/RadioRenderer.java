/*
 * Renders a component's options as a group of radio buttons, or only the selected option's label
 * when read-only outside disabled-readonly mode. Editable output is a table with one cell per
 * option. Cells are stacked one row each, or placed in a single row that wraps every
 * option-columns cells when the layout is horizontal. Each radio gets the id componentRenderId
 * plus ":" plus a running index, and all of them share componentRenderId as their name. Label
 * placement comes from label-position and display-label, and writeLabel and writeLabelTag write
 * the label before or after the input with an optional line break.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.Position;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.QualifiedSelectable;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * used to render radio buttons.
 *
 */
public class RadioRenderer extends HtmlComponentRenderer<String> implements ReadonlyRenderer {

    public static final String PARAM_ALIGN = "align";
    public static final String ALIGN_HORIZONTAL = "horizontal";
    public static final String ALIGN_VERTICAL = "vertical";
    public static final String PARAM_LABEL_POSITION = "label-position";
    public static final String PARAM_DISPLAY_LABEL = "display-label";
    public static final String PARAM_OPTION_WIDTH = "option-width";
    public static final String PARAM_OPTION_COLUMNS = "option-columns";

    @Override
    protected void renderFields(String componentRenderId, String outputValue, boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException {

        Iterable<Option> options = context.getOptions();
        // Without options from the context, the shared default options of DropdownRenderer are
        // used.
        if (options == null) options = DropdownRenderer.DEFAULT_OPTIONS;

        if (readonly && !DropdownRenderer.isDisabledReadonlyMode(this)) {
            DropdownRenderer.writeOptionLabel(outputValue, context, locale, out);
        } else {

            // The contains test matches "fe_flat_choices" anywhere in the custom style class
            // string, not only as a whole class name.
            boolean horizontal = ALIGN_HORIZONTAL.equalsIgnoreCase(getFixParameters().getParameter(PARAM_ALIGN))
                    || (context.getCustomStyleClass() != null && context.getCustomStyleClass().contains("fe_flat_choices"));

            // A missing label-position parameter yields RIGHT, the label written after the button.
            Position labelPosition = Position.valueOf(getFixParameters().getParameter(PARAM_LABEL_POSITION), Position.RIGHT);
            // display-label set to false overrides any label-position and suppresses labels
            // entirely.
            labelPosition = getFixParameters().getBooleanParameter(PARAM_DISPLAY_LABEL, true) ? labelPosition : Position.NONE;

            int optionWidth = getIntParameter(PARAM_OPTION_WIDTH, context.getDataContext(), 0);
            int optionColumns = getIntParameter(PARAM_OPTION_COLUMNS, context.getDataContext(), 0);

            // The dynamic-width class is added only when no fixed option width is set. Otherwise
            // that slot is null.
            out.writeStartElement(HtmlTags.TABLE, null, new String[]{
                    "fe_choices_table", optionWidth > 0 ? null : "fe_dynamic_choice_width"});
            out.writeAttribute(HtmlAttributes.CELLPADDING, "0");
            out.writeAttribute(HtmlAttributes.CELLSPACING, "0");

            // In horizontal layout a single row is opened before the loop and closed after it,
            // unlike vertical layout, which opens one row per option.
            if (horizontal) {
                out.writeStartElement(HtmlTags.TR);
            }

            // i counts only options actually rendered, because null-valued options are skipped
            // before the increment. Ids stay consecutive and column wrapping ignores skipped
            // options.
            int i = 0;
            for (Option option : options) {

                String optionValue = option.getValue();
                if (optionValue == null)
                    continue;

                String radioId = componentRenderId + ":" + i;

                if (!horizontal) {
                    out.writeStartElement(HtmlTags.TR);
                } else {
                    // With optionColumns 3, the row is closed and a new one started at i = 3, 6, 9
                    // and so on. The i > 0 test avoids an empty first row. An optionColumns of 0
                    // never wraps.
                    if ((optionColumns > 0) && (i % optionColumns == 0) && (i > 0)) {
                        out.writeEndElement();
                        out.writeStartElement(HtmlTags.TR);
                    }
                }

                boolean selected = Strings.equalsIgnoreEmpty(optionValue, outputValue);
                out.writeStartElement(HtmlTags.TD, null, new String[] {
                        "fe_radio_option", labelPosition == Position.TOP ? "fe_break_after_label" : null } );
                // Centering is used when the label sits on its own line above or below, or when
                // there is no label.
                if (labelPosition.breakLine() || (labelPosition == Position.NONE)) {
                    out.writeAttribute("align", "center");
                }
                if (optionWidth > 0) {
                    out.writeAttribute(HtmlAttributes.WIDTH, String.valueOf(optionWidth));
                }

                if (labelPosition.isBefore()) {
                    writeLabel(radioId, option, locale, selected, true, labelPosition.breakLine(), out);
                }

                out.writeInputElement("radio", radioId, componentRenderId, optionValue);
                if (selected) {
                    out.writeAttribute(HtmlAttributes.CHECKED, HtmlAttributes.CHECKED);
                }
                // The button is disabled when read-only, which is reachable here only in
                // disabled-readonly mode, or when the option is not selectable.
                out.writeDisabledAttribute(readonly || !QualifiedSelectable.Helper.isSelectable(option));

                out.writeAttribute(HtmlAttributes.ON_CLICK, "ajaxSubmit(this)");

                if (labelPosition.isBehind()) {
                    writeLabel(radioId, option, locale, selected, false, labelPosition.breakLine(), out);
                }

                // Closes the td. In vertical layout the following call also closes the row opened
                // for this option.
                out.writeEndElement();

                if (!horizontal)
                    out.writeEndElement();

                i++;
            }

            // Closes the last horizontal row, including one opened by column wrapping.
            if (horizontal)
                out.writeEndElement();

            out.writeEndElement();

        }

    }


    /**
     * With writeLabelFirst the order is label, then optional break. Otherwise it is optional
     * break, then label. A radio placed before the call therefore ends up between or beside the
     * two.
     */
    static void writeLabel(String radioId, Option option, Locale locale, boolean selected, boolean writeLabelFirst, boolean breakLabelLine, XHTMLWriter out)
            throws XMLStreamException {
        if (writeLabelFirst)
            writeLabelTag(radioId, option, selected, locale, out);

        if (breakLabelLine) {
            out.writeCharacters("");
            out.writeEmptyElement("br");
        }

        if (!writeLabelFirst)
            writeLabelTag(radioId, option, selected, locale, out);
    }


    private static void writeLabelTag(String radioId, Option option, boolean selected, Locale locale, XHTMLWriter out)
            throws XMLStreamException {

        // A label with a style class is written by hand so the class attribute can be added to the
        // label element itself.
        if (option.getStyleClass() != null) {
            out.writeLabelStart(radioId);
            out.writeClassAttribute(option.getStyleClass());
            String label = option.getLabel(locale);
            if (Strings.isEmpty(label)) {
                // Sends a non-breaking space in place of an empty label text.
                out.writeNbsp();    // put something in the td that the browser understands that the cell is not empty
            } else {
                out.writeCharacters(option.getLabel(locale));
            }
            out.writeEndElement();
        } else {
            // Options without a style class use the writer's plain label helper.
            out.writeLabel(radioId, option.getLabel(locale));
        }
    }

    @Override
    protected String getFirstFieldId(String componentId) {
        // Returns null rather than one of the indexed radio ids.
        return null;
    }

}
