/*
 * Long list component converting each element: a Long is kept, another Number uses longValue (3.9
 * becomes 3), and anything else is parsed from its toString with Long.valueOf.
 */
package de.obvetec.forms;

public class LongListComponent extends AbstractListComponent<Long> {

    public LongListComponent(String localName) {
        super(localName);
    }

    @Override
    protected Long convertElement(Object element) {
        if (element instanceof Long) {
            return (Long) element;
        }
        if (element instanceof Number) {
            return ((Number) element).longValue();
        }
        return Long.valueOf(element.toString());
    }
}
