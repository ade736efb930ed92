package de.obvetec.forms.render.html;

import de.obvetec.forms.RepeatDefinition;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Group;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * used by repeats to render the individual rows.
 *
 */
public interface RepeatRenderer {

    /**
     * render the row.
     *
     * @param group     component representing the row.
     * @param repeatDef the repeat component definition
     * @param rowClass  css class of the row, can be null
     * @param readonly  readonly flag.
     * @param locale    locale required for writing option labels
     * @param out       writer to write the markup
     * @throws XMLStreamException thrown by xml out writer.
     * @throws RendererException  if rendering fails
     */
    public void renderRow(Group group, RepeatDefinition repeatDef, String rowClass, boolean readonly, Locale locale, XHTMLWriter out) throws XMLStreamException, RendererException;

    /**
     * returns the column span for the table
     *
     * @param repeatDef - a repeat definition
     * @return the column span value for the repeat depending on it definition
     */
    public int getColumnCount(RepeatDefinition repeatDef);

}
