/*
 * Renders a color value as a hidden field plus a swatch button wired to a client-side
 * Control.ColorPicker, and stores submitted colors with a leading '#'. The '#' is stripped before
 * the value reaches the hidden field or the swatch-update script and is added back by
 * convertInput, so the client sees "ff0000" while the component holds "#ff0000". Picker changes
 * fire the hidden field's onchange, and updates from the server run a script built by
 * getFieldUpdateFunction.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Color picker renderer; stores the color as hex value with '#' prefix.
 */
public class ColorPickerRenderer  extends HtmlComponentRenderer<String>
{
  private static final List ADDITIONAL_JS = Arrays.asList(new String[]
    {
      "fe/js/scriptaculous/dragdrop.js",
      "fe/js/colorpicker/yahoo.color.js",
      "fe/js/colorpicker/colorPicker.js"
    });
  
  private static final List ADDITIONAL_CSS = Arrays.asList(new String[]
    {
      "fe/css/colorpicker/colorPicker.css"
    });

  protected void renderFields(String componentRenderId, String outputValue, boolean readonly, Locale locale,
                              ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException
  {
    // remove '#' prefix
    outputValue = Strings.removePrefix("#", outputValue);
    out.writeHiddenElement(componentRenderId, outputValue);

    writeOnChange(out, null);

    String boxId = componentRenderId + ":" + "box";
    out.writeButtonStart (boxId, null, null);
    out.writeClassAttribute(new String[]{"colorbox"});
    out.writeStyleAttribute( "width: 2em; height: 1.5em; border: 1px outset #666; vertical-align:top;");
    out.writeEndElement(); // button

    // The picker's onUpdate fires the hidden field's onchange, so colors picked on the client go
    // through the same change handling as a direct field change.
    out.writeJavaScriptBlock(
      "new Control.ColorPicker(\""
      + componentRenderId 
      + "\", { \"swatch\" : \""
      + boxId
      + "\","
      + " \"onUpdate\" : function(){$(\""
      + componentRenderId
      + "\").onchange();}"
      + "});"
      );
  }

  @Override
  protected UpdateType getUpdateType()
  {
    // Returning FUNCTION selects getFieldUpdateFunction for value updates of this component.
    return UpdateType.FUNCTION;
  }

  @Override
  protected String getFieldUpdateFunction(String componenRenderId, String value, ComponentContext context, boolean
    readonly)
  {
    // remove '#' prefix
    value = Strings.removePrefix("#", value);

    // The value is escaped before it is placed in the double-quoted argument so characters such as
    // quotes or backslashes cannot end the string literal early.
    return "updatePickerSwatch(\"" + componenRenderId + "\", \"" + escapeJavaScriptString(value) + "\");";
  }  

  /**
   * Escapes a value for use inside a double quoted JavaScript string literal.
   */
  private static String escapeJavaScriptString(String value)
  {
    if (value == null)
    {
      return null;
    }

    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
      {
        sb.append(c);
      }
      else
      {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  /**
   * Assure prefix '#'.
   */
  @Override
  public String convertInput(String inputValue) throws ValidatorException
  {
    // Adds '#' only when it is missing, so "ff0000" and "#ff0000" both become "#ff0000".
    return Strings.assurePrefix("#", inputValue);
  }

  @Override
  public Collection getAdditionalJS()
  {
    return ADDITIONAL_JS;
  }

  @Override
  public Collection getAdditionalCSS()
  {
    return ADDITIONAL_CSS;
  }

}
