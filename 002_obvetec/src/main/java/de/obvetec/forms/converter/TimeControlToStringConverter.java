/*
 * Shows a TimeControl either as a duration through DurationParser or as a date-time through a date
 * converter. On input, duration syntax is tried first, and text that does not parse as a duration
 * falls back to the date converter. So text valid in both forms becomes a duration. Both public
 * methods are final, so subclasses can change only the date converter, by overriding
 * getDateConverter.
 */
package de.obvetec.forms.converter;

import de.obvetec.calendar.Duration;
import de.obvetec.calendar.DurationParser;
import de.obvetec.forms.type.TimeControl;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.util.Strings;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class TimeControlToStringConverter 
  implements ComponentConverter<TimeControl, String>
{
  @Override
  public final String convertToOutput(TimeControl value, Locale locale)
  {
    if (value == null)
    {
      // A null value gives null rather than an empty string.
      return null;
    }
    if (value.isDuration())
    {
      return DurationParser.format(value.getDuration());
    }
    return getDateConverter().convertToOutput(value.getDateTime(), locale);
  }

  @Override
  public final TimeControl convertToValue(String outputValue, Locale locale)
      throws ValidatorException
  {
    if (Strings.isWhite(outputValue))
    {
      return null;
    }
    try
    {
      Duration duration = DurationParser.parse(outputValue);
      return new TimeControl(duration);
    }
    catch (ParseException e)
    {
      // Only a ParseException triggers the fallback, and a ValidatorException from the date
      // converter reaches the caller.
      Date dateTime = getDateConverter().convertToValue(outputValue, locale);
      return new TimeControl(dateTime);
    }
  }
  
  protected ComponentConverter<Date, String> getDateConverter()
  {
    // A new converter is created on every call.
    return new DateTimeToStringConverter();
  }

}
