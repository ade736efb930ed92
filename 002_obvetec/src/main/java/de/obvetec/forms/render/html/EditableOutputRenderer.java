/*
 * Renders a text value as a clickable display block that swaps to a hidden text input for editing,
 * using page script to toggle between the two. Clicking the display block hides it, then shows and
 * focuses the input; leaving the input hides it and shows the display again. Read-only values get
 * only the display block.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.TextSuggestor;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class EditableOutputRenderer extends TextRenderer
{
  public static final String PARAM_DISABLE_AUTOCOMPLETE = "browser-autocomplete";
  public final static String CLASS_EDITABLE = "fe_editable_field";
  public final static String CLASS_EDITABLE_IMAGE = "fe_editable_field_img";

  @Override
  protected void renderFields(final String componentRenderId, final String outputValue,
      final boolean readonly, final Locale locale, final ComponentContext context, final XHTMLWriter out)
      throws XMLStreamException, RendererException
  {
    setNormalizeInput(true);

    final String outputDiv = componentRenderId + ':' + "output";
    final String inputDiv = componentRenderId + ':' + "input";
    // The output div gets no class when read-only. An empty or whitespace-only value gets the
    // image class instead of the plain editable class.
    out.writeDivStart(
        outputDiv,
        (readonly) ? null
            : (Strings.isWhite(outputValue)) ? CLASS_EDITABLE_IMAGE : CLASS_EDITABLE);
    out.writeOnClickAttribute("Element.hide(this);$('" + inputDiv + "').show();$('" + componentRenderId
        + "').focus()");
    OutputRenderer.renderValue(outputValue, context, out, this);
    out.writeEndElement();
    if (!readonly)
    {
      out.writeDivStart(inputDiv);
      // The input container starts hidden; only the display block's click handler shows it.
      out.addStyleAttribute("display:none;");
      writeInputField(componentRenderId, outputValue, readonly, context.getDataContext(), out);
      // The blur handler reverses the click handler, hiding the input container and restoring the
      // display block.
      out.writeAttribute("onblur", "$('" + inputDiv + "').hide();$('" + outputDiv + "').show();");
      out.writeClassAttribute(CLASS_EDITABLE);
      if (PasswordRenderer.isDisableAutocomplete(context.getComponentDefinition(), this))
      {
        out.writeJavaScriptBlock("fe_disableAutocomplete('" + componentRenderId + "')");
      }
      writePostfix(this, context.getDataContext(), out);
      TextSuggestor.writeSuggestorHtmlForComponent(this, componentRenderId, context, out);
      out.writeEndElement();
    }

  }

  @Override
  protected UpdateType getUpdateType()
  {
    return UpdateType.REPLACE;
  }
}
