/*
 * Both element hooks return their argument unchanged, so integers pass through the inherited list
 * handling as they are.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;

/**
 * The output is the same as the value.
 *
 */
public class IntegerListToIntegerListConverter extends ValueListConverter<Integer, Integer>
{
  @Override
  protected Integer convertElementToOutput(Integer element)
  {
    return element;
  }

  @Override
  protected Integer convertElementToValue(Integer element)
      throws ValidatorException
  {
    return element;
  }
}
