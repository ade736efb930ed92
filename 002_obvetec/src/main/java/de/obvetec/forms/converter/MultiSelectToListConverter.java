/*
 * Copies string lists in both directions instead of converting them element by element.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MultiSelectToListConverter 
  extends ValueListConverter<String, String>
{  
  /* (non-Javadoc)
   * @see de.obvetec.forms.converter.ValueListConverter#convertToOutput(java.util.List, java.util.Locale)
   */
  @Override
  public List<String> convertToOutput(List<String> value, Locale locale)
  {
    // A fresh ArrayList is returned, so the caller and the component never hold the same list
    // object. A null list stays null.
    return copyList(value);
  }

  /* (non-Javadoc)
   * @see de.obvetec.forms.converter.ValueListConverter#convertToValue(java.util.List, java.util.Locale)
   */
  @Override
  public List<String> convertToValue(List<String> outputValue, Locale locale)
      throws ValidatorException
  {
    return copyList(outputValue);
  }
  
  /* (non-Javadoc)
   * @see de.obvetec.forms.converter.ValueListConverter#convertElementToValue(java.lang.Object)
   */
  @Override
  protected String convertElementToValue(String element)
      throws ValidatorException
  {
    // Returns null, but the overridden list methods in this class copy whole lists without calling
    // it.
    return null;
  }  
    
  private List<String> copyList(List<String> value)
  {
    if (value == null)
    {
      return null;
    }
    return new ArrayList<String>(value);
  } 

}
