/*
 * Wraps a layout in an HTML fieldset whose legend holds the layout label, followed by a content
 * div for the children.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.LayoutContext;
import de.obvetec.forms.LayoutDefinition;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class FieldsetLayoutRenderer
  extends HtmlLayoutRenderer
{
  @Override
  public void renderLayoutStart(final LayoutContext layoutContext, final String layoutId,
      final boolean allChildrenHidden, final Locale locale, final XHTMLWriter out)
    throws XMLStreamException
  {
    out.writeStartElement("fieldset", layoutId, "fe_layout_group", layoutContext.getCustomStyleClass());
    // The legend is written even without a label, in which case it stays empty.
    out.writeStartElement("legend", null, new String[0]);
    final String[] labelText = layoutContext.getLabel(locale);
    if (labelText != null)
    {
      out.writeLabel(null, labelText);
    }
    out.writeEndElement();
    out.writeDivStart(null, "fe_lg_content");
  }

  @Override
  public void renderLayoutEnd(final LayoutDefinition layout, final String layoutId, final Locale locale,
      final XHTMLWriter out)
    throws XMLStreamException
  {
    // Closes in reverse order of renderLayoutStart: the content div first, then the fieldset. The
    // legend was already closed there.
    out.writeEndElement(); // div
    out.writeEndElement(); // fieldset
  }
}
