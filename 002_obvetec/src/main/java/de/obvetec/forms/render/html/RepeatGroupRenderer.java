/*
 * Renders a repeat as table rows, one per row index below the repeat's minimum row count. Rows
 * that do not yet exist are created through getOrCreateRow. Each row's Group goes through
 * renderRow, which writes a selectable tr, a single td holding the components listed by the repeat
 * definition, and delete buttons on the left or right through the base-class helpers.
 * getColumnCount reports 1 to match that single content cell.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.RepeatDefinition;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Group;
import de.obvetec.forms.type.Repeat;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * renders a repeat as a table with group components in each row.
 *
 */
public class RepeatGroupRenderer extends AbstractRepeatRenderer {
    public static final String PARAM_FOLDABLE = "foldable";
    public static final String PARAM_DELETE_ROW_BUTTON = "delete-row-button";
    public static final String PARAM_APPEND_ROW_BUTTON = "append-row-button";
    public static final String PARAM_DISABLE_HEADER_BUTTONS = "disable-header-buttons";


    @Override
    protected void renderRepeatContent(Repeat repeat, boolean readonly, Locale locale, XHTMLWriter out)
            throws RendererException, XMLStreamException {

        // The cast assumes the repeat's component definition is a RepeatDefinition.
        RepeatDefinition repeatDef = (RepeatDefinition) repeat.getContext().getComponentDefinition();
        // Iterates up to the minimum row count of the repeat.
        int rows = repeat.getMinRowCount();
        for (int i = 0; i < rows; i++) {

            // The row's value is cast to Group, since renderRow and the component rendering both
            // work on a Group.
            Group group = (Group) repeat.getOrCreateRow(i).getValue();
            // Read-only rows get an index-based class, such as fe_repeat_row_0 for the first row.
            // Editable rows get null.
            this.renderRow(
                    group,
                    repeatDef,
                    (readonly) ? "fe_repeat_row_" + i : null,
                    readonly,
                    locale,
                    out);

        }

    }


    @Override
    public void renderRow(Group group, RepeatDefinition repeatDef, String rowClass, boolean readonly, Locale locale, XHTMLWriter out) throws XMLStreamException, RendererException {

        String componentId = group.getContext().getComponentId();
        out.writeStartElement(HtmlTags.TR);
        // For example, a group with component id "r:0" gives the row id "r:0:container".
        out.writeAttribute(HtmlAttributes.ID, componentId + ":container");
        out.writeClassAttribute("fe_body_group_set", rowClass);

        // A click anywhere in the row calls selectRow with the event and the row element.
        out.writeAttribute(HtmlAttributes.ON_CLICK, "selectRow(event, this);");

        // Both the left and the right helper are called around the content cell, so the base class
        // decides on which side, if any, the delete button appears.
        renderDeleteButtonIfLeft(readonly, locale, out);

        out.writeStartElement(HtmlTags.TD);
        // All of the row's components are written into this one cell.
        HtmlFormRenderer.renderComponentsByDefinition(repeatDef.componentIterator(), group, out);
        out.writeEndElement();

        renderDeleteButtonIfRight(readonly, locale, out);

        out.writeEndElement(); // tr
    }

    /**
     * Always 1, matching the single content cell that renderRow writes for the group.
     */
    public int getColumnCount(RepeatDefinition repeatDef) {
        return 1;
    }

}
