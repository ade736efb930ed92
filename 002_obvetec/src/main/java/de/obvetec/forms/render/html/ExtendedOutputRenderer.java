/*
 * Shows a text value as plain lines, replacing it with an option's label when the component offers
 * a matching option. If that option is an ExtendedOption, each of its additional fields follows on
 * a new line, optionally prefixed by the field's label. Date values are formatted through the
 * date-time converter.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.converter.DateTimeToStringConverter;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.ExtendedOption;
import de.obvetec.forms.type.Option;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class ExtendedOutputRenderer extends HtmlComponentRenderer<String>
{
  public static final String PARAM_SHOW_LABLES = "show-labels";

  @Override
  protected void renderFields(final String componentRenderId, final String outputValue,
      final boolean readonly, final Locale locale, final ComponentContext context, final XHTMLWriter out)
      throws XMLStreamException, RendererException
  {
    renderValue(outputValue, context, locale, out);
  }

  @Override
  protected String getFirstFieldId(final String componentId)
  {
    return null;
  }

  private void renderValue(final String outputValue, final ComponentContext context, final Locale locale,
      final XHTMLWriter out) throws XMLStreamException
  {
    Option option = null;
    String displayValue = outputValue;

    // render value using its label if a matching option is available
    if (context != null)
    {
      // The label is taken in the parent form's locale, not in the locale passed to the renderer.
      option = context.findOption(outputValue);
      if (option != null)
      {
        displayValue = option.getLabel(context.getParentForm().getLocale());
      }
    }

    // Newlines in the value become separately written lines.
    final String[] valueLines = Strings.splitToArray(displayValue, '\n');
    out.writeTextLines(valueLines);
    
    // Labels are shown by default. They are also always shown when there is no context to read the
    // show-labels parameter from.
    final boolean showLabels = context == null || getBooleanParameter(PARAM_SHOW_LABLES, context.getDataContext(), true);
    getTextBlock(option, showLabels, locale, out);
  }

  @Override
  protected UpdateType getUpdateType()
  {
    return UpdateType.REPLACE;
  }

  /**
   * renders additional fields if the selected OPTION represents an ExtendedOption
   */
  private static String[] getTextBlock(final Option option, final boolean showLabels, final Locale locale,
      final XHTMLWriter out) throws XMLStreamException
  {
    // A null option or a non-extended option writes nothing here.
    if (option instanceof ExtendedOption)
    {
      final ExtendedOption eOption = (ExtendedOption)option;
      final List<String> fieldNames = eOption.getAdditionalFieldNames();
      for (int i = 0; i < fieldNames.size(); i++)
      {
        final String field = fieldNames.get(i);
        final Object fieldValue = eOption.getFieldValue(field, locale);
        final String valueString = toValueString(fieldValue, locale);
        // Without labels, fields with blank values are skipped entirely. With labels, each field
        // is written even when its value is blank, e.g. "Phone: " alone.
        if (showLabels || !Strings.isWhite(valueString))
        {
          out.writeBreak();
          if (showLabels)
          {
            out.writeLabel(null, eOption.getFieldLabel(field, locale) + ": ");
          }
          out.writeCharacters(valueString);
        }
      }
    }
    return null;
  }

  /**
   * Date values use DateTimeToStringConverter with the given locale; every other value goes
   * through Strings.toString.
   */
  public static String toValueString(final Object fieldValue, final Locale locale)
  {
    if (fieldValue instanceof Date)
    {
      return new DateTimeToStringConverter().convertToOutput((Date)fieldValue, locale);
    }
    return Strings.toString(fieldValue);
  }
}
