package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.render.SuggestorRenderer;
import de.obvetec.forms.type.TextSuggestor;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Renders a text input with an optional postfix, alignment, info bubble and suggestor. In readonly
 * mode it shows either plain text or a disabled input, depending on the "readonly-mode" parameter.
 */
public class TextRenderer extends HtmlComponentRenderer<String>
                    implements ReadonlyRenderer, SuggestorRenderer {

  /** The fully qualified class name of the suggestor to use. */
  public static final String PARAM_SUGGESTOR = "suggestor";
  /** The postfix for the TextField Value (i.e. kg, pieces, ...). */
  public static final String PARAM_POSTFIX = "value-postfix";
  /** Specifies the input field alignment: left, center, right. */
  public static final String PARAM_INPUT_ALIGN = "input-align";
  /** Specifies the output mode for this field in <b>ReadonlyMode</b>, i.e. plain-text. */
  public static final String PARAM_READONLY_MODE = "readonly-mode";
  /** Rendered Value as Text in <b>ReadonlyMode</b> */
  public static final String PARAM_OPTION_PLAIN_TEXT = "plain-text";
  /** disables the autocomplete functionality by the browser. */
  public static final String PARAM_DISABLE_AUTOCOMPLETE = "browser-autocomplete";
  
  /**
   * Defines an additional text information which is used
   * as a TextBubble.
   */
  public static final String PARAM_INFO = "info";

  /**
   * This is set whenever the "suggestor" parameter is set through the parameter configuration, or
   * directly through setSuggestorClass.
   */
  private Class<TextSuggestor> suggestorClass;
  
  /**
   * Sets the value postfix of the text renderer.
   * 
   * @param postfix the postfix for the value (i.e. kg, g, pieces)
   * @return this renderer
   */
  public TextRenderer setValuePostfix(String postfix) {
    // The checked DefinitionException is wrapped so the setter can be chained.
    try {
      getParameterConfig().setParameter(PARAM_POSTFIX, postfix);
      return this;
    } catch (DefinitionException exception) {
      throw new RuntimeException(exception);
    }
  }
  
  @Override
  protected RendererParameterConfiguration createParameterConfiguration() {
    return new RendererParameterConfiguration() {
      @Override
      public void setParameter(final String name, final String value)
              throws DefinitionException {
        // The class is resolved before the value is stored, so if resolving throws, the parameter
        // is not stored.
        if( PARAM_SUGGESTOR.equals(name) ) {
          setSuggestorClass(TextSuggestor.suggestorClassForName(value));
        }
        super.setParameter(name,value);
      }
    };
  }

  public void setSuggestorClass(final Class<TextSuggestor> suggestorClass) {
    this.suggestorClass = suggestorClass;
  }

  public Class<TextSuggestor> getSuggestorClass() {
    return suggestorClass;
  }

  protected void renderFields(
          final String componentRenderId,
          final String outputValue,
          final boolean readonly,
          final Locale locale,
          final ComponentContext context,
          final XHTMLWriter out)
          throws XMLStreamException, RendererException {

    // Plain text is used only when the field is readonly and the fixed "readonly-mode" parameter
    // is "plain-text". Otherwise a readonly field is rendered as a disabled input with its
    // postfix.
    if (readonly && isReadonlyAsPlainText()) {
      // handle readonly display
      OutputRenderer.renderValue(outputValue, context, out, this);
    } else {
      // handle normal or readonly in edit-fields
      // the text input field
      writeInputField(componentRenderId, outputValue, readonly, context.getDataContext(), out);
      // The autocomplete check uses the same rule as PasswordRenderer. The script comes after the
      // input so that the element already exists.
      if (PasswordRenderer.isDisableAutocomplete(context.getComponentDefinition(), this)) {
        out.writeJavaScriptBlock("fe_disableAutocomplete('" + componentRenderId + "')");
      }
      // write the value postfix string, i.e. kg, m, pcs, ...
      writePostfix(this, context.getDataContext(), out);
    }

    // suggestor html
    if (!readonly) {
      // Suggestor markup is written for every editable field, whichever branch rendered the input.
      TextSuggestor.writeSuggestorHtmlForComponent(this,
              componentRenderId, context, out);
    }
  }

  /** Checks if we only render this textfield as plain text in
   * readonly mode.
   *
   * @return true if readonly output should be done as plain text
   */
  private boolean isReadonlyAsPlainText() {
    // The mode is read from the fixed parameters, not per data context. An unset mode means not
    // plain text.
    return PARAM_OPTION_PLAIN_TEXT.equals(getFixParameters().getParameter(PARAM_READONLY_MODE));
  }

  /** @internal */
  final void writeInputField(final String componentId,
                             final String outputValue,
                             final boolean readonly,
                             final DataContext dataContext,
                             final XHTMLWriter out) throws XMLStreamException {
    // The following attributes attach to this input, so they must be written before
    // writeInfoElement adds further content.
    out.writeInputElement("text", componentId, componentId, outputValue);
    
    final String inputAlign = getStringParameter(PARAM_INPUT_ALIGN, dataContext);
    if( inputAlign != null ) {
      // For example, "right" gives "text-align:right"; the value is not checked.
      out.addStyleAttribute("text-align:"+inputAlign);
    }
    
    // This stays null when no "info" parameter is set.
    String[] renderInfo = null;
    final String info = getStringParameter(PARAM_INFO, dataContext);
    if( info != null ) {
      renderInfo = new String[] { info };
    }
    writeInfoAttributes(componentId, renderInfo, out);


    out.writeDisabledAttribute(readonly);
    writeOnChange(out, null);
    writeInfoElement(renderInfo, componentId, out);
  }

  /** Writes the post-fix string if the parameter value is defined (i.e. kg, m, ...). */
  static void writePostfix(HtmlComponentRenderer renderer, DataContext dataContext, XHTMLWriter out) throws XMLStreamException {
    // This method is static so other renderers can write the same postfix. No span is written when
    // the postfix is empty.
    String postfix = renderer.getStringParameter(PARAM_POSTFIX, dataContext);
    if (!Strings.isEmpty(postfix)) {
      out.writeSimpleElement("span", new String[] { postfix }, new String[] { "fe_value_postfix" });
    }
  }
  
  @Override
  protected UpdateType getUpdateType() {
    // This depends only on the configuration, not on the readonly flag. A field configured for
    // plain text is always replaced, while other fields only get their value updated.
    if (isReadonlyAsPlainText()) {
      return UpdateType.REPLACE;
    } else {
      return UpdateType.VALUE;
    }
  }

  /**
   * The value and renderer id are not used; the suggestor writes the requested suggestion
   * fragment.
   */
  @Override
  protected void renderHtmlFragment(final String value,
                                    final ComponentContext cContext,
                                    final String rendererId,
                                    final String fragmentName,
                                    final Locale locale,
                                    final XHTMLWriter out) throws XMLStreamException {

    // call the helper method
    TextSuggestor.writeSuggestionAsHtml(this, cContext, fragmentName, locale, out);
  }
}
