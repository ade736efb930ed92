package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Renders a textarea.
 * The <tt>cols</tt> attribute is set to a default value of 50, the attribute
 * <tt>rows</tt> is set to a default value of 4.
 * 
 * <p>In readonly mode the value is rendered as output.</p>
 */
public class TextAreaRenderer extends HtmlComponentRenderer<String>
                           implements ReadonlyRenderer {

  public static final String PARAM_COLS = "cols";
  public static final String PARAM_ROWS = "rows";
  
  protected void renderFields(final String componentRenderId, final String outputValue,
                              final boolean readonly, final Locale locale, final ComponentContext context, final XHTMLWriter out) throws XMLStreamException, RendererException {
    // In readonly mode no textarea is written and no change handler is attached; the value is
    // rendered as output.
    if( readonly ) {
      OutputRenderer.renderValue(outputValue, out, this);
      return;
    }

    out.writeStartElement("textarea");
      out.writeAttribute("id", componentRenderId);
      out.writeAttribute("name", componentRenderId);

      // The parameter values are written as attribute strings without parsing them as numbers.
      final String cols = getStringParameter(PARAM_COLS, context.getDataContext(), "50");
      out.writeAttribute("cols", cols);
      
      final String rows = getStringParameter(PARAM_ROWS, context.getDataContext(), "4");
      out.writeAttribute("rows", rows);

      // The change handler is an attribute, so it has to be written before the text content of the
      // element.
      writeOnChange(out, null);
  
      // A null value yields an empty textarea.
      out.writeCharacters(outputValue==null?"":outputValue);
    out.writeEndElement();
  }
  
  @Override
  protected UpdateType getUpdateType() {
    return UpdateType.REPLACE;
  }
}
