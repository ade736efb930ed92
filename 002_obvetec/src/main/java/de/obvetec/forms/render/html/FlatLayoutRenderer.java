/*
 * Wraps a layout in a plain div, adding a label div when a label exists and, when label-position
 * is "before", a nested content div.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.LayoutContext;
import de.obvetec.forms.LayoutDefinition;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class FlatLayoutRenderer
  extends HtmlLayoutRenderer
{
  @Override
  public void renderLayoutStart(final LayoutContext layoutContext, final String layoutId,
      final boolean allChildrenHidden, final Locale locale, final XHTMLWriter out)
    throws XMLStreamException
  {
    out.writeDivStart(layoutId, "fe_layout_group", layoutContext.getCustomStyleClass());
    final String[] labelText = layoutContext.getLabel(locale);
    // A null or zero-length label skips the label div.
    if (labelText != null && labelText.length > 0)
    {
      out.writeDivStart(layoutId + ':' + "label", "fe_label");
      out.writeTextLines(labelText);
      out.writeEndElement();
    }
    // With label-position "before", a second content div opens after the label.
    if ("before".equals(getParameter("label-position")))
    {
      out.writeDivStart(null, "fe_lg_content", layoutContext.getCustomStyleClass());
    }
  }

  @Override
  public void renderLayoutEnd(final LayoutDefinition layout, final String layoutId, final Locale locale,
      final XHTMLWriter out)
    throws XMLStreamException
  {
    // This must test the same parameter as renderLayoutStart, so the nested content div opened
    // there is closed before the outer div.
    if ("before".equals(getParameter("label-position")))
    {
      out.writeEndElement(); // div
    }
    out.writeEndElement(); // div
  }
}
