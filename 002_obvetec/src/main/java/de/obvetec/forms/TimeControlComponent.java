package de.obvetec.forms;

import de.obvetec.forms.type.TimeControl;

/**
 * Form component holding a TimeControl, treating a null value or one that reports isEmpty as
 * empty.
 */
public class TimeControlComponent extends FormComponent<TimeControl> {
    public TimeControlComponent(String localName) {
        super(localName);
    }

    @Override
    public boolean isEmptyValue(TimeControl value) {
        return value == null || value.isEmpty();
    }
}
