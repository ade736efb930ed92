package de.obvetec.forms;

import java.util.Calendar;
import java.util.Date;

public class TimeComponent extends FormComponent<Date> {
    public TimeComponent(String localName) {
        super(localName);
    }

    /**
     * reset the date part to January 1, 1970, keeping the time of day.
     * This is called whenever a new value is set.
     */
    public static Date resetDate(Date value) {
        // Calendar.getInstance uses the default time zone and locale, so the kept time of day is
        // in that zone.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(value);
        cal.set(Calendar.YEAR, 1970);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    @Override
    public void setValue(Date value) {
        // Null passes through unchanged; set and submitted values are both normalised, so they
        // differ only in time of day.
        if (value != null) super.setValue(resetDate(value));
        else super.setValue(value);
    }

    @Override
    public void submitValue(Date value) {
        if (value != null) super.submitValue(resetDate(value));
        else super.submitValue(value);
    }
}
