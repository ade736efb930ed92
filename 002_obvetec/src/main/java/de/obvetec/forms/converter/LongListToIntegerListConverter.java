/*
 * Shows each Long element as an Integer through Numbers.integerValue and widens Integers back with
 * longValue.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.util.Numbers;

public class LongListToIntegerListConverter
  extends ValueListConverter<Long, Integer>
{
  @Override
  protected Integer convertElementToOutput(Long element)
  {
    return Numbers.integerValue(element);
  }

  @Override
  protected Long convertElementToValue(Integer element)
      throws ValidatorException
  {
    // A null element stays null instead of failing on unboxing.
    return element == null ? null : element.longValue();
  }
}
