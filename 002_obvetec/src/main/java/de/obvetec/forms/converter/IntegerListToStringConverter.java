/*
 * Delegates list-to-text conversion to its superclass using one IntegerListSerializer instance
 * shared by all instances.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.serializer.IntegerListSerializer;

public class IntegerListToStringConverter extends ValueListToStringConverter<Integer>
{
  private static final IntegerListSerializer integerSerializer =
      new IntegerListSerializer();

  protected IntegerListToStringConverter()
  {
    super(integerSerializer);
  }
}
