/*
 * Form component whose value is a java.util.Date.
 */
package de.obvetec.forms;

import java.util.Date;

public class DateTimeComponent extends FormComponent<Date> {

    public DateTimeComponent(String localName) {
        super(localName);
    }

}
