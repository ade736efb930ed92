/*
 * Exposes the duration inside a TimeControl.
 */
package de.obvetec.forms.converter;

import de.obvetec.calendar.Duration;
import de.obvetec.forms.type.TimeControl;
import de.obvetec.forms.validator.ValidatorException;

import java.util.Locale;

public class TimeControlToDurationConverter implements 
  PartialComponentValueConverter<TimeControl, Duration>
{

  @Override
  public Duration convertToOutput(TimeControl value, Locale locale)
  {
    // A TimeControl holding a date-time and no duration shows as null.
    if (value == null || !value.isDuration()) 
    {
      return null;
    }
    return new Duration(value.getDuration());
  }

  @Override
  public TimeControl convertToValue(Duration outputValue, Locale locale)
      throws ValidatorException
  {
    if (outputValue == null)
    {
      return null;
    }
    return new TimeControl(new Duration(outputValue));
  }

  @Override
  public TimeControl convertToValue(Duration outputValue,
      TimeControl currentValue, Locale locale) throws ValidatorException
  {
    // The current value is ignored; a new TimeControl is always built from the duration.
    return convertToValue(outputValue, locale);
  }

}
