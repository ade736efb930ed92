package de.obvetec.forms;

/**
 * Component class representing a cancel button.
 */
public class CancelComponent extends EmptyComponent
{
  /**
   * this is the default constructors.
   * @param localName - the local name of the component.
   */
  public CancelComponent(String localName)
  {
     // Being an EmptyComponent, it is skipped by setSubmitValues and never submitted.
     super(localName);
  }
}
