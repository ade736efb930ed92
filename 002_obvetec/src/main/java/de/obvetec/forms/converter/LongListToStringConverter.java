/*
 * Same as the integer variant, but with one LongListSerializer instance shared by all instances.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.serializer.LongListSerializer;

public class LongListToStringConverter extends ValueListToStringConverter<Long>
{
  private static final LongListSerializer longSerializer =
      new LongListSerializer();
  
  protected LongListToStringConverter()
  {
    super(longSerializer);
  }
}
