/*
 * Renders a repeat as one table row in which each repeat row becomes a single cell, so the rows
 * run side by side. renderRepeatContent opens the row element and calls renderRow once per row,
 * and getColumnCount reports one column to the base renderer.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.RepeatDefinition;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Group;
import de.obvetec.forms.type.Repeat;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class SingleLineRenderer extends AbstractRepeatRenderer {

    public final static String PARAM_FOLDABLE = "foldable";
    
    public final static String PARAM_APPEND_ROW_BUTTON = "append-row-button";
    
    public final static String PARAM_DISABLE_HEADER_BUTTONS = "disable-header-buttons";

    
    @Override
    protected void renderRepeatContent(Repeat repeat, boolean readonly, Locale locale, XHTMLWriter out)
        throws RendererException, XMLStreamException {
        RepeatDefinition repeatDef = (RepeatDefinition)repeat.getContext().getComponentDefinition();
        out.writeStartElement("tr");
        // Only the minimum row count is rendered, with missing rows created by getOrCreateRow; a
        // minimum of 3 yields cells for rows 0, 1 and 2.
        int rows = repeat.getMinRowCount();
        for (int i = 0; i < rows; i++) {
            Group group = repeat.getOrCreateRow(i).getValue();
            // Each row gets its own class, such as "fe_repeat_row_2", only in readonly mode;
            // editable rows pass a null class.
            renderRow(group, repeatDef, readonly ? "fe_repeat_row_" + i : null, readonly, locale, out);
        }
        out.writeEndElement();
    }
    
    @Override
    public void renderRow(Group group, RepeatDefinition repeatDef, String rowClass, boolean readonly,
            Locale locale, XHTMLWriter out) throws XMLStreamException, RendererException {
        String componentId = group.getContext().getComponentId();
        out.writeStartElement("td");
        // The cell id is the row group's component id plus ":container", and a click calls the
        // client-side selectRow handler.
        out.writeAttribute("id", componentId + ":container");
        out.writeClassAttribute("fe_repeat_line_row", rowClass);
        out.writeAttribute("onclick", "selectRow(event, this);");

        HtmlFormRenderer.renderComponentsByDefinition(repeatDef.componentIterator(), group, out);

        out.writeEndElement();
    }

    /**
     * @see de.obvetec.forms.render.html.AbstractRepeatRenderer#getColumnCount(de.obvetec.forms.RepeatDefinition)
     */
    public int getColumnCount(RepeatDefinition repeatDef) {
        // Always one, because all of a row's components are rendered into the same cell.
        return 1;
    }
    
    
}
