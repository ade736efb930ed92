/*
 * Multi-select list component whose elements are converted to String through their toString.
 */
package de.obvetec.forms;

public class MultiSelectComponent extends AbstractListComponent<String> {

    public MultiSelectComponent(String localName) {
        super(localName);
    }

    @Override
    protected String convertElement(Object element) {
        return element.toString();
    }
}
