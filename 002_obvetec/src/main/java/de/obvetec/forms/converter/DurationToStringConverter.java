/*
 * Formats a Duration through DurationParser and parses text back the same way. A null duration
 * gives null rather than an empty string.
 */
package de.obvetec.forms.converter;

import de.obvetec.calendar.Duration;
import de.obvetec.calendar.DurationParser;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Strings;

import java.text.ParseException;
import java.util.Locale;

public class DurationToStringConverter implements ComponentConverter<Duration, String>
{
  private static final I18n i18n = I18n.getInstance(DurationToStringConverter.class);
  
  public String convertToOutput(Duration value, Locale locale)
  {
    if (value == null)
    {
      return null;
    }
    return DurationParser.format(value);
  }
  
  public Duration convertToValue(String outputValue, Locale locale)
    throws ValidatorException
  {
    // Blank text means no duration.
    if (Strings.isWhite(outputValue))
    {
      return null;
    }
    try
    {
      return DurationParser.parse(outputValue);
    }
    catch (ParseException e)
    {
      // Parse failures keep the original exception as cause and carry the localized invalidFormat
      // message.
      throw new ValidatorException(null, i18n.message("invalidFormat"), e);
    }
  }
  
}
