package de.obvetec.forms;

/**
 * Form component holding a Boolean value.
 */
public class BooleanComponent extends FormComponent<Boolean>
{
  /**
   * this is the default constructors.
   * @param localName - the local name of the component.
   */
  public BooleanComponent(String localName)
  {
     // Adds only the Boolean value type, with no component-specific empty check.
     super(localName);
  }


}
