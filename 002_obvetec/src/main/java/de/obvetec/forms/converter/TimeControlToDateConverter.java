/*
 * Maps a TimeControl to its date-time and back.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.type.TimeControl;
import de.obvetec.forms.validator.ValidatorException;

import java.util.Date;
import java.util.Locale;

public class TimeControlToDateConverter
  implements PartialComponentValueConverter<TimeControl, Date>
{
  /**
   * Expects a non-null value and returns a new Date instance, so changing the result does not
   * touch the TimeControl.
   */
  public Date convertToOutput(TimeControl value, Locale locale)
  {
    Date date = value.getDateTime();
    if (date == null)
    {
      return null;
    }
    return new Date(date.getTime());
  }
  
  public TimeControl convertToValue(Date outputValue, Locale locale)
    throws ValidatorException
  {
    if (outputValue == null)
    {
      return null;
    }
    // The incoming Date is copied before it is wrapped.
    return new TimeControl(new Date(outputValue.getTime()));
  }

  
  public TimeControl convertToValue(Date outputValue,
      TimeControl currentValue, Locale locale) throws ValidatorException
  {
    // The current value is ignored; the result depends only on the new date.
    return convertToValue(outputValue, locale);
  }

}
