package de.obvetec.forms;

import de.obvetec.calendar.Duration;

/**
 * a component to handle a {@link Duration}
 */
public class DurationComponent extends FormComponent<Duration> {

    /**
     * instances a new component with the local name
     * @param localName local name of the component
     */
    public DurationComponent(String localName) {
        super(localName);
    }

    /**
     * Check if the component has an empty value
     * @param value to check
     * @return true: the value is empty
     */
    @Override
    protected boolean isEmptyValue(Duration value) {
        // Both null and a Duration reporting isEmpty count as no value.
        return value == null || value.isEmpty();
    }
}
